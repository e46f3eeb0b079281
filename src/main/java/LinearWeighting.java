import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Accepts a point when neither control rejects its value there;
 * every accepted point has weight 1
 */
final class LinearWeighting extends HitTestBase {
	/**
	 * This one point is reused on every call to avoid allocating a new one.
	 */
	private Point2D scratchPoint = new Point2D.Double();
	
	public LinearWeighting(ParameterControl first, ParameterControl second) {
		super(first, second);
	}

	@Override
	public final boolean acceptsPoint(Point p) {
		scratchPoint.setLocation(p);
		firstValue = firstControl.valueAtPoint2D(scratchPoint);
		if (rejectsFirst(firstValue))
			return false;
		// The second value is only computed when the first passes. Otherwise secondValue keeps its
		// previous value.
		secondValue = secondControl.valueAtPoint2D(scratchPoint);
		if (rejectsSecond(secondValue))
			return false;
		return true;
	}

	@Override
	public final double getWeight() {
		return 1;
	}
}

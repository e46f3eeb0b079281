import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Decides whether a data pixel belongs to the region spanned by two view controls, and with what
 * weight it counts. The first and second values are those of the last accepted point.
 */
abstract class HitTestBase {
	protected final ParameterControl firstControl;
	protected final ParameterControl secondControl;
	protected double firstValue = 0.0;
	protected double secondValue = 0.0;
	private final Point2D scratch = new Point2D.Double();

	protected HitTestBase(ParameterControl first, ParameterControl second) {
		firstControl = first;
		secondControl = second;
	}

	/** Returns true if the point lies in the region. */
	public abstract boolean acceptsPoint(Point point);

	/** Returns the weight of the last accepted point, from 0 to 1. */
	public abstract double getWeight();

	/** True if the value lies outside the accept range (setCursor) of the first control. */
	protected final boolean rejectsFirst(double value) {
		// Both bounds are inclusive: a value equal to either cursor is accepted.
		return value < firstControl.getCursorX() || value > firstControl.getCursorY();
	}

	/** True if the value lies outside the accept range (setCursor) of the second control. */
	protected final boolean rejectsSecond(double value) {
		return value < secondControl.getCursorX() || value > secondControl.getCursorY();
	}

	/**
	 * The weighted two-theta, in degrees, of the last accepted point; summed over a bin and
	 * divided by the summed weight it gives the bin's mean two-theta.
	 */
	public final double weightAt(Point point) {
		// One scratch point is reused for every call, so calls from several threads would
		// overwrite each other.
		scratch.setLocation(point.x, point.y);
		// Example: weight 0.5 at a two-theta of 20 degrees gives 10.
		return getWeight() * firstControl.frame.getSqData().pointToAngle(scratch);
	}
}

import java.awt.Point;
import java.awt.geom.Point2D;

/** Mask bounded by a maximum y value. */
final class MaxYMask extends GreaterEqualFilter {

	@Override
	public final String getKind() {return "MAXYMASK";}

	@Override
	public final boolean hitTest(Point x) {
		// A point counts as a hit when its y is at or below the threshold; only a larger y misses.
		if (x.y > value) return false;
		return true;
	}

	/** Sets parameters of the straight line that represents the function.
	 * @param firstPoint one end of the straight line
	 * @param secondPoint the other
	 */
	@Override
	public final void initPoints(Point2D firstPoint, Point2D secondPoint, boolean xWarnFlag, int maxPoints) {
		prefix = "Y";
		// Axis 1 selects the y coordinate, matching the "Y" prefix.
		initializeGreaterEqual(firstPoint, secondPoint, 1);
		setSelection(xWarnFlag, maxPoints);
	}
	
	/** Creates a new mask of the same kind. */
	@Override
	final ExcludePointsFilter createNew() {
		return new MaxYMask();
	}
}

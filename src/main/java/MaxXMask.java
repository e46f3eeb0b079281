import java.awt.Point;
import java.awt.geom.Point2D;

/** Mask bounded by a maximum x value. */
final class MaxXMask extends GreaterEqualFilter {

	@Override
	public final String getKind() {return "MAXXMASK";}

	@Override
	public final boolean hitTest(Point x) {
		// A point counts as a hit when its x is at or below the threshold; only a larger x misses.
		if (x.x > value) return false;
		return true;
	}

	/** Sets parameters of the straight line that represents the function.
	 * @param firstPoint one end of the straight line
	 * @param secondPoint the other
	 */
	@Override
	public final void initPoints(Point2D firstPoint, Point2D secondPoint, boolean xWarnFlag, int maxPoints) {
		prefix = "X";
		// Axis 0 selects the x coordinate, matching the "X" prefix.
		initializeGreaterEqual(firstPoint, secondPoint, 0);
		setSelection(xWarnFlag, maxPoints);
	}
	
	/** Creates a new mask of the same kind. */
	@Override
	final ExcludePointsFilter createNew() {
		return new MaxXMask();
	}
}

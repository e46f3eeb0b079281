/*
 * Column filter where hitTest is false only on the column whose x equals value; initPoints names
 * the region "Column"/"X" before the shared setup.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

final class ColumnMask extends ExcludeRegionFilter {
	@Override
	public final String getKind() {
		return "COLUMNMASK";
	}
	@Override
	public final boolean hitTest(Point pt) {
		// With value 5, a point at x 5 gives false and x 6 gives true; y is ignored.
		return (pt.x == value) ? false : true;
	}
	@Override
	public final void initPoints(Point2D pt1, Point2D pt2, boolean value, int maximum) {
		prefix = "Column";
		regionName = "X";
		initialize(pt1, pt2, 0);
		super.initPoints(pt1, pt2, value, maximum);
	}
	@Override
	public final ExcludeRegionFilter createNew2() {
		return new ColumnMask();
	}
}

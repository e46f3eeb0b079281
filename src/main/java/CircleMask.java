import java.awt.Point;
import java.awt.geom.Point2D;

final class CircleMask extends ExcludeRegionFilter {
	@Override
	public final String getMaskName() {
		return "COLUMNMASK";
	}
	@Override
	public final boolean isPixelAllowed(Point pt) {
		// Every pixel in this column is rejected, whatever its row.
		return (pt.x == column) ? false : true;
	}
	@Override
	public final void setup(Point2D pt1, Point2D pt2, boolean value, int maximum) {
		name = "Column";
		regionName = "X";
		setPoints(pt1, pt2, 0);
		super.setup(pt1, pt2, value, maximum);
	}
	@Override
	public final ExcludeRegionFilter createNew2() {
		return new RowMask();
	}
}

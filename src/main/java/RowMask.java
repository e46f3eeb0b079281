/*
 * Masks one image row: hitTest returns false exactly when the screen point's y equals value, and
 * initPoints sets the Row and Y labels and initializes with 1 before the inherited point setup.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Region filter that masks a single row of the image.
 */
final class RowMask extends ExcludeRegionFilter {

    @Override
    public final String getKind() {
        return "ROWMASK";
    }

    @Override
    public final boolean hitTest(Point screenPoint) {
        return screenPoint.y == this.value ? false : true;
    }

    @Override
    public final void initPoints(Point2D center, Point2D edge, boolean force, int size) {
        this.prefix = "Row";
        this.regionName = "Y";
        this.initialize(center, edge, 1);
        super.initPoints(center, edge, force, size);
    }

    @Override
    public final ExcludeRegionFilter createNew2() {
        // Returns a new RowMask.
        return new RowMask();
    }
}

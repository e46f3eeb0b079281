/*
 * Builds the line geometry for a cross marker centred on a point: one path holds the two crossing
 * arms, the other holds four tick lines set tickLength on either side of the arms. setCenter
 * stores a copy of the point and rebuilds both paths, and the constructor calls it so both paths
 * are ready from creation.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/** A cross marker drawn at a given point. */
public final class Crosshair {

    GeneralPath crossPath = new GeneralPath(Path2D.WIND_EVEN_ODD, 4);
    GeneralPath tickPath = new GeneralPath(Path2D.WIND_EVEN_ODD, 8);
    boolean visible = false;
    Point2D center;
    private double armLength = 10;
    private double tickLength = 1;

    /** Creates a new <b>Crosshair</b> at given location. */
    public Crosshair(Point2D point) {
        setCenter(point);
    }

    /** @param newCenter Center of the crosshairs. */
    public final void setCenter(Point2D newCenter) {
        // A new Point2D.Double is stored, so later changes to the caller's point object do not
        // move this centre.
        center = new Point2D.Double(newCenter.getX(), newCenter.getY());

        float x = (float) newCenter.getX();
        float y = (float) newCenter.getY();
        // Example: centre (100, 50) with armLength 10 gives a horizontal arm from x 90 to 110 at y
        // 50 and a vertical arm from y 40 to 60.
        float x1 = (float) (x - armLength);
        float x2 = (float) (x + armLength);
        float x3ti = (float) (x - tickLength);
        float x4ti = (float) (x + tickLength);
        float y1 = (float) (y - armLength);
        float y2 = (float) (y + armLength);
        float y3ti = (float) (y - tickLength);
        float y4ti = (float) (y + tickLength);
        // Resetting first makes each call replace the old segments instead of adding to them.
        crossPath.reset();
        addSegment(crossPath, x1, y, x2, y);
        addSegment(crossPath, x, y1, x, y2);
        tickPath.reset();
        // With tickLength 1 and centre (100, 50), the horizontal ticks run at y 49 and 51 and the
        // vertical ticks at x 99 and 101, each as long as an arm pair.
        addSegment(tickPath, x1, y3ti, x2, y3ti);
        addSegment(tickPath, x1, y4ti, x2, y4ti);
        addSegment(tickPath, x3ti, y1, x3ti, y2);
        addSegment(tickPath, x4ti, y1, x4ti, y2);
    }

    /**
     * Each segment starts with moveTo, so it is its own subpath and is never joined to the one
     * before it.
     */
    private static void addSegment(GeneralPath path, float x1, float y1, float x2, float y2) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
    }
}

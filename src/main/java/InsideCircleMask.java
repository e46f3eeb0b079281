/*
 * A circle region labelled as an inside mask. Its hit test counts points at or beyond the radius
 * as hits and points strictly inside as misses.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

final class InsideCircleMask extends CircleRegion {

    @Override
    public final String getKind() {
        return "INSIDECIRCLEMASK";
    }

    @Override
    public final boolean hitTest(Point point) {
        double distance = distanceSquared(point);
        // Comparing squared distances avoids a square root. With radius 10, a point at distance 10
        // gives 100, which is not below 100, so it counts as a hit.
        if (distance < radiusSquared) {
            return false;
        }
        return true;
    }

    @Override
    public final void initPoints(Point2D firstPoint, Point2D secondPoint,
                                  boolean save, int number) {
        label = "Inside ";
        super.initPoints(firstPoint, secondPoint, save, number);
    }

    @Override
    public final ImageOverlay copy() {
       InsideCircleMask mask = new InsideCircleMask();
       mask.initPoints(center, new Point2D.Double(radius, radius), selected, index);
       return mask;
    }

}

import java.awt.Point;
import java.awt.geom.Point2D;

final class OutsideCircleMask extends CircleRegion {

    /**
	 * This is used to identify a specific MASK and must be inserted in the text
	 * file so that we know how to interpret the inforamtion contained in the
	 * mask
	 */
	@Override
	public final String getKind() {
        // This name is written into saved mask files, so changing it stops existing files from
        // being read as this mask.
        return "OUTSIDECIRCLEMASK";
    }

    /**
	 * True if the point lies within the circle
	 */
    @Override
    public final boolean hitTest(Point p) {
        // Squared distances are compared, which avoids a square root. A point exactly on the
        // circle counts as inside.
        double r = distanceSquared(p);
        if (r > radiusSquared) {
            return false;
        } else {
            return true;
        }
    }

    /**
	 * Init the circle classes two points 1) an origin 2) a point for the radius
	 */
	@Override
	public final void initPoints(Point2D start, Point2D end,
            boolean clipX, int clipY) {
        //notice, the points are init with the origin and the point at r so that
        //we'll know the radius
        label = "Outside " ;
        // The label is set before the superclass initialises the points.
        super.initPoints(start, end, clipX, clipY);
    }

    /**
	 * Make a deepcopy of this mask
	 */
	@Override
	public final ImageOverlay copy() {
        OutsideCircleMask to = new OutsideCircleMask();
        Point2D end = new Point2D.Double(this.radius, this.radius);
        to.initPoints(this.center, end, selected, index);
        return to;

    }
}

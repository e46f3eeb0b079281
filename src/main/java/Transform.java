import java.awt.geom.Point2D;

/**
 * Linear mapping between two planes: a fixed point (the centre) on the input side goes to the
 * target point on the output side, offsets from it are turned by the detector orientation and
 * scaled.
 *
 * The forward transform (inverse false) maps screen to data: out = target + R (in - centre) *
 * scale / zoom. The inverse transform maps data to screen: out = target + R^-1 (in - centre) *
 * zoom / scale. Scale is data pixels per screen pixel; zoom is the magnification, where the
 * magnification code -1 means 0.5.
 */
public final class Transform {
    /** Orientation of the detector; null means no rotation. */
    AxisRotation rotation = null;
    /** If set, the orientation is applied the other way round. */
    boolean reversed = false;

    private final boolean inverse;
    private double scale = 1.0;
    private double zoom = 1.0;
    private final Point2D.Double center = new Point2D.Double();
    private final Point2D.Double target = new Point2D.Double();
    private final Point2D.Double delta = new Point2D.Double();

    /**
     * @param mode kind of mapping; 1, the linear mapping, is the only one in use
     * @param scale data pixels per screen pixel
     * @param inverse true for the data to screen direction
     */
    public Transform(int mode, double scale, boolean inverse) {
        this.inverse = inverse;
        // This goes through setScale, so a scale that is not positive leaves the default of 1.0.
        setScale(scale);
    }

    /** Set the data pixels per screen pixel; values that are not positive are ignored. */
    public void setScale(double value) {
        if (value > 0.0)
            scale = value;
    }

    /** Set the fixed point on the input side. */
    public void setCenter(Point2D point) {
        center.setLocation(point);
    }

    /** Set where the centre goes on the output side. */
    public void translate(Point2D point) {
        target.setLocation(point);
    }

    /**
     * Set the magnification. A magnification code of MagnificationTable (-1 for 0.5) or any
     * positive factor, such as the 64 of the examine view.
     */
    public void setAngle(double value) {
        // Zero and negative values are taken as codes. The cast drops any fraction, so -1.5 is
        // read as code -1 and -0.5 as code 0.
        if (value > 0.0)
            zoom = value;
        else
            zoom = MagnificationTable.getMagnificationFactor((int) value);
    }

    /** Map a point into a new point. */
    public Point2D apply(Point2D point) {
        return transform(point, null);
    }

    /**
     * Map a point.
     * @param src point to map
     * @param dst point that receives the result, or null for a new one
     * @return dst
     */
    public Point2D transform(Point2D src, Point2D dst) {
        if (dst == null)
            dst = new Point2D.Double();
        // Forward and inverse use reciprocal factors. Scale 2 and zoom 4 give 0.5 forward and 2
        // inverse.
        double factor = inverse ? zoom / scale : scale / zoom;
        // Delta is one field shared by every call and rotated in place, so calls on one instance
        // must not run at the same time.
        delta.setLocation(src.getX() - center.x, src.getY() - center.y);
        if (rotation != null) {
            // The orientation runs backwards when exactly one of inverse and reversed is set. With
            // both set they cancel and it runs forwards.
            if (inverse != reversed)
                rotation.inverseTransform(delta, delta);
            else
                rotation.transform(delta, delta);
        }
        // Example without rotation: target (10, 10), offset (4, 0) and factor 0.5 give (12, 10).
        dst.setLocation(target.x + delta.x * factor, target.y + delta.y * factor);
        return dst;
    }

    /** Same as setCenter. */
    public void setCentre(Point2D point) {
        setCenter(point);
    }

    /** Same as translate. */
    public void setTarget(Point2D point) {
        translate(point);
    }

    /** Same as setAngle. */
    public void setZoom(double value) {
        setAngle(value);
    }

    /** Same as apply. */
    public Point2D transformPoint(Point2D point) {
        return apply(point);
    }
}

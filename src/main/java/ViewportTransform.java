import java.awt.geom.Point2D;

/**
 * Keeps a data-space transform and a view-space transform in step; every setter writes both, using
 * the same rotation, scale, angle and reversal.
 */
public final class ViewportTransform {
    private dataFrame frame;
    private double scale = 1.0;
    private int size = 0;
    private double angle = 1;
    private Transform dataTransform;
    private Transform viewTransform;
    private boolean disposed = false;

    public ViewportTransform(dataFrame frame, int size) {
        this.frame = frame;
        this.size = size;

        dataTransform = new Transform(1, scale, false);
        viewTransform = new Transform(1, scale, true);
        // Starts centred on the square viewport, so 501 gives (250, 250) because the division is
        // integer.
        setCenter(new Point2D.Double(this.size / 2, this.size / 2));
    }

    public final void refresh() {
        WaxsSession sqd;

        if ((sqd = frame.getSqData()) != null && sqd.fileLoaded) {
            dataTransform.rotation = sqd.settings.getActiveOrientation();
            viewTransform.rotation = sqd.settings.getActiveOrientation();
            // Ratio of data image size to viewport size, so a 2048-pixel image in a 512-pixel
            // viewport gives 4.0.
            scale = ((double) sqd.getSize() / size);
            dataTransform.setScale(scale);
            viewTransform.setScale(scale);
            // The centre is set before the sample-centre translation; this order matches setCenter
            // then translate below.
            setCenter(new Point2D.Double(this.size / 2, this.size / 2));
            translate(frame.getSqData().settings.getSampleCenter());
        }
    }

    public final void setReversed(boolean value) {
        dataTransform.reversed = value;
        viewTransform.reversed = value;
    }

    /**
     * The two transforms take the point in crossed roles: data gets it as centre, view gets it as
     * translation.
     */
    public final void setCenter(Point2D point) {
        dataTransform.setCenter(point);
        viewTransform.translate(point);
    }

    /**
     * Mirror of setCenter: data translates while view takes the point as its centre.
     */
    public final void translate(Point2D point) {
        dataTransform.translate(point);
        viewTransform.setCenter(point);
    }

    public final Point2D toData(Point2D p) {
        return dataTransform.apply(p);
    }

    public final Point2D transform(Point2D point, Point2D transformed) {
        return dataTransform.transform(point, transformed);
    }

    public final Point2D toView(Point2D pt) {
        return viewTransform.apply(pt);
    }

    public final void setAngle(double angle) {
        this.angle = angle;
        dataTransform.setAngle(this.angle);
        viewTransform.setAngle(this.angle);
    }

    public final Point2D pixelToView(double x, double y) {
        return viewTransform.apply(frame.getSqData().polarToPoint(x, y));
    }

    public final Point2D pixelToScreen(double x, double y) {
        return viewTransform.apply(frame.getSqData().pixelToPoint(x, y));
    }

    /**
     * Returns x as the q value and y as chi in degrees, both read from the data-space point.
     */
    public final Point2D toPolar(Point2D point) {
        Point2D polar = dataTransform.apply(point);

        return new Point2D.Double(frame.getSqData().pointToQ(polar), Math.toDegrees(frame.getSqData().pointToChi(polar)));
    }

    public final Point2D toCoordinates(Point2D point) {
        return frame.getSqData().pointToCoordinates(dataTransform.apply(point));
    }

    /** Same as refresh; the argument is not used. */
    public final void recompute(boolean value) {
        refresh();
    }

    /** Same as refresh. */
    public final void renderImage() {
        refresh();
    }

    /** Same as setAngle: the magnification. */
    public final void setZoom(double zoom) {
        setAngle(zoom);
    }

    /** Same as transform: screen point to data point. */
    public final Point2D mapPoint(Point2D point, Point2D transformed) {
        return transform(point, transformed);
    }

    /** Same as toData: screen point to data point. */
    public final Point2D screenToData(Point2D p) {
        return toData(p);
    }

    /** Same as toData. */
    public final Point2D toImageCoordinates(Point2D p) {
        return toData(p);
    }

    /** Same as toView: data point to screen point. */
    public final Point2D toScreen(Point2D p) {
        return toView(p);
    }

    /** Same as toView. */
    public final Point2D dataToScreen(Point2D p) {
        return toView(p);
    }

    /** Same as toView. */
    public final Point2D convertPoint(Point2D p) {
        return toView(p);
    }

    /** Same as pixelToView: polar (q, chi in degrees) to screen point. */
    public final Point2D toScreen(double x, double y) {
        return pixelToView(x, y);
    }

    /** Same as toPolar: screen point to (q, two-theta). */
    public final Point2D screenToPolar(Point2D point) {
        return toPolar(point);
    }

    /** Same as toPolar. */
    public final Point2D revert(Point2D point) {
        return toPolar(point);
    }

    /** Same as toPolar. */
    public final Point2D convert(Point2D point) {
        return toPolar(point);
    }

    @Override
    protected final void finalize() {
        if (!disposed) {
            disposed = true;
            frame = null;
            dataTransform = null;
            viewTransform = null;
        }
    }
}

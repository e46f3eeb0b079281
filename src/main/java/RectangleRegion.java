/*
 * Draws a rectangular region as a closed screen path and places its four corner markers. buildPath
 * reads the left, right, top and bottom pixel edges from the inherited scale, originX, originY and
 * rotation fields. It splits each edge into 20 steps, maps each sample through the panel's
 * viewport transform, and closes the path back at the starting corner.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

final class RectangleRegion extends MarkerSet {
    public RectangleRegion() {
        super();
        this.markers = new SelectablePoint[4];
        this.initMarkers();
        this.path = new GeneralPath(0, 160);
    }

    @Override
    protected final void buildPath(ImagePanel panel) {
        double left = this.scale;
        double right = this.originX;
        double top = this.originY;
        double bottom = this.rotation;
        // Each edge is walked in steps of a twentieth of its length, and every sample is mapped to
        // the screen separately.
        double xStep = (this.originX - this.scale) / 20.0;
        double yStep = (this.rotation - this.originY) / 20.0;
        this.path.reset();
        ViewportTransform transform = panel.getViewportTransform();
        Point2D screenPoint = transform.pixelToScreen(left, top);
        this.path.moveTo((float) screenPoint.getX(), (float) screenPoint.getY());
        for (double x = left + xStep; x < right; x += xStep) {
            screenPoint = transform.pixelToScreen(x, top);
            this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
        }
        for (double y = top; y < bottom; y += yStep) {
            screenPoint = transform.pixelToScreen(right, y);
            this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
        }
        for (double x = right; x > left; x -= xStep) {
            screenPoint = transform.pixelToScreen(x, bottom);
            this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
        }
        for (double y = bottom; y > top; y -= yStep) {
            screenPoint = transform.pixelToScreen(left, y);
            this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
        }
        screenPoint = transform.pixelToScreen(left, top);
        this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
        // Corner order is top-left, bottom-left, top-right, bottom-right; the Qx and Qy range
        // controls choose min or max by these indices.
        this.markers[0].setLocation(transform.pixelToScreen(left, top));
        this.markers[1].setLocation(transform.pixelToScreen(left, bottom));
        this.markers[2].setLocation(transform.pixelToScreen(right, top));
        this.markers[3].setLocation(transform.pixelToScreen(right, bottom));
    }
}

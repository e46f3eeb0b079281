/*
 * Draws a straight segment between two points given in data coordinates, converted to view
 * coordinates by the panel's viewport transform, and keeps the two selectable markers on its ends.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

final class ConnectingLine extends MarkerSet {
   
    
    public ConnectingLine() {
        this.markers = new SelectablePoint[2];
        initMarkers();
        this.path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
    }
    
    @Override
    protected final void buildPath(ImagePanel panel)  {
        ViewportTransform transform = panel.getViewportTransform(); 
        Point2D innerRadial = transform.toView(new Point2D.Double(this.scale, this.originY));
        Point2D outerRadial = transform.toView(new Point2D.Double(this.originX, this.rotation));
        // The path is reset first so each rebuild replaces the old segment instead of adding
        // another.
        this.path.reset();
        this.path.moveTo((float)innerRadial.getX(), (float)innerRadial.getY());
        this.path.lineTo((float)outerRadial.getX(), (float)outerRadial.getY());
        this.markers[0].setLocation(innerRadial);
        this.markers[1].setLocation(outerRadial);
    }
    
}

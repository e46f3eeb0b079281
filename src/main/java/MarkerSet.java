import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * This class supports the display, selection and arrangement of a set of
 * markers.
 */
public class MarkerSet {

    protected SelectablePoint[] markers;
    protected int selectedIndex;
    protected GeneralPath path;
    protected double scale;
    protected double originX;
    protected double originY;
    protected double rotation;

    /** Returns the list of marker points */
    public final Point2D[] getMarkers() {
        return this.markers;
    }

    /** Returns the currently selected marker point.
     */
    public final Point2D getSelectedMarker() {
        
        // An out-of-range index means no selection.
        if (selectedIndex >= this.markers.length || selectedIndex < 0) return null;
        return this.markers[this.selectedIndex];
    }
    
    /** Same as getSelectedMarker. */
    public final Point2D getSelectedPoint() {
        return getSelectedMarker();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

     public final void setSelectedIndex(final int sel) {
        
           this.selectedIndex = sel;
            // Out-of-range selections become -1, meaning no selection.
            if (this.selectedIndex >= this.markers.length || this.selectedIndex < 0) this.selectedIndex = -1;
    }
    
    protected final void initMarkers() {
        
        for (int i = 0; i < this.markers.length; i++) {
            this.markers[i] = new SelectablePoint( 0.0, 0.0);
        }
        this.setSelectedIndex(0);
    }

    public final void setGeometry(final double scale, final double originX, final double originY, final double rotation, final int selected) {
        
        this.scale = scale;
        this.originX = originX;
        this.originY = originY;
        this.rotation = rotation;
        this.selectedIndex = selected;
        this.setSelectedIndex(selected);
    }
    
    /** Same as setGeometry. */
    public final void placeMarkers(final double scale, final double originX, final double originY, final double rotation, final int selected) {
        setGeometry(scale, originX, originY, rotation, selected);
    }

    /** Moves the selected marker to the given point.
     *
     *   @param mapped The screen coordinates of the event
     */
    public final boolean moveSelected( final Point mapped, final boolean more ) {

        // A selection of -1 blocks moves.
        if (!more || this.selectedIndex < 0) return false;
        this.markers[selectedIndex].setLocation(mapped.getX(), mapped.getY());
        return true;
    }

    /**
     * Finds out if the point is within the boundary of a selectable marker
     * and makes that marker the selected one.
     *
     *@param mapped The point at which the event occurred.
     */
    public final void selectMarkerAt( final Point mapped, final boolean more ) {

        // The selection is cleared before the search, so a miss leaves nothing selected.
        this.selectedIndex = -1;
        if (!more) return;

        for ( int i = 0; i < this.markers.length; i++ ) {
                
               // Markers flagged unselectable are skipped when hit-testing.
               if (!this.markers[i].selected) continue;
                final PointHandle hdl = new PointHandle( this.markers[i] );
                if ( hdl.contains( mapped ) ) {

                    this.selectedIndex = i;
                    return;
                }
        }
        return;
    }

    protected void buildPath( final ImagePanel images ) {
        
    }

    /** Adds a line to the given point, converted to screen coordinates.
     */
    protected final void addPathPoint(final ImagePanel images, final double f1, final double f2 ) {
      
        final Point2D screen = images.getTransform().toScreen(f1, f2);
        // The path must already hold a moveTo; buildPath is expected to start it.
        this.path.lineTo((float) screen.getX(), (float) screen.getY());
    }

    public final GeneralPath getPath( final ImagePanel images ) {
        
        this.buildPath( images );
        // The path is rebuilt on every call, using the current image transform.
        return this.path;
    }
}

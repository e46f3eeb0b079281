import java.awt.geom.Point2D;

/**
 * Tool for setting the center of a zoomed image.
 *
 */
public final class ZoomCenterSelector extends CenterTool {

    /** Current center of the zoomed image. */
    private Point2D center = new Point2D.Double (0.0, 0.0);

    /**
     * Creates the dialog for controlling zoomed image centering.
     *
     * @param parent    the root frame.
     * @param log the canvas it will be talking to.
     */
    public ZoomCenterSelector (
            final dataFrame parent,
            final LogWindowBase log) {
        super (parent, log);
    }

    /**
     * Sets up GUI display.
     * Configures window title and button labels.
     */
    @Override
    protected final void initView () {
        enableTitle = "Zoom X Center";
        enableHelp = "Set Horizontal Center of Image";

        centerTitle = "Zoom Y Center";
        centerHelp = "Set Vertical Center of Image";
    }

    /**
     * Reports the current center pixel coordinate.
     *
     * @return the center coordinate.
     */
    @Override
    protected final Point2D currentCenter() {
        return center;
    }

    /**
     * Updates center coordinates.
     *
     * @param newCenter center to send to the image.
     * @param newPoint new dialog endpoint.
     */
    @Override
    protected final void onCenterChanged(
            final Point2D newCenter,
            final Point2D newPoint) {
        // Both points are copied into the existing objects, so any reference to center handed out
        // earlier follows the change.
        center.setLocation (newCenter);
        centerPoint.setLocation (newPoint);
    }

    /**
     * Initializes start-of-center operation.
     * Stores the current center value.
     */
    @Override
    protected final void onCenteringStarted() {
        WaxsSession sqData = mainFrame2.getSqData();
        // Sets the start value from the session's current center each time centering begins,
        // replacing any earlier zoom center.
        center.setLocation (sqData.settings.getCenter());
    }
}

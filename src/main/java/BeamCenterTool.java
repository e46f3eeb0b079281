/*
 * Specializes CenterTool for the beam centre: initView sets the two titles and help strings,
 * currentCenter reads the detector centre from the session settings, and onCenterChanged applies a
 * new centre, while onCenteringStarted does nothing.
 */
import java.awt.geom.Point2D;

public final class BeamCenterTool extends CenterTool
{
    public BeamCenterTool(final dataFrame parent, final LogWindowBase logWindow) {
        super(parent, logWindow);
    }
    
    @Override
    protected final void initView() {
        this.enableTitle = "Beam Zero X Center";
        this.enableHelp = "Set Horizontal Center of Image";
        this.centerTitle = "Beam Zero Y Center";
        this.centerHelp = "Set Vertical Center of Image";
    }
    
    @Override
    protected final Point2D currentCenter() {
        return this.mainFrame2.getSqData().settings.getDetectorCenter();
    }
    
    @Override
    protected final void onCenterChanged(final Point2D userCenter, final Point2D newCenter) {
        // The session stores the user-supplied point, while the image panel marker and centerPoint
        // both take newCenter.
        this.mainFrame2.getSqData().setBeamCentre(userCenter);
        this.mainFrame2.getImagePanel().setCenterPoint(newCenter);
        this.centerPoint.setLocation(newCenter);
    }
    
    @Override
    protected final void onCenteringStarted() {
    }
}

/*
 * A calibration step where the user drags four control points on the image panel onto one Bragg
 * ring and marks which ring it was. addControls places the points at the corners of the image's
 * middle square, registers this object as mouse listener on the image panel and builds one radio
 * option per ring. mousePressed marks the handle under the cursor active and mouseDragged moves
 * the active one. onNext hands the points to PeakFitter2.fitPeaks, stores the ring index and
 * points in calibration, detaches from the panel and moves on; localNotifyReturned reattaches.
 */
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.ButtonGroup;

class WaxsCenterChooser extends ParameterChooser implements MouseListener,MouseMotionListener  {
    private StyledLabel headerLabel;
    private InfoPopupMenu infoMenu;
    /**
     * The same point objects are given to the image panel, and mouseDragged moves them in place.
     */
    private Point2D[] controlPoints = new Point2D.Double[4];
    /**
     * Placeholder; addControls replaces it with the panel's size.
     */
    private int imageSize=512;
    private RadioOption[] ringOptions = new RadioOption[10];
    private ButtonGroup ringGroup;

    public WaxsCenterChooser() {}
    
    /**
     * Initializes the component fields.
     */
    protected final void addControls() {
        
        WaxsSession wd = owner.getSqData();
        imageSize=owner.getImagePanel().getImageSize();
        
        // Integer division: an image size of 512 gives min 128 and max 384, so the points start at
        // the corners of the central half of the image.
        double min=imageSize/4;
        double max=min*3.0;
        
        controlPoints[0]=new Point2D.Double(min, min);
        controlPoints[1]=new Point2D.Double(min, max);
        controlPoints[2]=new Point2D.Double(max, min);
        controlPoints[3]=new Point2D.Double(max, max);
        addImageListeners();
        
        headerLabel = addLabel(" Drag the control points so they all lie on top of one Bragg Ring",1,1,3);
        infoMenu = new InfoPopupMenu(headerLabel, "Determine Beam Center", "cm_waxsbeamcenter.html");
        addLabel(" spaced as widely apart as possible",1,2,3);
        addLabel(" Then check off the ring below that matches the one you used",1,3,3);
        int nRing = calibration.getNRing();
        ringGroup = new ButtonGroup();
        for (int i=0;i<nRing;i++) {
            // Each label is a space, the ring number counting from 1, a space, then the ring's
            // label for this session.
            String name = new StringBuilder(" ").append(i+1).append(" ").append(calibration.getBraggRing(i).getLabel(wd)).toString();
            ringOptions[i] = new RadioOption(name,name,false,ringGroup);
            contentPanel.addComponentAtPositionAndWidth(ringOptions[i],1,i+4,2);
        }
        // The first ring is preselected, so onNext uses index 0 unless the user picks another.
        ringOptions[0].setSelected(true);
    }
    /**
     * Activates image listeners
     */
    private void addImageListeners(){
        ImagePanel ip=owner.getImagePanel();
        ip.addMouseListener(this);
        ip.addMouseMotionListener(this);
        ip.showControlPoints(controlPoints);
        ip.refresh();
    }
    /**
     * Removes image listeners
     */
    private void removeImageListeners(){
        ImagePanel ip=owner.getImagePanel();
        ip.removeMouseListener(this);
        ip.removeMouseMotionListener(this);
        ip.clearPoints();
        ip.refresh();
    }

    /**
     * Activated when the mouse button is pressed.
     */
     public void mousePressed(MouseEvent e){
        // Presses outside the image square are ignored and leave the active handle unchanged.
        if (!isPointInSquare(e)) return;
        Point p=e.getPoint();
        PointHandle pt;
        ImagePanel ip=owner.getImagePanel();
        // Each point not under the cursor is set inactive, so a press away from every handle
        // leaves none active.
        for (int i=0;i<4;i++){
            pt=new PointHandle(controlPoints[i]);
            if (pt.contains(p))ip.setPointActive(true, i);
            else ip.setPointActive(false,i);
        }
    }
    public void mouseEntered(MouseEvent e){}

    public void mouseExited(MouseEvent e){}
    public void mouseReleased(MouseEvent e){}
    public void mouseMoved (MouseEvent e){}
    
    /**
     * Activated when the mouse is dragged. Moves the active control point.
     */
    public void mouseDragged(MouseEvent e){
        if (!isPointInSquare(e)) return;
        Point p=e.getPoint();
        ImagePanel ip=owner.getImagePanel();
        // Only the first active point moves, because of the break.
        for (int i=0;i<4;i++){
            if (ip.isPointActive(i)){
                controlPoints[i].setLocation(p.getX(), p.getY());
                ip.updateControlPoints(controlPoints);
                ip.refresh();
                break;
            }
        }
    }
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Determine Approximate Beam Center");
    }
    public void localNotifyCancelled() {
        removeImageListeners();
    }
    public void localBackButtonAction() {
        removeImageListeners();
    }
     public void localSqReset() {}
    protected final void pollUpdates() {}
   protected final void onNext() {
        PeakFitter2.fitPeaks(owner,controlPoints);
        int ringPoint = 0;
        // Keeps the index of the selected option; with one ButtonGroup at most one is selected.
        for (int i=0;i<calibration.getNRing();i++) {
            if (ringOptions[i].isSelected()) ringPoint=i;
        }
        calibration.setSelectedRing(ringPoint);
        // Detaches the listeners and clears the drawn points before the points are stored and the
        // next step starts.
        removeImageListeners();
        calibration.setControlPoint(controlPoints);
        notifyParent();
        createCalibrator();
   }
    public void localExecuteFinishedAction() {
        removeImageListeners();    
    }
    /**
     * Reattaches and redraws the same point objects, so positions dragged earlier are kept.
     */
    public void localNotifyReturned() {addImageListeners();}
    public void localReGainFocus() {}
    protected final void handleAction(java.lang.Object obj) {}
    protected final void releaseResources() {
        // The null check covers release before addControls ran.
        if (headerLabel != null) headerLabel.removeMouseListener(infoMenu);
        owner.getImagePanel().removeMouseListener(this);
        owner.getImagePanel().removeMouseMotionListener(this);
        headerLabel = null;
        infoMenu = null;
        removeImageListeners();
        ringOptions=null;
        ringGroup=null;
    }
}

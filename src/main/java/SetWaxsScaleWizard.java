/*
 * Lets the user drag two cursors on the image onto the smallest- and largest-angle Bragg rings,
 * then uses them to set an approximate q range. setCursorsActive puts the overlay on the image
 * panel and adds or removes this object as mouse listener, and the lifecycle hooks turn it off or
 * on. Drags only set a flag. pollUpdates copies the chosen marker into cursorPoints and redraws
 * the overlay. onNext converts both cursor points to data coordinates and refines the session's q
 * range over ten passes until the cursor span in q matches the span between the two rings.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

class SetWaxsScaleWizard extends ParameterChooser implements MouseMotionListener {

  /**
   * A MarkerLinesShape when the cursors are horizontal, and RulerHandles otherwise.
   */
  private DraggableShape scaleOverlay;
  /**
   * Makes the first pollUpdates call turn the cursors on exactly once.
   */
  private boolean started = false;
  /**
   * Scale values of the first and last Bragg rings. Their difference is the q span that onNext
   * aims for between the cursors.
   */
  private double smallAngle, largeAngle;

  // Cursor end positions in image pixels; converted to data coordinates
  // in onNext().
  private Point2D[] cursorPoints = new Point2D.Double[2];

  /**
   * Set by mouseDragged and cleared by pollUpdates once the new marker position is copied.
   */
  private boolean cursorMoved = false;

  private boolean horizontal = true;
  private StyledLabel headerLabel;
  private InfoPopupMenu helpListener;

  public SetWaxsScaleWizard() {
  }

  protected final void addControls() {
    WaxsSession sqData = owner.getSqData();
    ImagePanel pp = owner.getImagePanel();
    int sz = pp.getImageSize();
    // Cursors start at one third and two thirds of the image size, halfway across the other axis.
    // For sz=600 that gives x1=200, x2=400 and y1=300.
    int x1 = sz/3;
    int x2 = 2*x1;
    int y1 = sz/2;
    double ang = sqData.settings.detectorAzimuth;
    // Azimuths are wrapped into [0,360), so the range test below sees 0 up to below 360.
    while (ang < 0) {
      ang += 360;
    }
    while (ang >= 360) {
      ang -= 360;
    }
    // Cursors are vertical for azimuths in (40,130) or (220,310), and horizontal otherwise. For
    // example, 90 gives vertical and 180 gives horizontal.
    if (((ang > 220) && (ang < 310)) || ( ((ang < 130) && (ang > 40)))) {
      horizontal = false;
    }
    if (horizontal) {
      scaleOverlay = new MarkerLinesShape();
      // setGeometry takes the two x values, then the two y values, then a selected index; -1 is
      // passed here in the slot where pollUpdates passes getSelectedIndex().
      scaleOverlay.setGeometry(x1,x2,y1,y1,-1);
      cursorPoints[0] = new Point2D.Double(x1, y1);
      cursorPoints[1] = new Point2D.Double(x2, y1);
    }
    else {
      scaleOverlay = new RulerHandles();
      // In the vertical case the axes swap. For sz=600 the points are (300,200) and (300,400).
      scaleOverlay.setGeometry(y1,y1,x1,x2,-1);
      cursorPoints[0] = new Point2D.Double(y1, x1);
      cursorPoints[1] = new Point2D.Double(y1, x2);
    }
    // Rings 0 and n-1 are the ones the user is told to mark as smallest and largest angle.
    int n = calibration.getNRing();
    smallAngle = calibration.getBraggRing(0).scale;
    largeAngle = calibration.getBraggRing(n-1).scale;
    String info = "     ";

    headerLabel = addLabel(" In this step we use two Bragg rings to set"+
       " the approximate angular range",0,0,1);
    helpListener = new InfoPopupMenu(headerLabel, "Set Detector Scale",
      "cm_setwaxsscale.html");
    addLabel(" Drag one cursor to lie on your smallest-angle ring, at ",
       0, 1, 1);
    addLabel(info+calibration.getBraggRing(0).describe(sqData),
       0, 2, 1);

    addLabel(" Drag the other to lie of your largest-angle ring, at", 0, 3, 1);
    addLabel(info+calibration.getBraggRing(n-1).describe(sqData),
       0, 4, 1);
  }

  protected final String getDialogTitle() {
    return new String(calibrationTitle+
       "Set Approximate Scale");
  }

  public void localNotifyCancelled() {
    setCursorsActive(false);
  }

  public void localBackButtonAction() {
    setCursorsActive(false);
  }

  public void localSqReset() {
    // Turning off and then on again removes this listener before adding it back, so it is never
    // registered twice.
    setCursorsActive(false);
    setCursorsActive(true);
  }

  public void mouseMoved(MouseEvent evt) {
    ;
  }
  public void mousePressed(MouseEvent evt) {
    // Presses outside the image square are ignored.
    if (!isPointInSquare(evt)) {
      return;
    }
    scaleOverlay.selectMarkerAt(evt.getPoint(), true);
    // The overlay is set again so the panel shows the new selection.
    owner.getImagePanel().setOverlay(scaleOverlay);
  }
  public void mouseDragged(MouseEvent evt) {
    if (!isPointInSquare(evt)) {
      return;
    }
    // Only records whether a marker moved. cursorPoints is updated later in pollUpdates.
    cursorMoved = scaleOverlay.moveSelected(evt.getPoint(), true);
  }

  protected final void onNext() {
    // The cursors are turned off first, so no drag can change cursorPoints during the calculation.
    setCursorsActive(false);
    ViewportTransform conv = owner.getConversionCalculator();
    WaxsSession sqData = owner.getSqData();
    double qRange, qMax, aim;
    // The range starts at a tenth of qMax and is never allowed above qMax/2.2.
    qRange = sqData.settings.qMax/10;
    sqData.setQRange(qRange);
    qMax = sqData.settings.qMax/2.2;
    PeakTracker centreRing = calibration.getBraggRing(calibration.getSelectedRing());
    aim = centreRing.scale;
    double targetQSpan, pixelQSpan, range;
    targetQSpan = Math.abs(largeAngle-smallAngle);
    // Cursor positions are converted once. Their q values then change only because the session's
    // range changes inside the loop.
    Point2D small = conv.toData(cursorPoints[0]);
    Point2D large = conv.toData(cursorPoints[1]);
    // Ten passes, each measuring the cursors' q span and moving the range 75% toward the value
    // that would make it match the ring span. For example, qRange 1, target span 0.5 and measured
    // span 0.25 give 1*0.5/0.25*0.75 + 0.25 = 1.75. Peaks are refitted around the selected ring's
    // scale on every pass after the first.
    for (int i=0; i<10; i++) {
      if (i > 0) {
        PeakFitter2.fitPeaksScaled(owner,
           calibration.getControlPoint(), aim);
      }
      pixelQSpan = Math.abs(
         sqData.pointToQ(small) - sqData.pointToQ(large));
      // A floor keeps the division below finite when both cursors map to the same q.
      if (pixelQSpan < 1.0e-15) {
        pixelQSpan = 1.0e-15;
      }
      range = qRange*targetQSpan/pixelQSpan*0.75 + qRange*0.25;
      if (range > qMax) {
        range = qMax;
      } 
      if (range < 1.0e-15) {
        range = 1.0e-15;
      }
      sqData.setQRange(range);
      // The transform is refreshed so the next pointToQ call uses the new range.
      sqData.transform.refresh();
      // This pass's range becomes the base for the next blend.
      qRange = range;
    }

    notifyParent();

    createCalibrator();
  }

  public void localExecuteFinishedAction() {
    setCursorsActive(false);
  }

  protected final void handleAction(Object source) {
  }

  protected final void pollUpdates() {
    if (disposed) {
      return;
    }
    if (!started) {
      started = true;
      setCursorsActive(true);
    }
    if (cursorMoved) {
      owner.resetTimer();
      // With no marker selected the method returns with cursorMoved still set, so the next poll
      // tries again.
      Point2D point = scaleOverlay.getSelectedMarker();
      if (point == null) {
        return;
      }
      int idx = scaleOverlay.getSelectedIndex();
      cursorPoints[idx].setLocation(point);
      // The overlay is rebuilt from both stored points and keeps the current selection.
      scaleOverlay.setGeometry(cursorPoints[0].getX(),
         cursorPoints[1].getX(), cursorPoints[0].getY(),
         cursorPoints[1].getY(), scaleOverlay.getSelectedIndex());
      owner.getImagePanel().setOverlay(scaleOverlay);
      cursorMoved = false;
    }
  }

  public void localNotifyReturned() {
    setCursorsActive(true);
  }

  public void localReGainFocus() {
    setCursorsActive(true);
  }
  /**
   * Turning off clears the overlay and removes both listeners. Turning on while the frame is
   * hidden only repaints and attaches nothing.
   */
  private void setCursorsActive(boolean active) {
    ImagePanel pp = owner.getImagePanel();
    if (!active) {
      pp.clearOverlay();
      pp.removeMouseListener(this);
      pp.removeMouseMotionListener(this);
    }
    else {
      if (!frame.isVisible()) {
        pp.repaintPanel();
        return;
      }
      pp.setOverlay(scaleOverlay);
      pp.addMouseListener(this);
      pp.addMouseMotionListener(this);
    }
    pp.repaintPanel();
  }

  protected final void releaseResources() {
    if (headerLabel != null) {
      headerLabel.removeMouseListener(helpListener);
    }
    // The listeners are removed directly, because the overlay reference is dropped below.
    owner.getImagePanel().removeMouseListener(this);
    owner.getImagePanel().removeMouseMotionListener(this);
    headerLabel = null;
    helpListener = null;
    scaleOverlay = null;
    helpListener = null;
  }
}

/*
 * Lets the user move a data-space center either by dragging its mark on the image or by typing X
 * and Y values. Subclasses supply the view strings, the current center and what a change does.
 * Button presses, setActive, requestFinish and mouse drags only raise the enable, move and done
 * flags; updateState, run from outside, acts on them, so nothing changes on screen until it is
 * called. While centering is on, the tool listens to the image panel's mouse events, keeps the
 * panel flag off, and converts between screen and data through the frame's ViewportTransform. The
 * active flag also serves as a guard: it is cleared around field writes and center updates so
 * setNumeric skips its apply branches.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public abstract class CenterTool
    extends NumericSetting
    implements ActionListener, MouseListener, MouseMotionListener
{
    // Mouse centering tool.
    //
    // Enables or disables centering by mouse drag or by typing the
    // X and Y center values.

    TooltipButton enableButton;
    TooltipButton disableButton;
    NumericField xCenterField;
    NumericField yCenterField;

    /**
     * True while centering is on; also briefly false during internal updates, so setNumeric and
     * refreshCenter treat the tool as off while fields are rewritten.
     */
    private boolean active = false;
    protected dataFrame mainFrame2;
    private LogWindowBase parent;
    /**
     * Pending requests, set by events and calls and consumed by updateState, which handles only
     * one per call: done before move, move before enable, the rest staying pending.
     */
    private boolean doneRequested = false;
    private boolean enableRequested = false;
    private boolean moveRequested = false;

    StyledLabel enableLabel;
    StyledLabel centerLabel;
    private InfoPopupMenu helpListener;

    boolean logEnabled = true;

    // The derived class sets these during initView()
    //
    protected String enableTitle;
    protected String enableHelp;
    protected String centerTitle;
    protected String centerHelp;

    /**
     * initView runs first so enableTitle, enableHelp, centerTitle and centerHelp are set before
     * the labels that use them are built. Both fields start at 512.0, take this tool as their
     * NumericSetting, and setNumeric tells them apart by the names XCenter and YCenter.
     */
    public CenterTool(dataFrame mainFrame, LogWindowBase parent)
    {
        mainFrame2 = mainFrame;
        frame = mainFrame;
        this.parent = parent;
        initView();

        String suffix = " Center Change";
        String text = "Enable" + suffix;
        String offText = "Disable" + suffix;

        enableButton = new TooltipButton(text,
                "Click to change center using mouse or type in");
        enableButton.addActionListener(this);
        enableLabel = new StyledLabel(enableTitle, enableHelp);
        helpListener = new InfoPopupMenu(enableLabel, "Center",
                "cm_center.html");

        String labelText = "Set ";
        String labelTrailer = " Center (or click mouse)";
        xCenterField = new NumericField("XCenter",
                labelText + "X" + labelTrailer, 512.0, "99999.999", this, false);
        xCenterField.addMouseListener(helpListener);

        centerLabel = new StyledLabel(centerTitle, centerHelp);
        centerLabel.addMouseListener(helpListener);

        yCenterField = new NumericField("YCenter",
                labelText + "Y" + labelTrailer, 512.0, "99999.999", this, false);
        yCenterField.addMouseListener(helpListener);

        disableButton = new TooltipButton(offText,
                "Click when done centering");
        disableButton.addActionListener(this);
    }

    // The derived class should set the protected members that derive
    // the view.
    //
    abstract void initView();

    /**
     * Has no effect unless centering is on; the stop itself happens in the next updateState.
     */
    public final void requestFinish()
    {
        if (active)
        {
            doneRequested = true;
        }
        return;
    }

    /**
     * Only records the request; updateState does the work, so a click changes nothing until
     * updateState next runs.
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        Object src = event.getSource();

        if (src == enableButton)
        {
            enableRequested = true;
        }
        else if (src == disableButton)
        {
            doneRequested = true;
        }
        return;
    }

    /**
     * Screen position of the center mark, set by syncCenterPoint and by drags, and hit-tested by
     * mousePressed.
     */
    protected Point2D centerPoint = new Point2D.Double(0,0);
    
    /**
     * Converts the subclass's data-space center to screen coordinates, places the mark there, and
     * keeps the position setCenterMark returns as centerPoint.
     */
    private void syncCenterPoint()
    {
        ViewportTransform calc =
            mainFrame2.getConversionCalculator();
        Point2D Q = currentCenter();
        Point2D P = calc.dataToScreen(Q);
        ImagePanel panel = mainFrame2.getImagePanel();
        Point2D W = panel.setCenterMark(P);
        centerPoint = W;
        return;
    }

    private double savedScale = 1.0;
    private double savedOffset = 0.0;
    /**
     * Records the panel's scale and offset so restoreZoomState, called from stopCentering, can put
     * the view back after centering reset it.
     */
    public final void saveZoomState()
    {
        ImagePanel panel = mainFrame2.getImagePanel();
        savedScale = panel.getScale();
        savedOffset = panel.getOffset();
        return;
    }

    public final void restoreZoomState()
    {
        ImagePanel panel = mainFrame2.getImagePanel();
        panel.setScale(savedScale);
        panel.setOffset(savedOffset);
        panel.refreshView();
        panel.updateImage();
        return;
    }

    /**
     * Reads the typed X and Y from the fields, passing 0.0 as the fallback for each; it does not
     * consult currentCenter.
     */
    public final Point2D getCenter()
    {
        double dx = xCenterField.getDoubleOr(0.0);
        double dy = yCenterField.getDoubleOr(0.0);
        Point2D center = new Point2D.Double(dx, dy);
        return(center);
    }

    /**
     * Turning on only queues an enable when centering is off; turning off queues a done only when
     * it is on, and always cancels a pending enable, so an on-then-off pair before updateState
     * does nothing.
     */
    public final void setActive(boolean beOn)
    {
        if (beOn)
        {
            if (!active)
            {
                // Synchronized request, not immediate:
                enableRequested = true;
            }
        }
        else
        {
            if (active)
            {
                // Synchronized request, not immediate:
                doneRequested = true;
            }
            enableRequested = false;
        }
    }

    /**
     * Reports whether centering is on; isChanged returns the same value.
     */
    public final boolean resetConstraints()
    {
        return(active);
    }

    public final boolean isChanged()
    {
        return resetConstraints();
    }

    /**
     * This and setCenterEditable both just queue a request through setActive.
     */
    public final void setCenterEnabled(boolean beOn)
    {
        setActive(beOn);
    }

    public final void setCenterEditable(boolean beOn)
    {
        setActive(beOn);
    }

    public final void refreshCenterFields()
    {
        refreshCenter();
    }

    public final void refresh()
    {
        refreshCenter();
    }

    /**
     * apply and readPendingInput both run updateState; finishApply only queues a done request.
     */
    public final void apply()
    {
        updateState();
    }

    public final void readPendingInput()
    {
        updateState();
    }

    public final void finishApply()
    {
        requestFinish();
    }

    /**
     * The panel flag from before centering started; written back by every stopCentering call.
     */
    private boolean savedFlag = true;
    /**
     * Ends centering and undoes what enable set up. The first stop after an enable, when
     * centerCommitted is false, saves the detector center as BEAMCEN and the zoom center as
     * ZOOMCEN; later stops skip that because the flag is now true. It then drops the overlay,
     * deactivates the fields, detaches the mouse listeners, restores the panel flag and restores
     * the saved zoom.
     */
    private void stopCentering()
    {
        WaxsSession sq = mainFrame2.getSqData();

        boolean changeAll = !sq.centerCommitted;
        sq.centerCommitted = true;
        if (changeAll)
        {
            sq.putSetting("BEAMCEN", sq.geometry.getDetectorCenter());
            sq.putSetting("ZOOMCEN", sq.geometry.getZoomCenter());
        }

        active = false;

        ImagePanel panel = mainFrame2.getImagePanel();
        panel.clearOverlay();

        xCenterField.deactivate();
        yCenterField.deactivate();

        panel.removeMouseListener(this);
        panel.removeMouseListener(this);
        panel.removeMouseMotionListener(this);

        panel.setFlag(savedFlag);
        restoreZoomState();
        return;
    }

    // Derived class may add stuff here.
    abstract void onCenteringStarted();

    /**
     * Keeps a typed coordinate inside the image: for an image size of 1024, 1500 becomes 1023 and
     * -3 becomes 0. The same size bounds both X and Y.
     */
    private double clampToImage(double offset)
    {
        if (offset < 0)
        {
            offset = 0;
        }
        int imageSize = mainFrame2.getImagePanel().getImageSize();
        if (offset >= imageSize)
        {
            offset = imageSize - 1;
        }
        return(offset);
    }

    /**
     * Copies the subclass's current center into the two fields, only when an image is loaded and
     * centering is on. active is cleared during the writes so any setNumeric reached from them
     * skips its apply branches, then set back.
     */
    public final void refreshCenter()
    {
        ImagePanel imagePanel = mainFrame2.getImagePanel();
        if (!imagePanel.hasImage())
        {
            return;
        }
        if (!active)
        {
            return;
        }
        Point2D center = currentCenter();
        active = false;
        xCenterField.setValue(center.getX());
        yCenterField.setValue(center.getY());
        active = true;
    }

    /**
     * Current center in data coordinates; read by syncCenterPoint, refreshCenter and setNumeric.
     */
    abstract Point2D currentCenter();

    // Handles the pending enable, move and done requests.
    //
    public final void updateState()
    {
        // cleanup nulls the frame and fields, so a disposed tool must stop here.
        if (disposed)
        {
            return;
        }
        // While on, the mark follows currentCenter every call, except while the panel reports
        // busy.
        if (active)
        {
            ImagePanel panel = mainFrame2.getImagePanel();
            if (!panel.isBusy())
            {
                syncCenterPoint();
            }
        }
        if (doneRequested || moveRequested || enableRequested)
        {
            mainFrame2.resetTimer();
        }
        // Selection is cleared and the view reset, the parent told, then stopCentering restores
        // the zoom saved at enable time over the resetView done here.
        if (doneRequested)
        {
            doneRequested = false;
            mainFrame2.getImagePanel().clearSelection();
            mainFrame2.getImagePanel().resetView();
            mainFrame2.getImagePanel().refreshView();

            notifyParent();
            stopCentering();

            if (logEnabled)
            {
                showLog("Done Centering");
            }
        }
        else if (moveRequested)
        {
            // A move only needs a redraw; the center itself was already changed by the drag or
            // field entry.
            moveRequested = false;
            mainFrame2.getImagePanel().redraw();
        }
        else if (enableRequested)
        {
            enableRequested = false;
            ImagePanel panel = mainFrame2.getImagePanel();
            panel.clearSelection();

            // The zoom is saved before stopCentering(), because stopCentering() calls
            // restoreZoomState(). The flag must be read before stopCentering(), since that call
            // writes savedFlag back to the panel. While centering is on, the panel's flag is the
            // false set here, and savedFlag already holds the real one.
            saveZoomState();
            if (!active)
            {
                savedFlag = panel.getFlag();
            }
            stopCentering();
            panel.setFlag(false);
            WaxsSession sq = mainFrame2.getSqData();
            // Marks the center uncommitted so the next stopCentering saves BEAMCEN and ZOOMCEN.
            sq.centerCommitted = false;
            panel.resetView();
            // Set before refreshCenter below, which does nothing while active is false.
            active = true;
            xCenterField.activate();
            yCenterField.activate();
            panel.addMouseListener(this);
            panel.addMouseMotionListener(this);

            onCenteringStarted();
            syncCenterPoint();
            // dragBox is a square at the panel origin whose side is the panel width; with a width
            // of 800, a drag to (900, 10) is refused.
            int width = mainFrame2.getImagePanel().getPanelWidth();
            dragBox = new Rectangle(width, width);

            panel.redraw();

            if (logEnabled)
            {
                showLog("Drag cursor to center--click DONE when set");
            }
            notifyParent();
            refreshCenter();
        }

        return;
    }

    // BEGIN EVENT HANDLING CODE
    //
    // The following code is for handling the dragging-center events
    // on the image pane.
    //
    @Override
    public void mouseClicked(MouseEvent event)
    {
        return;
    }

    /**
     * Whether the last press hit the center mark; only then do later drags move the center.
     */
    private boolean pressedInside = false;
    private Rectangle dragBox;

    /**
     * Hit-tests the press against a PointHandle around centerPoint and highlights the mark when it
     * is grabbed. It needs no active check, since the listener is attached only between an enable
     * and the next stop.
     */
    @Override
    public void mousePressed(MouseEvent event)
    {
       if (disposed)
       {
           return;
       }

        if (event == null)
        {
            return;
        }
        Point P = event.getPoint();
        if (P == null)
        {
            return;
        }
        PointHandle screenPos = new PointHandle(centerPoint);
        if (screenPos.contains(P))
        {
            pressedInside = true;
        }
        else
        {
            pressedInside = false;
        }
        mainFrame2.getImagePanel().setCenterHighlight(pressedInside, 0);
        mainFrame2.getImagePanel().redraw();
        return;
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {
        return;
    }

    @Override
    public void mouseExited(MouseEvent event)
    {
        return;
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {
        return;
    }

    @Override
    public void mouseMoved(MouseEvent event)
    {
        return;
    }

    // This is where most of the action takes place.  If the mouse is
    // dragged, we move the data center.
    //
    @Override
    public void mouseDragged(MouseEvent event)
    {
        if (!active)
        {
            return;
        }
        // cleanup nulls mainFrame2, so a late event stops here.
        if (mainFrame2 == null)
        {
            return;
        }

        if (pressedInside)
        {
            if (event == null)
            {
                return;
            }
            Point W = event.getPoint();
            if (W == null)
            {
                return;
            }
            // Points outside dragBox get a red log entry and leave the center unchanged.
            if (!dragBox.contains(W))
            {
                showRedLog("Cursor out of box!");
                return;
            }
            // Convert from point on screen to beamcenter value:
            double Wx = event.getPoint().getX();
            double Wy = event.getPoint().getY();
            Point2D.Double world = new Point2D.Double(Wx, Wy);

            ViewportTransform calc =
                mainFrame2.getConversionCalculator();
            Point2D Q = calc.screenToData(world);

            centerPoint.setLocation(event.getPoint().getX(),
                    event.getPoint().getY());

            // active is cleared around onCenterChanged so a setNumeric reached from it skips its
            // branches; moveRequested makes the next updateState redraw.
            active = false;
            onCenterChanged(Q, world);
            mainFrame2.getImagePanel().setCenterMark(world);
            moveRequested = true;
            active = true;

            notifyParent();
            if (logEnabled)
            {
                showLog("Center Moved");
            }
        }
        return;
    }

    //
    // END EVENT HANDLING CODE

    // This is the response to changing the data or data center.
    // (Override of NumericSetting).
    //
    @Override
    public final void setNumeric(String tag, double value)
    {
        // Starts from the current center and replaces only the tagged coordinate, clamped to the
        // image, so typing X = 1500 on a 1024 image applies (1023, old Y) and writes 1023 back to
        // the field.
        Point2D old = currentCenter();
        double dataX = old.getX();
        double dataY = old.getY();

        if (tag.equals("XCenter"))
        {
            // Entries while centering is off, or while active is cleared, change nothing but still
            // move the mark below.
            if (active)
            {
                active = false;
                dataX = clampToImage(value);
                applyCenter(dataX, dataY);
                xCenterField.setValue(dataX);
                active = true;
            }
        }
        else if (tag.equals("YCenter"))
        {
            if (active)
            {
                active = false;
                dataY = clampToImage(value);
                applyCenter(dataX, dataY);
                yCenterField.setValue(dataY);
                active = true;
            }
        }

        // Always runs: places the mark at the screen position of the resulting center, which is
        // the unchanged current center when no branch applied.
        ViewportTransform calc =
            mainFrame2.getConversionCalculator();
        Point2D newCenter = new Point2D.Double(dataX, dataY);
        Point2D w = calc.dataToScreen(newCenter);

        mainFrame2.getImagePanel().setCenterMark(w);
        return;
    }

    /**
     * Writes the fields, then applies the center; applyCenter leaves active false, so the earlier
     * value is put back afterwards.
     */
    public final void setCenter(Point2D center)
    {
        xCenterField.setValue(center.getX());
        yCenterField.setValue(center.getY());

        boolean wasActive = active;
        applyCenter(center.getX(), center.getY());
        active = wasActive;
        return;
    }

    /**
     * Converts the data point to screen, passes both to onCenterChanged, queues a move so
     * updateState redraws, and logs. It returns with active false; each caller sets it back.
     */
    private void applyCenter(double dataX, double dataY)
    {
        active = false;
        Point2D P = new Point2D.Double();
        P.setLocation(dataX, dataY);

        ViewportTransform calc =
            mainFrame2.getConversionCalculator();
        Point2D Q = calc.dataToScreen(P);
        onCenterChanged(P,Q);
        if (active)
        {
            mainFrame2.getImagePanel().setCenterMark(Q);
        }

        moveRequested = true;
        if (logEnabled)
        {
            showLog("Center Moved");
        }
        return;
    }

    abstract void onCenterChanged(Point2D valueP, Point2D valueQ);

    /**
     * Forwards to the LogWindowBase given at construction.
     */
    @Override
    public void notifyParent()
    {
        parent.notifyParent();
    }

    /**
     * Runs once; afterwards updateState and mousePressed return early on disposed. It detaches the
     * button listeners and the panel mouse listener and drops its references, so the tool cannot
     * be used again.
     */
    @Override
    public void cleanup()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;

        if (enableButton != null)
        {
            enableButton.removeActionListener(this);
        }
        if (disableButton != null)
        {
            disableButton.removeActionListener(this);
        }
        if (xCenterField != null)
        {
            xCenterField.toggleEditMode();
        }
        if (yCenterField != null)
        {
            yCenterField.toggleEditMode();
        }
        mainFrame2.getImagePanel().removeMouseListener(this);
        enableButton = null;
        disableButton = null;
        xCenterField = null;
        yCenterField = null;
        mainFrame2 = null;
        parent = null;
        return;
    }
}

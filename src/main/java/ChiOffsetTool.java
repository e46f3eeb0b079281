/*
 * Sets the detector's chi offset either by typing a value or by dragging one of a set of crosshair
 * markers drawn on the image. The set button, the done button, typing, and mouse drag and release
 * only raise flags. updateMode, called from outside, acts on them in order: start, then done or a
 * typed adjust, then any drag or release. Starting attaches the mouse listeners and places the
 * markers at a radius taken from the geometry and zoom. Dragging re-places them live, and a new
 * offset is stored in the session only on release or on typing.
 */
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public final class ChiOffsetTool
    extends NumericSetting
    implements ActionListener, MouseListener, MouseMotionListener
{
    // Mouse tool for setting the chi offset, either by dragging the
    // crosshair markers or by typing in the offset field.
    //

    TooltipButton setOffsetButton;
    TooltipButton doneButton;
    NumericField offsetBox;
    
    // Requests handled in updateMode():
    //
    boolean mouseModeActive = false;
    /**
     * Set by the set button; starts mouse mode at the next updateMode.
     */
    private boolean resetRequested = false;
    boolean doneRequested = false;
    private boolean adjustRequested = false;

    // dragRequested is set while a marker is dragged; releasePending
    // is set on mouse release, which also commits the new offset.
    //
    private boolean dragRequested = false;
    private boolean releasePending = false;
    private LogWindowBase parentHolder;
    private dataFrame mainFrame2;
    private MarkerSet crosshairTool;
    /**
     * Whether presses may select a marker; set on start, cleared by resetDragMode.
     */
    private boolean crosshairActive = false;

    // Radius at which the crosshair markers are placed.
    //
    private double dragScale = 1.0;

    StyledLabel offsetLabel;

    /**
     * The offset box starts from the geometry's current chiOffset and reports typed values to
     * setNumeric; one help popup serves the button, label and box.
     */
    public ChiOffsetTool(dataFrame mainFrame, LogWindowBase parent)
    {
        mainFrame2 = mainFrame;
        frame = mainFrame;
        parentHolder = parent;

        String offsetTitle = "Chi Offset";
        String offsetPhrase = "Set " + offsetTitle;
        String offsetHelp = new String(
            "Adjust the crosshairs or text box so the vertical and/or " +
            "horizontal lines are aligned with interesting features in " +
            " your data");
        setOffsetButton = new TooltipButton(offsetPhrase, offsetHelp);
        InfoPopupMenu helpMenu = new InfoPopupMenu(setOffsetButton,
                offsetPhrase, "cm_chioffset.html");
        setOffsetButton.addActionListener(this);

        offsetLabel = new StyledLabel(offsetTitle, offsetHelp);
        offsetLabel.addMouseListener(helpMenu);

        offsetBox = new NumericField(offsetTitle, offsetHelp,
                0.0, "360.000", this, false);
        DetectorGeometry geo = mainFrame2.getSqData().geometry;
        offsetBox.setValue(geo.chiOffset);
        offsetBox.addMouseListener(helpMenu);
        doneButton = new TooltipButton("Done Setting Offset",
                "Click when done setting chi offset");
        doneButton.addActionListener(this);

        // Crosshair markers drawn on the image:
        //
        crosshairTool = new ArcOutline();

        return;
    }

    /**
     * Leaves mouse mode: clears the marker selection, stops presses from selecting, deactivates
     * the box and detaches both mouse listeners. Start calls it first, so repeated starts do not
     * stack listeners.
     */
    private void resetDragMode()
    {
        crosshairTool.setSelectedIndex(-1);
        crosshairActive = false;
        mouseModeActive = false;

        offsetBox.deactivate();

        mainFrame2.getImagePanel().removeMouseListener(this);
        mainFrame2.getImagePanel().removeMouseMotionListener(this);
        return;
    }

    @Override
    public final void actionPerformed(ActionEvent event)
    {
        Object src = event.getSource();

        if (src == setOffsetButton)
        {
            resetRequested = true;
        }
        else if (src == doneButton)
        {
            doneRequested = true;
        }
    }

    /**
     * Hands the angle shift, the current dragScale radius and the selected index to placeMarkers;
     * start passes index -1.
     */
    private void applyChiOffset(double offset, int frameIndex)
    {
        crosshairTool.placeMarkers(offset, 0.0,
                dragScale, 0.0, frameIndex);
        return;
    }

    /**
     * Queues a done request whenever mouse mode is on.
     */
    public final void finishIfArmed(boolean beamCenterIsArmed)
    {
        if (mouseModeActive)
        {
            doneRequested = true;
        }
        return;
    }

    /**
     * Shows the session's chiOffset in the box; skipped while no image is loaded.
     */
    public final void refreshOffset()
    {
        ImagePanel imagePanel = mainFrame2.getImagePanel();
        if (!imagePanel.hasImage())
        {
            return;
        }
        WaxsSession sq = mainFrame2.getSqData();
        DetectorGeometry geo = sq.geometry;
        offsetBox.setValue(geo.chiOffset);
    }


    public final void updateMode()
    {
        // cleanup nulls mainFrame2, so a disposed tool stops here.
        if (disposed)
        {
            return;
        }
        if (resetRequested || doneRequested || adjustRequested ||
                dragRequested || releasePending)
        {
            mainFrame2.resetTimer();
        }

        ImagePanel imagePanel = mainFrame2.getImagePanel();

        WaxsSession sq = mainFrame2.getSqData();

        // Start: the box shows the stored offset, and the marker radius is chosen before the
        // markers are placed with zero angle shift and no selection.
        if (resetRequested)
        {
            resetDragMode();
            crosshairActive = true;

            imagePanel.addMouseListener(this);
            imagePanel.addMouseMotionListener(this);

            mouseModeActive = true;
            offsetBox.setValue(mainFrame2.getSqData().geometry.chiOffset);
            offsetBox.activate();

            double markerLimit;
            WaxsSession sq2 = mainFrame2.getSqData();
            DetectorGeometry geo = sq2.geometry;
            // With useAlternate, the radius is the radial part of the panel point one third of the
            // width across and down; a 900-wide panel converts (300, 300).
            if (geo.useAlternate)
            {
                // Marker radius from a third of the panel width:
                double basis = mainFrame2.getImagePanel().getPanelWidth() / 3.0;
                Point2D panelCoord = new Point2D.Double(basis, basis);
                ViewportTransform calc =
                    mainFrame2.getConversionCalculator();
                Point2D worldCoord = calc.screenToPolar(panelCoord);
                markerLimit = worldCoord.getX();
            }
            else
            {
                // Marker radius from half the range, divided by the
                // magnification (at least 1):
                double actualFactor =
                    MagnificationTable.getMagnificationFactor(
                        imagePanel.getZoomIndex());

                // Otherwise the radius is half of qRange over the magnification, with the factor
                // raised to at least 1: qRange 4.0 at magnification 2 gives 1.0, and at 0.5 the
                // factor becomes 1, giving 2.0.
                if (actualFactor < 1.0)
                {
                    actualFactor = 1.0;
                }
                WaxsSession sq3  = mainFrame2.getSqData();
                DetectorGeometry geo2 = sq3.geometry;
                double highLimit = geo2.qRange;
                markerLimit = 0.50 * highLimit / actualFactor;
            }
            dragScale = markerLimit;

            applyChiOffset(0.0, -1);

            // Show the markers on the image panel:
            //
            imagePanel.showMarkers(crosshairTool);
            showLog("Mouse drag changes chi orientation--click DONE when set");
            resetRequested = false;
        }

        // Done runs after a start in the same call, so both flags together end with mouse mode
        // off. resetDragMode already detached the listeners; the overlay is then cleared and the
        // parent told.
        if (doneRequested)
        {
            resetDragMode();

            doneRequested = false;
            imagePanel.removeMouseListener(this);
            imagePanel.removeMouseMotionListener(this);
            imagePanel.clearOverlay();
            notifyParent();
            imagePanel.redraw();
            mouseModeActive = false;
        }
        else if (adjustRequested)
        {
            // A typed offset was already stored by setNumeric; only a redraw is left.
            imagePanel.redraw();
            adjustRequested = false;
        }

        // Drag and release share one path; both flags are cleared at the end even when no marker
        // is selected, so a release over nothing is dropped.
        if (dragRequested || releasePending)
        {
            // Check which crosshair is being moved:
            Point2D imageCoord = crosshairTool.getSelectedPoint();
            int frameIndex = crosshairTool.getSelectedIndex();
            if (imageCoord != null)
            {
                if (frameIndex >= 0)
                {
                    // It's not negative and not null, so it means this
                    // crosshair was moved.  Sync the marker size as
                    // we compute the changes in the offset.
                    //
                    ViewportTransform calc =
                        mainFrame2.getConversionCalculator();
                    // The polar radius of the dragged point becomes the marker radius, so the
                    // markers follow the cursor in and out.
                    Point2D ringCoord = calc.screenToPolar(imageCoord);
                    dragScale = ringCoord.getX();
                    double chiOffset = sq.geometry.chiOffset;
                    // Angle of the dragged point plus the stored offset, less 45 degrees per
                    // marker index: angle 100, offset 30 and index 2 give 100 + 30 - 90 = 40.
                    double newOffset = ringCoord.getY() + chiOffset -
                        frameIndex * 45.0;

                    // Keep this within +/- 180 degrees
                    while (newOffset > 180.0)
                    {
                        // Each pass removes a full turn, so 250 becomes -110; exactly 180 and -180
                        // are kept.
                        newOffset -= 360.0;
                    }
                    // Likewise -200 becomes 160.
                    while (newOffset < -180.0)
                    {
                        newOffset += 360.0;
                    }
                    // On release the new offset is stored in the session and becomes the base, so
                    // the markers are re-placed with zero shift. During a drag nothing is stored,
                    // and the markers show the shift from the stored offset.
                    if (releasePending)
                    {
                        setChiOffset(newOffset);
                        chiOffset = newOffset;
                    }
                    applyChiOffset(newOffset - chiOffset, frameIndex);
                    imagePanel.showMarkers(crosshairTool);
                    offsetBox.setValue(newOffset);
                    imagePanel.redraw();
                }
            }

            dragRequested = false;
            releasePending = false;
        }
        return;
    }

    @Override
    public final void mouseClicked(MouseEvent event)
    {
    }

    @Override
    public final void mousePressed(MouseEvent event)
    {
        if (event == null)
        {
            return;
        }
        Point imagePoint = event.getPoint();
        if (imagePoint == null)
        {
            return;
        }

        // Presses only select a marker after start; the selection stays in crosshairTool for
        // dragging and for updateMode.
        if (crosshairActive)
        {
            crosshairTool.selectMarkerAt(imagePoint, crosshairActive);
            mainFrame2.getImagePanel().showMarkers(crosshairTool);
        }
        return;
    }

    @Override
    public final void mouseEntered(MouseEvent event)
    {
        // stub
        return;
    }

    @Override
    public final void mouseExited(MouseEvent event)
    {
        // stub
        return;
    }

    /**
     * Sets releasePending on every release, whether or not a marker was grabbed; updateMode
     * commits only when one is selected.
     */
    @Override
    public final void mouseReleased(MouseEvent event)
    {
        releasePending = true;
        return;
    }

    @Override
    public final void mouseMoved(MouseEvent event)
    {
        // stub
        return;
    }

    // Dragging moves the selected crosshair marker.
    //
    @Override
    public final void mouseDragged(MouseEvent event)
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
        // dragRequested takes moveSelected's result, replacing any earlier value that updateMode
        // has not yet handled.
        dragRequested = crosshairTool.moveSelected(W, crosshairActive);
        return;
    }

    //
    // END EVENT HANDLING CODE

    // This is the response to typing in the offset field.  The only
    // control value that's potentially changed is the chiOffset
    // value.

    @Override
    public final void setNumeric(String tag, double value)
    {
        // Ignored outside mouse mode, and the tag is not checked. The typed value is stored, the
        // markers re-placed with zero shift at the selected index, and a redraw queued.
        if (mouseModeActive)
        {
            setChiOffset(value);
            applyChiOffset(0.0, crosshairTool.getSelectedIndex());
            adjustRequested = true;
        }
    }

    /**
     * Stores the offset in the session and notifies the parent at once, not through updateMode.
     */
    private void setChiOffset(double offset)
    {
        WaxsSession sq = mainFrame2.getSqData();
        sq.setChiOffset(offset);
        notifyParent();
        return;
    }

    @Override
    public final void notifyParent()
    {
        parentHolder.notifyParent();
        return;
    }

    /**
     * Runs once. The panel listeners are removed here only while mouse mode is on, since every
     * path that clears mouseModeActive has already removed them.
     */
    @Override
    public final void cleanup()
    {
        if (disposed)
        {
            return;
        }
        disposed = true;

        setOffsetButton.removeActionListener(this);
        doneButton.removeActionListener(this);
        if (offsetBox != null)
        {
            offsetBox.toggleEditMode();
        }
        offsetBox = null;
        if (mouseModeActive)
        {
            mainFrame2.getImagePanel().removeMouseListener(this);
            mainFrame2.getImagePanel().removeMouseMotionListener(this);
            mouseModeActive = false;
        }
        mainFrame2 = null;
        parentHolder = null;
        return;
    }
}

/*
 * Builds a zoom and centering panel inside a DataWindow obtained from the main frame, with a
 * magnification combo, three exclusive centre choices and fields borrowed from a
 * ZoomCenterSelector. The Apply button, Close button and window close box only raise the
 * applyPending or closePending flags, through ApplyListener, CloseListener and
 * WindowCloseListener4. applyChanges later acts on those flags: it writes the view mode and centre
 * into the session and the magnification into the image panel, then hides the window if a close is
 * pending. setPanelVisible(true) loads the session's current mode, centre and magnification into
 * the controls; cleanup detaches listeners and drops references once.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

/**
 * Panel for setting the zoom and the centering of the image.
 */
public final class ScaleHelper extends NumericSetting {
    /** Window for this group. */
    private DataWindow zoomFrame;
    /** Magnification Combo Box. */
    private ValueComboBox magnificationBox;
    /** Apply Button. */
    private TooltipButton applyButton;
    /** Apply Button Listener. */
    private ActionListener applyListener;
    /** Apply Button pressed. */
    boolean applyPending = false;
    /** Close Button. */
    private TooltipButton closeButton;
    /** Close Button Listener. */
    private ActionListener closeListener;
    /** Close Button pressed. */
    boolean closePending = false;
    /** Radio button to center image on beam center. */
    private RadioOption beamCenterButton;
    /** Radio button to center image on array center. */
    private RadioOption dataCenterButton;
    /** Radio button to center image on user defined point. */
    private RadioOption userCenterButton;
    /** Group containing center radio option buttons. */
    private ButtonGroup centerGroup;
    /** Header label. */
    private StyledLabel headerLabel;
    /** Zoom Label. */
    private StyledLabel zoomLabel;
    /** Center panel. */
    private GridPanel centerPanel;
    /** Zoom Panel. */
    private GridPanel zoomPanel;
    /** Help Listener for labels and panels. */
    private InfoPopupMenu helpListener;
    /** Center Label. */
    private StyledLabel centerLabel;
    /** Panel for user-defined center instructions. */
    private GridPanel userCenterPanel;
    /** Panel for user-defined center change info. */
    private GridPanel cursorPanel;
    /** Panel for buttons. */
    private GridPanel buttonPanel;
    /** Panel for enabling center change and editing X and Y. */
    ZoomCenterSelector centerEditor;

    /**
     * Construct the interface.
     * @param main Main object
     */
    public ScaleHelper(dataFrame main) {
        super();
        // The frame is used by every later method, so it is set before anything else.
        frame = main;
        zoomFrame = frame.getNewZoomFrame();
        // Closing the window only sets closePending, so the window stays up until applyChanges
        // next runs.
        zoomFrame.addWindowListener(new WindowCloseListener4(this));
        int w = zoomFrame.getBounds().width;
        int h = zoomFrame.getBounds().height;
        // The panel is shorter than the window by 60 pixels off Mac and 2 on Mac; for example, a
        // 400-pixel-high window gives a 340-pixel panel elsewhere and 398 on Mac.
        if (! frame.isMac()) {
            h -= 60;
        } else {
            h -= 2;
        }
        setBounds(0, 0, w, h);
        setAnchor(GridBagConstraints.NORTHWEST);
        setWeight(1.0, 0.1);
        setInsets(standardInsets);
        headerLabel = new StyledLabel(
                "Make Desired Settings, Then Click Apply",
                "Nothing will happen until you click the Apply Button");
        // Rows run from 0 to 5: header, zoom, centre choice, user-centre instructions, cursor
        // fields, buttons.
        addComponentAtPositionAndWidth(headerLabel, 0, 0, 2);
        // One help listener is shared by labels and panels, and cleanup removes it from each of
        // them.
        helpListener = new InfoPopupMenu(headerLabel, "Zoom",
                "cm_zoom.html");
        zoomPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);
        zoomPanel.addMouseListener(helpListener);
        zoomLabel = new StyledLabel("Image Zoom", "Set magnification of image");
        zoomLabel.addMouseListener(helpListener);
        zoomPanel.addComponentAtPositionAndWidth(zoomLabel, 0, 0, 1);
        magnificationBox = MagnificationTable.createMagnificationBox();
        zoomPanel.addComponentAtPositionAndWidth(magnificationBox, 1, 0, 1);
        addComponentAtPositionAndWidth(zoomPanel, 0, 1, 2);
        centerPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);
        centerPanel.addMouseListener(helpListener);
        centerLabel = new StyledLabel("Choose where the image will be centered",
                "This determines where the center of the image is");
        centerPanel.addComponentAtPositionAndWidth(centerLabel, 0, 0, 2);
        centerLabel.addMouseListener(helpListener);
        // The group lets at most one centre option be selected; all three start unselected until
        // setPanelVisible picks one from the view mode.
        centerGroup = new ButtonGroup();
        String tt = "Image will be centered ";
        beamCenterButton = new RadioOption("Beam (Q=0) Center",
                tt + "on the beamcenter", false,
                centerGroup);
        centerPanel.addComponentAtPositionAndWidth(beamCenterButton, 0, 1, 1);
        dataCenterButton = new RadioOption("Data Center",
                tt + "on the center of the data array",
                false, centerGroup);
        centerPanel.addComponentAtPositionAndWidth(dataCenterButton, 1, 1, 1);
        userCenterButton = new RadioOption("User Defined",
                tt + "at position that you choose",
                false, centerGroup);
        centerPanel.addComponentAtPositionAndWidth(userCenterButton, 2, 1, 1);
        addComponentAtPositionAndWidth(centerPanel, 0, 2, 2);
        userCenterPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);
        userCenterPanel.addMouseListener(helpListener);
        // The editor owns the enable button, labels and numeric fields that are placed in the
        // panels below; this panel only lays them out.
        centerEditor = new ZoomCenterSelector(frame, this);
        StyledLabel lbl = new StyledLabel(
                "If user defined center chosen, select center position",
                "This determines where the center of the image is");
        userCenterPanel.addComponentAtPositionAndWidth(lbl, 0, 0, 2);
        lbl = new StyledLabel(
                "(Click Enable Center Change, type in boxes or drag cursor, then click Apply)");
        userCenterPanel.addComponentAtPositionAndWidth(lbl, 0, 1, 2);
        lbl = new StyledLabel(
                "This does NOT change the q=0 center; use the Calibrate panel for that!");
        userCenterPanel.addComponentAtPositionAndWidth(lbl, 0, 2, 2);
        TooltipButton centerEnabledButton = centerEditor.enableButton;
        userCenterPanel.addComponentAtPositionAndWidth(centerEnabledButton, 0, 3, 1);
        lbl = new StyledLabel("Click \"Apply\" to implement center change");
        userCenterPanel.addComponentAtPositionAndWidth(lbl, 1, 3, 1);
        addComponentAtPositionAndWidth(userCenterPanel, 0, 3, 2);
        cursorPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);
        cursorPanel.addMouseListener(helpListener);
        // The editor's enableLabel sits beside the x field and its centerLabel beside the y field.
        StyledLabel xLabel = centerEditor.enableLabel;
        cursorPanel.addComponentAtPositionAndWidth(xLabel, 0, 0, 1);
        NumericField xb = centerEditor.xCenterField;
        cursorPanel.addComponentAtPosition(xb, 1, 0);
        // A filler at column 2 separates the x pair from the y pair.
        cursorPanel.addComponentAtPositionAndWidth(createFiller(), 2, 0, 1);
        StyledLabel yLabel = centerEditor.centerLabel;
        cursorPanel.addComponentAtPosition(yLabel, 3, 0);
        NumericField np = centerEditor.yCenterField;
        cursorPanel.addComponentAtPosition(np, 4, 0);
        // This row is three columns wide, while the other rows span two.
        addComponentAtPositionAndWidth(cursorPanel, 0, 4, 3);
        buttonPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);
        buttonPanel.addMouseListener(helpListener);
        applyButton = new TooltipButton("Apply", "Implement these changes");
        buttonPanel.addComponentAtPositionAndWidth(applyButton, 0, 0, 1);
        // The listeners only set flags, so pressing a button changes nothing until applyChanges is
        // called.
        applyListener = new ApplyListener(this);
        applyButton.addActionListener(applyListener);
        closeButton = new TooltipButton("Close", "Close this window");
        buttonPanel.addComponentAtPositionAndWidth(closeButton, 1, 0, 1);
        closeListener = new CloseListener(this);
        closeButton.addActionListener(closeListener);
        addComponentAtPositionAndWidth(buttonPanel, 0, 5, 2);
        // Runs after the editor's components are placed, so their shown values match its centre.
        centerEditor.refresh();
        addSpaceAtBottomRight();
        // The finished panel is added to the window's content pane last.
        zoomFrame.getContentPane().add(this);
    }

    /** Implement change of visibility of panel. */
    protected final void setPanelVisible(boolean v) {
        zoomFrame.setVisible(v);
        setVisible(v);
        if (v) {
            // Registration and selection happen only when the window is shown.
            frame.implementNewWindow(zoomFrame.getTitle(), zoomFrame);
            frame.notifyFrameSelected(zoomFrame.getTitle());
            WaxsSession sq = frame.getSqData();
            int mode = sq.viewMode;
            // The mode values match those applyChanges writes: 1 selects Data Center, 2 selects
            // User Defined, and 0 or any other value selects Beam Center.
            switch (mode) {
                case 1:
                    dataCenterButton.setSelected(true);
                    break;
                case 2:
                    userCenterButton.setSelected(true);
                    break;
                default:
                    beamCenterButton.setSelected(true);
            }
            centerEditor.setCenter(sq.settings.getViewCenter());
            centerEditor.refresh();
            int m = frame.getImagePanel().getMagnification();
            // The current magnification is mapped to a combo index, so an unchanged Apply keeps
            // the same zoom.
            magnificationBox.setSelectedIndex(MagnificationTable.indexOfMagnification(m));
        } else {
            // Hiding the window also turns off centre editing, as a successful apply does.
            zoomFrame.hideWindow();
            centerEditor.setCenterEditable(false);
        }
    }

    /** Go through and apply changes made.
     * Handle the properties of the items selected in the Panel.
     */
    public final void applyChanges() {
        if (centerEditor != null) {
            // Typed field values are read on every call, whether or not Apply was pressed.
            centerEditor.readPendingInput();
        }
        if (applyPending) {
            // The flag is cleared first, so each press is applied once.
            applyPending = false;
            frame.resetTimer();
            WaxsSession sqData = frame.getSqData();
            if (! sqData.fileLoaded) {
                // With no file loaded the press is consumed without changes, and this return also
                // skips the close check, so a pending close waits for the next call.
                return;
            }
            ImagePanel imgP = frame.getImagePanel();
            // The selected option decides the mode: beam gives 0 plus a beam view centre from the
            // editor; data gives 1 with no centre; anything else, including no selection, gives 2
            // plus a user centre.
            if (beamCenterButton.isSelected()) {
                sqData.setViewMode(0);
                sqData.setBeamViewCenter(centerEditor.getCenter());
            } else if (dataCenterButton.isSelected()) {
                sqData.setViewMode(1);
            } else {
                sqData.setViewMode(2);
                sqData.setUserCenter(centerEditor.getCenter());
            }
            centerEditor.setCenterEditable(false);
            // The image panel is recentred, set to the magnification at the combo's index,
            // rebuilt, and then repainted.
            imgP.recenter();
            imgP.setMagnification(
                    MagnificationTable.getMagnification(magnificationBox.getSelectedIndex()));
            imgP.rebuildImage();
            imgP.refreshDisplay();
            notifyParent();
            // Finishing restores the zoom the editor saved when centring began: keep the new one.
            centerEditor.saveZoomState();
            centerEditor.finishApply();
        }
        // Close is handled after apply, so when both buttons are pressed between calls the changes
        // land before the window hides.
        if (closePending) {
            closePending = false;
            this.setPanelVisible(false);
        }
    }

    /** Notify all affected objects that a change has occurred. */
    @Override
    public final void notifyParent() {
        // Change notification is passed on to the main frame.
        frame.notifyParent();
    }

    /** Response to field changed. */
    @Override
    public final void setNumeric(String name, double value) {
    }

    /**
     * Remove components to let object be garbage collected.
     *
     */
    @Override
    public final void cleanup() {
        // The notified flag makes a second call do nothing, which matters because the fields are
        // null after the first call.
        if (notified) {
            return;
        }
        notified = true;
        // Each listener is removed before its component's field is nulled, so the shared help
        // listener holds no reference back to this panel.
        headerLabel.removeMouseListener(helpListener);
        headerLabel = null;
        zoomLabel.removeMouseListener(helpListener);
        zoomLabel = null;
        zoomPanel.removeMouseListener(helpListener);
        zoomPanel.removeAll();
        zoomPanel = null;
        centerLabel.removeMouseListener(helpListener);
        userCenterPanel.removeMouseListener(helpListener);
        userCenterPanel.removeAll();
        userCenterPanel = null;
        cursorPanel.removeMouseListener(helpListener);
        cursorPanel.removeAll();
        cursorPanel = null;
        buttonPanel.removeMouseListener(helpListener);
        buttonPanel.removeAll();
        buttonPanel = null;
        helpListener = null;
        // The editor is cleaned up while it is still referenced, and only afterwards is the field
        // nulled.
        if (centerEditor != null) {
            centerEditor.cleanup();
        }
        centerPanel.removeAll();
        centerPanel = null;
        // This detaches every child component, including the editor's borrowed fields, from this
        // panel.
        removeAll();
        magnificationBox = null;
        centerEditor = null;

    }
}

import javax.swing.ButtonGroup;

/**
 * First page of the calibration wizard: small angle (SAXS) or wide angle (WAXS). The choice sets
 * the session mode and the list of pages that follow. As the root page it also ends a cancelled
 * run, restoring the parameters saved when the wizard started.
 */
class ModeChooser extends ParameterChooser {

    /** SAXS */
    private RadioOption saxsButton;
    /** WAXS */
    private RadioOption waxsButton;
    /** Radial buttons SAXS/WAXS */
    private ButtonGroup buttonGroup;
    /** Help to click on label */
    private InfoPopupMenu helpListener;
    /** Question label **/
    private StyledLabel questionLabel;

    /**
     * Constructs the wizard page asking for the scattering mode.
     */
    public ModeChooser() {
    }

    /**
     * Initializes the components of the page; the radios start at the session's mode.
     */
    @Override
    protected final void addControls() {
        questionLabel = addLabel(" Calibrate in small angle (SAXS) or wide angle (WAXS) mode?", 1, 1, 3);
        helpListener = new InfoPopupMenu(questionLabel, "SAXS or WAXS Mode",
            "cm_saxswaxsmode.html");
        // Read once when the page is built; localSqReset reads it again when the session changes.
        final boolean waxsMode = owner.getSqData().isWaxsMode();
        buttonGroup = new ButtonGroup();
        // The two radios get opposite values and share one group, so exactly one starts selected.
        saxsButton = new RadioOption("SAXS Mode",
            "Use Small-angle mode", !waxsMode, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(saxsButton, 1, 2, 1);
        waxsButton = new RadioOption("WAXS Mode",
            "Use Wide-angle mode", waxsMode, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(waxsButton, 2, 2, 1);
        // A blank filler in the third column of the radio row, to match the question's width of
        // three.
        addLabel("                              ", 3, 2, 1);
    }

    @Override
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Choose Scattering Mode");
    }

    /**
     * Cancel reaches every page up to this one, so the run is ended here.
     */
    @Override
    public void localNotifyCancelled() {
        calibration.cancelCalibration();
    }

    /** Does nothing **/
    @Override
    public void localBackButtonAction() {
    }

    /** The radios follow the session's mode again. **/
    @Override
    public void localSqReset() {
        final boolean waxsMode = owner.getSqData().isWaxsMode();
        saxsButton.setSelected(!waxsMode);
        waxsButton.setSelected(waxsMode);
    }

    /** Does nothing. **/
    @Override
    protected final void pollUpdates() {
    }

    /**
     * Sets the mode and the matching list of pages, then moves on. The Calibrate tab is reset so
     * its own mode radios show the new mode.
     */
    @Override
    protected final void onNext() {
        final boolean waxsMode = waxsButton.isSelected();
        final WaxsSession sqData = owner.getSqData();
        // The mode is stored first; the transform refresh and the page list then use the same
        // selection.
        sqData.setWaxsMode(waxsMode);
        sqData.refreshTransform(true);
        // The page list is set before moving on, so the pages that follow are those for the chosen
        // mode.
        settings.setWizards(waxsMode ? WizardFactory.waxsWizards : WizardFactory.defaultWizards);
        calibration.sqReset();
        notifyParent();
        createCalibrator();
    }

    /** Does nothing **/
    @Override
    public void localExecuteFinishedAction() {
    }

    /** Does nothing **/
    @Override
    public void localNotifyReturned() {
    }

    /** Does nothing **/
    @Override
    public void localReGainFocus() {
    }

    /** Does nothing. **/
    @Override
    protected final void handleAction(Object listener) {
    }

    /** Let go of components */
    @Override
    protected final void releaseResources() {
        // The help menu listens on the label, so it is removed before the references are dropped.
        questionLabel.removeMouseListener(helpListener);
        questionLabel = null;
        saxsButton = null;
        waxsButton = null;
        buttonGroup = null;
        helpListener = null;
    }
}

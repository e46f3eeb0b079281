import javax.swing.ButtonGroup;

/**
 * Wizard page that asks whether the calibration constants
 * should become the defaults for new files.
 */
class AskRetainWizard extends ParameterChooser {

    /** Radial buttons yes/no **/
    private ButtonGroup buttonGroup;
    /** Yes */
    private RadioOption yesButton;
    /** No **/
    private RadioOption noButton;
    /** Question label **/
    private StyledLabel checkLabel, secondLabel;
    /** Help to click on label */
    private InfoPopupMenu helpListener;

    /**
     * Constructs a wizard page asking whether or not to constants
     * should be made default.
     */
    public AskRetainWizard() {
    }

    /**
     * Initializes components of the dialog
     */
    @Override
    protected final void addControls() {

        /* Allocate components */
        calibration.resetCalibration();
        // Blank labels in columns 0 and 4 pad the layout on either side of the question text.
        String space3Str = new String("   ");
        contentPanel.addComponentAtPositionAndWidth(
            new StyledLabel(space3Str), 0, 0, 1);
        contentPanel.addComponentAtPositionAndWidth(new StyledLabel(space3Str), 4, 0, 1);
        checkLabel = new StyledLabel("Make these calibration constants the defaults");
        contentPanel.addComponentAtPositionAndWidth(checkLabel, 1, 0, 3);
        final String titleStr = "Retain Parameters?";
        final String pageStr = "cm_checkdefaults.html";
        final InfoPopupMenu popupListener = new InfoPopupMenu(checkLabel, titleStr, pageStr);
        secondLabel = new StyledLabel("for all new files opened in this session?");
        contentPanel.addComponentAtPositionAndWidth(secondLabel, 1, 1, 3);
        // The same popup listener is attached to both labels so clicking either line shows the
        // help page.
        secondLabel.addMouseListener(popupListener);
        buttonGroup = new ButtonGroup();
        yesButton = new RadioOption("Yes",
            "Use these calibration parameters for all files", true, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(yesButton, 1, 2, 1);
        noButton = new RadioOption("No",
            "Ignore these parameters, get them from the data files", false, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(noButton, 2, 2, 1);
    }

    /**
     * Returns the title prefix followed by "Check If Defaults"
     * @return title of wizard page.
     */
    @Override
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Check If Defaults");
    }

    /**
     * Resets the calibration when cancelled.
     */
    @Override
    public void localNotifyCancelled() {
        // Cancel can arrive when no fit is attached, so the reset is guarded.
        if (calibration != null) {
            calibration.resetCalibration();
        }

    }

    /** Does nothing **/
    @Override
    public void localBackButtonAction() {
    }

    /** Saves the choice **/
    @Override
    public void localSqReset() {
        saveRetainChoice();
    }

    /** Save choice **/
    private void saveRetainChoice() {
        // Default choice is Yes, so the retain flag is set true unless the user switched to No.
        owner.getFileDiag().setRetainDefaults(
            yesButton.isSelected());
    }

    /** Saves the choice, then moves on. **/
    @Override
    protected final void onNext() {
        saveRetainChoice();
        createCalibrator();
    }

    /** Saves the choice **/
    @Override
    public void localExecuteFinishedAction() {
        saveRetainChoice();
    }

    /** Does nothing. **/
    @Override
    protected final void handleAction(Object listener) {
    }

    /** Doesn't initialize explainer. **/
    @Override
    protected final void pollUpdates() {
    }

    /** Does nothing **/
    @Override
    public void localNotifyReturned() {
    }

    /** Does nothing **/
    @Override
    public void localReGainFocus() {
    }

    /** Let go of components */
    @Override
    protected final void releaseResources() {
        // Null is passed here, so the popup listener added in addControls stays on the labels.
        checkLabel.removeMouseListener(null);
        checkLabel = null;
        secondLabel.removeMouseListener(null);
        secondLabel = null;
        helpListener = null;
        buttonGroup = null;
        yesButton = null;
        noButton = null;
    }
}

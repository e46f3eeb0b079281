import javax.swing.ButtonGroup;

/**
 * Wizard page that asks whether or not to save calibration
 * parameters in a file.
 */
class AskSaveParametersWizard extends ParameterChooser {

    /** Radial buttons yes/no **/
    private ButtonGroup buttonGroup;
    /** Yes */
    private RadioOption yesButton;
    /** No **/
    private RadioOption noButton;
    /** Help to click on label */
    private InfoPopupMenu helpListener;
    /** Question label **/
    private StyledLabel questionLabel;

    /**
     * Constructs a wizard page asking whether or not to save
     * calibration parameters in a file.
     */
    public AskSaveParametersWizard() {
    }

    /**
     * Initializes components of the dialog
     */
    @Override
    protected final void addControls() {

        /* Allocate components */
        String space3Str = new String("   ");
        contentPanel.addComponentAtPositionAndWidth(
            new StyledLabel(space3Str), 0, 0, 1);
        contentPanel.addComponentAtPositionAndWidth(new StyledLabel(space3Str), 4, 0, 1);
        questionLabel = new StyledLabel("Save these calibration parameters in a file?");
        contentPanel.addComponentAtPositionAndWidth(questionLabel, 1, 0, 3);
        final String titleStr = "Save Calibration Parameters";
        final String pageStr = "cm_saveretrieve.html";
        // The popup is attached to the label but not kept in helpListener.
        new InfoPopupMenu(questionLabel, titleStr, pageStr);
        buttonGroup = new ButtonGroup();
        noButton = new RadioOption("No",
            "Do not save parameters", true, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(noButton, 1, 1, 1);
        yesButton = new RadioOption("Yes",
            "Choose file to save parameters in", false, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(yesButton, 2, 1, 1);
    }

    /**
     * Returns the title prefix followed by "Save Parameters in File?"
     * @return title of wizard page.
     */
    @Override
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Save Parameters in File?");
    }

    /**
     * Resets the calibration when cancelled.
     */
    @Override
    public void localNotifyCancelled() {
        if (calibration != null) {
            calibration.resetCalibration();
        }
    }

    /** Does nothing **/
    @Override
    public void localBackButtonAction() {
    }

    /** Does nothing **/
    @Override
    public void localSqReset() {
    }

    /** Saves the parameters if requested, then moves on. **/
    @Override
    protected final void onNext() {
        if (yesButton.isSelected()) {
            // Both onNext and the finish action save when Yes is selected, so the parameters
            // may be saved twice.
            calibration.saveParameters();
        }
        createCalibrator();
    }

    /** Saves the parameters if requested */
    @Override
    public void localExecuteFinishedAction() {
        if (yesButton.isSelected()) {
            calibration.saveParameters();
        }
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
        questionLabel.removeMouseListener(null);
        questionLabel = null;
        helpListener = null;
        buttonGroup = null;
        yesButton = null;
        noButton = null;
    }
}

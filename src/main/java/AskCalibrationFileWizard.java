import javax.swing.ButtonGroup;

/**
 * Wizard page that asks whether or not to open the Bragg ring
 * calibration file.
 */
class AskCalibrationFileWizard extends ParameterChooser {

    /** No */
    private RadioOption noButton;
    /** Yes */
    private RadioOption yesButton;
    /** Radial buttons yes/no */
    private ButtonGroup buttonGroup;
    /** Help to click on label */
    private InfoPopupMenu helpListener;
    /** Question label **/
    private StyledLabel questionLabel;

    /**
     * Constructs a wizard page asking whether the Bragg ring
     * parameters should be read from a calibration file.
     */
    public AskCalibrationFileWizard() {
    }

    /**
     * Initializes the components of the page.
     */
    @Override
    protected final void addControls() {

        /* Allocate components */
        questionLabel = addLabel(" Are the Bragg ring "
            + "parameters already in a standard calibration file?", 1, 1, 3);

        final String titleStr = "Ask About Calibration File";
        final String pageStr = "cm_askcalibfile.html";
        helpListener = new InfoPopupMenu(questionLabel,
            titleStr, pageStr);
        buttonGroup = new ButtonGroup();
        noButton = new RadioOption("No",
            "You will need to enter all values by hand", true, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(noButton, 1, 2, 1);
        yesButton = new RadioOption("Yes",
            "You will be prompted to open the file", false, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(yesButton, 2, 2, 1);
        addLabel("                              ", 3, 2, 1);
    }

    /**
     * Returns the title prefix followed by "Check if calibration file exists"
     * @return title of wizard page.
     */
    @Override
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Check if calibration file exists");

    }

    /**
     * Not used, cancelled event does nothing in this context.
     */
    @Override
    public void localNotifyCancelled() {
    }

    /** Does nothing **/
    @Override
    public void localBackButtonAction() {
    }

    /** Does nothing **/
    @Override
    public void localSqReset() {
    }

    /** Doesn't initialize explainer. **/
    @Override
    protected final void pollUpdates() {
    }

    /** Opens the calibration file if requested, then moves on. **/
    @Override
    protected final void onNext() {
        // The list is cleared first so a "No" answer never carries over q values from a previous
        // pass.
        calibration.deleteQValueList();
        if (yesButton.isSelected()) {
            final String message = calibration.openCalibFile();
            if (calibration.isRingCalibFileOpen()) {
                showLog(message);
            } else {
                showRedLog(message);
                // A failed open may leave a partial list, so it is cleared again before moving on.
                calibration.deleteQValueList();
            }
        }
        // The page advances whether the file opened or not; the failure is only reported in red.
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
        questionLabel.removeMouseListener(helpListener);
        questionLabel = null;
        noButton = null;
        yesButton = null;
        buttonGroup = null;
        helpListener = null;
    }
}

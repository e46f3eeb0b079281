import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.ButtonGroup;

/**
 * Wizard page that asks whether or not to save the d-spacings
 * in a calibration file.
 */
class AskSaveFileWizard extends ParameterChooser {

    /** No */
    private RadioOption noButton;
    /** Yes */
    private RadioOption yesButton;
    /** Radial buttons yes/no */
    private ButtonGroup buttonGroup;
    /** Help explanation */
    private InfoPopupMenu helpListener;
    /** Question label **/
    private StyledLabel questionLabel;

    /**
     * Constructs a wizard page asking whether or not to save
     * the d-spacings in a file.
     */
    public AskSaveFileWizard() {
    }

    /**
     * Initializes the components of the page.
     */
    @Override
    protected final void addControls() {

        /* Allocate components */
        questionLabel = addLabel(" Save the d-spacings used in a standard calibration file?", 1, 1, 3);

        final String titleStr = "Save d-spacings?";
        final String pageStr = "cm_savedspacings.html";
        // The popup is not stored in helpListener; it stays reachable only through the label's
        // listeners.
        new InfoPopupMenu(questionLabel,
            titleStr, pageStr);
        buttonGroup = new ButtonGroup();
        noButton = new RadioOption("No",
            "Continue without saving", true, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(noButton, 1, 2, 1);
        yesButton = new RadioOption("Yes",
            "You will be prompted to name a file to save them in", false, buttonGroup);
        contentPanel.addComponentAtPositionAndWidth(yesButton, 2, 2, 1);
        addLabel("                              ", 3, 2, 1);
    }

    /**
     * Returns the title prefix followed by "Check if we want to save calibration file"
     * @return title of wizard page.
     */
    @Override
    protected final String getDialogTitle() {
        return new String(calibrationTitle + "Check if we want to save calibration file");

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

    /** Saves the file if requested **/
    @Override
    public void localSqReset() {
        saveSpacingsFile();
    }

    /** Doesn't initialize explainer. **/
    @Override
    protected final void pollUpdates() {
    }

    /** Saves the file if requested, then moves on. **/
    @Override
    protected final void onNext() {
        saveSpacingsFile();
        createCalibrator();
    }

    /** Save spacings file **/
    private void saveSpacingsFile() {
        if (yesButton.isSelected()) {
            final FileDialogHelper sqFile = owner.getSqFile();
            // Returning here when the dialog is declined skips writing and leaves Yes selected.
            if (!sqFile.saveFileSimple(
                "Save D-spacings", null, "D-spacings", ".std")) {
                return;
            }
            try {
                final FileOutputStream stream
                    = new FileOutputStream(sqFile.getSelectedFilePath());
                final int nRing = calibration.getNRing();
                final NumberFormatter formatter
                    = new NumberFormatter(4);
                stream.write(new String(
                    "D-spacings used "
                    + Calendar.getInstance().getTime().toString()
                    + "\r\n").getBytes());
                for (int i = 0; i < nRing; i++) {
                    final PeakTracker ring = calibration.getBraggRing(i);
                    // A ring with no positive scale is written as d=1; otherwise d = 2*pi/scale,
                    // e.g. scale 3.1416 gives 2.
                    double dspacing = 1;
                    if (ring.scale > 0.0) {
                        dspacing = (2 * Math.PI) / ring.scale;
                    }
                    // Each ring is written as a d-spacing followed by a fixed 100. column, with
                    // CRLF line ends.
                    stream.write(new String(
                        formatter.format(dspacing)
                        + "   100.\r\n").getBytes());
                }
                stream.flush();
                stream.close();
                // Switching to No after a successful write keeps a later finish or reset from
                // saving the same file again.
                noButton.setSelected(true);
            } catch (IOException exc) {
            } catch (SecurityException exc) {
            }
        }
    }

    /** Saves the file if requested and finishes the calibration fit */
    @Override
    public void localExecuteFinishedAction() {
        saveSpacingsFile();
        calibration.doneFitCalibration();
    }

    /** Does nothing. **/
    @Override
    protected final void handleAction(Object listener) {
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
        noButton = null;
        yesButton = null;
        buttonGroup = null;
    }
}

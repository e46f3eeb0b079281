/*
 * Builds the calibration control panel for a scattering image window and acts on its requests. The
 * panel offers a least-squares fit wizard, an overlay of Bragg rings read from a standards file,
 * saving and loading of instrument parameters as a properties file, a manual entry window, and a
 * SAXS/WAXS mode switch. Button listeners and radio events only raise request flags; checkFlags
 * later consumes them in a fixed order and does the work. Shared state is the list of q values,
 * the two ring-file flags, the running fitter and the manual panel. Starting the wizard saves the
 * session state, view mode and image center, which restoreCalibratorParameters puts back on
 * cancel.
 */
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;

/**
 * Also listens to its own two radio buttons, so a mode selection raises modeChanged for the next
 * checkFlags pass instead of changing the session at once.
 */
public class SqCalib extends LogWindowBase implements ItemListener {

    /**
     * Set just before a standards file is opened and cleared by resetCalibration; rings are drawn
     * only while both this and ringFileLoaded are true.
     */
    private boolean ringFileRequested = false;

    /**
     * True only after readStandardsFile parsed at least one valid d-spacing; every failure path
     * clears it through resetCalibration.
     */
    private boolean ringFileLoaded = false;

    /**
     * Raised by itemStateChanged on a selection and cleared by checkFlags before the new mode is
     * applied.
     */
    private boolean modeChanged = false;

    /**
     * Requests one image redraw at the end of the next checkFlags pass, which clears it whether or
     * not it was set.
     */
    private boolean needsRedraw = false;

    /**
     * This and the following request flags are set by startCalibration, stopCalibration,
     * saveCalibration, loadCalibration and exportCalibration, and each is reset by checkFlags
     * before its action runs, so a failing action is not retried on the next pass.
     */
    boolean fitRequested = false;

    boolean saveRequested = false;

    boolean restoreRequested = false;

    boolean manualRequested = false;

    boolean openRequested;

    /**
     * Holds Double q values, each 2*pi/d for one d-spacing of the standards file, in file order;
     * null when no file is loaded.
     */
    private ArrayList qValues;

    /**
     * The running fit wizard, or null when none runs; cancelCalibration and doneFitCalibration
     * both set it to null, and cancelCalibration uses that null as its guard against a second run.
     */
    private SqFitCalibrator fitter;

    /**
     * Created on the first manual entry request with a loaded file and reused afterwards, with its
     * constraints reset each time.
     */
    private CalibrationPanel manualPanel;

    /**
     * Passed to each new SqFitCalibrator as its owner; cleanup sets it to null.
     */
    private SqCalib self;

    private dataFrame dataWindow;

    private TooltipButton startButton;

    private ActionListener startListener;

    private TooltipButton ringsButton;

    private ActionListener ringsListener;

    private TooltipButton doneButton;

    private ActionListener doneListener;

    private ActionListener saveListener;

    private ActionListener retrieveListener;

    private ActionListener manualListener;

    private TooltipButton saveButton;

    private TooltipButton retrieveButton;

    private TooltipButton enterButton;

    /**
     * Sized and refilled only by setNRing; null after a negative count or cleanup.
     */
    private PeakTracker[] braggRings;

    /**
     * Number of ring trackers; readStandardsFile also compares it with the number of file entries.
     */
    private int nRing;

    private int selectedRing;

    private InfoPopupMenu wizardHelp;

    private StyledLabel wizardLabel;

    private InfoPopupMenu saxsHelp;

    private GridPanel wizardPanel;

    private InfoPopupMenu ringsHelp;

    private StyledLabel ringsLabel;

    private GridPanel ringsPanel;

    private InfoPopupMenu saveHelp;

    private InfoPopupMenu manualHelp;

    private StyledLabel saveLabel;

    private GridPanel saveParamsPanel;

    private GridPanel manualEntryPanel;

    private StyledLabel manualLabel;

    private RadioOption saxsRadio;

    private RadioOption waxsRadio;

    private ButtonGroup modeGroup;

    private int nextRingNumber = 0;

    /**
     * Stored and returned as the same array that was passed in, without a copy.
     */
    private boolean[] heldFixed;

    /**
     * Cleared by doneFitCalibration at the end of each wizard run.
     */
    private Point2D[] controlPoints;

    /**
     * View mode saved when the wizard starts; restoreCalibratorParameters hands it back to
     * setViewMode.
     */
    private int savedRingIndex = 0;

    /**
     * Image center saved when the wizard starts, to be set again on cancel.
     */
    private Point2D savedCenter;

    /**
     * Lays the sections out in grid rows: wizard at 0, ring file at 3, save and retrieve at 5,
     * manual entry at 7 and scattering mode at 9, with a red separator bar in each row between
     * them. Each listener is kept in a field so cleanup can remove it later.
     */
    public SqCalib(dataFrame dataWindow) {
        this.dataWindow = dataWindow;
        frame = dataWindow;
        this.self = this;
        String tmp;
        WaxsSession sqData = this.dataWindow.getSqData();

        setFill(2);
        setWeight(1.0, 0.1);
        tmp = "Calibration Wizard";
        wizardPanel = new GridPanel(1.0, 0.1, 1, 10);
        wizardHelp = new InfoPopupMenu(wizardPanel, tmp, "cm_calibfit.html");
        wizardLabel = new StyledLabel("Run Least-Squares " + tmp);
        wizardPanel.addComponentAtPositionAndWidth(wizardLabel, 0, 0, 4);
        wizardLabel.addMouseListener(wizardHelp);
        wizardPanel.setWeight(1.0 / 2.0, 0.1);
        startButton = new TooltipButton("Start", "Click to open new window"
                                                 + " for the calibration wiza"
                                                 + "rd");
        wizardPanel.addComponentAtPositionAndWidth(startButton, 5, 0, 1);
        // The start, rings, done, save, retrieve and enter buttons each get their own listener
        // object built around this panel.
        startListener = new CalibStartListener(this);
        startButton.addActionListener(startListener);
        addComponentAtPositionAndWidth(wizardPanel, 0, 0, 4);
        addComponentAtPositionAndWidth(new RedBarPanel(), 0, 1, 4);
        tmp = "Show Bragg Ring Positions from File";
        ringsPanel = new GridPanel(1.0, 0.1, 1, 10);
        ringsHelp = new InfoPopupMenu(ringsPanel, tmp, "cm_calibrings.html");
        ringsLabel = new StyledLabel(tmp);
        ringsPanel.addComponentAtPositionAndWidth(ringsLabel, 0, 0, 4);
        ringsLabel.addMouseListener(ringsHelp);
        ringsButton = new TooltipButton("Start",
                                        "Click to read in calibra" +
                                        "tion file");
        ringsPanel.addComponentAtPositionAndWidth(createSpacer(), 0, 1, 1);
        wizardPanel.setWeight(1.0 / 2.0, 0.1);
        ringsPanel.addComponentAtPositionAndWidth(ringsButton, 1, 1, 1);
        ringsListener = new CalibStopListener(this);
        ringsButton.addActionListener(ringsListener);
        doneButton = new TooltipButton("Done",
                                       "Click when calibration set");
        ringsPanel.addComponentAtPosition(doneButton, 2, 1);
        doneListener = new CalibResetListener(this);
        doneButton.addActionListener(doneListener);
        addComponentAtPositionAndWidth(ringsPanel, 0, 3, 4);
        // Separator bars are added with zero vertical weight and the section panels after them
        // with 0.5.
        setWeight(1.0, 0.0);
        addComponentAtPositionAndWidth(new RedBarPanel(), 0, 4, 4);
        setWeight(1.0, 0.5);
        saveParamsPanel = new GridPanel(1.0, 0.1, 1, 10);
        tmp = " instrument parameters in a file";
        saveLabel = new StyledLabel("Save or retrieve" + tmp);
        saveHelp = new InfoPopupMenu(saveParamsPanel,
                                     "Save or Retrieve Calibrati" +
                                     "on",
                                     "cm_saveretrieve.html");

        saveLabel.addMouseListener(saveHelp);
        saveParamsPanel.addComponentAtPositionAndWidth(saveLabel, 0, 0, 4);
        saveButton = new TooltipButton("Save Parameters",
                                       "Click to save" + tmp);
        saveListener = new CalibSaveListener(this);
        saveButton.addActionListener(saveListener);
        saveParamsPanel.addComponentAtPositionAndWidth(createSpacer(), 0, 1, 1);
        saveParamsPanel.addComponentAtPositionAndWidth(saveButton, 1, 1, 1);
        retrieveButton = new TooltipButton("Retrieve Parameters",
                                           "Click to retrieve" +
                                           tmp);
        retrieveListener = new CalibLoadListener(this);
        retrieveButton.addActionListener(retrieveListener);
        saveParamsPanel.addComponentAtPositionAndWidth(retrieveButton,
                                                       2, 1, 1);
        for (int i = 3; i < 6; i++) {
            saveParamsPanel.addComponentAtPositionAndWidth(createSpacer(), i,
                                                           1, 1);
        }
        addComponentAtPositionAndWidth(saveParamsPanel, 0, 5, 4);
        setWeight(1.0, 0.0);
        addComponentAtPositionAndWidth(new RedBarPanel(), 0, 6, 4);
        setWeight(1.0, 0.5);
        manualEntryPanel = new GridPanel(1.0, 0.1, 1, 10);
        tmp = new String("Enter instrument parameters by hand");
        manualLabel = new StyledLabel(tmp);
        manualHelp = new InfoPopupMenu(saveParamsPanel, tmp,
                                       "cm_manualparmentry.html");
        manualLabel.addMouseListener(manualHelp);
        manualEntryPanel.addComponentAtPositionAndWidth(manualLabel, 0, 0, 4);
        enterButton = new TooltipButton("Enter",
                                        "Click to open" +
                                        " new window for parameter " +
                                        "entry.");
        manualListener = new CalibExportListener(this);
        enterButton.addActionListener(manualListener);
        manualEntryPanel.addComponentAtPositionAndWidth(enterButton, 2, 1,
                                                        1);
        for (int i = 3; i < 6; i++) {
            manualEntryPanel.addComponentAtPositionAndWidth(createSpacer(), i,
                                                            1, 1);
        }
        addComponentAtPositionAndWidth(manualEntryPanel, 0, 7, 4);
        setWeight(1.0, 0.0);
        addComponentAtPositionAndWidth(new RedBarPanel(), 0, 8, 4);
        setWeight(1.0, 0.5);
        GridPanel modePanel = new GridPanel(1.0, 0.1, 1, 10);
        tmp = new String("Set scattering mode:  small angle (SAXS) or wide a" +
                         "ngle (WAXS):");
        StyledLabel modeLabel = new StyledLabel(tmp);
        saxsHelp = new InfoPopupMenu(modePanel, tmp, "cm_saxswaxsmode.html");
        modeLabel.addMouseListener(saxsHelp);
        modePanel.addComponentAtPositionAndWidth(modeLabel, 0, 0, 4);
        String waxsStrg;
        String saxsStrg;
        // The radio buttons start from the session setting: useAlternate true selects WAXS, false
        // selects SAXS.
        boolean waxsMode = sqData.settings.useAlternate;
        modeGroup = new ButtonGroup();
        waxsStrg = "Wide-angle";
        saxsStrg = "Small-angle";
        tmp = "Use " + saxsStrg + " mode";
        saxsRadio = new RadioOption("SAXS Mode", tmp, !waxsMode, modeGroup);
        modePanel.addComponentAtPositionAndWidth(saxsRadio, 0, 1, 1);
        tmp = "Use " + waxsStrg + " mode";
        waxsRadio = new RadioOption("WAXS Mode", tmp, waxsMode,
                                    modeGroup);
        modePanel.addComponentAtPositionAndWidth(waxsRadio, 1, 1, 1);
        // The item listener is added only after both radio buttons exist with their initial
        // selection, so no event fired while building them reaches itemStateChanged.
        saxsRadio.addItemListener(this);
        waxsRadio.addItemListener(this);
        addComponentAtPositionAndWidth(modePanel, 0, 9, 4);
        // All controls stay disabled until sqReset finds a loaded data file.
        enableComponents(false);
        addSpaceAtBottomRight();
    }

    /**
     * Switches the six buttons and the two mode radio buttons together; the labels and help menus
     * are left unchanged.
     */
    public void enableComponents(boolean enable) {
        startButton.setEnabled(enable);
        ringsButton.setEnabled(enable);
        doneButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        retrieveButton.setEnabled(enable);
        enterButton.setEnabled(enable);
        saxsRadio.setEnabled(enable);
        waxsRadio.setEnabled(enable);
    }

    public void setNextRingNumber(int nextRingNumber) {
        this.nextRingNumber = nextRingNumber;
    }

    public int getNextRingNumber() {
        return nextRingNumber;
    }

    /**
     * A non-negative count replaces the whole tracker array with fresh PeakTracker objects and
     * drops the old ones: setNRing(3) yields three new trackers and setNRing(0) an empty array. A
     * negative count sets the count to 0 and the array to null.
     */
    public void setNRing(int nRing) {
        if (nRing >= 0) {
            this.nRing = nRing;
            braggRings = new PeakTracker[this.nRing];
            for (int i = 0; i < nRing; i++) {
                braggRings[i] = new PeakTracker();
            }
        } else {
            this.nRing = 0;
            braggRings = null;
        }
    }

    public void setControlPoint(Point2D[] controlPoints) {
        this.controlPoints = controlPoints;
    }

    public Point2D[] getControlPoint() {
        return controlPoints;
    }

    public int getNRing() {
        return nRing;
    }

    public int getSelectedRing() {
        return selectedRing;
    }

    public void setSelectedRing(int selectedRing) {
        this.selectedRing = selectedRing;
    }

    /**
     * Returns null for any index outside 0..nRing-1 instead of throwing; when the array is null
     * the count is 0, so every index returns null.
     */
    public PeakTracker getBraggRing(int i) {
        if (i < 0 || i >= nRing) {
            return null;
        } else {
            return braggRings[i];
        }
    }

    /**
     * With a loaded file, this sets the saved image center and view mode again and restores the
     * session state that checkFlags backed up at wizard start, then resynchronises the panel
     * through sqReset. It ends the wizard run through doneFitCalibration whether or not a file is
     * loaded.
     */
    public void restoreCalibratorParameters() {
        SqCalib SqCal = this;
        WaxsSession sqData = dataWindow.getSqData();

        if (sqData.fileLoaded) {
            SqCal.dataWindow.getImagePanel().setCenter(SqCal.savedCenter);
            sqData.setViewMode(SqCal.savedRingIndex);
            sqData.restoreState();
            SqCal.sqReset();
        }
        doneFitCalibration();
    }

    /**
     * Ends a wizard run that was cancelled, once: the fitter is dropped first, so the steps of the
     * cancelled chain are not reset again, then the saved parameters are restored. Later calls
     * from the other steps of the same chain find no fitter and do nothing.
     */
    public void cancelCalibration() {
        if (fitter == null) {
            return;
        }
        fitter = null;
        restoreCalibratorParameters();
    }

    /**
     * Closes a wizard run: drops the fitter, resumes the batch writing that checkFlags suspended
     * when the wizard started, clears the overlay, notifies the parent, redraws, writes the
     * settings header and forgets the control points.
     */
    public void doneFitCalibration() {
        fitter = null;
        dataWindow.resumeWritingToBatch();
        dataWindow.getImagePanel().clearOverlay();
        notifyParent();
        dataWindow.getImagePanel().redraw();
        dataWindow.getSqData().writeSettingsHeader();
        setControlPoint(null);
    }

    /**
     * On a tab switch, the manual panel's sample fields are refreshed and a chi offset tool in
     * mouse mode is asked to finish through its doneRequested flag; a running wizard gets focus
     * back.
     */
    public void tabChanged() {
        CalibrationPanel param;
        ChiOffsetTool chipad;

        if (manualPanel != null) {
            param = manualPanel;
            param.sampleParamsPanel.refresh();
            chipad = param.flipPanel;
            if (chipad.mouseModeActive) {
                chipad.doneRequested = true;
            }
        }
        if (fitter != null) {
            fitter.reGainFocus();
        }
    }

    public void hideManualPanel() {
        if (manualPanel != null) {
            manualPanel.closeWindow();
        }
    }

    /**
     * Does nothing after cleanup, which sets notified. Otherwise it first applies the manual
     * panel's pending changes, lets the fitter check its own flags, then handles the requests in
     * the order fit, open, save, restore, manual and mode, and finally redraws if needed. Each
     * request flag is cleared before its action runs.
     */
    public void checkFlags() {
        String mmMessage = "No data loaded!";
        CalibrationPanel fitter2;

        if (notified) {
            return;
        }
        if (manualPanel != null) {
            fitter2 = manualPanel;
            // A detector change closes the manual entry window; the flag is cleared first so the
            // close happens once.
            if (fitter2.detectorChanged) {
                fitter2.detectorChanged = false;
                fitter2.closeWindow();
            }
            // A size change disables editing of the center; sizeChanged is then cleared on every
            // pass, set or not.
            if (fitter2.sizeChanged) {
                fitter2.sampleParamsPanel.setCenterEnabled(false);
            }
            fitter2.sizeChanged = false;
            if (fitter2.sampleParamsPanel != null) {
                fitter2.sampleParamsPanel.apply();
                // Applied sample parameters that changed call finishIfArmed(false) on the flip
                // panel.
                if (fitter2.sampleParamsPanel.isChanged()) {
                    fitter2.flipPanel.finishIfArmed(false);
                }
            }
            if (fitter2.flipPanel != null) {
                fitter2.flipPanel.updateMode();
            }
        }
        if (fitter != null) {
            fitter.checkFlags();
        }
        // Any pending request resets the data window timer before it is handled.
        if (fitRequested ||
            openRequested ||
            saveRequested ||
            restoreRequested || manualRequested || modeChanged) {
            dataWindow.resetTimer();
        }
        if (fitRequested) {
            fitRequested = false;
            if (!dataWindow.getSqData().fileLoaded) {
                showRedLog(mmMessage);
            } else {
                // Order matters: the session state, view mode and image center are saved before
                // resetCalibration clears the rings, so a cancelled wizard can put them back.
                SqCalib sq = this;
                hideManualPanel();
                WaxsSession sqData = sq.dataWindow.getSqData();
                if (sqData.fileLoaded) {
                    sqData.backupState();
                }
                sq.savedRingIndex = sqData.viewMode;
                sq.savedCenter = sq.dataWindow.getImagePanel().getCenter();
                sq.resetCalibration();
                // A wizard that is still running is notified of cancellation before the new one
                // replaces it.
                if (sq.fitter != null) {
                    sq.fitter.notifyCancelled();
                }
                // Batch writing stays suspended until doneFitCalibration resumes it.
                dataWindow.suspendWritingToBatch();
                fitter = new SqFitCalibrator(dataWindow, self);
            }
        }
        if (openRequested) {
            openRequested = false;
            if (dataWindow.getSqData().fileLoaded) {
                // ringFileRequested is raised before the read so that, on success, refreshRings
                // draws the new rings; failures inside readStandardsFile clear both flags, which
                // selects the red log.
                ringFileRequested = true;
                String status = openCalibFile();
                if (ringFileRequested && ringFileLoaded) {
                    showLog(status);
                    refreshRings();
                } else {
                    showRedLog(status);
                }
            } else {
                showRedLog(mmMessage);
                ringFileRequested = false;
                ringFileLoaded = false;
            }
        }
        if (saveRequested) {
            saveRequested = false;
            saveParameters();
        }
        if (restoreRequested) {
            restoreRequested = false;
            SqCalib sq = this;
            FileDialogHelper dialog;
            // Cancelling the file dialog reports an abort; otherwise the chosen path goes to
            // retrieveParameters.
            if (
                    !(dialog = dataWindow.getSqFile()).openFile(
                            "Import Previously Saved " + "Instrument Paramet" +
                            "ers",
                            null)) {
                sq.showRedLog("Import Parameters Aborted");
            } else {
                sq.retrieveParameters(dialog.getSelectedFilePath());
            }
        }
        if (manualRequested) {
            manualRequested = false;
            // A manual entry request first cancels any running wizard, even when no file is
            // loaded.
            if (fitter != null) {
                fitter.notifyCancelled();
            }
            if (!(dataWindow.getSqData()).fileLoaded) {
                showRedLog(mmMessage);
            } else {
                // An existing manual panel is reused with its constraints reset instead of being
                // built again.
                if (manualPanel != null) {
                    manualPanel.resetConstraints();
                } else {
                    manualPanel = new CalibrationPanel(dataWindow);
                }
            }
        }
        if (modeChanged) {
            modeChanged = false;
            // The mode is read from the WAXS button: selected means WAXS, otherwise SAXS. The
            // transform is then rebuilt and the image refreshed.
            dataWindow.getSqData().setWaxsMode(waxsRadio.isSelected());
            notifyParent();
            dataWindow.getSqData().refreshTransform(true);
            dataWindow.getImagePanel().refresh();
        }
        if (needsRedraw) {
            dataWindow.getImagePanel().redraw();
        }
        needsRedraw = false;
    }

    /**
     * Forgets the q list and both ring-file flags, removes the ring overlay, clears the plot and
     * asks checkFlags for a redraw.
     */
    final void resetCalibration() {
        qValues = null;
        ringFileRequested = false;
        ringFileLoaded = false;
        dataWindow.getImagePanel().setRings((BarPatternRenderer[]) null, 0);
        dataWindow.getImagePanel().refresh();
        dataWindow.getPlotPanel().clear();
        needsRedraw = true;
    }

    /**
     * The listeners of the panel's buttons only raise the request flags that checkFlags acts on.
     */
    public void startCalibration(boolean b) {
        fitRequested = b;
    }

    public void stopCalibration(boolean b) {
        openRequested = b;
    }

    public void saveCalibration(boolean b) {
        saveRequested = b;
    }

    public void loadCalibration(boolean b) {
        restoreRequested = b;
    }

    public void exportCalibration(boolean b) {
        manualRequested = b;
    }

    public void reset() {
        resetCalibration();
    }

    public boolean isRingCalibFileOpen() {
        return ringFileLoaded;
    }

    public void deleteQValueList() {
        qValues = null;
    }

    public ArrayList getQValueList() {
        return qValues;
    }

    public void setHeldFixed(boolean[] heldFixed) {
        this.heldFixed = heldFixed;
    }

    public boolean[] getHeldFixed() {
        return heldFixed;
    }

    /**
     * Returns the status text for the log: the header line or an error from the standards file, or
     * the dialog helper's errorMessage when no file was chosen, in which case the ring state is
     * left as it was.
     */
    public String openCalibFile() {
        FileDialogHelper fd;
        if ((fd = dataWindow.getSqFile()).openFile(
                "Open standards file (*.std)",
                null)) {
            return readStandardsFile(fd.getSelectedFilePath());
        }
        return fd.errorMessage;
    }

    /**
     * Reads up to 8192 characters with a single read call and splits them on ';' and newline. The
     * first token is a header used as the status text; each later token must hold a space, and the
     * text before its first space is a d-spacing parsed with US number format. Example:
     * "Standard;5.0 a;2.5 b" gives status "Standard" and q values 2*pi/5.0 = 1.2566 and 2*pi/2.5 =
     * 2.5133. Any bad entry discards the whole list through resetCalibration.
     */
    private String readStandardsFile(String path) {
        ringFileLoaded = false;
        char[] buffer = new char[8192];
        int nRead;
        try {
            FileReader fr;
            nRead = (fr = new FileReader(path)).read(buffer);
            fr.close();
        } catch (IOException e) {
            resetCalibration();
            return "Could not read " + path;
        } catch (SecurityException e) {
            resetCalibration();
            return "No permission to open " + path;
        }
        // An empty file makes read return -1, which lands here as an error.
        if (nRead <= 0) {
            resetCalibration();
            return "no characters read";
        }
        StringTokenizer parsed = new StringTokenizer(new String(buffer,
                                                                0,
                                                                nRead),
                                                     ";\n");

        if (parsed.hasMoreTokens()) {
            // the first entry is the file's header and becomes the status message
            String status = parsed.nextToken();
            qValues = new ArrayList();
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            while (parsed.hasMoreTokens()) {

                String tok = parsed.nextToken();
                if (tok == null) {
                    resetCalibration();
                    return "formatting error";
                }
                // A token without a space, such as "5.0" alone, is a formatting error.
                int idx = tok.indexOf(' ');
                if (idx < 0) {
                    resetCalibration();
                    return "formatting error";
                }
                String temp = tok.substring(0, idx);
                try {
                    // d-spacing to q = 2*pi/d
                    double d = (nf.parse(temp.trim())).doubleValue();
                    // double division never throws, so d <= 0 is sent to its handler below
                    if (d <= 0) throw new ArithmeticException();
                    qValues.add(new Double(2. * Math.PI / d));
                } catch (NumberFormatException e) {
                    resetCalibration();
                    return "formatting error";
                } catch (ParseException pe) {
                    resetCalibration();
                    return "formatting error";
                } catch (ArithmeticException e) {
                    resetCalibration();
                    return "Bad data, d <= 0.";
                }
            }
            // Reached with no values when the file holds only the header token.
            if (qValues.size() <= 0) {
                resetCalibration();
                return "Bad file format?  No entries.";
            }
            // Having fewer entries than ring trackers still counts as loaded; only the status text
            // turns into a warning. With nRing 0 there is no check.
            if (nRing != 0 && qValues.size() < nRing) {
                status = "Warning:   fewer entries than rings";
            }
            ringFileLoaded = true;
            return status;
        } else {
            resetCalibration();
            return "Error reading file" + path;
        }
    }

    @Override
    public void notifyParent() {
        dataWindow.notifyParent();
    }


    /**
     * Controls are enabled once a file is loaded, even when no image is shown; everything after
     * the image check needs a loaded image.
     */
    public void sqReset() {
        WaxsSession sq = dataWindow.getSqData();
        if (sq.fileLoaded) {
            enableComponents(true);
            cleaned = true;
        }
        if (!dataWindow.getImagePanel().isImageLoaded()) {
            return;
        }
        boolean waxsMode = sq.settings.useAlternate;

        // The radio buttons are changed only when they disagree with the session's useAlternate
        // setting.
        if (waxsMode != waxsRadio.isSelected()) {
            saxsRadio.setSelected(!waxsMode);
            waxsRadio.setSelected(waxsMode);
        }
        if (manualPanel != null) {
            manualPanel.refreshFields();
        }
        // Ring drawing, the manual panel fields and the fitter are brought in line with the new
        // session state, and a redraw is requested for the next checkFlags pass.
        refreshRings();
        if (fitter != null) {
            fitter.sqReset();
        }
        needsRedraw = true;
    }

    private void refreshRings() {
        drawRings(ringFileRequested && ringFileLoaded);
    }

    /**
     * Builds one BarPatternRenderer per stored q value and hands all of them to the image panel at
     * once. A false argument does nothing, an empty list leaves the overlay unchanged, and a null
     * list resets the calibration.
     */
    protected final void drawRings(boolean draw) {
        if (!draw) {
            return;
        }
        if (qValues != null) {
            int size;
            if ((size = qValues.size()) > 0) {
                BarPatternRenderer[] res = new BarPatternRenderer[size];
                for (int i = 0; i < size; i++) {
                    res[i] =
                            new BarPatternRenderer((Double) qValues.get(i),
                                                   true);
                }
                ImagePanel imPan = dataWindow.getImagePanel();
                imPan.setRings(res, size);
                imPan.redraw();
            }
        } else {
            resetCalibration();
        }
    }

    protected final void clearRings() {
        dataWindow.getImagePanel().setRings((BarPatternRenderer[]) null, 0);
    }

    /**
     * Proposes "param_" followed by the day, month and two-digit year from SimpleDateFormat
     * "ddMMyy", with a .txt extension. The display name is passed on only when the helper reports
     * a chosen file; otherwise the overload derives it from the path.
     */
    public void saveParameters() {
        String path;
        String defaultFileName = "param_";
        String fileName = null;
        SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
        defaultFileName += df.format(Calendar.getInstance().getTime());
        FileDialogHelper saver;

        if (
                !(saver = dataWindow.getSqFile()).saveFile(
                        "Save Instrument Parameters",
                        null,
                        defaultFileName,
                        ".txt")) {
            showRedLog("Save aborted");
            return;
        }
        path = saver.getSelectedFilePath();
        if (saver.fileChosen) {
            fileName = saver.fileName;
        }
        saveParameters(path, fileName);
    }

    /**
     * Writes the instrument settings as a Java properties file, each number formatted by
     * NumberFormatter(8), and records a SAVEINSTRUMENTPARAMETERS batch line only after the file
     * was stored. Returns false without writing anything when the path is null, and false without
     * the batch line when the write fails.
     */
    public boolean saveParameters(String path, String tempFileName) {
        boolean success = true;

        if (path == null) {
            showRedLog("Invalid file name ");
            success = false;
        } else {
            if (tempFileName == null) {
                tempFileName = DataExporter.fileName(path);
            }
            Properties prop = new Properties();
            Point2D orientation;
            String stem;
            NumberFormatter num = new NumberFormatter(8);
            WaxsSession data = dataWindow.getSqData();
            prop.setProperty("Lambda", num.format(data.settings.wavelength));
            prop.setProperty("Cameralength", num.format(data.getLength()));
            prop.setProperty(
                    "PixelSize",
                    num.format(data.settings.pixelSize));
            prop.setProperty("DetectorDiameter",
                             num.format(data.settings.diameter));
            prop.setProperty("Qrange", num.format(data.settings.qRange));
            // The detector center is stored under the Beamcen keys and the beam center under the
            // Datacen keys; retrieveParameters reads the same key pairs back.
            orientation = data.settings.getDetectorCenter();
            prop.setProperty("XBeamcen", num.format(orientation.getX()));
            prop.setProperty("YBeamcen", num.format(orientation.getY()));
            orientation = data.settings.getBeamCenter();
            prop.setProperty("XDatacen", num.format(orientation.getX()));
            prop.setProperty("YDatacen", num.format(orientation.getY()));
            orientation = data.settings.getSampleCenter();
            prop.setProperty("XZoomCen", num.format(orientation.getX()));
            prop.setProperty("YZoomCen", num.format(orientation.getY()));
            prop.setProperty("Azimuth",
                             num.format(data.settings.getOrientationC()));
            prop.setProperty("DetectorAzimuth",
                             num.format(data.settings.detectorAzimuth));
            prop.setProperty("Tilt", num.format(data.settings.getOrientationA()));
            prop.setProperty("ChiOffset", num.format(data.settings.chiOffset));
            prop.setProperty("DetectorTwoTheta",
                             num.format(data.settings.detectorTwoTheta));
            // Stored as the text "true" or "false", which retrieveParameters parses with
            // Boolean.valueOf.
            prop.setProperty("WaxsMode",
                             new Boolean(data.settings.useAlternate).toString());
            stem =
                    "Error writing data";
            String doneStrg = "Parameters saved in " + tempFileName;
            try {
                FileOutputStream out = new FileOutputStream(path);
                prop.store(out, "Instrument Parameters");
                out.flush();
                out.close();
            } catch (IOException e) {
                showRedLog(stem);
                success = false;
                return success;
            } catch (SecurityException e) {
                showRedLog(stem);
                success = false;
                return success;
            }
            dataWindow.writeToBatch("SAVEINSTRUMENTPARAMETERS \"" + path +
                                    "\" ");
            showLog(doneStrg);
        }
        return success;
    }

    /**
     * The Lambda key decides whether the file is accepted: when it is missing, unparsable or
     * negative, readDoubleParam yields a value below zero and nothing is changed. Every other key
     * is optional, and a missing or unparsable one falls back to the session's current value. For
     * example, a file holding only Lambda=1.54 changes the wavelength and sets the other values to
     * what they already were.
     */
    public void retrieveParameters(String path) {
        double val;
        String errMsg = "IO Error reading parameter file";
        String unknownMessage = "Not Found";
        Properties prop = new Properties();
        Point2D prev;
        hideManualPanel();
        try {
            prop.load(new FileInputStream(path));
        } catch (IOException e) {
            showRedLog(errMsg);
            return;
        } catch (SecurityException e) {
            showRedLog(errMsg);
            return;
        } catch (IllegalArgumentException e) {
            showRedLog(errMsg);
            return;
        }
        WaxsSession data = dataWindow.getSqData();
        if ((val = readDoubleParam(prop, "Lambda", -1)) < 0) {
            showRedLog("Read in failed--possibly " + path +
                       " is not a parameter file?");
            return;
        }
        // Lambda is parsed a second time here; the value read in the check above is used only to
        // decide acceptance.
        data.setLambda(readDoubleParam(prop, "Lambda",
                                       data.settings.wavelength));
        data.setCameraLength(readDoubleParam(prop,
                                             "Cameralength",
                                             data.getLength()));
        data.setPixelSize(readDoubleParam(prop, "PixelSize",
                                          data.settings.pixelSize));
        data.setDiagonalDiameter(readDoubleParam(prop, "DetectorDiameter",
                                                 data.settings.diameter));
        data.setQRange(readDoubleParam(prop, "Qrange",
                                       data.settings.qRange));
        prev = data.settings.getDetectorCenter();
        data.setBeamCentre(readDoubleParam(prop, "XBeamcen", prev.getX()),
                           readDoubleParam(prop, "YBeamcen", prev.getY()));
        prev = data.settings.getBeamCenter();
        data.setCentre(readDoubleParam(prop, "XDatacen", prev.getX()),
                       readDoubleParam(prop, "YDatacen", prev.getY()));
        prev = data.settings.getSampleCenter();
        data.setZoomCentre(readDoubleParam(prop, "XZoomCen", prev.getX()),
                           readDoubleParam(prop, "YZoomCen", prev.getY()));
        data.setDetectorDistance(readDoubleParam(prop, "Azimuth",
                                                 data.settings.getOrientationC()));
        data.setDetectorAzimuth(readDoubleParam(prop, "DetectorAzimuth",
                                                data.settings.detectorAzimuth));
        data.setDiameter(readDoubleParam(prop, "Tilt",
                                         data.settings.getOrientationA()));
        data.setBeamCentreX(readDoubleParam(prop, "ChiOffset",
                                            data.settings.chiOffset));
        data.setDetectorTwoTheta(readDoubleParam(prop,
                                                 "DetectorTwoTheta",
                                                 data.settings.detectorTwoTheta));
        boolean waxsMode = data.settings.useAlternate;
        // A missing WaxsMode key keeps the current mode; any present value other than "true",
        // ignoring case, selects SAXS.
        String match = prop.getProperty("WaxsMode", unknownMessage);
        if (!match.equals(unknownMessage)) {
            waxsMode = Boolean.valueOf(match).booleanValue();
        }
        data.setWaxsMode(waxsMode);
        String doneStrg = "Imported Parameters from " + path;
        showLog(doneStrg);
        dataWindow.writeToBatch("RETRIEVEINSTRUMENTPARAMETERS \"" + path +
                                "\" ");
        // Old rings are dropped because they belong to the previous geometry, and sqReset then
        // brings the radio buttons and the manual fields in line with the imported settings.
        resetCalibration();
        sqReset();
    }

    /**
     * Returns defaultVal when the key is absent or its text fails NumberFormatter(6).parseNumber.
     * Because "Not Found" is used as the missing marker, a property whose value is literally "Not
     * Found" also counts as absent.
     */
    private static double readDoubleParam(Properties prop, String str,
                                          double defaultVal) {
        String param;
        String unknownMessage = "Not Found";
        if ((param = prop.getProperty(str, unknownMessage)).equals(unknownMessage)) {
            return defaultVal;
        }
        NumberFormatter num = new NumberFormatter(6);
        try {
            return num.parseNumber(param);
        } catch (NumberFormatException np) {
            // unparsable value: fall back to the default
        }
        return defaultVal;
    }

    /**
     * Only selection events raise the flag; the deselection of the other radio button in the group
     * is ignored.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }
        modeChanged = true;
    }

    /**
     * Runs once: setting notified both guards this method and makes checkFlags return at once from
     * then on. It detaches the listeners, closes and cleans up the manual panel, and drops
     * references to panels, buttons, data and the window.
     */
    @Override
    public void cleanup() {
        if (notified) {
            return;
        }
        notified = true;
        startButton.removeActionListener(startListener);
        ringsButton.removeActionListener(ringsListener);
        doneButton.removeActionListener(doneListener);
        saveButton.removeActionListener(saveListener);
        retrieveButton.removeActionListener(retrieveListener);
        wizardLabel.removeMouseListener(wizardHelp);
        wizardPanel.removeMouseListener(wizardHelp);
        saxsRadio.removeItemListener(this);
        waxsRadio.removeItemListener(this);
        wizardLabel = null;
        wizardPanel = null;
        ringsLabel.removeMouseListener(ringsHelp);
        ringsPanel.removeMouseListener(ringsHelp);
        ringsLabel = null;
        ringsPanel = null;
        saveParamsPanel.removeMouseListener(saveHelp);
        saveLabel.removeMouseListener(saveHelp);
        hideManualPanel();
        if (manualPanel != null) {
            (manualPanel).cleanup();
        }
        manualPanel = null;
        saveParamsPanel = null;
        saveLabel = null;
        qValues = null;
        fitter = null;
        controlPoints = null;
        self = null;
        startButton = null;
        ringsButton = null;
        doneButton = null;
        saveButton = null;
        retrieveButton = null;
        braggRings = null;
        wizardHelp = null;
        ringsHelp = null;
        saveHelp = null;
        manualPanel = null;
        dataWindow = null;
        heldFixed = null;
    }

}

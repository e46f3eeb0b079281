/*
 * Shows a statistics table for the loaded image: up to 20 bins with low and high bounds, plus
 * pixel counts and percentages for the whole file and for the plot region, together with the
 * minimum, maximum, average and a dispersion value. The constructor builds all 20 rows once, and
 * setBinCount only shows or hides the bound fields. Bound edits, focus loss and the buttons set
 * the binsEdited and needsRecalc flags, and initCloseKey runs recalculate when needsRecalc is set.
 * recalculate scans the accepted pixels, uses either the edited bounds or even bounds built by
 * computeMinMax, passes the region work to the plot settings and logs batch commands. shutdown
 * detaches listeners and drops references once.
 */
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Dialog to display image statistics.
 */
public final class StatisticsDialog extends DataWindow implements ActionListener, FocusListener, ItemListener {

    /**
     * Index i of the selector stands for i + 1 bins; both itemStateChanged and setBinCount convert
     * this way.
     */
    private ValueComboBox binSelector;
    /**
     * Bins in use, from 1 to 20. The field arrays always have 20 entries, and only the first
     * binCount are used in calculations and in the saved file.
     */
    private int binCount = 20;
    /**
     * The main window panel.
     */
    GridPanel gridPanel;
    private TooltipButton recalcButton;
    private TooltipButton autocalcButton;
    private TooltipButton closeButton;
    private ProgressBar progressBar;
    /**
     * Flag requesting a recalculation on the next update.
     */
    boolean needsRecalc = false;
    /**
     * When true, computeMinMax keeps the bounds in the fields and recalculate logs them as batch
     * commands. Edits and focus loss set it, Autocalc clears it, and calculateStatistics
     * overwrites it.
     */
    private boolean binsEdited = false;
    private FormattedNumberField fileMaxField, averageField, fileMinField,
            sigmaField, regionMaxField, regionAverageField,
            regionMinField;
    private static String percentLabel = "Percent";
    /**
     * One entry per table row, 20 in all, filled by the constructor and set to null by shutdown.
     */
    FormattedNumberField[] lowFields = new FormattedNumberField[20];
    FormattedNumberField[] highFields = new FormattedNumberField[20];
    private FormattedNumberField[] fileBinCounts = new FormattedNumberField[20];
    private FormattedNumberField[] regionBinCounts = new FormattedNumberField[20];
    private FormattedNumberField[] filePercents = new FormattedNumberField[20];
    private FormattedNumberField[] regionPercents = new FormattedNumberField[20];
    /**
     * These stay at -1 until computeMinMax runs on loaded data.
     */
    private double maxValue = -1, minValue = -1, meanValue = -1;

    /** Creates new Statistics window. */
    public StatisticsDialog(dataFrame parent) {
        super("Statistics", new Point(250, 20), new Dimension(550, 700), 0, true, "Data_Statistics", parent, true, true);
        // explicitly create and set layout.
        gridPanel = new GridPanel();
        // The grid is made taller on Mac, 680 instead of 640.
        int prefHeight;
        if (!parent.isMac()) {
            prefHeight = 640;
        } else {
            prefHeight = 680;
        }
        gridPanel.setBounds(0, 0, 550, prefHeight);
        gridPanel.setFill(13);
        gridPanel.setWeight(0.3, 0.3);
        gridPanel.setInsets(new Insets(1, 1, 1, 1));

        addSpannedLabel("# Bins =", 0, 0, 1);
        binSelector = new ValueComboBox(1, 20);
        // The listener is added after the initial selection, so setting the selection here does
        // not reach itemStateChanged.
        binSelector.setSelectedIndex(binCount - 1);
        binSelector.setToolTipText("Change number of bins to calculate");
        binSelector.addItemListener(this);
        gridPanel.addComponentAtPosition(binSelector, 1, 0);
        progressBar = new ProgressBar();
        gridPanel.addComponentAtPositionAndWidth(progressBar, 2, 0, 4);
        addSpannedLabel("Low", 0, 1, 1);
        addSpannedLabel("High", 1, 1, 1);
        addSpannedLabel("Total # Pixels", 2, 1, 1);
        addSpannedLabel(percentLabel, 3, 1, 1);
        addSpannedLabel("In Plot Region", 4, 1, 1);
        addSpannedLabel(percentLabel, 5, 1, 1);

        // Row counter: row 0 holds the selector and progress bar, row 1 the headers, rows 2 to 21
        // the bins, and the summary rows follow.
        int y = 2;
        String dummyCount = "100000", dummyFilePixels = "10000000", dummyPercent = "9.9999e-99";
        // create the table of bin labels, counts, and percentages.
        for (int b = 0; b < 20; ++b, y++) {
            String valueDescr = " value for this bin";
            String countDescr = "Total number in ";
            // Initial bounds for bin b are 1 + 10b to 10(b + 1), so bin 0 is 1–10 and bin 1 is
            // 11–20. Only the low and high fields are editable; the count and percent fields are
            // read-only.
            lowFields[b] = addField(1 + b * 10, 0, "Enter low " + valueDescr, dummyCount, true, 0, y);
            highFields[b] = addField(10 * (b + 1), 0, "Enter high " + valueDescr, dummyCount, true, 1, y);
            fileBinCounts[b] = addField(0.0, 0, countDescr + "this bin", dummyFilePixels, false, 2, y);
            filePercents[b] = addField(0.0, 3, percentLabel, dummyPercent, false, 3, y);
            regionBinCounts[b] = addField(0.0, 0, countDescr + "plot region", dummyFilePixels, false, 4, y);
            regionPercents[b] = addField(0.0, 3, percentLabel, dummyPercent, false, 5, y);
        }

        addLabel("Minimum", 0, y);
        addLabel("Maximum", 1, y);
        addLabel("Minimum", 4, y);
        addLabel("Maximum", 5, y);
        String pixStatSize = new String("9999");
        String pixStatRegionSize = new String("99999");
        String fileTag = " (entire file)";
        String regionTag = " (selected region)";
        y++;
        fileMinField = new FormattedNumberField(0, 0, "Minimum" + fileTag, pixStatSize);
        gridPanel.addComponentAtPosition(fileMinField, 0, y);
        fileMaxField = new FormattedNumberField(0, 0, "Maximum" + fileTag, pixStatRegionSize);
        gridPanel.addComponentAtPosition(fileMaxField, 1, y);
        regionMinField = new FormattedNumberField(0, 0, "Minimum" + regionTag, pixStatSize);
        gridPanel.addComponentAtPosition(regionMinField, 4, y);
        regionMaxField = new FormattedNumberField(0, 0, "Maximum" + regionTag, pixStatRegionSize);
        gridPanel.addComponentAtPosition(regionMaxField, 5, y);
        y++;
        String averageLabel = "Average";
        addLabel(averageLabel, 0, y);
        addLabel("Dispersion", 1, y);
        addLabel(averageLabel, 4, y);
        y++;
        String avgStatFieldSize = "1.1234e+00";
        String avgFileTag = "Average counts/pixel";
        averageField = addField(0.0, 4, avgFileTag + fileTag, avgStatFieldSize, false, 0, y);
        sigmaField = addField(0.0, 3, "Dispersion parameter (see help menu for details)", avgStatFieldSize, false, 1, y);
        regionAverageField = addField(0.0, 3, avgFileTag + regionTag, avgStatFieldSize, false, 4, y);
        y++;
        String tipSuffix = "Click here ";
        recalcButton = new TooltipButton("Recalculate", tipSuffix + "to recalculate with edited bin ranges");
        recalcButton.addActionListener(this);
        gridPanel.addComponentAtPosition(recalcButton, 0, y);
        autocalcButton = new TooltipButton("Autocalc", tipSuffix + "if you want the program to set reset bins and recalculate");
        autocalcButton.addActionListener(this);
        gridPanel.addComponentAtPosition(autocalcButton, 1, y);
        closeButton = new TooltipButton("Close", "Close this window");
        closeButton.addActionListener(this);
        gridPanel.addComponentAtPosition(closeButton, 2, y);
        // add current panel
        gridPanel.addSpaceAtBottomRight();
        getContentPane().add(gridPanel);
    }

    /**
     * Editable fields send action and focus events to this dialog, which mark the bins as edited.
     * All other fields are made read-only. The field is placed at column tabSize, row y.
     */
    private FormattedNumberField addField(double value, int type, String tip, String size, boolean editable, int tabSize, int y) {
        FormattedNumberField field = new FormattedNumberField(value, type, tip, size);
        field.setFont(FontSet.plainFontTiny);
        if (editable) {
            field.addActionListener(this);
            field.addFocusListener(this);
        } else {
            field.setEditable(false);
        }
        gridPanel.addComponentAtPosition(field, tabSize, y);
        return field;
    }

    private void addSpannedLabel(String text, int tabSize, int y, int length) {
        StyledLabel label = new StyledLabel(text, FontSet.plainFontSmall);
        gridPanel.addComponentAtPositionAndWidth(label, tabSize, y, 1);
    }

    private void addLabel(String text, int tabSize, int y) {
        StyledLabel label = new StyledLabel(text, FontSet.plainFontSmall);
        gridPanel.addComponentAtPosition(label, tabSize, y);
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // The index is zero-based, so index 4 means 5 bins.
        int bins = 1 + binSelector.getSelectedIndex();

        if (bins != binCount) {
            setBinCount(bins, false);
        }
    }

    /**
     * Ignores values outside 1 to 20. Otherwise it shows the low and high fields of the first
     * value rows and hides the rest; for example, 5 shows rows 0–4 and hides rows 5–19. It does
     * not recalculate. With updateComboBox set, the selector is changed while this dialog is
     * detached from it, so itemStateChanged does not run again.
     */
    public final void setBinCount(int value, boolean updateComboBox) {
        // At least one bin, since computeMinMax indexes highFields[binCount - 1].
        if ((value < 1) || (value > 20)) {
            return;
        }
        binCount = value;
        int b;
        for (b = 0; b < binCount; b++) {
            // show these rows
            highFields[b].showField();
            lowFields[b].showField();
        }
        for (; b < 20; b++) {
            // hide remaining rows
            highFields[b].hideField();
            lowFields[b].hideField();
        }
        if (updateComboBox) {
            binSelector.removeItemListener(this);
            binSelector.setSelectedIndex(binCount - 1);
            binSelector.addItemListener(this);
        }
        // Refreshes the panel after the fields are shown or hidden.
        gridPanel.updateUI();
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Buttons are matched by identity; any other source is an editable bound field.
        Object src = e.getSource();

        if (src == closeButton) {
            hideWindow();
        } else if (src == recalcButton) {
            // Recalculate only sets a flag; the work happens on the next initCloseKey.
            needsRecalc = true;
        } else if (src == autocalcButton) {
            // Clearing binsEdited makes computeMinMax rebuild even bins from the data range.
            binsEdited = false;
            needsRecalc = true;
        } else {
            // must be a pixel bin edit
            binsEdited = true;
        }
    }

    @Override
    public final void focusGained(FocusEvent e) {
    }

    @Override
    public final void focusLost(FocusEvent e) {
        // Leaving any editable bound field counts as an edit, even when its value did not change;
        // only those fields have this listener.
        binsEdited = true;
    }

    /**
     * Scans every accepted pixel of the size × size grid to find the maximum, minimum and mean. It
     * then rebuilds even bin bounds across that range unless binsEdited is set.
     */
    private void computeMinMax() {
        WaxsSession sqd = mainFrame.getSqData();
        if (!sqd.fileLoaded) {
            return;
        }
        // Starting values of ±1e30 are replaced by the first accepted pixel. If no pixel is
        // accepted they remain as they are, and the mean stays 0.
        maxValue = -1.0E30d;
        minValue = 1.0E30d;
        meanValue = 0f;
        double n = 0.0d;
        Point point = new Point();
        int size = sqd.getSize();
        double value;
        for (point.y = 0; point.y < size; point.y++) {
            for (point.x = 0; point.x < size; point.x++) {
                if (sqd.isPointAccepted(point)) {
                    value = sqd.getPointValue(point);
                    if (value > maxValue) {
                        maxValue = value;
                    }
                    if (value < minValue) {
                        minValue = value;
                    }
                    meanValue += value;
                    n += 1.0;
                }
            }
        }
        // Skips the division when no pixel was accepted.
        if (n > 0) {
            meanValue /= n;
        }

        // The minimum, maximum and mean are already set here, so recalculate still shows them when
        // user bounds are kept.
        if (binsEdited) {
            // keep the bin ranges entered by the user
            return;
        }
        double range = (maxValue - minValue);

        for (int i = 0; i < binCount; i++) {
            // Example: min 0, max 100, 4 bins. Bin 0 runs 0–24, bin 1 25–49, bin 2 50–74, and bin
            // 3 starts at 75; its high bound is set by the next statement.
            lowFields[i].setValue(minValue + range * (double) i / (double) binCount);
            highFields[i].setValue(minValue + range * (double) (i + 1) / (double) binCount - 1);
        }
        // The top bin's high bound is set to exactly the maximum, so the largest value falls
        // inside it.
        highFields[binCount - 1].setValue(maxValue);
        // clear remaining display fields
        for (int i = binCount; i < 20; i++) {
            // Rows that are not in use show -999.
            lowFields[i].setValue(-999.0);
            highFields[i].setValue(-999.0);
        }
    }
    // flag to indicate that pixel statistics have been calculated, and if the
    // user requests saving the statistics data without having manually invoked
    // the recalculate option, it will run the calculations before saving.
    private boolean statsCalculated = false;

    public final void calculate(boolean manualBins) {
        calculateStatistics(manualBins);
    }

    /**
     * The argument replaces binsEdited. The window is shown for the run and hidden again
     * afterwards.
     */
    public final void calculateStatistics(boolean manualBins) {
        binsEdited = manualBins;
        setVisible(true);
        recalculate();
        setVisible(false);
    }

    /**
     * Computes file figures and bin counts, dispersion, region figures and percentages, in that
     * order. It returns early when no file is loaded or the grid size is not positive.
     */
    private void recalculate() {
        WaxsSession sqd = mainFrame.getSqData();
        if (!sqd.fileLoaded) {
            // cannot recalculate until data are loaded
            return;
        }
        int size = sqd.getSize();
        if (size <= 0) {
            // data must be loaded
            return;
        }
        // Edited bounds are logged before computeMinMax runs; in this case it keeps them.
        if (binsEdited) {
            // user has entered bin values; log them as batch commands
            NumberFormatter arg = new NumberFormatter(5);
            // A NullPointerException ends the logging at the bin where it occurs; commands already
            // written stay logged.
            try {
                logBatchCommand("NUMSTATBINS " + arg.format(binCount));
                for (int i = 0; i < binCount; i++) {
                    // Bin numbers are written zero-based, as SETSTATBIN reads them.
                    logBatchCommand("SETSTATBIN " + i + " " + arg.format(lowFields[i].getIntOr(0)) + " " + arg.format(highFields[i].getIntOr(0)));
                }
            } catch (NullPointerException npe) {
                // ignore: field is unassigned and value is null.
            }
        }
        // find min and max, then construct a default bin layout unless the bins were edited
        computeMinMax();
        // These file-wide figures come from computeMinMax.
        averageField.setValue(meanValue);
        fileMaxField.setValue(maxValue);
        fileMinField.setValue(minValue);

        // Bounds are read after computeMinMax, so they hold the rebuilt bounds or the edited ones.
        int[] lower = new int[20];
        int[] upper = new int[20];
        double[] binSums = new double[20];

        for (int i = 0; i < binCount; i++) {
            lower[i] = lowFields[i].getIntOr(0);
            upper[i] = highFields[i].getIntOr(0);
            binSums[i] = 0.0;
        }

        // sigma ends as the mean, over the counted pixels, of (value − m)² / m, where m is the
        // mean of the pixel's accepted diagonal neighbours. Only pixels with a value of 50 or more
        // and m of 50 or more are counted.
        double sigma = 0.0, normal = 0.0;
        long sigmaCount = 0;
        Point point = new Point(), subPoint = new Point();
        // Images under 25 pixels wide update on every row, so the modulo never divides by zero.
        int update = Math.max(1, size / 25);
        double value, binAverage;
        for (point.y = 0; point.y < size; point.y++) {
            if ((point.y % update) == 0) {
                // This scan moves the bar from 0 to just under 50; for example, row 50 of 100
                // gives 25.
                progressBar.setValue(point.y * 50 / size);
            }
            for (point.x = 0; point.x < size; point.x++) {
                // find points that lie within the region
                if (sqd.isPointAccepted(point)) {
                    value = sqd.getPointValue(point);
                    for (int i = 0; i < binCount; i++) {
                        // determine if the pixel lies within the bin range
                        if ((value >= lower[i]) && (value <= upper[i])) {
                            binSums[i]++;
                        }
                    }
                    // add calculations for approximate statistics
                    if (value >= 50.) {
                        // average the four diagonal neighbours of the pixel
                        binAverage = 0.0;
                        normal = 0.0;
                        // Stepping by 2 from −1 to +1 visits only the four diagonal neighbours
                        // (x±1, y±1).
                        for (subPoint.x = point.x - 1; subPoint.x <= point.x + 1; subPoint.x += 2) {
                            for (subPoint.y = point.y - 1; subPoint.y <= point.y + 1; subPoint.y += 2) {
                                // Neighbours outside the grid or not accepted are skipped; normal
                                // counts the ones used.
                                if (sqd.isInBounds(subPoint) && sqd.isPointAccepted(subPoint)) {
                                    binAverage += (double) sqd.getPointValue(subPoint);
                                    normal++;
                                }
                            }
                        }
                        // When no neighbour was used, 0/0 gives NaN, the comparison is false and
                        // the pixel adds nothing. Example: value 60 with neighbour mean 50 adds
                        // 10² / 50 = 2.
                        if (((binAverage / normal) >= 50.)) {
                            sigma += (value - binAverage / normal) * (value - binAverage / normal) / (binAverage / normal);
                            sigmaCount++;
                        }
                    }
                }
            }
        }
        if (sigmaCount > 0) {
            sigma /= (double) sigmaCount;
        }
        // File percentages are taken over all size × size pixels. For size 100 the coefficient is
        // 0.01, so 250 pixels show as 2.5.
        double percentCoeff = 100.0 / (double) size / (double) size;
        // updateFields sets binSums to zero after showing them, so the array starts at zero when
        // it is passed to preBinCalculation.
        updateFields(binSums, fileBinCounts, filePercents, percentCoeff);

        sigmaField.setValue(sigma);

        // After the call, index 0 is shown as the region minimum, 1 as the maximum and 2 as the
        // average.
        double stats[] = new double[3];

        (mainFrame.getPlotImagePanel()).plotSettings.preBinCalculation(lower, upper, binSums, stats, progressBar, binCount);
        mainFrame.getPlotPanel().fitToWindow();
        (mainFrame.getPlotImagePanel()).plotSettings.postBinCalculation();
        regionAverageField.setValue(stats[2]);
        regionMaxField.setValue(stats[1]);
        regionMinField.setValue(stats[0]);

        double totals = 0.0;
        for (int i = 0; i < binCount; i++) {
            totals += binSums[i];
        }
        // Region percentages are taken over the sum of the region bin counts. A sum of 0 becomes 1
        // so the division is defined.
        if (totals <= 0) {
            totals = 1.0;
        }
        updateFields(binSums, regionBinCounts, regionPercents, 100.0 / totals);

        // Lets saveToFile skip recalculating.
        statsCalculated = true;
        logBatchCommand("CALCSTATISTICS " + binsEdited);
    }

    /**
     * Fills all 20 rows, including hidden ones, with count and count × percentCoeff, then sets
     * each count to zero.
     */
    private static void updateFields(double[] counts, FormattedNumberField[] binArray,
            FormattedNumberField[] percentArray, double percentCoeff) {
        for (int field = 0; field < 20; field++) {
            binArray[field].setValue(counts[field]);
            percentArray[field].setValue(counts[field] * percentCoeff);
            // clear the total so it can be recalculated
            counts[field] = 0;
        }
    }

    /**
     * Saves the statistics to a file chosen by a dialog.
     * Returns a status message.
     */
    public final String saveStatistics(FileDialogHelper helper) {
        // When no file is chosen, the helper's error message is returned; the data file name and
        // the "_stat.txt" suffix are passed to the chooser.
        if (!helper.saveFileSimple("Saving Statistics", null, mainFrame.getSqData().getFileName(), "_stat.txt")) {
            return helper.errorMessage;
        } else {
            return saveToFile(helper.getSelectedFilePath());
        }
    }

    /** Saves the statistics to named file. */
    public final String saveToFile(String filename) {
        WaxsSession sqd = mainFrame.getSqData();
        if (!sqd.fileLoaded) {
            return "No data loaded!";
        }
        // Calculates only if statistics have not yet been calculated; otherwise the values already
        // shown are saved.
        if (!statsCalculated) {
            recalculate();
        }
        BufferedOutputStream bos;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(filename);
            bos = new BufferedOutputStream(fos);

            // The command is logged before any data is written.
            logBatchCommand("SAVESTATISTICS \"" + filename + "\" ");
            // Lines end with CRLF. The table is tab-separated, with one row per active bin, and
            // writes the field texts as they are shown.
            writeLine("Statistics for " + sqd.getFileName(), bos);
            String label, equalSign = " = ";
            label = "File ";
            writeLine(label + "Average" + equalSign + averageField.getText(), bos);
            writeLine(label + "Maximum" + equalSign + fileMaxField.getText(), bos);
            writeLine(label + "Minimum" + equalSign + fileMinField.getText(), bos);
            writeLine(label + "Sigma" + equalSign + sigmaField.getText(), bos);
            label = "Region ";
            writeLine(label + "Average" + equalSign + regionAverageField.getText(), bos);
            writeLine(label + "Maximum" + equalSign + regionMaxField.getText(), bos);
            writeLine(label + "Minimum" + equalSign + regionMinField.getText(), bos);

            writeLine("Low\tHigh\tFile-Pixels\tFile-Percent\tRegion-Pixels\tRegion-Percent", bos);
            for (int i = 0; i < binCount; i++) {
                writeTab(lowFields[i].getText(), bos);
                writeTab(highFields[i].getText(), bos);
                writeTab(fileBinCounts[i].getText(), bos);
                writeTab(filePercents[i].getText(), bos);
                writeTab(regionBinCounts[i].getText(), bos);
                writeLine(regionPercents[i].getText(), bos);
            }
            bos.flush();
            bos.close();
            fos.close();
        } catch (IOException fe) {
            // Failures come back as a status message and are not thrown.
            return "Error writing data to " + filename;
        } catch (SecurityException se) {
            return "No permission to open " + filename;
        }
        return "Statistics saved in file " + filename;
    }

    private void writeLine(String s, BufferedOutputStream bos) throws IOException {
        s += "\r\n";
        writeBytes(s, bos);
    }

    private void writeTab(String s, BufferedOutputStream bos) throws IOException {
        s += "\t";
        writeBytes(s, bos);
    }

    private static void writeBytes(String s, BufferedOutputStream bos) throws IOException {
        // Encodes with the platform default charset.
        bos.write(s.getBytes());
    }

    private void logBatchCommand(String command) {
        mainFrame.writeToBatch(command);
    }
    private boolean disposed = false;

    /**
     * Runs a pending recalculation after resetting the main frame's timer, then clears the
     * request. It does nothing after shutdown.
     */
    public final void initCloseKey() {
        if (disposed) {
            return;
        }
        if (needsRecalc) {
            mainFrame.resetTimer();
            recalculate();
        }
        needsRecalc = false;
    }

    /**
     * A null field is skipped.
     */
    private void removeListeners(FormattedNumberField field) {
        if (field == null) {
            return;
        }
        field.removeActionListener(this);
        field.removeFocusListener(this);
    }

    /**
     * The disposed flag makes a second call return at once. After this, initCloseKey also returns
     * early, because it checks the same flag.
     */
    public final void shutdown() {
        if (disposed) {
            return;
        }
        disposed = true;

        binSelector.removeItemListener(this);
        recalcButton.removeActionListener(this);
        autocalcButton.removeActionListener(this);
        closeButton.removeActionListener(this);
        // remove the listeners from each field
        for (int i = 0; i < 20; i++) {
            removeListeners(lowFields[i]);
            removeListeners(highFields[i]);
            removeListeners(fileBinCounts[i]);
            removeListeners(filePercents[i]);
            removeListeners(regionBinCounts[i]);
            removeListeners(regionPercents[i]);
            // set array entry to null for garbage collection
            lowFields[i] = null;
            highFields[i] = null;
            fileBinCounts[i] = null;
            filePercents[i] = null;
            regionBinCounts[i] = null;
            regionPercents[i] = null;
        }
        // set array label to null for garbage collection
        lowFields = null;
        highFields = null;
        fileBinCounts = null;
        regionBinCounts = null;
        filePercents = null;
        regionPercents = null;
        removeListeners(averageField);
        averageField = null;
        removeListeners(regionAverageField);
        regionAverageField = null;
        removeListeners(sigmaField);
        sigmaField = null;
        // remove connections
        mainFrame = null;
        // clear the display panel
        gridPanel.removeAll();
        gridPanel = null;

    }
}

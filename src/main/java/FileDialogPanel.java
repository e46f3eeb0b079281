import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/** Wizard panel to open new files, combining multiple files if selected */
public final class FileDialogPanel extends LogWindowBase 
{
	/** selector for the number of files to read in */
	ValueComboBox numFilesBox;
	/** font for labels */
	private static Font labelFont = FontSet.plainFontSmall;
	/** button to use file metadata as calibration source */
	private RadioOption fileSourceButton;
	/**
	 * The selection of this button is passed to every readFile call, and it decides whether the
	 * state saved before an open is restored afterwards.
	 */
	RadioOption userSourceButton;
	/** the same button as userSourceButton: selected to retain the user's parameters */
	RadioOption retainCheckBox;
	/** dataFrame instance which owns this panel */
	dataFrame app;
	/** information about each file */
	FileInputPanel[] rows = new FileInputPanel[13];
	/** number of images to open */
	int numFiles = 1;
	/**
	 * set to "true" to indicate that a file should be opened when the next
	 * "refresh parent" event occurs
	 */
	boolean openPending = false;
	/** set to true to indicate that the opening of a file has been cancelled */
	boolean cancelled = false;
	/** set when the open file button has been pressed */
	boolean openRequested = false;
	/** Canvas to show file opening progress */
	private ProgressBar progressCanvas;
	/** Map of format names shown to users to names of java classes */
	private Map formatNames;
	/** Does it look like opening a file will succeed? */
	private boolean lastOpenOk = true;
	/** listener for selection of the number of files */
	private ItemListener numFilesListener;
	/** listener for open file button */
	private ActionListener openFileListener;
	/** open file button */
	private TooltipButton openFileButton;
	/** Listener for cancel button */
	private ActionListener cancelListener;
	/** cancel button */
	private TooltipButton cancelButton;
	/** layout manager to manage rows */
	private GridPanel rowsPanel;
	/** checkbox to set add-to-data */
	JCheckBox appendCheckBox;
	/** setting of append state last written to batch file */
	private boolean lastAppend = false;
	/** size of the first image read, which the others must match */
	private int firstFileSize = 0;

	/**
	 * Create panel
	 * 
	 * @param dF
	 *          dataFrame instance which owns this panel
	 */
	public FileDialogPanel(dataFrame dF) {
		frame = app = dF;
		setWeight(0.2, 0);
		setFill(13);
		StyledLabel nL = new StyledLabel("# of Files to Read In", labelFont);
		addComponentAtPositionAndWidth(nL, 0, 0, 3);
		new InfoPopupMenu(nL, "Number of Files", "cm_numfile.html");
		// Choices are 1 to 13. FileCountListener adds 1 to the selected index, so index 0 means
		// one file; the 13 must match the length of rows and the loops over it.
		numFilesBox = new ValueComboBox(1, 13);
		numFilesListener = new FileCountListener(this);
		numFilesBox.addItemListener(numFilesListener);
		setFill(GridBagConstraints.HORIZONTAL);
		addComponentAtPositionAndWidth(numFilesBox, 4, 0, 1);

		// add controls for source of data used for calibration
		StyledLabel infoLabel = new StyledLabel("Calibration parameter", labelFont);
		addComponentAtPositionAndWidth(infoLabel, 6, 0, 2);
		StyledLabel sourceLabel = new StyledLabel("source:", labelFont);
		addComponentAtPositionAndWidth(sourceLabel, 6, 1, 2);
		ButtonGroup modeChoiceGroup = new ButtonGroup();
		fileSourceButton = new RadioOption("File", "Use File Metadata Values", false,
				modeChoiceGroup);
		fileSourceButton.setFont(labelFont);
		addComponentAtPositionAndWidth(fileSourceButton, 6, 2, 1);
		retainCheckBox = userSourceButton = new RadioOption("User", "Use User-Defined Calibration Parameters", true,
				modeChoiceGroup);
		userSourceButton.setFont(labelFont);
		addComponentAtPosition(userSourceButton, 7, 2);
		InfoPopupMenu calibImagePopUp = new InfoPopupMenu(infoLabel,
				"Calibration Parameter Source", "cm_retain.html");
		sourceLabel.addMouseListener(calibImagePopUp);
		fileSourceButton.addMouseListener(calibImagePopUp);
		userSourceButton.addMouseListener(calibImagePopUp);

		String helpTitle = "Open Files";
		StyledLabel openFileLabel = new StyledLabel("Select files, then click here->",
				labelFont);
		setFill(13);
		addComponentAtPositionAndWidth(openFileLabel, 0, 2, 3);
		new InfoPopupMenu(openFileLabel, helpTitle, "cm_openfile.html");

		setFill(GridBagConstraints.HORIZONTAL);
		openFileButton = new TooltipButton(helpTitle, "Open File Previously Selected with Browse Buttons",
				labelFont);
		openFileButton.setMargin(smallInsets);
		openFileListener = new OpenFileListener3(this);
		openFileButton.addActionListener(openFileListener);
		setWeight(0, 0);
		addComponentAtPositionAndWidth(openFileButton, 4, 2, 1);

		// Set up panel for multiple file rows
		rowsPanel = new GridPanel(1, .1, 1, 10);
		rowsPanel.setFill(GridBagConstraints.HORIZONTAL);
		if (app.isMac()) {
			rowsPanel.setInsets(smallInsets);
			rowsPanel.setInsets(smallInsets);
		}
		else {
			rowsPanel.setInsets(standardInsets);
			rowsPanel.setInsets(standardInsets);
		}
		rowsPanel.setWeight(.2, 0);
		progressCanvas = new ProgressBar();
    // The session holds the same progress bar so file reading can update it while this panel
    // waits.
    app.getSqData().progressBar = progressCanvas;
    rowsPanel.addComponentAtPositionAndWidth(progressCanvas, 0, 0, 5);
		String titleText = "Add";
		StyledLabel addLabel = new StyledLabel(titleText, labelFont);
		rowsPanel.addComponentAtPosition(addLabel, 0, 1);
		InfoPopupMenu addOffsetPopUp = new InfoPopupMenu(addLabel, titleText,
				"cm_addtofile.html");
		titleText = "Mult";
		StyledLabel multLabel = new StyledLabel(titleText, labelFont);
		rowsPanel.addComponentAtPosition(multLabel, 1, 1);
		InfoPopupMenu multPopupMenu = new InfoPopupMenu(multLabel, "Multiply",
				"cm_multfile.html");
		titleText = "Im. #";
		StyledLabel nameLabel = new StyledLabel(titleText, labelFont);
		rowsPanel.addComponentAtPosition(nameLabel, 2, 1);
		InfoPopupMenu pImPop = new InfoPopupMenu(nameLabel, "Image Number",
				"cm_imnofile.html");
		titleText = "File Name";
		StyledLabel nLabel1 = new StyledLabel(titleText, labelFont);
		rowsPanel.addComponentAtPositionAndWidth(nLabel1, 3, 1, 2);
		InfoPopupMenu nameLabelPopUp = new InfoPopupMenu(nLabel1,
				titleText, "cm_filename.html");
		nameLabelPopUp.addSeparator();
		// Keys are the format names shown to users, and values are class names. The same map goes
		// to every row and to the session.
		formatNames = new HashMap(32);
		// the values are the names of the java classes for reading the file types
		formatNames.put("ADSC_Quantum", "SqAdsc");
		formatNames.put("Bruker-Siemens", "SqBruker");
		formatNames.put("Bruker-Nonius KCD", "SqKcd");
		formatNames.put("CBF", "SqCBF");
		formatNames.put("CrysAlis", "SqCrysalis");
		formatNames.put("Ditabis IPC", "SqDitabis");
		formatNames.put("Esperanto", "SqEsperanto");
		formatNames.put("ESRF", "SqEsrf");
		formatNames.put("Fuji_IP", "SqFuji");
		formatNames.put("Gatan DM3", "SqDm3");
		formatNames.put("MAR_CCD", "SqMarCcd");
		formatNames.put("MAR_IP (300)", "SqMar300");
		formatNames.put("MAR_IP (345)", "SqMar345");
		formatNames.put("MAR_IP (PCK)", "SqMarPck");
		formatNames.put("Molecular Metrology", "SqMolmet");
		formatNames.put("Nonius DIP", "SqNonius");
		formatNames.put("Rigaku_Raxis", "SqRaxis");
		formatNames.put("RaxisIV++","SqRaxPlus");
		formatNames.put("Roper-Princeton", "SqRoper");
		formatNames.put("SBIG", "SqSbig");
		formatNames.put("Tiff", "SqTiff");
		formatNames.put("XDR", "SqXdr");
		formatNames.put("GrayScale Image", "SqImageData");
		formatNames.put("Binary-little-endian", "SqBinaryLittle");
		formatNames.put("Binary-big-endian", "SqBinaryBig");
		formatNames.put("Unknown", "No_Such_Class");
		app.getSqData().formatClassNames = formatNames;
		// Create rows for individual files
		for (int i = 0; i < 13; i++) {
			rows[i] = new FileInputPanel(app, formatNames);
			// Only the first row shows its format panel.
			if (i == 0)
				rows[i].showFormatPanel(null);
			rowsPanel.setWeight(.1, .1);
			rowsPanel.addComponentAtPositionAndWidth(rows[i].offsetField, 0, i + 2, 1);
			rows[i].offsetField.addMouseListener(addOffsetPopUp);
			rowsPanel.addComponentAtPositionAndWidth(rows[i].scaleField, 1, i + 2, 1);
			rows[i].scaleField.addMouseListener(multPopupMenu);
			rowsPanel.addComponentAtPositionAndWidth(rows[i].imageIndexField, 2, i + 2, 1);
			rows[i].imageIndexField.addMouseListener(pImPop);
			rowsPanel.setWeight(1, .1);
			rowsPanel.addComponentAtPositionAndWidth(rows[i].fnameBox, 3, i + 2, 2);
			rowsPanel.setWeight(0, .1);
			rowsPanel.addComponentAtPositionAndWidth(rows[i].browse, 5, i + 2, 1);
			rows[i].fnameBox.addMouseListener(nameLabelPopUp);
			// All rows share one popup menu, so the format menu is added to it only once.
			if (i == 0)
				nameLabelPopUp.add(FileInputPanel.getFormatMenu());
		}
		// Leaves only the first numFiles rows editable before the panel is shown.
		refreshRows();
		// Add rowsPanel to panel
		addComponentAtPositionAndWidth(rowsPanel, 0, 4, 8);
		String appendDataLabel = "Append to Existing Data";
		appendCheckBox = new JCheckBox(appendDataLabel);
		appendCheckBox.setFont(FontSet.plainFontMedium);
		appendCheckBox
				.setToolTipText("If set, previous data are retained rather than being overwritten");
		addComponentAtPositionAndWidth(appendCheckBox, 1, 9, 3);
		new InfoPopupMenu(appendCheckBox, appendDataLabel, "cm_appendtofiles.html");

		cancelButton = new TooltipButton("Cancel", "Cancel opening file(s)", labelFont);
		cancelButton.setMargin(smallInsets);
		cancelListener = new CancelOpenListener(this);
		cancelButton.addActionListener(cancelListener);
		setWeight(0, 0);
		addComponentAtPositionAndWidth(cancelButton, 5, 9, 1);

		addSpaceAtBottom();
	}

	/**
	 * enables or disables rows as needed based on numFiles
	 */
	final void refreshRows() {
		// numFiles must be between 1 and 13, or the row index goes out of range.
		for (int i = 0; i < numFiles; i++) {
			rows[i].setEditingEnabled(true);
		}
		for (int i = numFiles; i < 13; i++) {
			rows[i].setEditingEnabled(false);
		}
		updateUI();
	}

	/**
	 * Sets information about a file from the file name and format.
	 * 
	 * @param rowIndex
	 *          the position of the file in the grid layout, starting at 0
	 * @param useUserParams
	 *          use parameters in panel rather than from file
	 * @param fileName
	 *          the full name of the file to be read
	 * @param formatString
	 *          a user-chosen file format name
	 * @param offset
	 *          a constant to add to the value at each pixel
	 * @param scale
	 *          a factor by which to multiply the value at each pixel
	 * @param imageIndex
	 *          the index of the image to be read
	 * @return true if the file could be opened
	 */
	public final boolean setFileEntry(int rowIndex, boolean useUserParams, String fileName,
			String formatString, double offset, double scale, int imageIndex) {
		// Only the given row is read. firstFileSize is set only when row 0 is read, so a later row
		// is checked against the size from an earlier open of row 0.
		rows[rowIndex].setFileName(fileName);
		rows[rowIndex].showFormatPanel(formatString);
		selectSource(useUserParams);
		rows[rowIndex].setOffset(offset);
		rows[rowIndex].setScale(scale);
		rows[rowIndex].setImageIndex(imageIndex);
		refreshRows();
		// openFiles only ever sets this to false, so it is set true before each open.
		lastOpenOk = true;
		openFiles(rowIndex, rowIndex + 1);
		return lastOpenOk;
	}

	public final boolean loadData(int rowIndex, boolean useUserParams, String fileName,
			String formatString, double offset, double scale, int imageIndex) {
		return setFileEntry(rowIndex, useUserParams, fileName, formatString, offset, scale,
				imageIndex);
	}

	/**
	 * set button for source of data used for calibration
	 * 
	 * @param userRadioSelected
	 *          if true, select button for user-supplied data rather than data from
	 *          file
	 */
	public final void selectSource(boolean userRadioSelected) {
		if (userRadioSelected) {
			userSourceButton.setSelected(true);
		}
		else {
			fileSourceButton.setSelected(true);
		}
	}

	public final void setRetainDefaults(boolean userRadioSelected) {
		selectSource(userRadioSelected);
	}

	/**
	 * Reset the number of files and the values of the first row
	 */
	void resetRows() {
		numFilesBox.setSelectedIndex(0);
		rows[0].setOffset(0);
		rows[0].setScale(1.0d);
		rows[0].setImageIndex(-1);
		refreshRows();
	}

	/**
	 * If openPending is set, open the specified file
	 */
	public final void applyPendingOpen() {
		// After cleanup the rows and app are null, so nothing may be opened.
		if (notified)
			return;
		if (openPending) {
			openFiles(0, numFiles);
			app.resetTimer();
		}
		// Cleared either way, so one button press gives at most one open.
		openPending = false;
	}

	/**
	 * Find out what additive factor is set in the first row
	 * 
	 * @return the factor
	 */
	public final double getAddValue() {
		return rows[0].getOffset();
	}

	/**
	 * Find out what multiplicative factor is set in the first row
	 * 
	 * @return the factor
	 */
	public final double getMultiplier() {
		return rows[0].getScale();
	}

	/**
	 * Open one or more files, and then signal a reset.
	 * 
	 * @param fromRow
	 *          first row with file information
	 * @param toRow
	 *          1 + last row with file information
	 */
	private void openFiles(int fromRow, int toRow) {
		boolean nextAppend;
		// APPENDTOFILE is written to the batch only when the setting changes, so the batch keeps
		// the state in force.
		if ((nextAppend = appendCheckBox.isSelected()) != lastAppend) {
			app.writeToBatch("APPENDTOFILE " + nextAppend);
			lastAppend = nextAppend;
		}
		String openErrorString = "File open canceled";
		cancelled = false;
		// get ready to open
		WaxsSession sqData = app.getSqData();
		// image we accumulate if we're combining several files
		ImageFileReader baseImage = sqData.reader;
		// are we resetting selection, or adding to stuff already there?
		boolean addToExisting = nextAppend;
		// With no image loaded there is nothing to add to, so appending is ignored.
		if (baseImage == null) {
			addToExisting = false;
		}
		String formatName = sqData.getFormatName();
		// A fresh open starting at row 0 releases the previous reader before reading.
		if (fromRow == 0 && !addToExisting) {
			if (baseImage != null) {
				baseImage.cleanup();
			}
			baseImage = null;
		}
		// This snapshot is what restoreState goes back to, both after a failed read and when user
		// parameters are selected.
		sqData.backupState();
		int row = fromRow;
		while (true) {
			if (row >= toRow) {
				// loop over files done
				sqData.reader = baseImage;
				if (sqData.reader != null)
					sqData.fileLoaded = true;
				// Summing images leaves stale maximum and minimum values, so they are recomputed
				// when more than one row was read or the file was added to existing data.
				if (toRow - fromRow > 1 || addToExisting) {
					// reset maximum and minimum because they can get messed up in adding
					baseImage.resetMaxMin();
				}
				// formatName was read before any file was opened, so a difference means the new
				// file has another format.
				if (!sqData.getFormatName().equals(formatName)) {
					// format has changed, so select the file metadata source
					selectSource(false);
				}
				// User-defined calibration wins over file metadata, so the pre-open state is
				// restored.
				if (userSourceButton.isSelected()) {
					sqData.restoreState();
				}
				for (int r = fromRow; r < toRow; r++) {
					rows[r].showFormatPanel(sqData.getFormatName());
				}
				sqData.syncSettings = true;
				app.finishOpeningFile(rows[0].getFileName(), sqData.getFormatName());
				notifyParent();
				return;
			}
			// The loop ends early on cancel or on a row with no file name. The code after the loop
			// tells the two apart.
			if (cancelled || rows[row].getFileName() == null)
				break;
			// here we do the actual reading, possibly combining some files
			rows[row].setFileNameBackground(Color.green);
			progressCanvas.setValue(0);
			double offset = rows[row].getOffset();
			double scale = rows[row].getScale();
			// -1 is the fallback passed to getIntValue, the same value resetRows puts in row 0.
			int imageIndex = rows[row].imageIndexField.getIntValue(-1);
			boolean success = true;
			boolean memoryOk = true;
			try {
				progressCanvas.repaint();
				success = sqData.readFile(rows[row].getFileName(), FileInputPanel
						.getSelectedFormat(), offset, scale, imageIndex, row,
						userSourceButton.isSelected());
			}
			catch (OutOfMemoryError memoryError) {
				memoryOk = false;
			}
			int imageSize = sqData.getSize();
			// Every later row must match the size of row 0, because the summing loop walks both
			// images over the same imageSize range. For example, 2048 then 1024 fails with "File
			// sizes don't match".
			if (row == 0)
				firstFileSize = imageSize;
			if (success && imageSize == firstFileSize && memoryOk && !cancelled) {
				rows[row].setFileNameBackground(Color.white);
				// add together multiple files and keep going if needed
				Point2D imagePoint = new Point2D.Double();
				// Row 0 without append becomes the base image. Any other row, or appending, is
				// added into the base image pixel by pixel.
				if (row != 0 || addToExisting) {
					// we're combining multiple files or adding to existing data, so
					// accumulate data in baseImage
					ImageFileReader nextImage = sqData.reader;
					// When offset is not 0 or scale is not 1, the base image is converted to
					// floating point before adding. If the conversion fails, the open stops.
					if (offset != 0 || scale != 1) {
						if (!baseImage.convertToFloat()) {
							showRedLog("Could not convert to floating point format");
							lastOpenOk = false;
							return;
						}
					}
					// Images are treated as square, imageSize by imageSize. Both pixel values and
					// statistic values are summed.
					for (int y = 0; y < imageSize; y++) {
						for (int x = 0; x < imageSize; x++) {
							imagePoint.setLocation(x, y);
							baseImage.putPoint(imagePoint, baseImage.getPoint(imagePoint)
									+ nextImage.getPoint(imagePoint));
							baseImage.putStatPoint(imagePoint, baseImage.getStatPoint(imagePoint)
									+ nextImage.getStatPoint(imagePoint));
						}
					}
					// The image just read has been merged, so it is released. sqData.reader is set
					// back to baseImage when the loop ends.
					nextImage.cleanup();
				}
				else
					baseImage = sqData.reader;
				// update the most recent file name
				app.updateMostRecentFileName(rows[row].getFileName());
				// Cancel can be pressed during a read, so the flag is checked again after each
				// file.
				if (cancelled) {
					sqData.reader = baseImage;
					showRedLog(openErrorString);
					lastOpenOk = false;
					return;
				}
				row++;
				continue;
				// end of loop over files
			}
			if (!memoryOk) {
				showRedLog("Java is out of memory");
				// try to reorganize memory to make more space
				System.gc();
				System.runFinalization();
			}
			else if (!success && !cancelled)
				showRedLog((sqData.errorMessage != null) ? new String(
						sqData.errorMessage) : "unknown error");
			else if (cancelled)
				showRedLog(openErrorString);
			else
				showRedLog("File sizes don't match");
			rows[row].setFileNameBackground(Color.red);
			lastOpenOk = false;
			// A failed row rolls session state back to the snapshot taken before reading.
			sqData.restoreState();
			return;
		}
		// Reached only through the break above, either for a missing file name or for a cancel.
		if (row > fromRow)
			sqData.reader = baseImage;
		if (rows[row].getFileName() == null) {
			showRedLog("No file name entered");
		}
		else {
			showRedLog(openErrorString);
		}
		rows[row].setFileNameBackground(Color.red);
		lastOpenOk = false;
	}

	/**
	 * notify parent of need to reset
	 */
	@Override
	public final void notifyParent() {
		app.sqReset();
	}

	/**
	 * disassociate rows and controls from panel
	 */
	@Override
	public final void cleanup() {
		// cleanup runs only once; finalize calls it too.
		if (notified)
			return;
		notified = true;
		for (int i = 0; i < 13; i++) {
			if (rows[i] != null) {
				rows[i].dispose();
			}
			// Rows are set to null so nothing later uses disposed rows.
			rows[i] = null;
		}
		numFilesBox.removeItemListener(numFilesListener);
		openFileButton.removeActionListener(openFileListener);
		cancelButton.removeActionListener(cancelListener);
		rowsPanel.removeAll();
		rowsPanel = null;
		app = null;
		removeAll();
	}

	@Override
	protected final void finalize() {
		cleanup();
	}
}

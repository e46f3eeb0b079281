import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JTextArea;

// dialog for dealing with 1D datafiles
final class Import1DDialog extends NumericSetting
implements ActionListener {
    private static int previewLineLimit = 5;
    DataWindow importWindow;
    private TooltipButton cancelButton;
    TooltipButton applyButton;
    private TooltipButton browseButton;
    TooltipButton readButton;
    boolean cancelRequested = false;
    boolean applyRequested = false;
    boolean browseRequested = false;
    boolean readRequested = false;
    TooltipButton advancedButton;
    boolean advancedRequested = false;
    FileDialogHelper batchSource;
    private String fileText;
    DelimiterChooser panelBuilder;
    private static ButtonGroup uncertaintyGroup;
    private static RadioOption noUncertaintyOption;
    static RadioOption uncertaintyOption;
    static ValueComboBox independentVarBox;
    private static ValueComboBox skipLinesBox;
    private JTextArea logArea;
    ArrayList dataPoints;
    DataSet plotData;
    dataFrame frame;
    private static int indexLimit;
    static ScaleTypeSelector xScaleToggle;
    static ScaleTypeSelector yScaleToggle;
    private static JPanel scalePanel;
    String fileName;
    private NumberFormatter numberFormatter = new NumberFormatter(5);
    private boolean truncated = false;
    private ProgressBar progressBar;
    private GridPanel gridLayout;
    NumericField wavelengthField;
    NumericField linesField;
    private String wavelengthLabel = "Wavelength";
    private String linesLabel      = "Lines to Read";
    int linesToRead = 0;

//  Constructs the dialog, gets the supporting controls initialized
    public Import1DDialog(dataFrame theFrame, FileDialogHelper source) {
	// gain access to data and plot components
	frame = theFrame;

	// set up static components
	initControls();

	// remember the file source for batch logging
	batchSource = source;
	
	// construct controls specific to this dialog
	// Create buttons
	browseButton = new TooltipButton("Browse", "Find the data File");
	browseButton.addActionListener(this);
	readButton = new TooltipButton("Read", "Read in Data from this File");
	readButton.addActionListener(this);
	applyButton = new TooltipButton("Apply", "Import these data");
	applyButton.addActionListener(this);
	cancelButton = new TooltipButton("Cancel/Done", "Cancel or Finished Data Import");
	cancelButton.addActionListener(this);

	// import window and positioning the components with a grid
	importWindow = new DataWindow("Import 1D Data",
				      WindowLayout.dialogLocation,
				      WindowLayout.defaultWindowSize, 2,
				      false, "Import1D", frame, true, false);
	importWindow.implementThisWindow(true);

	// add a window listener
	importWindow.addWindowListener(new  WindowCloseListener2(this));

	// construct grid layout
	gridLayout = new GridPanel();
	gridLayout.setWeight(0.0, 0.1);
	gridLayout.setFill(GridBagConstraints.HORIZONTAL);
	gridLayout.setBounds(0, 0, 500, 500);
	gridLayout.setInsets(new Insets(1,1,1,1));
	new InfoPopupMenu(gridLayout, "Import 1D Data",
				   "cm_import1d.html");
	
	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
		      ("Instructions:" +
		       "  First browse to find your file, then set all variables,"),
				       0, 0, 4);
	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
		      ("then click to read in the data, then apply to generate plot."),
				       0, 1, 4);
	gridLayout.addComponentAtPositionAndWidth(scalePanel, 0, 2, 4);

	// data file description: now with or without uncertainties?
	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
				   ("Third Column For Uncertainties?"),
				   0, 3, 2);
	gridLayout.addComponentAtPositionAndWidth(noUncertaintyOption,
				    2, 3, 1);
	gridLayout.addComponentAtPositionAndWidth(uncertaintyOption,
				    3, 3, 1);

	// plot description
	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
		      ("Independent Variable:",
		       "This affects how the data are plotted and potentially how fits are done"),
				    0, 4, 1);
	gridLayout.addComponentAtPositionAndWidth
	    (independentVarBox, 1, 4, 1);

	String previewLabelTip  = "Wavelength, in Angstroms";
	StyledLabel lambdaLabel = new StyledLabel(wavelengthLabel, previewLabelTip);
	gridLayout.addComponentAtPositionAndWidth
	    (lambdaLabel, 2, 4, 1);
	WaxsSession sqTemp = frame.getSqData();
	wavelengthField = new NumericField(wavelengthLabel, previewLabelTip,
					     sqTemp.settings.wavelength, "1.12345e+00", this, true);
	gridLayout.addComponentAtPositionAndWidth
	    (wavelengthField, 3, 4, 1);

	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
		      ("Lines to Skip:",
	"You can change this after using the Browse button to inspect the first few lines"),
		       0, 5, 1);
	gridLayout.addComponentAtPositionAndWidth
	    (skipLinesBox, 1, 5, 1);
	previewLabelTip  = "Number of lines to read in after skipped (default entire file)";
	StyledLabel linesLabelControl = new StyledLabel(linesLabel, previewLabelTip);
	gridLayout.addComponentAtPositionAndWidth
	    (linesLabelControl, 2, 5, 1);
	linesField = new NumericField(linesLabel, previewLabelTip,
					    0, "1.12345e+00", this, false);
	gridLayout.addComponentAtPositionAndWidth
	    (linesField, 3, 5, 1);

	// linear or log axes
	gridLayout.addComponentAtPositionAndWidth(xScaleToggle, 0, 6, 3);
	gridLayout.addComponentAtPositionAndWidth(yScaleToggle, 0, 7, 3);

	// control header for file actions
	gridLayout.addComponentAtPositionAndWidth(new StyledLabel
		      ("Select Data File", ""),
				       0, 8, 1);
	gridLayout.addComponentAtPositionAndWidth(browseButton, 1, 8, 1);
	gridLayout.addComponentAtPositionAndWidth(readButton, 2, 8, 1);
	readButton.setEnabled(false);
	gridLayout.addComponentAtPositionAndWidth(applyButton, 3, 8, 1);
	applyButton.setEnabled(false);
	gridLayout.addComponentAtPositionAndWidth(progressBar,
				    0, 9, 4);

	// text preview filed
	logArea = new JTextArea();
	logArea.setEditable(false);
	logArea.setFont(FontSet.fixedFont);
	logArea.setLineWrap(false);
	Dimension sizeLarge = new Dimension(300, 100);
	logArea.setPreferredSize(sizeLarge);
	logArea.setMinimumSize(sizeLarge);
	gridLayout.addComponentAtPositionAndWidth(logArea, 0, 10, 4);

	// control bar at the bottom
	gridLayout.addComponentAtPositionAndWidth(cancelButton, 0, 11, 1);

	// button to bring up more plot options
	advancedButton = new TooltipButton
	    ("Advanced Features", "Click button to open advanced plot features window.");
	advancedButton.addActionListener(this);
	advancedButton.setEnabled(false);
	gridLayout.addComponentAtPositionAndWidth(advancedButton, 1, 11, 1);
	
	// finish layout and show the window
	gridLayout.setPreferredSize(new Dimension(500,400));
	importWindow.getContentPane().add(gridLayout);
	importWindow.setVisible(true);
    }

    // Batch mode import: skips the interactive controls, reads the file
    // with the given settings, then displays it.
    //
    public Import1DDialog(dataFrame theFrame,
					      String dataFilename,
					      String thisIndependentVar,
					      String importDelimiter,
					      boolean importUncertainty,
					      boolean importXLog,
					      boolean importYLog,
					      int linesToSkip,
					      int linesToImport) {
	// first set controls to defaults
	frame = theFrame;

	// set up static components
	initControls();

	// get the lines to skip in the file set
	if (linesToSkip > 0 && linesToSkip < 20) {
	    // The combo box holds 0..19, so the skip count doubles as the item index; counts outside
	    // 1..19 leave the default selection.
	    skipLinesBox.setSelectedIndex(linesToSkip);
	}
	
	// just open the file, and let the normal machinery parse it,
	// that way don't need to do all the parsing again
	if (!loadFile(dataFilename)) { return; }

	// adjust lines to read, if necessary
	if (linesToImport > 0) {
	    // set lines field
	    if (linesField != null) {
		linesField.setValue((double)linesToImport);
	    }
	    // Only a positive count overrides linesToRead; loadFile has already set it to every line
	    // after the skipped ones.
	    linesToRead = linesToImport;
	}
	
	if (!parseLines(dataFilename,
				    importDelimiter, importUncertainty)) { return; }

	// get the index for the independent variable
	int index = 1000;
	String desiredIndependentVar = thisIndependentVar.trim();
	for (int i=0; i<independentVarBox.getItemCount(); i++) {
	    if (desiredIndependentVar.equals
		((String)independentVarBox.getItemAt(i))) {
		index = i;
	    }
	}

	// import and plot the parsed data
	importAndPlot(fileName, importXLog, importYLog,
		      importUncertainty,
		      thisIndependentVar,
		      importDelimiter,
		      isStandardIndex(index));
	return;
    }

// controls that need static initialization
    private void initControls() {
	// The controls are shared statics but panelBuilder is per instance, so each new dialog
	// rebuilds them; cleanup clears panelBuilder too.
	if (panelBuilder == null) {
	    // give access to data and plot components
	    PlotPanel thePlot = frame.getPlotPanel();
	
	    // initialize delimiter panel
	    panelBuilder = new DelimiterChooser();
	    scalePanel = panelBuilder.createPanel(1, 4);
	    // log scale axis
	    xScaleToggle = ScaleTypeSelector.createXAxis();
	    String temp = "Choose linear or log scale for ";
	    xScaleToggle.setToolTipText(temp + "horizontal" + " axis");
	    if (thePlot.logXBox.logButton.isSelected()) {
		xScaleToggle.selectLog();
	    } else {
		xScaleToggle.selectLinear();
	    }
	    yScaleToggle = ScaleTypeSelector.createYAxis();
	    yScaleToggle.setToolTipText(temp + "vertical" + " axis");
	    if (thePlot.logYBox.logButton.isSelected()) {
		yScaleToggle.selectLog();
	    } else {
		yScaleToggle.selectLinear();
	    }

	    String[] options = { ParameterControl.Q_ALIAS,
				    ParameterControl.Q2_ALIAS,
				    "2Theta",
				    "Chi",
				    "Qx",
				    "Qy" };
	    independentVarBox = new ValueComboBox(options, null);
	    // Items 0..2 (q, q squared, 2Theta) are the standard independent variables, for which
	    // importAndPlot derives q and pixel values.
	    indexLimit = 2;
	
	    // create radio buttons
	    uncertaintyGroup = new ButtonGroup();
	    noUncertaintyOption = new RadioOption
		("No", "Only have X, Intensity Columns", true, uncertaintyGroup);
	    uncertaintyOption = new RadioOption
		("Yes", "Have columns for X, Intensity, and Uncertainty ", false, uncertaintyGroup);

	    // create skip lines box
	    skipLinesBox = new ValueComboBox(0,20);

	    // create progress bar
	    progressBar = new ProgressBar();
	}

	return;
    }

    public final void closeWindow() {
	RegistrationDialog mainFit = new RegistrationDialog();
	mainFit.showDialog(true);
	// The window positions are saved on every close, even when cleanup has already run.
	if (closed) { return; }
	cleanup();
    }

    private boolean closed = false;
    // controlled delete method
    @Override
    public final void cleanup() {
	// Guards against a second cleanup, for example a window event after Cancel, which would
	// dereference the nulled frame.
	if (closed) { return; }

	closed = true;
	// get access to primary plot component
	PlotPanel plotDisplayPanel;
	plotDisplayPanel = frame.getPlotPanel();
	// Clears the plot panel's reference so it can no longer reach this dialog.
	plotDisplayPanel.advancedWindow = null;

	// remove components, listeners
	if (gridLayout != null) { gridLayout.removeAll(); }

	if (importWindow != null) { // close the window
	    importWindow.removeMouseListener();
	    importWindow.hideWindow();
	    importWindow.remove(gridLayout);
	}

	if (browseButton != null) { // remove control buttons
	    browseButton.removeActionListener(this);
	}
	if (readButton != null) {
	    readButton.removeActionListener(this);
	}
	if (applyButton != null) {
	    applyButton.removeActionListener(this);
	}
	if (cancelButton != null) {
	    cancelButton.removeActionListener(this);
	}

	// remove numeric fields
	if (wavelengthField != null) {
	    wavelengthField.toggleEditMode();
	}
	wavelengthField = null;
	if (linesField != null) {
	    linesField.toggleEditMode();
	}
	linesField = null;
	batchSource = null;

	// remove references to data and plot structures
	frame = null;

	importWindow = null;
	panelBuilder = null;

	gridLayout = null;

	return;
    }

    // records which button was pressed
    @Override
    public final void actionPerformed(ActionEvent event) {
	Object source = event.getSource();
	// Buttons only raise flags; the work runs elsewhere by polling them, so this handler stays
	// short on the event thread.
	if (source == cancelButton) { // all done
	    cancelRequested = true;
	    return;
	}
	if (source == applyButton) {
	    applyRequested = true;
	    return;
	}
	if (source == browseButton) {
	    browseRequested = true;
	    return;
	}
	if (source == readButton) {
	    readRequested = true;
	    return;
	}

	if (source == advancedButton) {
	    advancedRequested = true;
	    return;
	}

	return;
    }

    // flag whether the independent variable index is one of the
    // standard ones
    static boolean isStandardIndex(int index) {
	// Any index at or below indexLimit counts as standard, so negative values also pass.
	if (index <=  indexLimit) {
	    return true;
	}
	return false;
    }

    // import and plot a single file
    boolean importAndPlot(String importFilename, boolean importXLog, boolean importYLog,
					  boolean importUncertainty,
					  String thisIndependentVar,
					  String importDelimiter,
					  boolean isStandardIndex) {
	if (plotData == null) {
	    showMessage("No data loaded!", true);
	    return false;
	}

	if (plotData.pointCount <= 0) {
	    showMessage("No data loaded!", true);
	    return false;
	}
	
	// save the scale options
	plotData.logX = importXLog;
	plotData.logY = importYLog;

	// get a reference to the data, set up calibration
	WaxsSession sqTemp = frame.getSqData();
	sqTemp.fileLoaded = false;
	sqTemp.reader = null;

	// reset the working y-values and derive the q-values
	int dataPointsSize = dataPoints.size();

	// Loops over the parsed row count, which parseLines also used to size plotData, so every index
	// is valid.
	for (int i=0; i<dataPointsSize; i++) {
	    FitPoint point;
	    point = plotData.points[i];
	    point.plotY = point.intensity;

	    // also set the q-values, if possible
	    if (thisIndependentVar.equals(ParameterControl.Q_ALIAS)) {
		point.qValue = point.x;
		point.twoTheta = sqTemp.qToPixel(point.qValue);
	    } else if (thisIndependentVar.equals(ParameterControl.Q2_ALIAS)) {
		// With q squared on the axis, q is its square root; abs keeps a slightly negative value
		// from giving NaN, e.g. -0.04 gives 0.2.
		point.qValue = Math.sqrt(Math.abs(point.x));
		point.twoTheta = sqTemp.qToPixel(point.qValue);
	    } else if (thisIndependentVar.equals("2Theta")) {
		// For 2Theta the x value is stored as the pixel value and q comes from the calibration.
		point.twoTheta = point.x;
		point.qValue =
		    sqTemp.pixelToTwoTheta(point.twoTheta);
	    }
	}

	// disable calibration and plot controls
	frame.getCalibPanel().enableComponents(false);
	PlotPanel masterPlot = frame.getPlotPanel();
	masterPlot.setControlsEnabled(false);
	masterPlot.setLogAxes(importXLog, importYLog);

	// try to plot these puppies
	frame.getPlotImagePanel().loadExternalData(plotData, thisIndependentVar,
					  isStandardIndex,
					  importFilename);
	// finish all other stuff likely necessary to display a new file
	frame.finishOpeningFile(importFilename, "Imported 1D");
	notifyParent();

 	// record the import in the batch log
	try {
 	    // The batch line records the dialog's own file source; in batch mode that is null, the
 	    // concatenation throws, and the exception is swallowed so no log line is written.
 	    frame.writeToBatch("IMPORT1D "
				  + "\"" + batchSource.getSelectedFilePath() 
				  + "\" " + thisIndependentVar
				  + " " + importDelimiter
				  + " " + importUncertainty
				  + " " + plotData.logX
				  + " " + plotData.logY
				  + " "
				  + (new NumberFormatter(5)).format(sqTemp.settings.wavelength)
				  + " " + skipLinesBox.getSelectedIndex()
				  + " " + linesToRead);
 	} catch(NullPointerException ex) {}
	
	return true;
    }


    // read the data file and preview its first lines
    //
    boolean loadFile(String importFilename) {

	if (!readFile(importFilename)) {
	    return false;
	}

	if (!normalizeNewlines()) {
	    return false;
	}

	// parse the input stream for lines
	StringTokenizer linesToTry = new StringTokenizer(fileText, "\n");

	// get total lines in file
	int numberOfLines = linesToTry.countTokens();

	// calculate number of lines, based on total and first line to read,
	// update the linesToRead variable
	linesToRead = numberOfLines-skipLinesBox.getSelectedIndex();
	// couldn't read past end of file
	if (linesToRead < 0) { linesToRead = 0; }

	if (logArea != null) {
	    // clear old contents
	    logArea.selectAll();
	    logArea.replaceSelection("");

	    // update line reading field
	    if (linesField != null) {
		linesField.setValue((double)linesToRead);
		linesField.refresh();
	    }
	    
	    // cap reporting on the input lines
	    if (numberOfLines > previewLineLimit) {
		numberOfLines = previewLineLimit;
	    }

	    // write the beginning contents of the file to the log display
	    for (int j=0; j<numberOfLines; j++) {
		String temp = linesToTry.nextToken();
		// strip tabs
		temp = temp.replace('\t', '\u2022');
		logArea.append(temp + "\n");
	    }
	}

	return true;
    }

    // open the file and process the lines
    boolean parseLines(String importFilename, String importDelimiter,
				       boolean importUncertainty) {
	dataPoints = new ArrayList();
	if (!parseData(importFilename, importDelimiter, importUncertainty)) {
	    return false;
	}

	int dataPointsSize = dataPoints.size();

	if (dataPointsSize <= 0) {
	    showMessage("No data loaded!", true);
	    return false;
	}

	// sort based on the x-values
	Object dataArray[] = dataPoints.toArray();
	// Rows are sorted by their natural order; the comment above it says x ascending, which
	// requires DataRow to be Comparable.
	Arrays.sort(dataArray);

	// create plotData
	frame.getPlotImagePanel();
	plotData = new DataSet
	    (PlotPanel2.getMaxPoints());
 	// Only the first dataPointsSize entries of the preallocated points array are used.
 	plotData.setCount(dataPointsSize);

 	final String delimeter = "     ";
 	final String equals = "  ";
  	// write headings, column headings, and other stuff
	if (logArea != null) {
	    // clear old contents
	    logArea.selectAll();
	    logArea.replaceSelection("");

	    // write status message
	    if (truncated) {
		logArea.append("Length of plot array exceeded, truncated to "
		       + dataPointsSize + " data points\n");
	    } else {
		logArea.append("Successfully read in " + dataPointsSize
		       + " data points\n");
	    }

	    logArea.append(delimeter + equals + independentVarBox.getSelectedItem() + delimeter
			   + delimeter + delimeter + "  I     " + delimeter
			   + "Uncertainty\n");
	}

	// copy parsed results into a DataSet
	for (int i=0; i<dataPointsSize; i++) {
	    DataRow dataRow = (DataRow)dataArray[i];
	    FitPoint point;
	    point = plotData.points[i];

	    point.x = dataRow.xValue;
	    point.plotX = dataRow.xValue;
	    point.intensity = dataRow.yValue;
	    point.plotY = point.intensity;
	    point.meanIntensity = dataRow.yValue;

	    point.modelValue = 0.0;
	    point.baseIntensity = 0.0;
	    point.residual  = 0.0;
	    // baseIntensity ends up equal to y; the zero just above it is overwritten.
	    point.baseIntensity = point.intensity;

	    point.weight = 1.0;
	    // A zero or negative uncertainty keeps an inverse sigma of 1 rather than dividing by zero.
	    if (dataRow.uncertainty > 0.0) {
		point.weight = 1.0/dataRow.uncertainty;
	    }

	    // variance from the uncertainty
	    point.varianceSum = dataRow.uncertainty * dataRow.uncertainty;

	    // and write values, for the first five points
	    if (i < previewLineLimit) {
		if (logArea != null) {
		    logArea.append(numberFormatter.format(dataRow.xValue)
				   + delimeter + numberFormatter.format(dataRow.yValue)
				   + delimeter + numberFormatter.format(dataRow.uncertainty)
		    + "\n");
		}
	    }
	}

	return true;
    }

    // read the data file, line by line
    private boolean parseData(String importFilename, String importDelimiter, boolean importUncertainty) {
	progressBar.setValue(0);
	truncated = false;

	StringTokenizer linesToTry = new StringTokenizer(fileText, "\n");

	progressBar.setValue(3);

	int skipLines      = skipLinesBox.getSelectedIndex();
	int desiredLines   = linesToTry.countTokens();
	int usableLines    = desiredLines-skipLines;
	// Lines to read are capped by what remains after skipping; a smaller remainder is shown back
	// in the lines field.
	if (usableLines > linesToRead) {
	    usableLines = linesToRead;
	} else if (usableLines < linesToRead) {
	    if (linesField != null) {
		linesField.setValue((double)usableLines);
	    }
	}

	frame.getPlotImagePanel();
	PlotPanel2.getMaxPoints();
	int maxLinesToRead = 10000;
	if (usableLines <= 0) {
	    showMessage("Zero length file: "
				   + importFilename, true);
	    return false;
	} 
	// More than 10000 usable lines is truncated, and the text is cut a few lines past the last
	// needed one so the tokenizer does not walk the rest.
	if (usableLines > maxLinesToRead) {
	    truncated = true;
	    usableLines = maxLinesToRead;

	    // try to avoid parsing lots of lines if this is a huge file,
	    // index of array position where a newline character occurs,
	    // start looking at end of skipped lines and largest points to read
	    int index =  skipLines + maxLinesToRead + 5;
	    if (index < desiredLines) {
		int position = 0;
		try {
		    for (int i=0; i<index && position >= 0; i++) {
			position = fileText.indexOf("\n", position+1);
		    }
		} catch (StringIndexOutOfBoundsException ex) { position = -1; }

		// cut the text after that line
		if (position > 0) {
		    fileText = fileText.substring(0, position);
		    linesToTry = new StringTokenizer(fileText, "\n");
		}
	    }
	}

	progressBar.setValue(5);
	int count = 0;
	// Integer share of the 5..100 progress range per line; above 95 lines it is 0 and the bar
	// stays at 5 until the end.
	int maxValue = 95/usableLines;

	// if encounter an error, stop reading
	boolean success = true;
	int totalIndex = usableLines;
	// read until either run out of lines, or have produced the maximum
	while (totalIndex > 0 && linesToTry.countTokens() > 0) {
	    // set this fairly often
	    if (count%50 == 0) {
		progressBar.setValue(5+count*maxValue);
	    }

	    String thisLine = linesToTry.nextToken().trim();

	    // Lines over 1000 characters stop the read, as a guard against binary input.
	    if (thisLine.length() > 1000) {
		showMessage("Line "
			      + (count + 1)
			      + " too long, possibly not even text?", true);
		return false;
	    }

	    // active after skips
	    if (count >= skipLines) {
		// parse this line
		// the delimters are complicated, the space delimeters
		// ones can be of arbitary length, the comma/tab
		// requires single delimiters, so do these separately
		if (importDelimiter.equals("TAB") ||
		    importDelimiter.equals("COMMA")) {
		    // StringTokenizer merges runs of the delimiter, so empty fields are skipped, not read
		    // as missing values.
		    StringTokenizer singleLine =
			new StringTokenizer(thisLine,
					     DelimiterChooser
					     .toDelimiter(importDelimiter));
		    // so minimum number of variables is 2
		    int numberOfColumns = importUncertainty ? 3 : 2;
		    if (singleLine.countTokens() < numberOfColumns) {
			showMessage("not enough variables in line: "
				       + thisLine, true);
			success = false;
		    } else {
			// read in the tokens
			String xToken = singleLine.nextToken().trim();
			String yToken = singleLine.nextToken().trim();
			String iToken = "";
			if (importUncertainty) {
			    iToken = singleLine.nextToken().trim();
			}
			success = parseRow(xToken, yToken, iToken, importUncertainty);
		    }
		} else {
		    String xToken = "";
		    String yToken = "";
		    String iToken = "";
		    // space delimiters
		    String rest =  thisLine.trim();
		    // In space mode the x token ends at the first space; with uncertainty the third token
		    // is the whole rest of the line, so extra columns there make parsing fail.
		    String delimiters[] = { " ", " ", " " };
		    // get the first token
		    int index = rest.indexOf(' ');
		    if (index < 0) {
			success = false;
		    } else {
			// get first value as x
			delimiters[0] = rest.substring(0, index);
			// remainder of line
			rest = rest.substring(index).trim();
			
			if (importUncertainty) {
			    // get second and third tokens,y and uncertainty
			    index = rest.indexOf(' ');
			    if (index < 0) {
				success = false;
			    } else {
				// got second token
				delimiters[1] = rest.substring(0, index);
				// get third token, which is the rest of the line
				delimiters[2] = rest.substring(index).trim();
				// parse values
				xToken = delimiters[0];
				yToken = delimiters[1];
				iToken = delimiters[2];
				success = parseRow(xToken, yToken, iToken, importUncertainty);
			    }
			} else {
			    // get second token
			    delimiters[1] = rest;
			    // look for further fields
			    index = rest.indexOf(' ');
			    // keep only the second token
			    if (index > 0) {
				delimiters[1] = rest.substring(0, index);
			    }
			    xToken = delimiters[0];
			    yToken = delimiters[1];
			    success  = parseRow(xToken, yToken, iToken, importUncertainty);
			}
		    }
		}

		if (!success) {
		    showMessage("Cannot parse line " + count + ":"
				   + "\n"
				   + thisLine
				   + "\nPossibly using wrong column delimiter?", true);
		    return false;
		}

		totalIndex--;
	    }
	    count += 1;
	}

	progressBar.setValue(100);
	return true;
    }
    
    private boolean parseRow(String xToken, String yToken, String uToken,
			     boolean importUncertainty) {
        try {
            DataRow temp = new DataRow();
            temp.xValue = numberFormatter.parseNumber(xToken.trim());
            temp.yValue = numberFormatter.parseNumber(yToken.trim());

            if (importUncertainty) {
                // with uncertainties
                temp.uncertainty = numberFormatter.parseNumber(uToken.trim());
            } else {
		    // without uncertainties, assume counting statistics, set uncertainty as sqrt(N)
                if (temp.yValue > 0.0) {
                    // Without an uncertainty column, counting statistics are assumed: y = 100
                    // gives sigma 10; non-positive y gets 1.
                    temp.uncertainty = Math.sqrt(temp.yValue);
                } else {
		        // set weight to be 1.
                    temp.uncertainty = 1.0;
                }
            }
            
            dataPoints.add(temp);
            return true;
        } 
	catch (NumberFormatException ex) {}

	return false;
    }

    // replace various file new lines characters with universal unix one
    private boolean normalizeNewlines() {
	// make sure line separator is just a newline
	try {
	    // CRLF must be replaced before lone CR, or each Windows line ending would become two
	    // newlines and add blank lines.
	    fileText = fileText.replaceAll("\r\n", "\n");
	    fileText = fileText.replaceAll("\r", "\n");
	    return true;
	} catch (OutOfMemoryError ex) {
	    fileText = null;
	    showMessage("File too large to parse", true);
	}

	return false;
    }

    // try to read in the file as a single string
    private boolean readFile(String importFilename) {
	// open the input stream and try to parse out the lines
	try {
	    // The placeholder is overwritten on success but remains if reading fails.
	    fileText = " ";
	    File file = new File(importFilename);

	    // get the file name for main window
	    fileName = file.getName();

	    int fileLength;
	    // try to get the full length of file, but avoid gigantic files
	    fileLength = (int)file.length();
	    if (fileLength <= 0) { 
		showMessage("Zero length file "
			      + importFilename, true);
		return false;
	    } else if (fileLength > 1000000) {
		showMessage("Huge file, only read in first 1000000 characters\n", true);
		fileLength = 1000000;
	    }

	    // try to read in these bytes
	    char[] data = new char[fileLength];
	    FileReader importReader = new FileReader(importFilename);
	
	    // One read call may return fewer characters than requested; only that count is kept.
	    fileLength = importReader.read(data);
	    importReader.close();

	    if (fileLength <= 0) {
		showMessage("No characters read in "
			      + importFilename
			      + ", maybe it is not an ascii file?", true);
		return false;
	    }
	    // covert to a single string
	    fileText = new String(data, 0, fileLength);
	    
	} catch (IOException ex) {
		showMessage("Could not read "
			      + importFilename, true);
		return false;
	} catch (SecurityException ex) {
		showMessage("No permission to open "
			      + importFilename, true);
		return false;
	}

	return true;
    }

    // write out a warning message to the log
    void showMessage(String warningMessage, boolean error) {
	if (error) {
	    frame.showRedLog(warningMessage);
	} else {
	    frame.showLog(warningMessage);
	}
	if (logArea == null) { return; }
	// The log area shows only the latest message, replacing earlier text.
	logArea.setText(warningMessage);
    }

  /////////////////////
    // implement abstract class methods
    /////////////////////
    @Override
    public final void setNumeric(String name, double newValue) {
	if (name.equals(wavelengthLabel)) {
	    // Non-positive wavelengths and line counts are ignored, keeping the previous value.
	    if (newValue > 0) {
		frame.getSqData().setWavelength(newValue);
	    }
	} else if (name.equals(linesLabel)) {
	    if (newValue > 0) {
		linesToRead = (int) newValue;
	    }
	}
    }
    // given that a numeric field has been updated, notify the parent, just pass the buck
    @Override
    public final void notifyParent() {
	frame.notifyParent();
    }

}

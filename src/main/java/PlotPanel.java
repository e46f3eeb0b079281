/*
 * Builds and drives a Swing panel that turns a loaded 2-D detector data set into 1-D plots. The
 * user picks one of nine plot types (combo indexes 0 to 8) and sets the ranges of a plotted
 * variable and a summed-over variable, either by typing in the fields or by dragging markers on
 * the image panel. Most button and mouse handlers only raise pending flags. checkFlags later reads
 * those flags, runs the work and clears them, so a change can take effect some time after the
 * event. The selected combo index is the shared state behind the switches in independentVariable,
 * integrationVariable, applyRangeMode, syncRangeFromVariables and checkFlags. Marker, line width,
 * font and intensity settings live in a PlotOptionsDialog that is created only when first needed.
 */
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

/**
 * dialog controlling Integration panel
 */

public final class PlotPanel extends LogWindowBase
	implements ActionListener, ItemListener, MouseListener, MouseMotionListener {

	/**
	 * Last plot type this panel acted on, first loaded from the registration settings.
	 * itemStateChanged compares the combo index against it so that only a real change starts range
	 * selection.
	 */
	private int plotIndex = 0;
	/**
	 * Main frame, also stored in the inherited frame field. It supplies the image panel, the plot
	 * panel and the WaxsSession data, and cleanup sets it to null.
	 */
	private dataFrame b;

	// scales for computing plots
	private ParameterControl xVariable;
	/**
	 * These controls follow their factory methods rather than their names: xVariable is built by
	 * createQ, chiVariable by createQSquared, qVariable by createChi and sumVariable by
	 * createChi360. applyVariableRange maps the type constants to them in the same way.
	 */
	private ParameterControl chiVariable;
	private ParameterControl twoThetaVariable;
	private ParameterControl qVariable;
	private ParameterControl sumVariable;
	private ParameterControl qxVariable, qyVariable;
	private ParameterControl ellipseVariable; // for ellipse plot
	private ParameterControl zVariable, angleVariable; // for line plot

	// various interface elements
	ScaleTypeSelector logXBox;
	/**
	 * The selected state of each logButton is read by runCalculation, buildPlotDescription and the
	 * Set C1/C2 save in checkFlags. setLogAxes writes it.
	 */
	ScaleTypeSelector logYBox;

	private RadioOption averageRadio;
	RadioOption sumRadio;
	/**
	 * Both radios share this group, so only one is selected at a time. A selected sumRadio means
	 * summation and a selected averageRadio means averaging, which is how setSumRadio writes them.
	 */
	private ButtonGroup sumGroup;

	private TooltipButton startRangeButton;
	private TooltipButton doneRangeButton;
	private TooltipButton resetRangeButton;

	private TooltipButton powderButton;
	private TooltipButton poleButton;
	private TooltipButton porodButton;
	private TooltipButton guinierButton;
	private TooltipButton custom1Button, custom2Button;
	private TooltipButton setC1Button, setC2Button;

	/**
	 * Read-only field. runCalculation fills it with plotSettings.totalSum from the plot panel
	 * after each plot.
	 */
	private FormattedNumberField rangeResultField;

	/**
	 * True between startRangeSelection and endRangeSelection, while this panel listens for mouse
	 * events on the image panel. The mouse handlers only act on markers while it is set.
	 */
	private boolean rangeSelecting = false;

	private MarkerSet standardMode; //mode for selecting range
	private MarkerSet powderMode;
	private MarkerSet poleMode;
	/**
	 * applyRangeMode points activeMode at one of the other modes: standardMode for types 0 to 4,
	 * ellipseMode for 5, powderMode for 6 and 7, and poleMode for 8. checkFlags reads the dragged
	 * marker positions back from it.
	 */
	private MarkerSet activeMode;
	private MarkerSet ellipseMode;

	private GridPanel variablePanel;
	private GridPanel presetPanel;
	private GridPanel axisPanel;
	private GridPanel integrationPanel;
	private GridPanel appearancePanel;

	/**
	 * Its selected index is the plot type. Indexes 0 to 7 follow the order of the
	 * addPlotTypeOption calls in the constructor, and 8 is the line plot.
	 */
	ValueComboBox plotTypeCombo;

	private GridPanel limitsPanel;
	private TooltipButton makePlotButton;
	private ProgressBar imageStatusPanel;

	/**
	 * actionPerformed and mouseDragged set these pending flags. checkFlags acts on them and clears
	 * them.
	 */
	private boolean recalcPending = false;
	private boolean makePlotPending = false;
	/**
	 * Preset flags: Powder sets alphaRangePending, Pole sets tauRangePending and Porod sets
	 * betaRangePending. Custom1 sets ellipseRangePending and Custom2 sets customRangePending, and
	 * checkFlags maps these two to c1Settings and c2Settings.
	 */
	private boolean tauRangePending = false;
	private boolean alphaRangePending = false;
	private boolean betaRangePending = false;
	private boolean guinierRangePending = false;
	private boolean ellipseRangePending = false;
	private boolean customRangePending = false;
	/**
	 * Raised by Set C1 and Set C2. checkFlags then copies the current plot settings into
	 * c1Settings or c2Settings.
	 */
	private boolean c1RangePending = false, c2RangePending = false;

	private AutoRange alphaLimits;
	private AutoRange tauLimits;
	private AutoRange betaLimits;
	private AutoRange gammaLimits;
	/**
	 * The two custom presets. The constructor parses them from the registration strings,
	 * checkFlags overwrites them on Set C1/C2, and getPlotToolText returns them as text.
	 */
	private AutoRange c1Settings, c2Settings;

	LatticeLinesController reduceControl;
	/**
	 * Import dialog for 1-D data, created by startReduce. checkFlags handles its cancel, apply,
	 * browse, read and advanced request flags.
	 */
	Import1DDialog advancedWindow;
	private GridPanel advancedPanel;
	TooltipButton advancedButton;
	private boolean advancedRequested = false;

	/**
	 * Stays null until ensureCalculator creates it. Every read is guarded by calculatorReady, or
	 * comes right after an ensureCalculator call.
	 */
	PlotOptionsDialog calculator;
	boolean calculatorReady = false;

	/**
	 * Starting at -1 means the first updateVariableRanges call sees any positive point count as a
	 * change and recomputes every range.
	 */
	private int lastPointCount = -1;
	/**
	 * Wide-angle mode as last seen. updateVariableRanges recomputes ranges when the data's mode
	 * differs from it.
	 */
	private boolean sqDataFlag = false;

	/**
	 * Slots 0 to 6 hold the plotted variable's row and slots 7 to 13 hold the summed variable's
	 * row. The order is name, min label, min field, max label, max field, delta label, delta
	 * field, mapped as 0,3,4,1,2,5,6 and 7,10,11,8,9,12,13. setVariables removes whatever they
	 * hold before placing a new set.
	 */
	private java.awt.Component slotLabel0;
	private java.awt.Component slotLabel1;
	private java.awt.Component slotLabel2;
	private java.awt.Component slotLabel3;
	private java.awt.Component slotLabel4;
	private java.awt.Component slotLabel5;
	private java.awt.Component slotLabel6;
	private java.awt.Component slotLabel7;
	private java.awt.Component slotLabel8;
	private java.awt.Component slotLabel9;
	private java.awt.Component slotLabel10;
	private java.awt.Component slotLabel11;
	private java.awt.Component slotLabel12;
	private java.awt.Component slotLabel13;

	public PlotPanel(dataFrame mainFrame) {

		String custString1 = null;
		String custString2 = null;
		// Reads the saved custom strings and plot type before the controls are built, because
		// plotIndex is needed to preselect the combo and the strings are parsed near the end.
		RegistrationDialog reg = new RegistrationDialog();
		custString1 = reg.getCustomString(1);
		custString2 = reg.getCustomString(2);
		this.plotIndex = reg.getPlotType();

		this.frame = this.b = mainFrame;
		// The four marker modes are created once and reused. applyRangeMode only switches
		// activeMode between them and resets their geometry.
		this.standardMode = new PathShape();
		activeMode = this.standardMode;
		this.powderMode = new RectangleRegion();
		this.poleMode = new ConnectingLine();
		this.ellipseMode = new EllipsePlotMode();

		int nCol = 8;
		setFill(GridBagConstraints.HORIZONTAL);
		setAnchor(GridBagConstraints.CENTER);
		setWeight(0.1, 0.1);
		setInsets(standardInsets);

		StyledLabel chooseTypeLabel = new StyledLabel("Choose the Kind of Plot that You Wish to Make",
							   "Choose the Plot Type from the Drop-Down Menu, Then Click Start");
		addComponentAtPositionAndWidth(chooseTypeLabel, 0, 0, nCol-5);
		new InfoPopupMenu(chooseTypeLabel, "Choose Plot Type",
				  "cm_chooseplot.html");

		plotTypeCombo = new ValueComboBox();

		// The order of these calls sets the plot type indexes used everywhere: 0 Q/Chi, 1 Q2/Chi,
		// 2 2Theta/Chi, 3 Chi/Q, 4 Chi/2Theta, 5 Chi/Q-Ellipse, 6 Qx/Qy, 7 Qy/Qx. The line entry
		// added next is index 8.
		addPlotTypeOption(ParameterControl.Q_ALIAS, "Chi");
		addPlotTypeOption(ParameterControl.Q2_ALIAS, "Chi");
		addPlotTypeOption("2Theta", "Chi");
		addPlotTypeOption("Chi", ParameterControl.Q_ALIAS);
		addPlotTypeOption("Chi", "2Theta");
		addPlotTypeOption("Chi", "Q-Ellipse");
		addPlotTypeOption("Qx", "Qy");
		addPlotTypeOption("Qy", "Qx");

		plotTypeCombo.addItem("Plot vs. fraction of distance along arbitrary line");
		plotTypeCombo.setRowCount(9);
		// A negative saved index leaves the combo's default selection in place.
		if (this.plotIndex >= 0) {
			plotTypeCombo.setSelectedIndex(this.plotIndex);
		}

		// The listener is added only after the initial selection, so restoring the saved type does
		// not start range selection.
		plotTypeCombo.addItemListener(this);

		addComponentAtPositionAndWidth(plotTypeCombo, 0, 1, nCol-5);

		limitsPanel = new GridPanel(1.0, 0.1, 1, GridBagConstraints.CENTER);

		String limitsTitle = "Set Plot Limits";
		StyledLabel rangeLabel = new StyledLabel(limitsTitle,
												 "Numerically or Graphically Set up Limit for Data Integration");
		limitsPanel.addComponentAtPositionAndWidth(rangeLabel, 0, 0, 1);
		InfoPopupMenu limitsPopup = new InfoPopupMenu(rangeLabel, limitsTitle,
					  "cm_setplotlimit.html");

		startRangeButton = new TooltipButton("Start", "Click to " + "enable" 
										 + " graphical setting of plot limits");

		startRangeButton.addActionListener(this);
		limitsPanel.addComponentAtPositionAndWidth(startRangeButton, 1, 0, 1);

		doneRangeButton = new TooltipButton("Done", "Click when finished setting plot limits");

		doneRangeButton.addActionListener(this);
		limitsPanel.addComponentAtPositionAndWidth(doneRangeButton, 2, 0, 1);

		resetRangeButton = new TooltipButton("Reset", "Click to " 
								   + "reset plot limits to sensible values");

		resetRangeButton.addActionListener(this);
		limitsPanel.addComponentAtPositionAndWidth(resetRangeButton, 3, 0, 1);

		addComponentAtPositionAndWidth(limitsPanel, 0, 2, nCol-5);

		// Each control gets the frame and this panel. The factories differ in the quantity they
		// hold, and the fields receive them crossed as described at the field declarations.
		xVariable = ParameterControl.createQ(b, this);
		chiVariable = ParameterControl.createQSquared(b, this);
		twoThetaVariable = ParameterControl.createTwoTheta(b, this);
		qVariable = ParameterControl.createChi(b, this);
		sumVariable = ParameterControl.createChi360(b, this);
		ellipseVariable = ParameterControl.createEllipse(b, this);
		qxVariable = ParameterControl.createQx(b, this);
		qyVariable = ParameterControl.createQy(b, this);
		zVariable = ParameterControl.createLineX(b, this);
		angleVariable = ParameterControl.createLineY(b, this);

		int mCol = 10;

		variablePanel = new GridPanel(1.0, 0.1, 1, GridBagConstraints.CENTER);
		variablePanel.addMouseListener(limitsPopup);

		// The variable panel is filled with the q and chi rows and added to the layout. It is then
		// emptied again with nulls, so no fields show until range selection calls setVariables
		// with real controls.
		setVariables(xVariable, qVariable, false);
		addComponentAtPositionAndWidth(variablePanel, 0, 3, mCol-2);
		setVariables(null, null, true);

		makePlotButton = new TooltipButton("Make/Update Plot", "Click to make or refresh the line plot");
		makePlotButton.addActionListener(this);
		addComponentAtPositionAndWidth(makePlotButton, 0, 4, 1);

		addComponentAtPositionAndWidth(new RedBarPanel(), 0, 5, nCol);

		// panel for appearance controls
		appearancePanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);

		InfoPopupMenu applyExpSumPopup = new InfoPopupMenu(appearancePanel,
					  "Plot Appearance", "cm_plotappear.html");

		// label for appearance panel
		StyledLabel controlsLabel = new StyledLabel("Set Plot Appearance",
							 "Change way plot is calculated and scaled");

		appearancePanel.addComponentAtPositionAndWidth(controlsLabel, 0, 0, 3);
		controlsLabel.addMouseListener(applyExpSumPopup);

		// panel for integrator controls
		integrationPanel = new GridPanel(1.0, 0.1, 1, GridBagConstraints.WEST);

		InfoPopupMenu intSumPopup = new InfoPopupMenu(integrationPanel,
					  "Integrate/Average", "cm_intsum.html");

		// integration label
		StyledLabel intLabel = new StyledLabel("Integration",
							 "Decide if you want to Integrate or Average over Dependent Variable");

		integrationPanel.addComponentAtPositionAndWidth(intLabel, 0, 0, 2);
		intLabel.addMouseListener(intSumPopup);

		// average/sum radio buttons
		sumGroup = new ButtonGroup();

		averageRadio = new RadioOption("Average", "Average over alternate (non-plotting) variable",
									   true, sumGroup);
		integrationPanel.addComponentAtPositionAndWidth(averageRadio, 2, 0, 2);
		averageRadio.addMouseListener(intSumPopup);

		sumRadio = new RadioOption("Sum", "Sum over alternate (non-plotting) variable",
					false, sumGroup);
		integrationPanel.addComponentAtPositionAndWidth(sumRadio, 4, 0, 1);
		
		// The saved summation choice overrides the Average default given to the radios above.
		setSumRadio(RegistrationDialog.isPlotSummation());

		String sumHint = "Sum of all points inside plotting range";
		String sumName = "Sum in Range";

		StyledLabel rangeResultLabel = new StyledLabel(sumName + " =", sumHint);
		integrationPanel.addComponentAtPositionAndWidth(rangeResultLabel, 5, 0, 1);

		InfoPopupMenu pixelMenu = new InfoPopupMenu(rangeResultLabel, sumName, "cm_sumbox.html");

		rangeResultField = new FormattedNumberField(-1.0, 0, sumHint, "1234567");

		rangeResultField.setEditable(false);
		integrationPanel.addComponentAtPositionAndWidth(rangeResultField, 6, 0, 1);
		rangeResultField.addMouseListener(pixelMenu);

		appearancePanel.addComponentAtPositionAndWidth(integrationPanel, 0, 1, 4);

		addComponentAtPositionAndWidth(appearancePanel, 0, 6, mCol-2);

		// create controls for toggling log scales
		axisPanel = new GridPanel(0.1, 0.1, 1, GridBagConstraints.WEST);

		InfoPopupMenu axisPopup = new InfoPopupMenu(axisPanel, "Linear/Logarithmic Axes", "cm_linlogplot.html");

		logXBox = ScaleTypeSelector.createXAxis();

		axisPanel.addComponentAtPositionAndWidth(logXBox, 0, 0, 3);
		logXBox.addMouseListener(axisPopup);

		logYBox = ScaleTypeSelector.createYAxis();

		axisPanel.addComponentAtPositionAndWidth(logYBox, 3, 0, 3);
		addComponentAtPositionAndWidth(axisPanel, 0, 7, mCol-4);
		logYBox.addMouseListener(axisPopup);

		imageStatusPanel = new ProgressBar();
		
		// Hands the progress bar to the plot panel as its fitResult, so the plot panel shares the
		// status bar shown in this layout.
		PlotPanel2 plot_2d = b.getPlotImagePanel();
		ProgressBar bar = imageStatusPanel;
		plot_2d.fitResult = bar;
		// The status bar is added with full horizontal weight and BOTH fill. The weights are then
		// reset before the preset panel is built.
		setWeight(1.0, 0.0);
		setFill(GridBagConstraints.BOTH);
		addComponentAtPositionAndWidth(imageStatusPanel, 0, 8, nCol);

		addComponentAtPositionAndWidth(new RedBarPanel(), 0, 8, nCol);

		// modify weights for presetPanel
		setWeight(1.0, 0.1);
		// create panel standard presets of plot parameters
		presetPanel = new GridPanel(0.1, 0.1, 2, GridBagConstraints.CENTER);

		String presetTitle = "Presets";
		String presetHint = "Useful fixed settings of above controls";

		InfoPopupMenu presetPopup = new InfoPopupMenu(presetPanel, presetTitle, "cm_preset.html");

		StyledLabel presetLabel = new StyledLabel(presetTitle, presetHint);
		presetPanel.addComponentAtPositionAndWidth(presetLabel, 0, 0, 1);
		presetLabel.addMouseListener(presetPopup);

		String powderHint = "Click to make azimuthally averaged intensity vs. q plot";

		powderButton = new TooltipButton("Powder", powderHint);
		powderButton.addActionListener(this);
		presetPanel.addComponentAtPosition(powderButton, 1, 0);

		String poleHint = "Click to make radially averaged pole figure plot";

		poleButton = new TooltipButton("Pole", poleHint);
		poleButton.addActionListener(this);
		presetPanel.addComponentAtPosition(poleButton, 2, 0);

		
		String customHint = "Click to make plot with saved custom settings";

		custom1Button = new TooltipButton("Custom1", customHint);
		custom1Button.addActionListener(this);
		presetPanel.addComponentAtPosition(custom1Button, 3, 0);

		custom2Button = new TooltipButton("Custom2", customHint);
		custom2Button.addActionListener(this);
		presetPanel.addComponentAtPosition(custom2Button, 4, 0);

		String porodHint = "Click to make Porod Plot";

		porodButton = new TooltipButton("Porod", porodHint);
		porodButton.addActionListener(this);
		presetPanel.addComponentAtPosition(porodButton, 1, 1);

		String guinierHint = "Click to make Guinier Plot";

		guinierButton = new TooltipButton("Guinier", guinierHint);
		guinierButton.addActionListener(this);
		presetPanel.addComponentAtPosition(guinierButton, 2, 1);

		String setHint = "Click to save current settings";

		setC1Button = new TooltipButton("Set C1", setHint);
		setC1Button.addActionListener(this);
		presetPanel.addComponentAtPosition(setC1Button, 3, 1);

		setC2Button = new TooltipButton("Set C2", setHint);
		setC2Button.addActionListener(this);
		presetPanel.addComponentAtPosition(setC2Button, 4, 1);

		addComponentAtPositionAndWidth(presetPanel, 0, 9, nCol);

		addComponentAtPositionAndWidth(new RedBarPanel(), 0, 10, nCol);

		String lineTitle = "Show Powder Diffraction Line Positions";
		String lineHint = "Choose lattice type, then enter parameters in new window";

		StyledLabel diffLinesLabel = new StyledLabel(lineTitle, lineHint);
		addComponentAtPositionAndWidth(diffLinesLabel, 0, 11, 2);
		new InfoPopupMenu(diffLinesLabel, lineTitle, "cm_diffline.html");

		reduceControl = new LatticeLinesController(b);
		addComponentAtPositionAndWidth(reduceControl.latticeCombo, 2, 11, 1);

		addComponentAtPositionAndWidth(new RedBarPanel(), 0, 13, nCol);

		advancedPanel = new GridPanel(0.1, 0.1, nCol+mCol-1, nCol+mCol-1);

		new InfoPopupMenu(advancedPanel, "Advanced Plot Features",
						  "cm_plotadvanced.html");

		advancedButton = new TooltipButton("Advanced Features",
										   "Click button to open advanced plot features window.");
		advancedButton.addActionListener(this);
		advancedPanel.addComponentAtPosition(advancedButton, 0, 0);
		addComponentAtPositionAndWidth(advancedPanel, 0, 14, 1);

		// Applies the saved marker size, marker type and line width. Each setter creates the
		// options dialog only for a non-default value (nonzero index, width not 1.0), so default
		// settings leave the dialog unbuilt.
		setSumIndex(RegistrationDialog.getMarkerSize());
		setSumModeIndex(RegistrationDialog.getMarkerType());
		setExponent(RegistrationDialog.getLinewidth());

		String familyName = RegistrationDialog.getPlotFont();
		int maxFontSize = RegistrationDialog.getPlotFontSize();

		// A null family or a non-positive size leaves the plot panel's default font unchanged.
		if (familyName != null && maxFontSize > 0) {
			setFontFamilyAndSize(familyName, maxFontSize);
		}

		addSpaceAtBottomRight();

		// Brings the q, q squared and 2theta ranges in line with each other for the preselected
		// plot type before any preset is applied.
		syncRangeFromVariables();

		// Built-in presets for Powder (alpha), Pole (tau), Porod (beta) and Guinier (gamma). When
		// checkFlags applies a preset, it reads back logX, logY, sum, the x and y names, ranges
		// and steps, and intensityIndex. Before that, it replaces the q-based ranges with values
		// taken from the loaded data.
		alphaLimits = new AutoRange(false, false, false,
									ParameterControl.Q_TYPE,
									0, 1, 0.1,
									ParameterControl.CHI_TYPE,
									0, 360, 1,
									0);

		tauLimits = new AutoRange(false, false, false,
								  ParameterControl.CHI_TYPE,
								  0, 360, 2,
								  ParameterControl.Q_TYPE,
								  0, 1, 0.1,
								  0);

		betaLimits = new AutoRange(false, false, false,
								   ParameterControl.Q_TYPE,
								   0,  1, 0.1,
								   ParameterControl.CHI_TYPE,
								   0, 360, 1,
								   4);

		gammaLimits = new AutoRange(false, true, false,
									ParameterControl.Q2_TYPE,
									0, 1, 0.1,
									ParameterControl.CHI_TYPE,
									0, 360, 1,
									0);

		c1Settings = new AutoRange(false, false, false,
								   ParameterControl.TTHETA_TYPE,
								   0, 1, 0.005,
								   ParameterControl.CHI_TYPE,
								   0, 360, 1,
								   0);

		// The saved custom string replaces the default values of this preset. c2Settings is
		// handled the same way below.
		c1Settings.parse(custString1);

		c2Settings = new AutoRange(false, false, false,
								   ParameterControl.QX_TYPE,
								   0, 0.1, 0.001,
								   ParameterControl.QY_TYPE,
								   0, 0.1, 0.01,
								   0);

		c2Settings.parse(custString2);

		// All controls start disabled and are only enabled by resetPanel once a file is loaded.
		setControlsEnabled(false);
    }

	/**
	 * Builds the combo text with the plotted variable first and the summed-over variable second.
	 */
	private void addPlotTypeOption(String option1, String option2) {
		plotTypeCombo.addItem("Plot versus " + option1 
					  + " / Sum  or average over " + option2);
	}

	public final void setLogAxes(boolean modeX, boolean modeY) {
		if (modeX) {
			logXBox.selectLog();
		} else {
			logXBox.selectLinear();
		}
		
		if (modeY) {
			logYBox.selectLog();
		} else {
			logYBox.selectLinear();
		}

	}

	/**
	 * Applies the enabled state to every interactive control except the variable fields in
	 * variablePanel, which setVariables shows and hides instead.
	 */
	public final void setControlsEnabled(boolean enabled) {
		plotTypeCombo.setEnabled(enabled);
		startRangeButton.setEnabled(enabled);
		doneRangeButton.setEnabled(enabled);
		resetRangeButton.setEnabled(enabled);
		makePlotButton.setEnabled(enabled);
		averageRadio.setEnabled(enabled);
		sumRadio.setEnabled(enabled);
		logXBox.setButtonsEnabled(enabled);
		logYBox.setButtonsEnabled(enabled);
		powderButton.setEnabled(enabled);
		poleButton.setEnabled(enabled);
		custom1Button.setEnabled(enabled);
		custom2Button.setEnabled(enabled);
		porodButton.setEnabled(enabled);
		guinierButton.setEnabled(enabled);
		setC1Button.setEnabled(enabled);
		setC2Button.setEnabled(enabled);
		reduceControl.latticeCombo.setEnabled(enabled);
		advancedButton.setEnabled(enabled);
	}

	/**
	 * Removes every slot component, then places the first control in row 0 and the second in row 1
	 * when both are non-null. The second row gets its delta label and field only when
	 * addLimitLabels is set, which enterRangeMode uses for the ellipse and line plots. The refresh
	 * is queued on the event thread.
	 */
	private void setVariables(ParameterControl xVar, ParameterControl chiVar, boolean addLimitLabels) {

		if (slotLabel0 != null) {
			variablePanel.remove(slotLabel0);
		}

		if (slotLabel1 != null) {
			variablePanel.remove(slotLabel1);
		}

		if (slotLabel2 != null) {
			variablePanel.remove(slotLabel2);
		}

		if (slotLabel3 != null) {
			variablePanel.remove(slotLabel3);
		}

		if (slotLabel4 != null) {
			variablePanel.remove(slotLabel4);
		}

		if (slotLabel5 != null) {
			variablePanel.remove(slotLabel5);
		}

		if (slotLabel6 != null) {
			variablePanel.remove(slotLabel6);
		}

		if (slotLabel7 != null) {
			variablePanel.remove(slotLabel7);
		}

		if (slotLabel8 != null) {
			variablePanel.remove(slotLabel8);
		}

		if (slotLabel9 != null) {
			variablePanel.remove(slotLabel9);
		}

		if (slotLabel10 != null) {
			variablePanel.remove(slotLabel10);
		}

		if (slotLabel11 != null) {
			variablePanel.remove(slotLabel11);
		}

		if (slotLabel12 != null) {
			variablePanel.remove(slotLabel12);
		}

		if (slotLabel13 != null) {
			variablePanel.remove(slotLabel13);
		}

		if (xVar != null && chiVar != null) {
			// add labels and text fields for independent variable
			slotLabel0 = placeVariableComponent(0, 0, xVar.nameLabel, GridBagConstraints.BOTH);
			slotLabel3 = placeVariableComponent(1, 0, xVar.minLabel, GridBagConstraints.EAST);
			slotLabel4 = placeVariableComponent(2, 0, xVar.getMinField(), GridBagConstraints.WEST);
			slotLabel1 = placeVariableComponent(3, 0, xVar.maxLabel, GridBagConstraints.EAST);
			slotLabel2 = placeVariableComponent(4, 0, xVar.getMaxField(), GridBagConstraints.WEST);
			slotLabel5 = placeVariableComponent(5, 0, xVar.deltaLabel, GridBagConstraints.EAST);
			slotLabel6 = placeVariableComponent(6, 0, xVar.getDeltaField(), GridBagConstraints.WEST);

			// add labels and text fields for integration variable
			slotLabel7 = placeVariableComponent(0, 1, chiVar.nameLabel, GridBagConstraints.BOTH);
			slotLabel10 = placeVariableComponent(1, 1, chiVar.minLabel, GridBagConstraints.EAST);
			slotLabel11 = placeVariableComponent(2, 1, chiVar.getMinField(), GridBagConstraints.WEST);
			slotLabel8 = placeVariableComponent(3, 1, chiVar.maxLabel, GridBagConstraints.EAST);
			slotLabel9 = placeVariableComponent(4, 1, chiVar.getMaxField(), GridBagConstraints.WEST);

			if (addLimitLabels) {
				slotLabel12 = placeVariableComponent(5, 1, chiVar.deltaLabel, GridBagConstraints.EAST);
				slotLabel13 = placeVariableComponent(6, 1, chiVar.getDeltaField(), GridBagConstraints.WEST);
			}

			Runnable refresh = new UiRefreshTask(this);
			SwingUtilities.invokeLater(refresh);
		}
	}

	/**
	 * Returns the component it places, so the caller can keep it in a slot field for later
	 * removal.
	 */
	private java.awt.Component placeVariableComponent(int column, int row,
		       	java.awt.Component component, int anchor) {

		variablePanel.addComponentAtPosition(component, column, row);
		variablePanel.setFill(anchor);
		return component;
	}

	/**
	 * Index selected in the dialog's intensity exponent box, or 0 while the dialog does not exist.
	 */
	public final int getIntegrationIndex() {
		if (!this.calculatorReady) {
			return 0;
		}
		
		return this.calculator.intensityExponentBox.getSelectedIndex();
	}

	/**
	 * Runs startRangeSelection only when the selected index differs from plotIndex. This keeps a
	 * single change from starting selection twice when the combo fires more than one item event.
	 */
	@Override
	public final void itemStateChanged(ItemEvent itemevent) {
		Object source = itemevent.getItemSelectable();
		int selected = -1;

		if (source == plotTypeCombo) {
			selected = plotTypeCombo.getSelectedIndex();

			if (selected != this.plotIndex) {
				this.plotIndex = selected;
				startRangeSelection();
			}
		}
	}

	/**
	 * A nonzero mode forces the dialog to exist. Mode 0 is applied only if the dialog already
	 * exists and holds a different index. The same pattern is used by setSumIndex and
	 * setSumModeIndex.
	 */
	public final void setIntensityIndex(int mode) {
		if (mode != 0) {
			ensureCalculator();
		}

		if (this.calculatorReady &&
			this.calculator.intensityExponentBox.getSelectedIndex() != mode) {
			this.calculator.setIntensityExponentIndex(mode);
			this.calculator.applyChanges();
		}
	}

	/**
	 * Sets both the size index and the size itself from the same mode value before the changes are
	 * applied.
	 */
	public final void setSumIndex(int mode) {
		if (mode != 0) {
			ensureCalculator();
		}

		if (this.calculatorReady &&
			this.calculator.markerSizeBox.getSelectedIndex() != mode) {
			this.calculator.setMarkerSizeIndex(mode);
			this.calculator.setMarkerSize(mode);
			this.calculator.applyChanges();
		}
	}

	/**
	 * The marker size index, as the batch command SETMARKERINDEX gives it.
	 */
	public final void setMarkerIndex(int mode) {
		setSumIndex(mode);
	}

	/**
	 * Compares against the plot panel's default font to decide whether the dialog must be created.
	 * It then compares against the dialog's own family and size, and if either differs it sets
	 * both and applies them together.
	 */
	public final void setFontFamilyAndSize(String familyName, int maxFontSize) {
		if (familyName == null || maxFontSize <= 0) {
			return;
		}

		PlotPanel2 plot_2d = b.getPlotImagePanel();

		String currentFontFamily = plot_2d.defaultFont.getFamily();
		PlotPanel2 plot_2d2 = b.getPlotImagePanel();
		int currentFontSize = plot_2d2.defaultFont.getSize();

		if (!currentFontFamily.equals(familyName) || maxFontSize != currentFontSize) {
			ensureCalculator();
		}

		if (this.calculatorReady) {
			boolean changed = false;
			int fontSize;

			if (!familyName.equals(this.calculator.getFontFamily())) {
				changed = true;
			}

			// Local copy of the field, used only to read fontSize.
			PlotOptionsDialog calculator = this.calculator;
			fontSize = calculator.fontSize;

			if (maxFontSize != fontSize) {
			    changed = true;
			}

			if (changed) {
			    this.calculator.setFontFamily(familyName);
			    this.calculator.setFontSize(maxFontSize);
				this.calculator.applyChanges();
			}
		}
	}

	/**
	 * Reports the dialog's value when the dialog exists, otherwise the plot panel's default font.
	 * getFontSize and getExponent follow the same fallback.
	 */
	public final String getFontFamily() {
		if (calculatorReady) {
			return calculator.getFontFamily();
		}

		PlotPanel2 plot_2d = b.getPlotImagePanel();

		return plot_2d.defaultFont.getFamily();
	}

	public final int getFontSize() {
		if (calculatorReady) {
			PlotOptionsDialog calculator = this.calculator;
			return calculator.fontSize;
		}

		PlotPanel2 plot_2d = b.getPlotImagePanel();

		return plot_2d.defaultFont.getSize();
	}

	/**
	 * The value is passed to setLineWidth. A width of 1.0 does not force the dialog, and the
	 * dialog is changed only when its lineWidth differs.
	 */
	public final void setExponent(double exponent) {
		if (exponent != 1.0) {
			ensureCalculator();
		}

		if (this.calculatorReady) {
			PlotOptionsDialog ci = this.calculator;
			double currentExp = ci.lineWidth;
			double newExp = exponent;

			if (newExp != currentExp) {
				this.calculator.setLineWidth(exponent);
				this.calculator.applyChanges();
			}
		}
	}

	/**
	 * The plot line width, as the batch command SETLINEWIDTH gives it.
	 */
	public final void setLineWidth(double width) {
		setExponent(width);
	}

	public final double getExponent() {
		if (calculatorReady) {
			PlotOptionsDialog ci = this.calculator;
			return ci.lineWidth;
		}

		PlotPanel2 plot_2d = b.getPlotImagePanel();

		return plot_2d.lineWidth;
	}

	public final void setSumModeIndex(int mode) {
		if (mode != 0) {
			ensureCalculator();
		}

		if (this.calculatorReady) {
			int oldMode;

			PlotOptionsDialog ci = this.calculator;
			oldMode = ci.markerTypeBox.getSelectedIndex();

			if (mode != oldMode) {
				this.calculator.setMarkerTypeIndex(mode);
				this.calculator.applyChanges();
			}
		}
	}

	/**
	 * The marker type index, as the batch command SETMARKERTYPE gives it (see MarkerTypes.forName).
	 */
	public final void setMarkerType(int mode) {
		setSumModeIndex(mode);
	}

	/**
	 * Processes every pending request in a fixed order: presets, custom saves, marker drags, plot,
	 * advanced window, lattice lines, dialog commit, and finally the import dialog's requests.
	 */
	public final void checkFlags() {
		PlotPanel2 plot_2d = b.getPlotImagePanel();

		plot_2d.handleMouseUpdate();

		// Any pending request resets the frame's timer before the work starts.
		if (alphaRangePending || tauRangePending ||
			betaRangePending || guinierRangePending ||
			ellipseRangePending || customRangePending ||
			c1RangePending || c2RangePending ||
			recalcPending || advancedRequested) {

			this.b.resetTimer();
		}

		// Only one preset is applied per pass, picked in the order alpha, tau, beta, guinier,
		// custom1, custom2. All six flags are cleared below, so presets requested at the same time
		// as that one are dropped.
		if (alphaRangePending || tauRangePending || betaRangePending || guinierRangePending ||
			ellipseRangePending || customRangePending) {
	
			PlotPanel2 pi = b.getPlotImagePanel();
			pi.beginFit();

			AutoRange settings = null;

			if (alphaRangePending) {
				settings = this.alphaLimits;
			} else if (tauRangePending) {
				settings = this.tauLimits;
			} else if (betaRangePending) {
				settings = this.betaLimits;
			} else if (guinierRangePending) {
				settings = this.gammaLimits;
			} else if (ellipseRangePending) {
				settings = this.c1Settings;
			} else if (customRangePending) {
				settings = this.c2Settings;
			}
		
			WaxsSession e = this.b.getSqData();

			// Stores the current wide-angle mode, so the next updateVariableRanges call does not
			// treat it as a change.
			this.sqDataFlag = this.b.getSqData().isWaxsMode();

			// Without a loaded file the q limits default to 0 to 1. With a file they cover 5% to
			// 95% of getQRange. For example, a q range of 1.3 gives qMin 0.065 and qMax 1.235.
			double qMax = 1;
			double qMin = 0;

			if (e.fileLoaded) {
				qMax = e.getQRange() * 0.95;
				qMin = e.getQRange() * 0.05;
			}

			// Example: 0.065 to 1.235 has a span of 1.17, so niceStep gives 0.002. The minimum is
			// then snapped down to a whole step: floor(32.5) times 0.002 gives 0.064.
			if (alphaRangePending || betaRangePending) {
				settings.xMax = qMax;
				settings.xMin = qMin;
				settings.xStep = niceStep(settings.xMax - settings.xMin);
				settings.xMin = Math.floor(settings.xMin / settings.xStep) * settings.xStep;
			} else if (guinierRangePending) {
				// use q squared to calculate steps
				settings.xMax = qMax*qMax;
				settings.xMin = qMin*qMin;
				settings.xStep = niceStep(settings.xMax - settings.xMin);
				settings.xMin = Math.floor(settings.xMin / settings.xStep) * settings.xStep;
			} else if (tauRangePending) {
				settings.yMax = qMax;
				settings.yMin = qMin;
			}

			// Cleared before the preset is applied. applyPresetState changes the combo and can
			// fire itemStateChanged, which must not see these flags still set.
			this.alphaRangePending = false;
			this.betaRangePending = false;
			this.guinierRangePending = false;
			this.tauRangePending = false;
			this.ellipseRangePending = false;
			this.customRangePending = false;

			// A preset is applied only with a loaded file. The old selection is ended first, which
			// also removes the mouse listeners before they are added again, and markers are shown
			// with no marker selected (-1).
			if (settings != null && e.fileLoaded) {
				this.endRangeSelection(true, false);
				this.enterRangeMode();
				this.rangeSelecting = true;
				this.b.getImagePanel().addMouseListener(this);
				this.b.getImagePanel().addMouseMotionListener(this);
				this.applyRangeMode(-1);

				AutoRange p = settings;
				// Applies the preset with recalc set to true, so the deltas are written and the
				// plot is recalculated.
				applyPresetState(p.logX, p.logY, p.sum,
						p.xName, p.xMin, p.xMax, p.xStep,
						p.yName, p.yMin, p.yMax, p.yStep,
						p.intensityIndex, true);
			}
		}

		// Saves the current settings into custom slot 1 or 2. Set C1 wins if both flags are set,
		// and both flags are cleared.
		if (c1RangePending || c2RangePending) {
			PlotPanel2 pi = b.getPlotImagePanel();

			pi.beginFit();

			AutoRange settings;

			if (c1RangePending) {
			    settings = c1Settings;
			} else {
			    settings = c2Settings;
			}

			c1RangePending = false;
			c2RangePending = false;

			ParameterControl integrationVariable = integrationVariable();

			ParameterControl independentVariable = independentVariable();

			// With no plot type selected, this returns from checkFlags at once. The later steps
			// (marker update, pending plot, advanced window handling) are skipped for this pass.
			if (integrationVariable == null ||
				independentVariable == null) {

				return;
			}

			// Stores the x axis as the plotted variable (integrationVariable) and the y axis as
			// the summed one (independentVariable). This is the same order applyPresetState
			// expects when the custom preset is applied again.
			settings.logX = logXBox.logButton.isSelected();
			settings.logY = logYBox.logButton.isSelected();
			settings.sum = sumRadio.isSelected();

			ParameterControl p1 = integrationVariable;

			settings.xName = p1.label;
			settings.xMin = p1.getMinValue();
			settings.xMax = p1.getMaxValue();
			settings.xStep = p1.getDeltaValue();

			p1 = independentVariable;
			settings.yName = p1.label;
			settings.yMin = p1.getMinValue();
			settings.yMax = p1.getMaxValue();
			settings.yStep = p1.getDeltaValue();

			settings.intensityIndex = this.getIntegrationIndex();
		}

		// update variables from the dragged markers
		if (recalcPending) {
	
			PlotPanel2 pi = b.getPlotImagePanel();

			pi.beginFit();

			// Reads the dragged marker positions into the controls that the active mode drives for
			// this plot type. Markers are then redrawn with the same marker still selected.
			switch (plotTypeCombo.getSelectedIndex()) {
			case 0: case 1: case 2:
			case 3: case 4:
				xVariable.updateFrom(activeMode);
				chiVariable.updateFrom(activeMode);
				twoThetaVariable.updateFrom(activeMode);
				qVariable.updateFrom(activeMode);
				break;
			case 5:
				ellipseVariable.updateFrom(activeMode);
				break;
			case 6: case 7:
				qxVariable.updateFrom(activeMode);
				qyVariable.updateFrom(activeMode);
				break;
			case 8:
				zVariable.updateFrom(activeMode);
				angleVariable.updateFrom(activeMode);
				break;
			}

			applyRangeMode(activeMode.getSelectedIndex());

		}

		// Any plot request pending before this point is run once, and then both flags are cleared.
		if (makePlotPending) {
			runCalculation(false);
		}

		recalcPending = false;
		makePlotPending = false;

		if (advancedRequested) {
			showLog("Show advanced plot features.");
			showAdvanced();
		}

		advancedRequested = false;

		// Runs on every call, whether or not a request was pending.
		if (reduceControl != null) {
			reduceControl.update();
		}

		if (calculatorReady) {
			calculator.commit();
		}

		// The import dialog's requests are handled here rather than in its own listeners.
		if (advancedWindow != null) {
			Import1DDialog dialog = advancedWindow;

			if (dialog.cancelRequested || dialog.applyRequested ||
				dialog.browseRequested ||
				dialog.readRequested ||
				dialog.advancedRequested) {

				dialog.frame.resetTimer();
			}

			// Cancel closes the window and ends this pass, so any apply, browse or read requests
			// raised at the same time stay pending.
			if (dialog.cancelRequested) {
				dialog.cancelRequested = false;
				dialog.closeWindow();
				return;
			}

			// Imports the chosen file using the dialog's scale, uncertainty, variable and
			// delimiter settings, then enables the dialog's advanced button.
			if (dialog.applyRequested) {
				dialog.applyRequested = false;

				Import1DDialog lg = dialog;
				lg.batchSource.getSelectedFilePath();
				dialog.importAndPlot(lg.fileName,

						Import1DDialog.xScaleToggle.logButton.isSelected(),
						Import1DDialog.yScaleToggle.logButton.isSelected(),
						Import1DDialog.uncertaintyOption.isSelected(),
						(String)Import1DDialog.independentVarBox.getSelectedItem(),
						lg.panelBuilder.getDelimiterName(),
						Import1DDialog.isStandardIndex(Import1DDialog.independentVarBox.getSelectedIndex())
						);

				dialog.advancedButton.setEnabled(true);
			}

			// Clears earlier data and the apply and read buttons before asking for a file. On
			// failure it shows the error and sets the line count to 0.
			if (dialog.browseRequested) {
				dialog.browseRequested = false;

				dialog.dataPoints = null;
				dialog.plotData = null;

				dialog.showMessage(" ", false);
				dialog.readButton.setEnabled(false);
				dialog.applyButton.setEnabled(false);
				dialog.showMessage("   ", false);

				boolean loaded = dialog.batchSource.openFile("Choose 1D Data File",
									null);

				dialog.importWindow.toFront();

				if (loaded) {
					dialog.loadFile(dialog.batchSource.getSelectedFilePath());
					dialog.readButton.setEnabled(true);
				} else {
					dialog.showMessage(dialog.batchSource.errorMessage, true);
					dialog.linesField.setValue(0.0);
					dialog.linesToRead = 0;
					dialog.linesField.refresh();
				}
			}

			// Apply is enabled only once the lines have been parsed successfully.
			if (dialog.readRequested) {
				dialog.readRequested = false;
				dialog.applyButton.setEnabled(false);

				dialog.dataPoints = null;

				dialog.showMessage(" ", false);

				String filePath = dialog.batchSource.getSelectedFilePath();
				String mapping = dialog.panelBuilder.getDelimiterName();
				boolean flag = Import1DDialog.uncertaintyOption.isSelected();

				Import1DDialog.independentVarBox.getSelectedItem();

				boolean parsed = dialog.parseLines(filePath, mapping, flag);

				if (parsed) {
					dialog.applyButton.setEnabled(true);
				}
			}

			if (dialog.advancedRequested) {
				dialog.showLog("Show advanced plot features.");

				dialog.frame.getPlotPanel().showAdvanced();
				dialog.advancedRequested = false;
			}
		}
    }

	/**
	 * Ends range selection without the "Done" log line, then repaints the image.
	 */
	public final void runCalculationFromBatch() {
		endRangeSelection(false, true);
    }

	/**
	 * Index 1 or 2 returns that custom preset as text. Any other index returns null.
	 */
	public final String getPlotToolText(int which) {
		switch (which) { 
		case 1:
			return c1Settings.toString();
		case 2:
			return c2Settings.toString();
		case 0:
		default:
			return null;
		}
	}

	/**
	 * Aims at about 500 steps across the span and rounds down to 1, 2 or 5 times a power of ten.
	 * Example: a span of 4 gives 0.008, which is magnitude 0.001 with mantissa 8, so the step is
	 * 0.005. A non-positive span is treated as 0.0001 and gives a step of 0.0001.
	 */
	private static double niceStep(double delta) {

		double value;
		SafeLog converter = new SafeLog();

		value = delta / 500.0;

		if (value <= 0) {
			value = 0.0001;
		}

		double magMant = Math.pow(10, Math.floor(converter.safeLog10(value)));

		// Keeps the division below from using a zero or negative magnitude.
		if (magMant <= 0) {
			magMant = 1;
		}

		double mantissa = value/magMant;
		double result = 1;

		if (mantissa >= 5.0) {
			result = 5;
		} else if (mantissa >= 2.0) {
			result = 2;
		}

		// If the rounded step comes out zero or negative, the unrounded value is used instead.
		if ((result = magMant*result) <= 0.0) {
			result = value;
		}

		return result;
    }
	
	@Override
	public final void mouseClicked(MouseEvent e) {}

	/**
	 * Only during range selection: the active mode selects a marker at the press point and the
	 * image panel redraws the markers.
	 */
	@Override
    public final void mousePressed(MouseEvent e) {

		if (e == null) {
			return;
		}

		Point p = e.getPoint();

		if (p == null) {
			return;
		}

		if (this.rangeSelecting) {
			this.activeMode.selectMarkerAt(p, this.rangeSelecting);
			this.b.getImagePanel().showMarkers(this.activeMode);
		}
    }

	@Override
    public final void mouseEntered(MouseEvent e) {}
	@Override
    public final void mouseExited(MouseEvent e) {}
	@Override
    public final void mouseReleased(MouseEvent e) {}
	@Override
    public final void mouseMoved(MouseEvent e) {}

	@Override
    public final void mouseDragged(MouseEvent e) {
		if (e == null) {
			return;
		}

		Point p = e.getPoint();

		if (p == null) {
			return;
		}

		// The flag mirrors the result of the latest drag event only. It is acted on in
		// checkFlags.
		this.recalcPending = this.activeMode.moveSelected(p,
							    this.rangeSelecting);
	}

	/**
	 * Points activeMode at the mode for the current plot type and sets its geometry from the
	 * current variable ranges. activeIndex is the marker to keep selected, and -1 means none. For
	 * an index outside 0 to 8 the previous mode stays active.
	 */
	private void applyRangeMode(int activeIndex) {
		// configure plotting selector for the current plot type
		switch(plotTypeCombo.getSelectedIndex()) {
		case 0:
		case 2:
		case 3:
		case 4:
			activeMode = this.standardMode;
			activeMode.setGeometry(this.xVariable.getMinValue(),
								   this.xVariable.getMaxValue(),
								   this.qVariable.getMinValue(),
								   this.qVariable.getMaxValue(), activeIndex);
			break;
		// Also limits the q squared delta to half the range. Example: a range of 0.01 to 0.25 has
		// a span of 0.24, so a delta of 0.2 is replaced by 0.012.
		case 1:
			activeMode = this.standardMode;
			activeMode.setGeometry(this.xVariable.getMinValue(),
								   this.xVariable.getMaxValue(),
								   this.qVariable.getMinValue(),
								   this.qVariable.getMaxValue(), activeIndex);

			double Chi = Math.abs(chiVariable.getMaxValue() - chiVariable.getMinValue());

			if (Math.abs(chiVariable.getDeltaValue()) > Chi*0.5) {
				chiVariable.setDeltaValue(Chi/20);
			}

			break;
		case 5: // ellipse plot
			// In wide-angle mode this logs a message, ends selection and returns before any
			// markers are shown.
			if (this.b.getSqData().isWaxsMode() == true) {
				this.showRedLog("Ellipse Average Not Implemented in Wide Angle Mode");
				endRangeSelection(false, false);
				return;
			}

			activeMode = this.ellipseMode;

			// Example: min 0.1, max 0.5 and delta 0.3 give 0.3 × 0.1 / 0.5 = 0.06. With a max of 0
			// or less it stays 0, which avoids dividing by zero.
			double minEcc = 0.0;

			if (ellipseVariable.getMaxValue() > 0.0) {
				minEcc = ellipseVariable.getDeltaValue()*ellipseVariable.getMinValue()/ellipseVariable.getMaxValue();
			}

			activeMode.setGeometry(ellipseVariable.getMinValue(),
				ellipseVariable.getMaxValue(), minEcc,
				ellipseVariable.getDeltaValue(), activeIndex);
			break;
    	case 6: case 7: // Qx vs. Qy
				activeMode = this.powderMode;
				
				activeMode.setGeometry(qxVariable.getMinValue(),
						qxVariable.getMaxValue(),
						qyVariable.getMinValue(),
						qyVariable.getMaxValue(),
						activeIndex
						);
				break;
		case 8:
				activeMode = this.poleMode;
				
				activeMode.setGeometry(zVariable.getMinValue(),
						zVariable.getMaxValue(),
						angleVariable.getMinValue(),
						angleVariable.getMaxValue(),
						activeIndex
						);
				break;
		}
	
		activeMode.setSelectedIndex(activeIndex);

		b.getImagePanel().showMarkers(activeMode);
		PlotPanel2 pi = b.getPlotImagePanel();

		pi.beginFit();
	}

	// updates plot data without actually replotting
	public final void updatePlotData() {

		// When fitting is not enabled, it waits until the plot panel is idle and sets hasFit only
		// if the existing plot has more than one point and data. It does not recompute.
		PlotPanel2 pi = this.b.getPlotImagePanel();

		if (!pi.fitEnabled) {
			pi.waitWhileBusy();
			pi.hasFit = false;

			if (!pi.fitEnabled) {
				if (pi.plotSettings.pointCount > 1 && pi.plotData != null) {
					pi.hasFit = true;
				}
			}

			return;
		}

		WaxsSession sqData = this.b.getSqData();

		if (!sqData.fileLoaded) {
			return;
		}

		// The line plot passes its own two controls with the flag true. Every other type passes
		// the plotted control first and the summed control second.
		if (this.plotTypeCombo.getSelectedIndex() == 8) {
			pi.runFit(this.zVariable, this.angleVariable, true);
		} else {
			pi.runFit(this.integrationVariable(), this.independentVariable(), false);
		}
	}

	/**
	 * Recomputes the plot data for the current range settings, e.g. to fill the range bins set
	 * up by the statistics dialog.
	 */
	public final void fitToWindow() {
		updatePlotData();
	}

	/**
	 * Recomputes the plot data, so the lattice lines have a plot to work on.
	 */
	public final void plotInfoText() {
		updatePlotData();
	}

	/**
	 * Returns the control for the variable summed or averaged over, the second one named in the
	 * combo entry. It returns null when no plot type is selected.
	 */
	private ParameterControl independentVariable() {
		// determine settings for independent variable
		switch (plotTypeCombo.getSelectedIndex()) {
		case 0: case 1: case 2:
			return qVariable;
		case 3:
			return xVariable;
		case 4:
			return twoThetaVariable;
		case 5:
			return ellipseVariable;
		case 6:
			return qyVariable;
		case 7:
			return qxVariable;
		case 8:
			return angleVariable;
		}

		return null;
	}

	/**
	 * Returns the control for the plotted variable, the first one named in the combo entry. It
	 * returns null when no plot type is selected.
	 */
	private ParameterControl integrationVariable() {
		// determine settings for integration variable
		switch (plotTypeCombo.getSelectedIndex()) {
		case 0:
			return xVariable;
		case 1:
			return chiVariable;
		case 2:
			return twoThetaVariable;
		case 3:
		case 4:
			return qVariable;
		case 5:
			return sumVariable;
		case 6:
			return qxVariable;
		case 7:
			return qyVariable;
		case 8:
			return zVariable;
		}

		return null;
	}

	/**
	 * With a file loaded, most buttons only set a pending flag. checkFlags does the work and
	 * clears the flag. Any other source, such as the Start button, begins range selection here.
	 */
	@Override
	public final void actionPerformed(ActionEvent actionevent) {

		Object source = actionevent.getSource();
		WaxsSession sqData = this.b.getSqData();

		// Done and Reset act at once. Start, and any other source not listed, starts range
		// selection.
		if (sqData.fileLoaded) {
			if (source == powderButton) {
				alphaRangePending = true;
			} else if (source == poleButton) {
				tauRangePending = true;
			} else if (source == porodButton) {
				betaRangePending = true;
			} else if (source == guinierButton) {
				guinierRangePending = true;
			} else if (source == custom1Button) {
				ellipseRangePending = true;
			} else if (source == custom2Button) {
				customRangePending = true;
			} else if (source == setC1Button) {
				c1RangePending = true;
			} else if (source == setC2Button) {
				c2RangePending = true;
			} else if (source == doneRangeButton) {
				endRangeSelection(true, true);
			} else if (source == resetRangeButton) {
				redrawPlot();
			} else if (source == makePlotButton) {
				makePlotPending = true;
			} else if (source == advancedButton) {
				advancedRequested = true;
			} else {
				startRangeSelection();
			}

			return;
		} 

		// Without an image file, only Make Plot and Advanced work, and only when the plot already
		// holds at least two points. Every other button logs that it is not available.
		PlotPanel2 pi = this.b.getPlotImagePanel();

		if (pi.pointCount < 2) {
			showRedLog("No data loaded!");
		} else if (source == makePlotButton) {
			makePlotPending = true;
		} else if (source == advancedButton) {
			advancedRequested = true;
		} else {
			showRedLog("This option not implemented for imported data");
		}
	}

	/**
	 * Does nothing once cleanup has run. Otherwise it forces the ranges to be recomputed from the
	 * data, then brings the related ranges in line.
	 */
	public final void redrawPlot() {
		if (notified) {
			return;
		}

		updateVariableRanges(true);
		syncRangeFromVariables();

		PlotPanel2 pi = b.getPlotImagePanel();

		pi.beginFit();
	}

	/**
	 * Empties the 1-D plot, e.g. after a calibration reset.
	 */
	public final void clear() {
		PlotPanel2 pi = b.getPlotImagePanel();

		pi.beginFit();
		pi.dataLoaded = false;
		pi.setLines(null, null);
		pi.repaintPlot();
	}

	/**
	 * Recalculates while keeping the plot panel's current showFit setting.
	 */
	public final void updatePlot() {
		PlotPanel2 pi = this.b.getPlotImagePanel();
		runCalculation(pi.showFit);
	}

	public final void showAdvanced() {
		ensureCalculator();
	
		calculator.show();
    }

	/**
	 * The first call builds the dialog and seeds it with the saved marker size, marker type and
	 * line width. Later calls do nothing.
	 */
	void ensureCalculator() {
		if (!calculatorReady) {
			calculator = new PlotOptionsDialog(b, this);

			RegistrationDialog reg = new RegistrationDialog();

			calculator.setMarkerSizeIndex(reg.getMarkerSize());
			calculator.setMarkerTypeIndex(reg.getMarkerType());
			calculator.setLineWidth(reg.getLinewidth());
			calculatorReady = true;
		}
	}

	/**
	 * The fields are shown before the listeners are added. Markers start with none selected.
	 */
	private void startRangeSelection() {
		this.enterRangeMode();

		this.showLog("Type in boxes or drag corners to set plot range, then click DONE");
		this.rangeSelecting = true;
		this.b.getImagePanel().addMouseListener(this);
		this.b.getImagePanel().addMouseMotionListener(this);
		this.applyRangeMode(-1);
	}

	/**
	 * Undoes startRangeSelection: hides the variable fields, clears the markers and their
	 * selection, and removes the mouse listeners. clear adds a log line and broadcast repaints the
	 * image.
	 */
	private void endRangeSelection(boolean clear, boolean broadcast) {
		this.setVariables(null, null, false);

		if (clear) {
			this.showLog("Done setting plot range");
		}

		this.b.getImagePanel().clearMarkers();
		this.activeMode.setSelectedIndex(-1);
		this.rangeSelecting = false;
		this.b.getImagePanel().removeMouseListener(this);
		this.b.getImagePanel().removeMouseMotionListener(this);

		if (broadcast) {
			this.b.getImagePanel().repaintImage();
		}
	}

	public final void refreshPlot() {
		runCalculation(false);
	}

	/**
	 * Fills the plot data only when the plot panel has no fit yet. It records the PLOT command in
	 * the batch log, then redraws with the current axis and sum choices and shows the total sum.
	 */
	private void runCalculation(boolean fitFlag) {
		this.showLog("Calculating Plot");

		PlotPanel2 pi = this.b.getPlotImagePanel();

		if (!pi.hasFit) {
			updatePlotData();
		}

		String label;

		if ((label = this.buildPlotDescription(false)) != null) {
			this.b.writeToBatch(label);
		}

		// redraw plot
		this.b.getPlotImagePanel()
			.refreshPlot(logXBox.logButton.isSelected(),
					logYBox.logButton.isSelected(),
					this.sumRadio.isSelected(),
					fitFlag,
					true
					);

		this.rangeResultField.setValue(this.b.getPlotImagePanel().plotSettings.totalSum);
		this.reduceControl.rangeChanged = true;

		this.showLog("Plot Calculation Done");
	}

	/**
	 * The short form is PLOT followed by space-separated values: the log X, log Y and sum flags,
	 * then label, min, max and step for the plotted variable and for the summed variable, then the
	 * intensity index. The verbose form puts each item on its own labelled line. It returns null
	 * when no plot type is selected or a control is null.
	 */
	public final String buildPlotDescription(boolean verbose) {
		String separator = " ";
		NumberFormatter formatter = new NumberFormatter(3);
		String plotLabel = "PLOT ";
		String xLogLabel = "";
		String yLogLabel = "";
		String sumLabel = "";
		String intLabel = "";
		String avgLabel = "";
		String fromLabel = " ";
		String toLabel = " ";
		String stepLabel = " ";
		String powerLabel = " ";

		if (verbose) {
			plotLabel = "Plotting Parameters:  ";
			xLogLabel = "\n    Logarithmic X-axis = ";
			yLogLabel = "\n    Logarithmic Y-axis = ";
			sumLabel = "\n    Summation of points = ";
			intLabel = "\n    Ind. Variable = ";
			avgLabel = "\n    Summing over  = ";
			fromLabel = " from ";
			toLabel = " to ";
			stepLabel = " in steps of ";
			powerLabel = "\n    Intensity Exponent =";
		}

		try {
			ParameterControl plotParam2 = this.integrationVariable();
			ParameterControl plotParam = this.independentVariable();

			if (plotParam2 == null
			    || plotParam == null) {
				return null;
			}

			String description = plotLabel
				+ xLogLabel + logXBox.logButton.isSelected() + separator
				+ yLogLabel + logYBox.logButton.isSelected() + separator
				+ sumLabel + sumRadio.isSelected() + separator
				+ intLabel + plotParam2.label + fromLabel
				+ formatter.format(plotParam2.getMinValue()) + toLabel
				+ formatter.format(plotParam2.getMaxValue()) + stepLabel
				+ formatter.format(plotParam2.getDeltaValue()) + separator
				+ avgLabel + plotParam.label + fromLabel
				+ formatter.format(plotParam.getMinValue()) + toLabel
				+ formatter.format(plotParam.getMaxValue()) + stepLabel
				+ formatter.format(plotParam.getDeltaValue()) + separator
				+ powerLabel + getIntegrationIndex();

			return description;
		} catch (NullPointerException e) { }

		return null;
	}

	/**
	 * Shows the variable fields for the current type, but only when the image panel has an image.
	 * The ellipse and line plots also show the second row's delta field.
	 */
	private void enterRangeMode() {
		if (b.getImagePanel().hasImage()) {
			// set variable text fields to the current image panel settings

			if (this.plotTypeCombo.getSelectedIndex() == 8) { // line plot
				setVariables(zVariable, angleVariable, true);
			} else if (this.plotTypeCombo.getSelectedIndex() == 5) { // ellipse plot
				setVariables(this.integrationVariable(), this.independentVariable(), true);
			} else {
				setVariables(this.integrationVariable(), this.independentVariable(), false);
			}
		} else {
			showRedLog("No data loaded!");
		}
	}

	/**
	 * Maps the x and y type names to a combo index, then applies the intensity, the ranges and,
	 * when recalc is set, a new plot. Changing the combo fires itemStateChanged, which starts
	 * range selection if the index differs from plotIndex.
	 */
	void applyPresetState(boolean logXValue, boolean logYValue,
						  boolean showFit, String xVariableName, double xMin, double xMax, double xDelta,
						  String yVariableName, double yMin, double yMax, double yDelta, int intensityExp,
						  boolean recalc) {
		this.b.getPlotImagePanel().beginFit();
		this.setLogAxes(logXValue, logYValue);
		setSumRadio(showFit);

		// determine plot type from variables, then change panel mode
		if (xVariableName.equals(ParameterControl.Q_TYPE)
			&& yVariableName.equals(ParameterControl.CHI_TYPE)) { //q vs. chi
			plotTypeCombo.setSelectedIndex(0);
		} else if (xVariableName.equals(ParameterControl.Q2_TYPE)
			&& yVariableName.equals(ParameterControl.CHI_TYPE)) { // q2 vs. chi
			plotTypeCombo.setSelectedIndex(1);
		} else if (xVariableName.equals(ParameterControl.CHI_TYPE)
			&& yVariableName.equals(ParameterControl.Q_TYPE)) { //chi vs. q
			plotTypeCombo.setSelectedIndex(3);
		} else if (xVariableName.equals(ParameterControl.TTHETA_TYPE)
			&& yVariableName.equals(ParameterControl.CHI_TYPE)) { //2theta vs. chi
			plotTypeCombo.setSelectedIndex(2);
		} else if (xVariableName.equals(ParameterControl.CHI_TYPE)
						   && yVariableName.equals(ParameterControl.TTHETA_TYPE)) { // chi vs. 2theta
			plotTypeCombo.setSelectedIndex(4);
		} else if (xVariableName.equals(ParameterControl.CHI_TYPE)
						   && yVariableName.equals(ParameterControl.ELLIPSE_TYPE)) { // chi vs. ellipse
			plotTypeCombo.setSelectedIndex(5);
		} else if (xVariableName.equals(ParameterControl.CHI360_TYPE)
						   && yVariableName.equals(ParameterControl.ELLIPSE_TYPE)) { // chi vs. ellipse
			plotTypeCombo.setSelectedIndex(5);
		} else if (xVariableName.equals(ParameterControl.QX_TYPE)
				&& yVariableName.equals(ParameterControl.QY_TYPE)) { // qx vs. qy
			plotTypeCombo.setSelectedIndex(6);
		} else if (xVariableName.equals(ParameterControl.QY_TYPE)
				&& yVariableName.equals(ParameterControl.QX_TYPE)) { // qy vs. qx
			plotTypeCombo.setSelectedIndex(7);
		} else if (xVariableName.equals(ParameterControl.LINEX_TYPE)
				&& yVariableName.equals(ParameterControl.LINEY_TYPE)) {	
			plotTypeCombo.setSelectedIndex(8);
		} else {
			showRedLog("Unknown Combination:  Independent = " + xVariableName + " Integration = " + yVariableName);
			return;
		}

		setIntensityIndex(intensityExp);
		this.enterRangeMode();

		// Stops as soon as one axis name is unknown. In that case the related ranges are not
		// brought in line and nothing is recalculated.
		if (!this.applyVariableRange(xVariableName, xMin, xMax, xDelta, true, recalc)) {
			return;
		}

		if (!this.applyVariableRange(yVariableName, yMin, yMax, yDelta, false, recalc)) {
			return;
		}

		this.syncRangeFromVariables();

		// calculate and draw new plot
		if (recalc) {
			this.runCalculation(false);
		}
	}

	public final void recalculateNow() {
		this.runCalculation(false);
	}

	private void setSumRadio(boolean showFit) {
		// set summation or average radio buttons
		if (showFit) {
			sumRadio.setSelected(true);
		} else {
			averageRadio.setSelected(true);
		}
	}

	public final void setPlotLimit(String axis, double low, double high, double tick) {
		this.b.getPlotImagePanel().setAxisRange(axis, low, high, tick);
	}

	public final void setXAxisName(String text) {
		this.b.getPlotImagePanel().setXAxisName(text);
		this.b.getPlotImagePanel().repaintPlot();
	}

	public final void setYAxisName(String text) {
		this.b.getPlotImagePanel().setYAxisName(text);
		this.b.getPlotImagePanel().repaintPlot();
	}

	/**
	 * Sets min and max on the control for the named type. The delta is written only when recalc is
	 * set and the axis is the plotted one, or the second axis is LINEY or ELLIPSE. For example, a
	 * CHI second axis keeps its delta.
	 */
	private boolean applyVariableRange(String axis, double min, double max, double delta,
									   boolean isIndependent, boolean recalc) {
		ParameterControl p;

		if (axis.equals(ParameterControl.Q_TYPE)) {
			p = this.xVariable;
		} else if (axis.equals(ParameterControl.Q2_TYPE)) {
			p = this.chiVariable;
		} else if (axis.equals(ParameterControl.CHI_TYPE)) {
			p = this.qVariable;
		} else if (axis.equals(ParameterControl.TTHETA_TYPE)) {
			p = this.twoThetaVariable;
		} else if (axis.equals(ParameterControl.QX_TYPE)) {
			p = this.qxVariable;
		} else if (axis.equals(ParameterControl.QY_TYPE)) {
			p = this.qyVariable;
		} else if (axis.equals(ParameterControl.LINEX_TYPE)) {
			p = this.zVariable;
		} else if (axis.equals(ParameterControl.LINEY_TYPE)) {
			p = this.angleVariable;
		} else if (axis.equals(ParameterControl.ELLIPSE_TYPE)) {
			p = this.ellipseVariable;
		} else if (axis.equals(ParameterControl.CHI360_TYPE)) {
			p = this.sumVariable;
		} else {
			this.showRedLog("Unknown variable " + axis);
			return(false);
		}

		p.setMinValue(min);
		p.setMaxValue(max);

		if (recalc && (isIndependent
					   || axis.equals(ParameterControl.LINEY_TYPE)
					   || axis.equals(ParameterControl.ELLIPSE_TYPE))) {
			p.setDeltaValue(delta);
		}

		return(true);
	}

	/**
	 * Keeps startReduce on the Swing event thread. From any other thread it queues a
	 * MessageDispatchTask instead.
	 */
	public final void loadFromFile(FileDialogHelper helper) {
		if (EventQueue.isDispatchThread()) {
			startReduce(helper);
		} else {
			SwingUtilities.invokeLater(new MessageDispatchTask(this, helper));
		}
	}

	/**
	 * Closes any earlier import dialog before replacing it, so only one is held at a time.
	 */
	void startReduce(FileDialogHelper helper) {

		if (advancedWindow != null) {
			advancedWindow.closeWindow();
		}

		advancedWindow = new Import1DDialog(b, helper);
	}
	
	/**
	 * Exports only when the plot holds at least two points. The message returned by the exporter
	 * is logged.
	 */
	public final void exportPlot(String baseName, String note, String extension) {
		PlotPanel2 plot_2d = this.b.getPlotImagePanel();

		String message;

		if (plot_2d.pointCount < 2) {
			message = "No data loaded!";
		} else {
			message = plot_2d.getExporter().exportFile(baseName, note, extension);
		}

		showLog(message);
	}

	/**
	 * Checks dataLoaded instead of the point count, and uses the item selected in
	 * ExportOptions.anodeBox as the extension.
	 */
	public final void exportPlot(String baseName, String note) {
		PlotPanel2 plot_2d = this.b.getPlotImagePanel();

		String message;
		if (!plot_2d.dataLoaded) {
			message = "No data loaded!";
		} else {
			ExportOptions e = plot_2d.getExporter();
			message = e.exportFile(baseName, note,
				      (String)ExportOptions.anodeBox.getItemAt(
					      ExportOptions.anodeBox.getSelectedIndex()));
		}

		showLog(message);
	}

	public final void savePlot(String baseName, String note) {
		PlotPanel2 plot_2d = this.b.getPlotImagePanel();

		showLog(plot_2d.getExporter().savePlotWithOptions(baseName, note));
	}

	public final void savePlotText(String baseName) {
		PlotPanel2 plot_2d = this.b.getPlotImagePanel();

		showLog(plot_2d.getExporter().savePlotTo(baseName));
	}

	public final String getDelimiterName() {
		return b.getPlotImagePanel().getTertiaryExport();
	}

	/**
	 * Creates the dialog if needed and resets it. It marks both custom presets as modified, sets
	 * plotIndex to 0 without touching the combo, and selects averaging.
	 */
	public final void clearData() {
		ensureCalculator();
		calculator.resetDefaults();

		AutoRange customOne;

		customOne = c1Settings;
		customOne.modified = true;
		customOne = c2Settings;
		customOne.modified = true;
		this.plotIndex = 0;
		setSumRadio(false);
	}

	@Override
	public final void notifyParent() {
		syncRangeFromVariables();
		this.b.notifyParent();
	}

	/**
	 * Enables the controls only when an image file is loaded. Ranges are recomputed only if the
	 * data size or mode changed, and markers are refreshed during range selection.
	 */
	public final void resetPanel() {
		WaxsSession sqData = b.getSqData();

		if (sqData.fileLoaded) {
			setControlsEnabled(true);
			this.cleaned = true;
		}

		updateVariableRanges(false);
		b.getPlotImagePanel().onSqDataChanged();

		if (rangeSelecting) {
			applyRangeMode(-1);
		}

		b.getPlotImagePanel().beginFit();

		// Copies the data's wavelength into an open import dialog.
		if (advancedWindow != null) {
			Import1DDialog dialog = advancedWindow;
			WaxsSession e = dialog.frame.getSqData();
			dialog.wavelengthField.setValue(e.getLambda());
		}
	}

	/**
	 * A changed point count (when above zero), a change in wide-angle mode, or forceUpdate resets
	 * every range from the data. Otherwise only the display scales change. Example: a q range of
	 * 0.5 gives scale 0.7 for q and 0.35 for q squared.
	 */
	private void updateVariableRanges(boolean forceUpdate) {
		if (notified) {
			return;
		}

		WaxsSession e = b.getSqData();

		int sqPtCount = e.getSize();

		if (lastPointCount != sqPtCount && sqPtCount > 0) {
			forceUpdate = true;
		}

		if (sqDataFlag != e.isWaxsMode()) {
			forceUpdate = true;
		}

		if (forceUpdate) {
			lastPointCount = sqPtCount;
			sqDataFlag = e.isWaxsMode();

			double[] qRange = e.getRadiusRange();
			double[] qSqrRange = { qRange[0]*qRange[0], qRange[1]*qRange[1] };

			xVariable.setRangeFromArray(qRange);
			ellipseVariable.setRangeFromArray(qRange);
			// Sets the ellipse delta to a point 20% of the way from the q minimum to the maximum.
			// Example: 0.1 to 0.6 gives 0.08 + 0.12 = 0.2.
			ellipseVariable.setDeltaValue((0.8*qRange[0] + 0.2*qRange[1]));
			chiVariable.setRangeFromData(qSqrRange, 0.1, 0.5, 100);
			twoThetaVariable.setRangeFromArray(e.getAngleRange());
			qxVariable.setRangeFromArray(e.getXRange());
			qyVariable.setRangeFromArray(e.getYRange());

			// Evaluated as (not valid at 0,0 and not flat) or wide-angle. In that case the angular
			// range is built around the chi at the middle point minus 180 degrees. Otherwise it is
			// fixed at 10 to 170 in steps of 2.5.
			if (!e.isValidPoint(0, 0) && !e.isFlatDetector()
				|| b.getSqData().isWaxsMode()) {

				// Example: 1000 points give the point (500, 500).
				double halfCount = sqPtCount/2.0;
				double theta = Math.toDegrees(e.pointToChi(new Point2D.Double(halfCount, halfCount))) - 180.0;
				
				qVariable.setRangeFromArray(e.getAngleRangeFrom(theta));
			} else {
				qVariable.setRange(10, 170);
				qVariable.setDeltaValue(2.5);
			}
		} else {
			// reset scales for determining number of digists to display
			double minScale = this.b.getSqData().getQRange();
			xVariable.setScale(minScale*1.4);
			ellipseVariable.setScale(minScale*1.4);
			chiVariable.setScale(minScale*1.4*minScale);
			twoThetaVariable.setScale(1.4*b.getSqData().getTwoThetaRange());
			qxVariable.setScale(b.getSqData().getQRange());
			qyVariable.setScale(b.getSqData().getQRange());
		}

		// Set on every call, whichever branch ran above.
		zVariable.setScale(sqPtCount);
		angleVariable.setScale(sqPtCount);
	}

	/**
	 * Derives the q, q squared and 2theta ranges from the one the current type edits. Example for
	 * type 1: a q squared range of 0.04 to 0.25 gives q from 0.2 to 0.5. Other types write back
	 * their values unchanged. Markers are refreshed during range selection.
	 */
	private void syncRangeFromVariables() {
		double minX = xVariable.getMinValue();
		double maxX = xVariable.getMaxValue();
		double minY = chiVariable.getMinValue();
		double maxY = chiVariable.getMaxValue();
		double minZ = twoThetaVariable.getMinValue();
		double maxZ = twoThetaVariable.getMaxValue();

		switch (plotTypeCombo.getSelectedIndex()) {
		case 0: case 3:
			minY = minX*minX;
			maxY = maxX*maxX;

			minZ = b.getSqData().pixelToQ(minX);
			maxZ = b.getSqData().pixelToQ(maxX);
			break;
		case 1:
			// Uses abs, so a negative q squared limit still gives a real square root.
			minX = Math.sqrt(Math.abs(minY));
			maxX = Math.sqrt(Math.abs(maxY));

			minZ = b.getSqData().pixelToQ(minX);
			maxZ = b.getSqData().pixelToQ(maxX);
			break;
		case 2: case 4:
			minX = b.getSqData().pixelToTwoTheta(minZ);
			maxX = b.getSqData().pixelToTwoTheta(maxZ);
			minY = minX*minX;
			maxY = maxX*maxX;
			break;
		}

		xVariable.setMinValue(minX);
		xVariable.setMaxValue(maxX);
		chiVariable.setMinValue(minY);
		chiVariable.setMaxValue(maxY);
		twoThetaVariable.setMinValue(minZ);
		twoThetaVariable.setMaxValue(maxZ);

		if (rangeSelecting) {
			applyRangeMode(activeMode.getSelectedIndex());
		}
	} 

	/**
	 * Trims the word and compares it with the first ten CHOICES entries. The word must be
	 * non-null.
	 */
	public static boolean isKnownKeyword(String word) {
		String token = word.trim();
		
		for (int i = 0; i < 10; i++) {
			if (token.equals(ParameterControl.CHOICES[i])) {
				return(true);
			}
		}

		return(false);
	}

	/**
	 * Runs once, guarded by notified, which redrawPlot and updateVariableRanges also check. It
	 * removes the layout and listeners, disposes the controls and the dialog, closes the import
	 * dialog and drops references.
	 */
	@Override
	public final void cleanup() {
		if (notified) {
			return;
		}

		notified = true;

		this.removeAll();
		this.variablePanel.removeAll();
		this.variablePanel = null;
		this.advancedPanel.removeAll();
		this.advancedPanel = null;
		this.limitsPanel.removeAll();
		this.limitsPanel = null;
		this.appearancePanel.removeAll();
		this.appearancePanel = null;
		this.integrationPanel.removeAll();
		this.integrationPanel = null;
		this.axisPanel.removeAll();
		this.axisPanel = null;
		this.presetPanel.removeAll();
		this.presetPanel = null;

		// remove listeners
		if (plotTypeCombo != null) {
			plotTypeCombo.removeItemListener(this);
		}

		if (startRangeButton != null) {
			startRangeButton.removeActionListener(this);
		}

		if (doneRangeButton != null) {
			doneRangeButton.removeActionListener(this);
		}

		if (resetRangeButton != null) {
			resetRangeButton.removeActionListener(this);
		}

		if (makePlotButton != null) {
			makePlotButton.removeActionListener(this);
		}

		if (powderButton != null) {
			powderButton.removeActionListener(this);
		}

		if (poleButton != null) {
			poleButton.removeActionListener(this);
		}

		if (custom1Button != null) {
			custom1Button.removeActionListener(this);
		}

		if (custom2Button != null) {
			custom2Button.removeActionListener(this);
		}

		if (porodButton != null) {
			porodButton.removeActionListener(this);
		}

		if (guinierButton != null) {
			guinierButton.removeActionListener(this);
		}

		if (setC1Button != null) {
			setC1Button.removeActionListener(this);
		}

		if (setC2Button != null) {
			setC2Button.removeActionListener(this);
		}

		b.getImagePanel().removeMouseListener(this);
		b.getImagePanel().removeMouseMotionListener(this);

		if (calculator != null) {
			calculator.dispose();
		}

		// release parameter controls
		if (this.xVariable != null) {
			this.xVariable.dispose();
		}

		if (this.chiVariable != null) {
			this.chiVariable.dispose();
		}

		if (this.twoThetaVariable != null) {
			this.twoThetaVariable.dispose();
		}

		if (this.qVariable != null) {
			this.qVariable.dispose();
		}

		if (this.qxVariable != null) {
			this.qxVariable.dispose();
		}

		if (this.qyVariable != null) {
			this.qyVariable.dispose();
		}

		if (this.angleVariable != null) {
			this.angleVariable.dispose();
		}

		if (this.zVariable != null) {
			this.zVariable.dispose();
		}

		if (this.ellipseVariable != null) {
			this.ellipseVariable.dispose();
		}

		if (this.sumVariable != null) {
			this.sumVariable.dispose();
		}

		// The lattice controller is reset only if it is not already marked dirty, so a second
		// cleanup path does not reset it again.
		if (reduceControl != null && !reduceControl.dirty) {
			LatticeLinesController latController = reduceControl;

			latController.dirty = true;

			if (latController.latticeCombo != null) {
				latController.latticeCombo.removeItemListener(latController);
			}

			latController.reset();
			latController.frame = null;
		} 

		if (advancedWindow != null) {
			advancedWindow.closeWindow();
		}

		b = null;
		xVariable = null;
		chiVariable = null;
		twoThetaVariable = null;
		qVariable = null;
		qxVariable = null;
		qyVariable = null;
		angleVariable = null;
		zVariable = null;
		ellipseVariable = null;
		sumVariable = null;

		alphaLimits = null;
		tauLimits = null;
		betaLimits = null;

		gammaLimits = null;
		c1Settings = null;
		c2Settings = null;

		reduceControl = null;
		advancedWindow = null;
		calculator = null;
    }
}

/*
 * Builds and drives the advanced plot options panel: check boxes, combo boxes and number fields go
 * into the content pane of the data frame's advanced-features window, with X and Y axis range
 * panels below them. Line width, font size and the two polarization weights are mirrored in fields
 * that focusLost updates only after a range check. The Apply and Restore buttons only raise flags;
 * commit() later consumes them, resetting defaults if asked, and applyChanges() then copies each
 * option widget's setting onto the PlotPanel2, logs a matching batch command and redraws. The
 * index setters and their batch-named aliases only move widgets, while setMarkerSize and
 * applyChanges write to the plot panel. dispose() detaches listeners and drops references, after
 * which focusLost and commit return at once.
 */
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JCheckBox;

/**
 * Serves as its own listener: actionPerformed reacts to the three buttons and focusLost validates
 * the number fields.
 */
public final class PlotOptionsDialog implements ActionListener, FocusListener {

	/**
	 * Outer grid placed in the frame's content pane; it holds optionsGrid, the buttons, the red
	 * separator bars and both axis panels, and is emptied and nulled by dispose.
	 */
	private GridPanel layout;

	// Containers
	private Container contentPane;

	// Frames
	private DataWindow featuresFrame;
	private dataFrame dataFrame;

	// Buttons
	private TooltipButton doneButton;
	private TooltipButton restoreButton;
	private TooltipButton applyButton;

	// Check boxes
	JCheckBox antialiasBox;
	JCheckBox showCursorBox;
	JCheckBox showTextBox;
	JCheckBox showErrorBarsBox;
	JCheckBox sinThetaBox;
	JCheckBox sinTwoThetaBox;

	// Button-dependent variables
	private boolean applyPending = false;
	/**
	 * Like applyPending, set only by a button click in actionPerformed and cleared by commit(),
	 * which turns a pending restore into resetDefaults() followed by an apply.
	 */
	private boolean restorePending = false;

	// Comboboxes
	ValueComboBox markerSizeBox;
	ValueComboBox markerTypeBox;
	ValueComboBox intensityExponentBox;
	/**
	 * Parallel to markerSizeValues: the name at index i labels the value at index i, so both
	 * arrays must keep the same length (11) and the same order.
	 */
	private final static String[] markerSizeNames = { "Auto", "Line Only",
			"1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0", "4.5", "5.0" };
	/**
	 * Written to the plot's lineOffset by setMarkerSize: 0.0 for "Auto", -1.0 for "Line Only",
	 * otherwise the size shown, e.g. index 5 gives 2.5.
	 */
	private final static double[] markerSizeValues = { 0.0, -1.0, 1.0, 1.5,
			2.0, 2.5, 3.0, 3.5, 4.0, 4.5, 5.0 };
	private ValueComboBox fontBox;
	private int fontIndex = 0;

	// Font size
	int fontSize = 0;

	private PlotPanel plotPanel;

	// Text fields
	private FormattedNumberField lineWidthField;
	private FormattedNumberField polarizationAField;
	private FormattedNumberField polarizationBField;
	private FormattedNumberField fontSizeField;

	// Variables
	private double polarizationA = 1.0;
	/**
	 * Last accepted polarization weights, starting at A = 1 and B = 0; applyChanges copies these,
	 * not the field text, to the plot.
	 */
	private double polarizationB = 0.0;
	/**
	 * Last accepted line width; the constructor reaches it as this.lineWidth because a local
	 * String there has the same name.
	 */
	double lineWidth = 1.0;

	// Grid options
	ValueComboBox gridTypeBox;
	/**
	 * The selected grid index is stored as the plot's lineStyle, and findGridTypeIndex maps a name
	 * back to it, e.g. "fine" gives 2.
	 */
	private final static String[] gridTypeNames = { "None", "Coarse", "Fine" };
	ValueComboBox gridColorBox;

	// Axes
	private AxisRangePanel xAxisPanel;
	private AxisRangePanel yAxisPanel;

	// Sub layouts
	private GridPanel optionsGrid;

	//Flags
	private boolean disposed = false;

	/**
	 * Needs dataFrame to already provide its advanced-features window and plot image panel, since
	 * their content pane, default font and colour list are read while building.
	 */
	public PlotOptionsDialog(dataFrame theDataFrame, PlotPanel thePlotPanel) {
		dataFrame = theDataFrame;
		featuresFrame = dataFrame.getAdvancedPlotFeaturesFrame();
		contentPane = featuresFrame.getContentPane();

		// Layout
		layout = new GridPanel();
		layout.setBounds(0, 0, 770, 540);
		layout.setFill(GridBagConstraints.HORIZONTAL);
		layout.setWeight(1, 0.1);

		plotPanel = thePlotPanel;
		final int edge = 2;
		layout.setInsets(new Insets(edge, edge, edge, edge));

		// Options panel
		optionsGrid = new GridPanel(1, 0.1, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);

		// Leading spacer
		layout.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 0, 0, 1);

		final Font font = FontSet.plainFontSmall;

		// Antialias
		final String antialias = "Antialias";
		antialiasBox = new JCheckBox(antialias);
		antialiasBox.setFont(FontSet.plainFontMedium);
		antialiasBox.setToolTipText("Turn on to reduce aliasing in plot (SLOW !)");
		optionsGrid.addComponentAtPositionAndWidth(antialiasBox, 0, 0, 1);
		new InfoPopupMenu(antialiasBox, antialias, "cm_antialias.html");

		// Show cursor
		final String showCursor = new String("Show Cursor");
		showCursorBox = new JCheckBox(showCursor, true);
		showCursorBox.setFont(FontSet.plainFontMedium);
		showCursorBox.setToolTipText("If checked, cursor shown on plot");
		optionsGrid.addComponentAtPositionAndWidth(showCursorBox, 1, 0, 1);
		new InfoPopupMenu(showCursorBox, showCursor, "cm_showcursor.html");

		// Show text
		final String showText = new String("Show Text");
		showTextBox = new JCheckBox(showText, true);
		showTextBox.setFont(FontSet.plainFontMedium);
		showTextBox.setToolTipText("If checked, text shown in upper right corner");
		optionsGrid.addComponentAtPositionAndWidth(showTextBox, 2, 0, 1);
		new InfoPopupMenu(showTextBox, showText, "cm_showtext.html");

		// Show error bars
		final String showErrorBars = new String("Show Error Bars");
		showErrorBarsBox = new JCheckBox(showErrorBars, false);
		showErrorBarsBox.setFont(FontSet.plainFontMedium);
		showErrorBarsBox.setToolTipText("If checked, text shown in upper right corner");
		optionsGrid.addComponentAtPositionAndWidth(showErrorBarsBox, 3, 0, 1);
		new InfoPopupMenu(showErrorBarsBox, showErrorBars, "cm_showeb.html");

		// Option: Multiply by X^n
		final GridPanel intenExp = new GridPanel(0.1, 0.1, GridBagConstraints.NONE,
				GridBagConstraints.WEST);
		final String xnMultjTip = new String("Multiply by X^n");
		final String xnPowTip = new String("Multiply plotted intensity by independent variable to the power n");
		final StyledLabel intenExpLab = new StyledLabel(
				xnMultjTip + ", n = ", xnPowTip);
		intenExp.addComponentAtPositionAndWidth(intenExpLab, 0, 0, 1);
		new InfoPopupMenu(intenExpLab, xnMultjTip, "cm_xnmult.html");
		intenExp.setWeight(1, 0.1);

		// The selected index itself, not the item text, becomes powerExponent in applyChanges and
		// is logged by SETINTENSITYEXPONENT.
		intensityExponentBox = new ValueComboBox(0, 4);
		// Must follow creation of the box, because the setter bounds-checks against its item
		// count.
		setIntensityExponentIndex(0);

		intenExp.addComponentAtPositionAndWidth(intensityExponentBox, 1, 0, 1);

		optionsGrid.addComponentAtPositionAndWidth(intenExp, 0, 1, 2);

		optionsGrid.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 2, 1, 1);

		// Line Width
		final GridPanel lineWidthPanel = new GridPanel(0.1, 0.1, GridBagConstraints.NONE,
				GridBagConstraints.WEST);
		final String lineWidthTip = new String("Set line width, 0.1 <= w <= 10");
		// This local String shadows the lineWidth field, which is why the field below is built
		// from this.lineWidth.
		final String lineWidth = new String("Line width");
		final StyledLabel l_lineWidth = new StyledLabel(lineWidth + " = ", lineWidthTip);
		lineWidthPanel.addComponentAtPositionAndWidth(l_lineWidth, 0, 0, 1);
		lineWidthPanel.setWeight(1, 0.1);
		// The menu is kept so the number field can share it through addMouseListener; other shared
		// menus below follow the same pattern.
		final InfoPopupMenu widthPop = new InfoPopupMenu(l_lineWidth, lineWidth, "cm_linewidth.html");
		lineWidthField = new FormattedNumberField(this.lineWidth, 1, lineWidthTip, "10.00");
		lineWidthField.addMouseListener(widthPop);
		// The line width field has no action listener, so its value is checked and stored only
		// when it loses focus.
		lineWidthField.addFocusListener(this);
		lineWidthPanel.addComponentAtPositionAndWidth(lineWidthField, 1, 0, 1);
		optionsGrid.addComponentAtPositionAndWidth(lineWidthPanel, 3, 1, 2);

		optionsGrid.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 5, 1, 1);

		// Polarization correction
		final GridPanel polarity = new GridPanel(0.1, 0.1, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);
		final String divTip = new String("Divide by A + B(cos^2 2theta)");
		final String weightATip = new String("A = ");
		final String weightAllTip = new String("Polarization correction");
		final StyledLabel divLab = new StyledLabel(divTip, weightAllTip);
		polarity.addComponentAtPositionAndWidth(divLab, 0, 0, 1);
		final InfoPopupMenu polaryMenu = new InfoPopupMenu(divLab, divTip,
				"cm_polarization.html");
		final StyledLabel wAtLab = new StyledLabel(weightATip, weightAllTip);
		polarity.addComponentAtPositionAndWidth(wAtLab, 1, 0, 1);
		wAtLab.addMouseListener(polaryMenu);
		// focusLost ignores events from this label, since it matches none of the four fields it
		// tests.
		wAtLab.addFocusListener(this);
		polarity.setWeight(1, 0.1);
		polarizationAField = new FormattedNumberField(1.0, 1, divTip, "1.00");
		// Action events from the weight fields reach actionPerformed, which acts only on the
		// buttons; their values are taken up in focusLost.
		polarizationAField.addActionListener(this);
		polarity.addComponentAtPositionAndWidth(polarizationAField, 2, 0, 1);
		polarizationAField.addMouseListener(polaryMenu);
		polarizationAField.addFocusListener(this);
		polarity.setWeight(0.1, 0.1);
		polarity.setAnchor(GridBagConstraints.EAST);
		final String weightBTip = new String("B = ");
		final StyledLabel wBtLab = new StyledLabel(weightBTip, weightAllTip);
		wBtLab.addMouseListener(polaryMenu);
		polarity.addComponentAtPositionAndWidth(wBtLab, 1, 1, 1);
		polarity.setAnchor(GridBagConstraints.WEST);
		polarizationBField = new FormattedNumberField(0.0, 1, weightBTip, "1.00");
		polarizationBField.addActionListener(this);
		polarity.addComponentAtPositionAndWidth(polarizationBField, 2, 1, 1);
		polarizationBField.addMouseListener(polaryMenu);
		polarizationBField.addFocusListener(this);
		optionsGrid.addComponentAtPositionAndWidth(polarity, 0, 2, 2);

		optionsGrid.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 2, 2, 1);

		// Lorentz factor
		final GridPanel lorentzPanel = new GridPanel(0.1, 0.1, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);
		final String multTip = new String("Multiply by ");
		final String intenTip = new String("intensities ");
		final String sinThetaTip = new String(" sin(theta)");
		final String sinTwoThetaTip = new String(" sin(2 theta)");

		String question = multTip + sinThetaTip;
		sinThetaBox = new JCheckBox(question, false);
		sinThetaBox.setFont(FontSet.plainFontMedium);
		sinThetaBox.setToolTipText(multTip + intenTip + sinThetaTip);
		lorentzPanel.addComponentAtPositionAndWidth(sinThetaBox, 0, 0, 2);
		// Stored so the sin(2 theta) box below can share the same Lorentz factor popup.
		final InfoPopupMenu lorentzMenu = new InfoPopupMenu(sinThetaBox,
				"Lorentz Factor", "cm_lorentzfactor.html");

		optionsGrid.addComponentAtPositionAndWidth(GridPanel.createSpacer(),
				5, 2, 1);

		question = multTip + sinTwoThetaTip;
		sinTwoThetaBox = new JCheckBox(question, false);
		sinTwoThetaBox.setFont(FontSet.plainFontMedium);
		sinTwoThetaBox.setToolTipText(multTip + intenTip + sinTwoThetaTip);
		lorentzPanel.addComponentAtPositionAndWidth(sinTwoThetaBox, 0, 1, 2);
		sinTwoThetaBox.addMouseListener(lorentzMenu);
		optionsGrid.addComponentAtPositionAndWidth(lorentzPanel, 3, 2, 2);

		// Marker size
		final GridPanel markerSizePanel = new GridPanel(0.1, 0.1, GridBagConstraints.NONE,
				GridBagConstraints.WEST);
		final String mSizeTag = "Marker Size";
		final String msizeMess = "Set the size of the mark at each data point";
		final StyledLabel markSize = new StyledLabel(mSizeTag + " = ", msizeMess);
		markerSizePanel.addComponentAtPositionAndWidth(markSize, 0, 0, 1);
		new InfoPopupMenu(markSize, mSizeTag, "cm_markersize.html");

		markerSizeBox = new ValueComboBox(markerSizeNames,
				null);

		// The saved marker index is applied only when it is positive; zero or a negative result
		// leaves the box's initial selection.
		new RegistrationDialog();
		int markerIndex = 0;
		if ((markerIndex = RegistrationDialog.savedMarkerIndex()) > 0) {
			markerSizeBox.setSelectedIndex(markerIndex);
		}

		markerSizePanel.setWeight(1, 0.1);

		markerSizePanel.addComponentAtPositionAndWidth(markerSizeBox,
				1, 0, 1);

		optionsGrid.addComponentAtPositionAndWidth(markerSizePanel,
				0, 3, 2);

		// Marker type
		final GridPanel markerTypePanel = new GridPanel(0.1, 0.1, GridBagConstraints.NONE,
				GridBagConstraints.WEST);
		final String markerTypeTag = "Marker Type";
		final String markerTypeTip = "Choose symbol to use for plotting";
		final StyledLabel markType = new StyledLabel(markerTypeTag + " = ",
				markerTypeTip);
		new InfoPopupMenu(markType, markerTypeTag, "cm_markertype.html");
		markerTypePanel.addComponentAtPositionAndWidth(markType, 0, 0, 1);

		markerTypeBox = MarkerTypes.createComboBox();
		markerTypeBox.setMaximumSize(markerTypeBox.getMinimumSize());
		markerTypePanel.setWeight(1, 0.1);
		markerTypePanel.addComponentAtPositionAndWidth(markerTypeBox, 1, 0, 1);

		optionsGrid.addComponentAtPositionAndWidth(markerTypePanel, 3, 3, 3);

		optionsGrid.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 5, 3, 1);

		// Font
		final GridPanel fontPanel = new GridPanel(0.1, 0.1, GridBagConstraints.NONE,
				GridBagConstraints.WEST);
		final String plotFontTip = "Plot Font";
		final String plotFontMess = "Font for plot labels and text";
		final StyledLabel plotFont = new StyledLabel(plotFontTip + " = ",
				plotFontMess);
		final InfoPopupMenu fontTypeMenu = new InfoPopupMenu(plotFont, plotFontTip, "cm_plotfont.html");

		fontPanel.addComponentAtPositionAndWidth(plotFont, 0, 0, 1);

		// Lists every font family on the local machine, with the plot's default family as initial
		// choice; resetDefaults later selects index 0 and then this family again through
		// setFontFamily.
		fontBox = new ValueComboBox(
				GraphicsEnvironment.getLocalGraphicsEnvironment()
						.getAvailableFontFamilyNames(), (this.dataFrame.getPlotImagePanel()).defaultFont.getFamily());

		fontBox.setMaximumSize(fontBox.getMinimumSize());
		fontPanel.setWeight(1, 0.1);
		fontPanel.addComponentAtPositionAndWidth(fontBox, 1, 0, 2);

		optionsGrid.addComponentAtPositionAndWidth(fontPanel, 0, 4, 2);

		// Font size panel
		final GridPanel fontSizePanel = new GridPanel(0.1, 0.1,
				GridBagConstraints.BOTH, GridBagConstraints.WEST);
		final StyledLabel fontSizeInd = new StyledLabel("Font size = ",
				lineWidthTip);
		fontSizeInd.addMouseListener(fontTypeMenu);
		fontSizePanel.addComponentAtPositionAndWidth(fontSizeInd, 0, 0, 1);
		// Stored size starts from the plot's default font, the same source resetDefaults uses.
		fontSize = this.dataFrame.getPlotImagePanel().defaultFont.getSize();
		fontSizeField = new FormattedNumberField(fontSize, 0, "12");
		// Action events from this field change nothing in actionPerformed; the 1 to 60 range check
		// and storing happen in focusLost.
		fontSizeField.addActionListener(this);
		fontSizeField.addMouseListener(fontTypeMenu);
		fontSizePanel.setWeight(1, 0.1);
		fontSizePanel.addComponentAtPositionAndWidth(fontSizeField, 1, 0, 1);
		fontSizePanel.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 2, 0, 1);
		fontSizePanel.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 3, 0, 1);
		optionsGrid.addComponentAtPositionAndWidth(fontSizePanel, 3, 4, 2);
		fontSizeField.addMouseListener(fontTypeMenu);
		fontSizeField.addFocusListener(this);

		optionsGrid.addComponentAtPositionAndWidth(
				GridPanel.createSpacer(), 5, 4, 1);

		final GridPanel gridPanel = new GridPanel(0.1, 0.1, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);
		final String plotGridTip = "Plot Grid";
		final String gridTypeTip = plotGridTip + " Type = ";
		final String gridTip = "Choose options for showing grid on plot";
		final StyledLabel gridType = new StyledLabel(gridTypeTip, gridTip);
		final InfoPopupMenu gridTypeMenu = new InfoPopupMenu(gridType, plotGridTip, "cm_plotgrid.html");
		gridPanel.addComponentAtPositionAndWidth(gridType, 0, 0, 1);
		gridPanel.setWeight(1, 0.1);
		gridTypeBox = new ValueComboBox(gridTypeNames,
				null);
		gridTypeBox.setToolTipText(gridTip);
		gridTypeBox.addMouseListener(gridTypeMenu);
		gridPanel.addComponentAtPositionAndWidth(gridTypeBox, 1, 0, 1);
		optionsGrid.addComponentAtPositionAndWidth(gridPanel, 0, 5, 2);

		// Grid Color
		final GridPanel gridColPanel = new GridPanel(0.1, 0.1, GridBagConstraints.BOTH,
				GridBagConstraints.WEST);
		final String plotGridColorTip = "Plot Grid Color = ";
		final String plotGridColTip = "Choose color grid on plot";
		final StyledLabel gridCol = new StyledLabel(plotGridColorTip, plotGridColTip);
		gridCol.addMouseListener(gridTypeMenu);
		gridColPanel.addComponentAtPositionAndWidth(gridCol, 0, 0, 1);
		// Built from the static PlotPanel2.colorNames, the same list findColorIndex searches, so
		// the indexes it returns match this box.
		gridColorBox = new ValueComboBox(PlotPanel2.colorNames,
				null);
		gridColorBox.setToolTipText(plotGridColTip);
		gridColorBox.addMouseListener(gridTypeMenu);
		gridColPanel.setWeight(1, 0.1);
		gridColPanel.addComponentAtPositionAndWidth(gridColorBox, 1, 0, 1);
		optionsGrid.addComponentAtPositionAndWidth(gridColPanel, 3, 5, 2);
		optionsGrid.addSpaceAtBottomRight();

		// Options grid sits at column 1, row 0, spanning five cells; the buttons go in row 1
		// beneath it.
		layout.addComponentAtPositionAndWidth(optionsGrid, 1, 0, 5);

		// Apply
		applyButton = new TooltipButton("Apply", "Apply these changes to plot");
		applyButton.setMaximumSize(applyButton.getMinimumSize());
		applyButton.addActionListener(this);
		layout.addComponentAtPositionAndWidth(applyButton, 1, 1, 1);

		// Done
		doneButton = new TooltipButton("Done", "Close this window");
		doneButton.addActionListener(this);
		doneButton.setMaximumSize(doneButton.getMinimumSize());
		layout.addComponentAtPositionAndWidth(doneButton, 2, 1, 1);

		// Restore
		restoreButton = new TooltipButton("Restore Defaults",
				"Restore all settings to default values");
		restoreButton.addActionListener(this);
		restoreButton.setMaximumSize(restoreButton.getMinimumSize());

		layout.addComponentAtPositionAndWidth(restoreButton, 3, 1, 1);

		layout.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 4, 1, 1);

		// Separator bar
		layout.addComponentAtPositionAndWidth(new RedBarPanel(), 0, 2, 8);

		// X, Y axes
		xAxisPanel = new AxisRangePanel("X-Axis");
		layout.addComponentAtPositionAndWidth(xAxisPanel, 1, 3, 8);
		// Stored so the Y axis panel can reuse the same popup.
		final InfoPopupMenu axisMenu = new InfoPopupMenu(xAxisPanel, "X and Y Axis Options",
				"cm_xyaxes.html");
		layout.addComponentAtPositionAndWidth(new RedBarPanel(), 0, 4, 8);

		yAxisPanel = new AxisRangePanel("Y-Axis");
		layout.addComponentAtPositionAndWidth(yAxisPanel, 1, 5, 8);

		yAxisPanel.addMouseListener(axisMenu);
		layout.addSpaceAtBottomRight();

		// Put it in the frame
		contentPane.add(layout);
	}

	/**
	 * Shows the dialog and loads the current x and y axes into the gui.
	 */
	public final void show() {
		featuresFrame.implementThisWindow(true);
		featuresFrame.setVisible(true);
		// Run after the frame is shown so each showing reflects the plot's current axis ranges and
		// labels.
		refresh();
	}
	
	public final void refresh(){
		PlotPanel2 theImagePanel = dataFrame.getPlotImagePanel();
		xAxisPanel.loadAxis(theImagePanel.xAxis, theImagePanel.plotSettings.xLabel);
		yAxisPanel.loadAxis(theImagePanel.yAxis, theImagePanel.plotSettings.yLabel);
	}

	/**
	 * Ignores indexes outside 0 to itemCount - 1 and skips setSelectedIndex when the index is
	 * already selected.
	 */
	public final void setMarkerTypeIndex(final int index) {
		if (index >= 0 && index < markerTypeBox.getItemCount()) {
			if (index != markerTypeBox.getSelectedIndex()) {
				markerTypeBox.setSelectedIndex(index);
			}
		}
	}

	/**
	 * Bounds-checked like the other index setters, but it sets the index even when it is already
	 * selected.
	 */
	public final void setMarkerSizeIndex(final int index) {
		if (index >= 0 && index < markerSizeBox.getItemCount()) {
			markerSizeBox.setSelectedIndex(index);
		}
	}

	/**
	 * Unlike the index setters, writes straight to the plot panel's lineOffset; any index outside
	 * the 11 values, such as -1, becomes 0.0 (Auto). Example: index 1 gives -1.0.
	 */
	public final void setMarkerSize(final int index) {
		final double lineOffset;
		if (index >= 0 && index < markerSizeValues.length) {
			lineOffset = markerSizeValues[index];
		} else {
			lineOffset = 0.0;
		}
		PlotPanel2 plotImagePanel = dataFrame.getPlotImagePanel();
		plotImagePanel.lineOffset = lineOffset;
	}

	public final void setIntensityExponentIndex(int index) {
		if (index >= 0 && index < intensityExponentBox.getItemCount()) {
			intensityExponentBox.setSelectedIndex(index);
		}
	}

	@Override
	public final void focusGained(final FocusEvent fe) {
		// NO-OP
	}

	/**
	 * Each field is read against its last accepted value; an out-of-range entry puts that value
	 * back in the field, an in-range one becomes the stored value. Example: typing 12 as line
	 * width restores the stored width, while typing 2.5 stores 2.5.
	 */
	@Override
	public final void focusLost(final FocusEvent fe) {
		Object source = fe.getSource();
		// Tested before any field is touched, so focus events after dispose, when the fields are
		// null, do nothing.
		if (disposed) {
			return;
		}
		if (source.equals(lineWidthField)) {
			double width = lineWidthField.getDoubleOr(lineWidth);
			if (isLineWidthOutOfRange(width)) {
				lineWidthField.setValue(lineWidth);
			} else {
				setLineWidth(width);
			}

		} else if (source.equals(fontSizeField)) {
			// This local shadows the field; this.fontSize is the last accepted size and the
			// fallback.
			int fontSize = fontSizeField.getIntOr(this.fontSize);
			if (isFontSizeOutOfRange(fontSize)) {
				fontSizeField.setValue(this.fontSize);
			} else {
				setFontSize(fontSize);
			}

		} else if (source.equals(polarizationAField)) {
			double weightA = polarizationAField
					.getDoubleOr(polarizationA);
			if (isPolarizationOutOfRange(weightA)) {
				polarizationAField.setValue(polarizationA);
			} else {
				// Stored before setPolarization, so that call finds the field already equal and
				// leaves it as typed.
				polarizationA = weightA;
				setPolarization(polarizationA, polarizationB);
			}

		} else if (source.equals(polarizationBField)) {

			double weightB = polarizationBField
					.getDoubleOr(polarizationB);
			if (isPolarizationOutOfRange(weightB)) {
				polarizationBField.setValue(polarizationB);
			} else {
				polarizationB = weightB;
				setPolarization(polarizationA, polarizationB);
			}
		}
	}

	/**
	 * Events from any other source, including the polarization and font size fields, fall through
	 * without effect.
	 */
	@Override
	public final void actionPerformed(final ActionEvent ae) {
		// Set flags when command button is pushed
		Object source;
		if ((source = ae.getSource()) == doneButton) {
			featuresFrame.hideWindow();
		} else if (source == applyButton) {
			applyPending = true;
		} else if (source == restoreButton) {
			restorePending = true;
		}
	}

	// Validators
	private static boolean isPolarizationOutOfRange(double value) {
		// Both ends are allowed: 0.0 and 1.0 pass, 1.01 is rejected.
		return value < 0.0 || value > 1.0;
	}

	private static boolean isLineWidthOutOfRange(double value) {
		// Accepts 0.1 through 10.0 inclusive, the same bounds applyChanges tests inline.
		return value < 0.1 || value > 10.0;
	}

	private static boolean isFontSizeOutOfRange(int value) {
		// Sizes 1 to 60 pass; zero and negatives are rejected.
		return value <= 0 || value > 60;
	}

	// Setters
	public final void setPolarization(final double a, final double b) {
		// Each weight is written to its field and stored only when it differs from what the field
		// now reads; range checking happens only in focusLost, not here.
		if (a != polarizationAField.getDoubleOr(polarizationA)) {
			polarizationAField.setValue(a);
			polarizationA = a;
		}
		if (b != polarizationBField.getDoubleOr(polarizationB)) {
			polarizationBField.setValue(b);
			polarizationB = b;
		}
	}

	/**
	 * Returns early both when the width equals the stored one and when it lies outside 0.1 to 10,
	 * leaving field and stored value untouched; otherwise the stored value changes first and the
	 * field is rewritten only if it reads differently.
	 */
	public final void setLineWidth(double width) {
		if (width != lineWidth) {
			if (isLineWidthOutOfRange(width)) {
				return;
			} else {
				lineWidth = width;
			}
		} else {
			return;
		}
		if (width != lineWidthField.getDoubleOr(lineWidth)) {
			lineWidthField.setValue(width);
		}
	}

	/**
	 * Restore all settings to their default values
	 * 
	 */
	public final void resetDefaults() {
		// Only widgets and stored values change here; the plot changes when applyChanges follows,
		// which commit() arranges for the Restore button.
		setAntialias(false);
		setShowCursor(true);
		setShowText(true);
		setShowErrorBars(false);
		setMarkerSizeIndex(0);
		setMarkerTypeIndex(0);
		setIntensityExponentIndex(0);
		setLineWidth(1.0);
		setGridTypeIndex(0);
		// Falls back to index 0 if no colour is named Black in any case.
		setGridColorIndex(findColorIndex("Black"));
		// Selecting index 0 before setFontFamily leaves the box on the default family when listed,
		// or on the first entry otherwise.
		this.fontBox.setSelectedIndex(0);
		setFontFamily(this.dataFrame.getPlotImagePanel().defaultFont
				.getFamily());
		// setFontSize ignores the default size if it lies outside 1 to 60.
		setFontSize(this.dataFrame.getPlotImagePanel().defaultFont
				.getSize());
		setSinTheta(false);
		setSinTwoTheta(false);
		setPolarization(1, 0);
	}

	// More setters
	public final void setShowText(boolean b) {
		showTextBox.setSelected(b);
	}

	public final void setShowErrorBars(boolean b) {
		if (showErrorBarsBox.isSelected() != b) {
			showErrorBarsBox.setSelected(b);
		}
	}

	public final void setShowCursor(boolean b) {
		if (showCursorBox.isSelected() != b) {
			showCursorBox.setSelected(b);
		}
	}

	public final void setAntialias(boolean b) {
		if (antialiasBox.isSelected() != b) {
			antialiasBox.setSelected(b);
		}
	}

	public final void setSinTheta(boolean t) {
		if (sinThetaBox.isSelected() != t) {
			sinThetaBox.setSelected(t);
		}
	}

	public final void setSinTwoTheta(boolean t) {
		if (sinTwoThetaBox.isSelected() != t) {
			sinTwoThetaBox.setSelected(t);
		}
	}

	// Names used by the batch commands
	public final void setMultiplySinTheta(boolean t) {
		setSinTheta(t);
	}

	public final void setMultiplySinTwoTheta(boolean t) {
		setSinTwoTheta(t);
	}

	public final void setCosineParameters(double a, double b) {
		setPolarization(a, b);
	}

	public final void setGridColor(int index) {
		setGridColorIndex(index);
	}

	/**
	 * Returns 0 both for an unknown name and for the first colour.
	 */
	public final int gridColorIndex(String color) {
		return findColorIndex(color);
	}

	public final void setGridType(int index) {
		setGridTypeIndex(index);
	}

	public static int gridTypeIndex(String key) {
		return findGridTypeIndex(key);
	}

	/**
	 * Applies at once, unlike the Apply button, which waits for commit().
	 */
	public final void applySettings() {
		applyChanges();
	}

	/**
	 * Same bounds and no-repeat rule as setMarkerTypeIndex.
	 */
	public final void setGridColorIndex(int index) {
		if (index >= 0 && index < gridColorBox.getItemCount()) {
			if (index != gridColorBox.getSelectedIndex()) {
				gridColorBox.setSelectedIndex(index);
			}
		}
	}

	/**
	 * Trims and lowercases the name and compares it with each lowercased colour, so " RED " would
	 * match a listed "Red"; unknown names return 0, and a null name throws NullPointerException.
	 */
	public final int findColorIndex(String color) {
		color = color.trim().toLowerCase();
		String[] colors = (this.dataFrame.getPlotImagePanel()).colorNames;
		for (int i = 0; i < colors.length; i++) {
			if (color.equals(colors[i].toLowerCase())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Bounds come from gridTypeNames, whose three entries the box was built from.
	 */
	public final void setGridTypeIndex(int index) {
		if (index >= 0 && index < gridTypeNames.length) {
			if (index != gridTypeBox.getSelectedIndex()) {
				gridTypeBox.setSelectedIndex(index);
			}
		}
	}

	/**
	 * Example: " Coarse " gives 1; an unknown key gives 0, the same as "None"; a null key throws
	 * NullPointerException.
	 */
	public static int findGridTypeIndex(String key) {
		key = key.trim().toLowerCase();
		for (int i = 0; i < gridTypeNames.length; i++) {
			if (key.equals(gridTypeNames[i].toLowerCase())) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Out-of-range sizes are dropped silently; an accepted change updates both the stored size and
	 * the field.
	 */
	public final void setFontSize(int s) {
		if (isFontSizeOutOfRange(s)) {
			return;
		} else if (s != fontSize) {
			fontSize = s;
			fontSizeField.setValue(s);
		}
	}

	/**
	 * Selects the given font family, or the first entry if it is not listed.
	 */
	public final void setFontFamily(String fontName) {
		// Matching is exact and case-sensitive, and the box is touched only when the found index
		// differs from the current selection.
		int i;
		int found = 0;
		for (i = 0; i < fontBox.getItemCount(); i++) {
			String item = (String) fontBox.getItemAt(i);
			if (fontName.equals(item)) {
				found = i;
				break;
			}
		}
		final int index = found;
		if (index == fontBox.getSelectedIndex()) {
			return;
		} else {
			fontBox.setSelectedIndex(index);
		}
	}

	/**
	 * Reports the family the plot panel currently uses, not the combo box selection, so the two
	 * can differ until applyChanges runs.
	 */
	public final String getFontFamily() {
		PlotPanel2 image = this.dataFrame.getPlotImagePanel();
		return image.fontFamily;
	}

	// Apply edits to plotImagePanel, write to batch as side effect
	public final void applyChanges() {
		// Each option is copied onto the plot panel and then logged through logCommand, e.g.
		// "SHOWCURSOR true"; beginFit and updatePlot come last so the redraw sees every new value.
		PlotPanel2 plotImageMetrics = dataFrame.getPlotImagePanel();
		plotImageMetrics.plotSettings.useGaussian = antialiasBox.isSelected();
		logCommand("SETANTIALIAS " + antialiasBox.isSelected());

		plotImageMetrics.cursorVisible = showCursorBox.isSelected();
		logCommand("SHOWCURSOR " + showCursorBox.isSelected());

		plotImageMetrics.showLabels = showTextBox.isSelected();
		logCommand("SHOWTEXT " + showTextBox.isSelected());

		plotImageMetrics.plotSettings.integrateFlag = showErrorBarsBox
				.isSelected();
		logCommand("SHOWEB " + showErrorBarsBox.isSelected());

		plotImageMetrics.powerExponent = intensityExponentBox
				.getSelectedIndex();
		logCommand("SETINTENSITYEXPONENT "
				+ intensityExponentBox.getSelectedIndex());

		// Re-reads the field rather than the stored width; an out-of-range value leaves the plot's
		// width unchanged, yet the raw field text is still logged.
		final double lineWidth = lineWidthField.getDoubleOr(this.lineWidth);
		if (!(lineWidth < 0.1 || lineWidth > 10.0)) {
			plotImageMetrics.lineWidth = (float) lineWidth;
		}

		logCommand("SETLINEWIDTH " + lineWidthField.getText());

		plotImageMetrics.useSinHalf = sinThetaBox.isSelected();
		logCommand("MULTIPLYSINTHETA " + sinThetaBox.isSelected());

		plotImageMetrics.useSinFull = sinTwoThetaBox.isSelected();
		logCommand("MULTIPLYSINTTHETA " + sinTwoThetaBox.isSelected());

		// Uses the stored weights, so a typed weight counts only after focusLost accepted it,
		// while the log records the field text.
		plotImageMetrics.weightA = polarizationA;
		plotImageMetrics.weightB = polarizationB;
		logCommand("SETCOSINEAB " + polarizationAField.getText() + " "
				+ polarizationBField.getText());

		// setMarkerSize maps the index through markerSizeValues; the log records the index, e.g.
		// SETMARKERINDEX 5 for size 2.5.
		setMarkerSize(markerSizeBox.getSelectedIndex());
		logCommand("SETMARKERINDEX " + markerSizeBox.getSelectedIndex());

		plotImageMetrics.plotRenderer = MarkerTypes
				.typeAt(markerTypeBox.getSelectedIndex());
		logCommand("SETMARKERTYPE \""
				+ MarkerTypes.nameAt(markerTypeBox.getSelectedIndex())
				+ "\" ");

		// The grid index becomes lineStyle and its name is logged in upper case, e.g. index 2
		// gives SETPLOTGRID "FINE".
		plotImageMetrics.lineStyle = gridTypeBox.getSelectedIndex();
		logCommand("SETPLOTGRID \""
				+ gridTypeNames[gridTypeBox.getSelectedIndex()]
						.toUpperCase() + "\" ");

		// The colour index is assigned only when it lies within the colour list.
		final int gridColorIndex = gridColorBox.getSelectedIndex();
		if (gridColorIndex >= 0
				&& gridColorIndex < PlotPanel2.colorNames.length) {
			plotImageMetrics.colorIndex = gridColorIndex;
		}

		logCommand("SETPLOTGRIDCOLOR \""
				+ (this.dataFrame.getPlotImagePanel()).colorNames[gridColorBox
						.getSelectedIndex()].toUpperCase() + "\" ");

		// The stored size is used, not the field text, so a size counts only once focusLost or
		// setFontSize accepted it.
		int fontSize = this.fontSize;

		// Two steps: the new size with the panel's current family, then the selected family with
		// whatever size the panel holds after the first call.
		plotImageMetrics.setFontFace(plotImageMetrics.fontFamily, fontSize);

		String newFontFamily = (String) fontBox
				.getItemAt(fontBox.getSelectedIndex());
		plotImageMetrics.setFontFace(newFontFamily, plotImageMetrics.fontSize);
		logCommand("SETPLOTFONT \""
				+ (String) fontBox.getItemAt(fontBox.getSelectedIndex())
				+ "\" " + this.fontSize);

		plotImageMetrics.beginFit();
		plotPanel.updatePlot();
	}

	/**
	 * Check all fields for edits and apply all edits.
	 * 
	 */
	public final void commit() {
		// Returns at once after dispose, when the widgets and frame references are gone.
		if (disposed) {
			return;
		}
		final PlotPanel2 image = dataFrame.getPlotImagePanel();
		// Both axis panels are queried on every commit; a true result marks that axis for
		// rescaling below.
		final boolean xLim = xAxisPanel.resetConstraints();
		final boolean yLim = yAxisPanel.resetConstraints();

		boolean updateAll = false;
		// Computed before the flags are cleared, so an apply or restore still triggers the frame
		// refresh at the end.
		if (applyPending || restorePending || xLim || yLim) {
			updateAll = true;
		}
		if (restorePending) {
			// Restore implies apply: the defaults just put in the widgets reach the plot in the
			// same commit.
			resetDefaults();
			applyPending = true;
		}
		// Each flag is cleared after use, so one button click is applied once even if commit runs
		// repeatedly.
		restorePending = false;
		if (applyPending) {
			applyChanges();
		}
		applyPending = false;

		// Now see if updates to x and y axes are needed
		if (xLim) {
			// The plot's axis object is updated in place from the panel, rescaled, then renamed
			// from the panel's name field.
			final CrystalSliderWrapper x = image.xAxis;
			xAxisPanel.applyToAxis(x);
			image.rescaleAxis(x, "X");
			image.setXAxisName(xAxisPanel.nameField.getText());
		}

		if (yLim) {
			final CrystalSliderWrapper y = image.yAxis;
			yAxisPanel.applyToAxis(y);
			image.rescaleAxis(y, "Y");
			image.setYAxisName(yAxisPanel.nameField.getText());
		}

		if (updateAll) {
			// Runs only when something was applied or an axis changed; the frame title identifies
			// this window to notifyFrameSelected.
			dataFrame.resetTimer();
			dataFrame.notifyFrameSelected(featuresFrame.getTitle());
		}
	}

	/**
	 * Null-safe, so it can run on fields whether or not they were created.
	 */
	private void detachFieldListeners(FormattedNumberField inField) {
		if (inField != null) {
			inField.removeActionListener(this);
			inField.removeFocusListener(this);
		}
	}

	/**
	 * Every batch line from applyChanges passes through here to the data frame.
	 */
	private void logCommand(String command){
		dataFrame.writeToBatch(command);
	}

	public final void dispose() {
		// Guarded by the flag, so a second call does nothing.
		if (disposed) {
			return;
		} else {
			// Widgets are removed from both grids before listeners are detached and references
			// released.
			layout.removeAll();
			layout = null;
			optionsGrid.removeAll();
			optionsGrid = null;
			if (applyButton != null) {
				applyButton.removeActionListener(this);
			}
			if (doneButton != null) {
				doneButton.removeActionListener(this);
			}
			if (restoreButton != null) {
				restoreButton.removeActionListener(this);
			}
			if (xAxisPanel != null) {
				xAxisPanel.dispose();
			}
			if (yAxisPanel != null) {
				yAxisPanel.dispose();
			}
			detachFieldListeners(lineWidthField);
			detachFieldListeners(fontSizeField);
			applyButton = null;
			doneButton = null;
			restoreButton = null;
			antialiasBox = null;
			sinThetaBox = null;
			sinTwoThetaBox = null;
			gridTypeBox = null;
			gridColorBox = null;
			showCursorBox = null;
			showTextBox = null;
			plotPanel = null;
			markerSizeBox = null;
			fontBox = null;
			markerTypeBox = null;
			lineWidthField = null;
			fontSizeField = null;
			showErrorBarsBox = null;
			dataFrame = null;
			xAxisPanel = null;
			yAxisPanel = null;
			// Set last; commit and focusLost test it to ignore later calls.
			disposed = true;
		}
	}
}

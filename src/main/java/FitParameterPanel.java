/*
 * Builds and tears down the least-squares fit window for a fit model. The constructor lays out a
 * scrollable grid: header rows, one row per non-sharpness parameter built from that parameter's
 * own widgets, a right-hand column of buttons, option check boxes and a progress bar, and a wide
 * result area. It then registers the fit frame with the data frame, shows it, and only at the end
 * creates the FitController, which shares the message area, result area, correlation window, MPEB
 * box and progress bar. Clicks on the frame's glass pane report the frame as selected, and dispose
 * unhooks listeners, removes the frame and clears fields, running its body at most once.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public final class FitParameterPanel implements MouseListener {
	fitModel model;
	private JScrollPane scrollPane;
	DataWindow fitFrame;
	CorrelationPlotWindow correlations;
	private JTextArea messageArea;
	private JTextArea resultArea;
	JCheckBox mpebCheckBox;
	JCheckBox submodelCheckBox;
	JCheckBox cursorCheckBox;
	FitController controller;

	private ActionListener correlationListener;
	private TooltipButton correlationsButton;
	private TooltipButton revertButton;
	private ActionListener revertListener;
	private dataFrame dataWindow;
	private ProgressBar progress;
	private GridPanel paramPanel;

	public FitParameterPanel(fitModel model, TooltipButton helpButton,
			TooltipButton helpButton2, TooltipButton helpButton3,
			TooltipButton helpButton4, dataFrame dataFrame) {
		this.dataWindow = dataFrame;
		this.model = model;

		fitParameter[] parameters = model.getFpArray();

		// Fewer than 18 parameters get the medium font; 18 or more keep the small font and also
		// shrink each parameter's own widgets in the loop below.
		int nmax = model.getNmax();
		Font font = FontSet.plainFontSmall;
		if (nmax < 18) {
			font = FontSet.plainFontMedium;
		}
		this.fitFrame = dataFrame.getFitFrame();
		this.paramPanel = new GridPanel(0.0D, 0.1D, 0, 17);
		this.paramPanel.setSize(WindowLayout.largeDialogSize);
		this.paramPanel.setInsets(new Insets(4, 2, 4, 2));
		new InfoPopupMenu(this.paramPanel, "Least Squares Fit Panel",
				"cm_fitparameterpanel.html");
		this.scrollPane = new JScrollPane(this.paramPanel);
		// 32 and 22 are Swing's constants for always showing the horizontal and vertical scroll
		// bars.
		this.scrollPane.setHorizontalScrollBarPolicy(32);
		this.scrollPane.setVerticalScrollBarPolicy(22);

		this.paramPanel.addComponentAtPositionAndWidth(GridPanel.createSpacer(), 0, 0, 1);
		StyledLabel nameLabel = new StyledLabel("Parameter Name", font);
		this.paramPanel.addComponentAtPositionAndWidth(nameLabel, 1, 0,
				1);

		InfoPopupMenu nameHelp = new InfoPopupMenu(nameLabel,
				"Fit Parameters", "cm_fitparmname.html");
		String varyTitle = "Vary";
		StyledLabel varyLabel = new StyledLabel(varyTitle, font);
		this.paramPanel.addComponentAtPosition(varyLabel, 2, 0);
		InfoPopupMenu varyHelp = new InfoPopupMenu(varyLabel, varyTitle,
				"cm_fitvary.html");
		StyledLabel valueLabel = new StyledLabel("Value", font);
		this.paramPanel.addComponentAtPosition(valueLabel, 3, 0);
		// Header popups come from parameters[0], so the model must supply at least one parameter;
		// Error Bars reuses the One-Parm popup.
		valueLabel.addMouseListener(parameters[0].valuePopup);
		StyledLabel oneParmLabel = new StyledLabel("One-Parm", font);
		this.paramPanel.addComponentAtPosition(oneParmLabel, 4, 0);
		oneParmLabel.addMouseListener(parameters[0].oneParmPopup);
		StyledLabel errorBarsLabel = new StyledLabel("Error Bars", font);
		this.paramPanel.addComponentAtPosition(errorBarsLabel, 4, 1);
		errorBarsLabel.addMouseListener(parameters[0].oneParmPopup);

		StyledLabel multiParmLabel = new StyledLabel("Multi-Parameter Error Bar", font);
		this.paramPanel.addComponentAtPositionAndWidth(multiParmLabel, 5, 0,
				2);
		StyledLabel lowLabel = new StyledLabel("Low Value", font);
		this.paramPanel.addComponentAtPositionAndWidth(lowLabel, 5, 1,
				1);
		StyledLabel highLabel = new StyledLabel("High Value", font);
		this.paramPanel.addComponentAtPosition(highLabel, 6, 1);
		// All three multi-parameter labels share the same popup.
		multiParmLabel.addMouseListener(parameters[0].multiParmPopup);
		lowLabel.addMouseListener(parameters[0].multiParmPopup);
		highLabel.addMouseListener(parameters[0].multiParmPopup);
		// The 5-by-2 span is set just before the message area is added and reset to 1 right after,
		// so only the message area takes it.
		this.paramPanel.setGridHeight(5);
		this.paramPanel.setGridWidth(2);
		this.messageArea = new JTextArea();
		this.messageArea.setEditable(false);
		this.messageArea.setFont(FontSet.plainFontSmall);
		Dimension messageSize = new Dimension(200, 130);
		this.messageArea.setPreferredSize(messageSize);
		this.messageArea.setMinimumSize(messageSize);
		this.paramPanel.addComponentAtPosition(this.messageArea, 7, 1);
		this.paramPanel.setGridHeight(1);
		this.paramPanel.setGridWidth(1);

		// paramRow is raised before each use, so the first visible parameter lands in row 2, under
		// the two header rows.
		int paramRow = 1;
		// Indexed by parameter number, so entries for sharpness parameters stay null.
		StyledLabel[] nameLabels = new StyledLabel[nmax];

		for (int i = 0; i < nmax; i++) {
			// Sharpness parameters get no row and do not advance paramRow.
			if (!parameters[i].isSharpnessParameter) {
				if (nmax >= 18) {
					parameters[i].smallerFont();
				}
				paramRow++;

				this.paramPanel.setFill(11);
				this.paramPanel.setAnchor(11);

				nameLabels[i] = new StyledLabel(parameters[i].parmName, font);
				nameLabels[i].setToolTipText(parameters[i].parmDescription);
				this.paramPanel.addComponentAtPosition(nameLabels[i], 1, paramRow);
				nameLabels[i].addMouseListener(nameHelp);

				this.paramPanel.setFill(18);
				this.paramPanel.setAnchor(18);

				// Intensity parameters show no vary box, yet the help listener below is still
				// attached to theirs.
				if (!parameters[i].isIntensityParameter) {
					this.paramPanel.addComponentAtPosition(parameters[i]
							.getVaryCheckBox(), 2, paramRow);
				}
				parameters[i].getVaryCheckBox().addMouseListener(varyHelp);

				this.paramPanel.addComponentAtPosition(parameters[i].valueField, 3,
						paramRow);

				this.paramPanel.addComponentAtPosition(
						parameters[i].singleUncertaintyField, 4, paramRow);

				this.paramPanel.addComponentAtPosition(
						parameters[i].lowerUncertaintyField, 5, paramRow);

				this.paramPanel.addComponentAtPosition(
						parameters[i].upperUncertaintyField, 6, paramRow);
			}
		}

		// Bottom parameter row; with three visible parameters it is 4.
		int lastParamRow = paramRow;
		// row follows the right-hand column: the buttons use rows 6 to 8, the progress bar row 9,
		// and the three ++row steps place the check boxes in rows 10, 11 and 12.
		int row = 6;

		this.paramPanel.addComponentAtPosition(helpButton, 7, 6);
		this.paramPanel.addComponentAtPosition(helpButton2, 8, 6);
		row++;

		// Created before the listener is attached, since CorrelationListener reads this field when
		// the button fires.
		this.correlations = new CorrelationPlotWindow(this.dataWindow);
		this.correlationsButton = new TooltipButton("Correlations",
				"Show Parameter Correlation Matrix");
		this.paramPanel.addComponentAtPosition(this.correlationsButton, 7, 7);
		this.correlationListener = new CorrelationListener(this);
		this.correlationsButton.addActionListener(this.correlationListener);

		this.revertButton = new TooltipButton("Revert",
				"Revert to previous values");
		this.paramPanel.addComponentAtPosition(this.revertButton, 8, 7);
		this.revertListener = new RestoreParamListener(this);
		this.revertButton.addActionListener(this.revertListener);
		row++;

		this.paramPanel.addComponentAtPosition(helpButton3, 7, 8);
		row++;
		this.paramPanel.addComponentAtPosition(helpButton4, 8, 8);

		this.progress = new ProgressBar(175, 10);
		this.paramPanel.addComponentAtPositionAndWidth(this.progress, 7, 9, 2);

		String helpSuffix = "?";
		String mpebTitle = "Calculate MPEB";
		StyledLabel mpebLabel = new StyledLabel(mpebTitle + helpSuffix, font);
		this.paramPanel.addComponentAtPosition(mpebLabel, 7, ++row);
		new InfoPopupMenu(mpebLabel, mpebTitle, "cm_mpeb.html");
		this.mpebCheckBox = new JCheckBox();
		String tipPrefix = "Check if you want ";
		this.mpebCheckBox.setToolTipText(tipPrefix
				+ "to calculate multi-parameter error bars");
		this.paramPanel.addComponentAtPosition(this.mpebCheckBox, 8, row);

		String submodelTitle = "Display Submodels";
		StyledLabel submodelLabel = new StyledLabel(submodelTitle + helpSuffix,
				font);
		this.paramPanel.addComponentAtPositionAndWidth(submodelLabel, 7,
				++row, 1);
		new InfoPopupMenu(submodelLabel, submodelTitle,
				"cm_submodel.html");
		this.submodelCheckBox = new JCheckBox();
		this.submodelCheckBox.setToolTipText(tipPrefix + "the plot to show "
				+ "sub-models");
		this.paramPanel.addComponentAtPosition(this.submodelCheckBox, 8, row);

		String cursorTitle = "Display fit cursors";
		StyledLabel cursorLabel = new StyledLabel(cursorTitle + helpSuffix,
				font);
		this.paramPanel.addComponentAtPositionAndWidth(cursorLabel, 7,
				++row, 1);
		new InfoPopupMenu(cursorLabel, cursorTitle,
				"cm_fitcursor.html");
		this.cursorCheckBox = new JCheckBox();
		// Fit cursors are the only option checked from the start.
		this.cursorCheckBox.setSelected(true);
		this.cursorCheckBox.setToolTipText(tipPrefix + "the plot to show "
				+ "the fit cursors");
		this.paramPanel.addComponentAtPosition(this.cursorCheckBox, 8, row);

		// the result area goes below whichever column reaches further down
		if (row < lastParamRow) {
			row = lastParamRow;
		}

		// With five visible parameters lastParamRow is 6, so row stays 12 and the result area
		// starts at row 13; with fifteen it is 16 and the result area starts at row 17.
		row++;

		// This height of 5 stays in effect for the result pane added below.
		this.paramPanel.setGridHeight(5);
		this.resultArea = new JTextArea();
		this.resultArea.setEditable(false);
		JScrollPane resultPane;
		(resultPane = new JScrollPane(this.resultArea))
				.setHorizontalScrollBarPolicy(32);
		resultPane.setVerticalScrollBarPolicy(22);
		Dimension resultSize = new Dimension(580, 155);
		resultPane.setPreferredSize(resultSize);
		resultPane.setMinimumSize(resultSize);
		// Style 0 is Font.PLAIN; a monospaced face keeps columns of numbers aligned.
		this.resultArea.setFont(new Font("Monospaced", 0, 12));
		this.paramPanel.addComponentAtPositionAndWidth(resultPane, 1, row, 7);
		this.fitFrame.getContentPane().add(this.scrollPane);
		String title = this.fitFrame.getTitle();
		// The frame is registered under its current title and then reported as selected, so the
		// same title must be used later in deleteWindow.
		this.dataWindow.implementNewWindow(title, this.fitFrame);
		this.dataWindow.notifyFrameSelected(title);
		// Clicks that land on the glass pane reach mouseClicked and mousePressed below.
		this.fitFrame.getGlassPane().addMouseListener(this);
		this.paramPanel.addSpaceAtBottomRight();
		this.fitFrame.setVisible(true);
		this
				.showMessage("Begin by setting initial values of all\nparameters, deciding which to vary,\nand clicking on Fit");
		// Created last, after the frame is shown and the opening message set; enableFit and
		// dispose reach it through this field.
		this.controller = new FitController(this.model, this.messageArea,
				this.correlations, this.resultArea, this.mpebCheckBox,
				this.progress);
	}

	/**
	 * Both a click and a press report the fit frame as selected under its title.
	 */
	@Override
	public final void mouseClicked(MouseEvent event) {
		this.dataWindow.notifyFrameSelected(this.fitFrame.getTitle());
	}

	@Override
	public final void mousePressed(MouseEvent event) {
		this.dataWindow.notifyFrameSelected(this.fitFrame.getTitle());
	}

	@Override
	public final void mouseExited(MouseEvent event) {
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
	}

	@Override
	public final void mouseReleased(MouseEvent event) {
	}

	void showMessage(String message) {
		// dispose clears messageArea, so calls after it do nothing.
		if (this.messageArea != null) {
			this.messageArea.setText(message);
		}
	}

	/**
	 * Sets the shared controller's canceled flag to true.
	 */
	public final void enableFit() {
		FitController fitController;
		(fitController = this.controller).canceled = true;
	}

	private boolean disposed = false;

	public final void dispose() {

		// The flag makes repeated calls return at once, before any field they would read has been
		// cleared.
		if (this.disposed)
			return;

		this.disposed = true;

		// The controller is disposed first, while the widgets it was given still exist.
		this.controller.dispose();
		this.fitFrame.getContentPane().remove(this.scrollPane);

		this.paramPanel.removeAll();
		this.paramPanel = null;
		this.fitFrame.getGlassPane().removeMouseListener(this);
		// Uses the frame's title, so it must run before fitFrame is cleared.
		this.dataWindow.deleteWindow(this.fitFrame.getTitle(),
				this.fitFrame);

		if (this.correlationsButton != null) {
			this.correlationsButton
					.removeActionListener(this.correlationListener);
		}

		if (this.revertButton != null) {
			this.revertButton.removeActionListener(this.revertListener);
		}

		this.model = null;
		// Both windows are hidden before their references are dropped, since nothing can reach
		// them afterwards.
		this.fitFrame.setVisible(false);
		this.fitFrame = null;
		this.correlations.setFrameVisible(false);
		this.correlations = null;
		this.correlations = null;
		this.messageArea = null;
		this.resultArea = null;
		this.controller = null;
		this.dataWindow = null;
		this.progress = null;
	}

}

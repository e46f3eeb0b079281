import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class FitPanel extends LogWindowBase implements ItemListener {
	// Fields for this class
	private static final int MAX_MODELS = 22;
	metaModel model;
	private int selectedModelCount = 1;

	// fonts
	private static Font font = FontSet.plainFontSmall; // default font

	// GUI elements and their controllers
	private TooltipButton applyButton;
	private TooltipButton fitButton;
	private TooltipButton cancelButton;
	private TooltipButton resetButton;
	private int[] functionSelections; // current indices of function selection choices
	private ValueComboBox[] functionCombos; // combo box for function selection and disabling extraneous choices
	ValueComboBox modelCountCombo; // select how many functions to fit
	FitParameterPanel fitRunner;

	// Operational flags
	private boolean previousPlotFlag = true;
	boolean refitRequested = false; // fit instead of only calculating
	boolean cancelRequested = false; // requests that the fit be cancelled
	boolean resetRequested = false; // requests that fit parameters be reset to defaults
	boolean applyParametersRequested = false;
	boolean fitRequested = false;
	boolean calculateRequested = false; // requests that the fitting model be constructed
	boolean saveRequested = false; // requests that fit environment be saved
	boolean restoreRequested = false; // requests that fit environment be restored

	// for saving files
	boolean firstRun = true;
	JPanel fileLayoutPanel;
	private RadioOption rowFormatButton;
	private RadioOption columnFormatButton;
	JCheckBox appendCheckBox;

	// listeners
	private ActionListener applyListener;
	private ActionListener cancelListener;
	private ActionListener resetListener;
	private ActionListener fitListener;
	private ActionListener constructListener; // construct model
	private ActionListener saveListener; // save fit environment
	private ActionListener restoreListener; // restore fit environment
	private TooltipButton saveEnvButton;
	private TooltipButton restoreEnvButton;
	private TooltipButton constructButton;

	// Check boxes and items
	JCheckBox useQCheckBox; // use q for a variable instead of x
	private String useQText = "Always Use Q as Fit Variable";
	// Operational
	private boolean defaultsSet = false;
	private String lastPlotType = "None";
	GridDialog warningDialog;
	private TooltipButton retainButton;
	private TooltipButton changeButton;
	private GridPanel modelCountPanel;
	private GridPanel functionPanel;
	private GridPanel rightFunctionPanel;
	private GridPanel leftFunctionPanel;

	// worker
	private BackgroundTask fitWorker;
	boolean fitDone = false;
	// set by the plot when a control point drag ends and while it changes parameters
	boolean dragFinished = false;
	boolean parameterChanged = false;

	private boolean cleanedUp = false;

	// for saving parameter files
	boolean writeLabels = false;

	public FitPanel(dataFrame frameref) {
		// Call base class constructor
		super();
		frame = frameref;

		new RegistrationDialog();
		new InfoPopupMenu(this, "Fit Panel", "cm_fitpanel.html");

		// Button controllers
		applyButton = new TooltipButton("Apply", "Calculate with these parameters (no fit)");
		applyListener = new RunFitListener(this);
		applyButton.addActionListener(applyListener);

		cancelButton = new TooltipButton("Cancel", "Cancel current Fit");
		cancelListener = new ApplyFitListener(this);
		cancelButton.addActionListener(cancelListener);

		resetButton = new TooltipButton("Reset", "Guess at good starting values");
		resetListener = new ShowFitListener(this);
		resetButton.addActionListener(resetListener);

		fitButton = new TooltipButton("Fit", "Fit with these starting parameters");
		fitListener = new HideFitListener(this);
		fitButton.addActionListener(fitListener);

		setWeight(0.5, 0.5);
		setFill(GridBagConstraints.NONE);
		setAnchor(GridBagConstraints.WEST);

		// Panel for model count information
		modelCountPanel = new GridPanel(1.0, 1.0, 1, GridBagConstraints.WEST);
		int xposition = 0;

		JLabel functionCountLabel = new JLabel("Number of Functions");
		functionCountLabel.setFont(font);
		modelCountPanel.addComponentAtPositionAndWidth(functionCountLabel, xposition++, 0, 1);

		model = new metaModel(frame); // create single function model - the startup function
		modelCountCombo = model.getModelCountCombo();
		modelCountCombo.setFont(font);
		modelCountCombo.addItemListener(this);

		modelCountPanel.addComponentAtPositionAndWidth(modelCountCombo, xposition++, 0, 1);
		addComponentAtPositionAndWidth(modelCountPanel, 0, 0, 2);

		// Wide panel for function selection controls
		setFill(GridBagConstraints.BOTH);
		functionPanel = new GridPanel(1.0, 1.0, 1, GridBagConstraints.WEST);
		// put function selection panels side by side for minimal panels
		rightFunctionPanel = new GridPanel(1.0, 1.0, 1, GridBagConstraints.CENTER);
		leftFunctionPanel = new GridPanel(1.0, 1.0, 1, GridBagConstraints.CENTER);
		if (frame.isMac()) {
			rightFunctionPanel.setInsets(noInsets);
			leftFunctionPanel.setInsets(noInsets);
		} else {
			rightFunctionPanel.setInsets(standardInsets);
			leftFunctionPanel.setInsets(standardInsets);
		}

		// initialize our functions arrays
		int right = 0;
		// Both halves take MAX_MODELS / 2 rows, so with 22 slots, Fcn 1-11 go on the left panel
		// and Fcn 12-22 on the right. The row counter restarts at 0 when the right half begins.
		functionSelections = new int[MAX_MODELS];
		functionCombos = new ValueComboBox[MAX_MODELS];
		for (int index = 0; index < MAX_MODELS; index++) {
			if (index == MAX_MODELS / 2) {
				right = 0;
			}
			GridPanel taskpanel = null;
			if (index < MAX_MODELS / 2) {
				// goes on left panel
				taskpanel = leftFunctionPanel;
			} else {
				// goes on right panel
				taskpanel = rightFunctionPanel;
			}
			taskpanel.setWeight(1.0, 1.0);
			String selectFunctionLabelStr = new String("Fcn " + (index + 1));
			if (index < 10) {
				selectFunctionLabelStr.concat(" ");
			}
			taskpanel.addComponentAtPositionAndWidth(new StyledLabel(selectFunctionLabelStr, font), 0, right, 1);
			functionCombos[index] = model.getModelSelectionCombo(index);
			functionCombos[index].setSize(functionCombos[index].getMinimumSize());
			taskpanel.addComponentAtPosition(functionCombos[index], 1, right);
			functionSelections[index] = 0;
			functionCombos[index].addItemListener(this);
			taskpanel.setWeight(0, 0);
			right++;
		}
		leftFunctionPanel.addSpaceAtBottomRight();
		functionPanel.addComponentAtPositionAndWidth(leftFunctionPanel, 0, 0, 1);
		functionPanel.addComponentAtPositionAndWidth(rightFunctionPanel, 1, 0, 1);
		addComponentAtPositionAndWidth(functionPanel, 0, 1, 5);
		updateFunctionEnablement();

		// force Q check box
		setFill(GridBagConstraints.NONE);
		useQCheckBox = new JCheckBox(useQText);
		useQCheckBox.setToolTipText("Needed if using a radial model such as Rayleigh, turn off if non-radial variable such as chi");
		addComponentAtPositionAndWidth(useQCheckBox, 0, 3, 1);
		useQCheckBox.setSelected(RegistrationDialog.isRegistered());
		useQCheckBox.addItemListener(this);
		new InfoPopupMenu(useQCheckBox, "Force Q Check Box", "cm_forceq.html");

		// default variable is whatever setting the check box has
		model.setUseQ(useQCheckBox.isSelected());

		// construct model from functions and values from plot
		constructButton = new TooltipButton("Construct", "Construct a New Fitting Model With These Functions");
		constructButton.setMargin(smallInsets);
		constructListener = new ResetFitListener(this);
		constructButton.addActionListener(constructListener);
		constructButton.setEnabled(false);
		addComponentAtPositionAndWidth(constructButton, 0, 4, 1);

		// insert save/restore buttons
		saveEnvButton = new TooltipButton("Save Environment", "Save this fit environment in a file for future use");
		saveListener = new SaveFitListener2(this);
		saveEnvButton.addActionListener(saveListener);
		saveEnvButton.setEnabled(false);
		addComponentAtPositionAndWidth(saveEnvButton, 0, 5, 1);
		restoreEnvButton = new TooltipButton("Restore Environment", "Restore previously saved fit environment");
		restoreListener = new ClearFitListener(this);
		restoreEnvButton.addActionListener(restoreListener);
		restoreEnvButton.setEnabled(false);
		addComponentAtPositionAndWidth(restoreEnvButton, 1, 5, 1);

		StyledLabel line1Label = new StyledLabel("Begin by plotting data and defining a function, then click Construct");
		addComponentAtPositionAndWidth(line1Label, 0, 6, 4);
		String line2Str = "New users are strongly encouraged to read the Fit Help menu.";
		StyledLabel line2Label = new StyledLabel(line2Str);
		addComponentAtPositionAndWidth(line2Label, 0, 7, 4);

		// file layout selectors

		fileLayoutPanel = new JPanel();
		fileLayoutPanel.setLayout(new GridLayout(5, 1));
		fileLayoutPanel.add(new JLabel("File Layout"));
		ButtonGroup bg = new ButtonGroup();
		rowFormatButton = new RadioOption("Row", "Each variable on separate line", true, bg);
		fileLayoutPanel.add(rowFormatButton);
		columnFormatButton = new RadioOption("Column", "Variables arranged by columns", false, bg);
		fileLayoutPanel.add(columnFormatButton);
		appendCheckBox = new JCheckBox("Append?", false);
		appendCheckBox.setToolTipText("True to allow appending to previously created file");
		fileLayoutPanel.add(appendCheckBox);
	}

	// the fit window is always made visible; the argument is not used
	public final void showFitWindow(boolean show) {
		// The parameter window exists only after a construct. Before that, this does nothing.
		if (fitRunner != null) {
			fitRunner.fitFrame.setVisible(true);
		}
	}

	// create new fit runner
	final void createFitRunner() {
		// The old panel is disposed before it is replaced so two parameter windows never coexist.
		if (fitRunner != null) {
			fitRunner.dispose();
		}
		fitRunner = new FitParameterPanel(model, applyButton, fitButton, cancelButton, resetButton, frame);
	}

	// rebuilds the fit parameter panel and logs the commands that construct the model
	public final void resetConstraints() {
		// Field values are copied into the model first, because disposing the panel discards them.
		model.getPreviousValuesFromFields(); // save values before destroying the parameter panel
		// destroy parameter panel if it exists
		if (fitRunner != null) {
			fitRunner.dispose();
		}
		fitRunner = null;
		// this is done in event dispatch thread because it is graphic
		if (EventQueue.isDispatchThread()) {
			createFitRunner();
		} else {
			try {
				SwingUtilities.invokeAndWait(new RefreshRunnable(this));
			} catch (Exception e) {
				// If the build fails, construction stops before any batch commands are logged.
				fitRunner = null;
				return;
			}
		}
		// get number of models
		ValueComboBox mcc = modelCountCombo;
		// The combo index is zero-based, so index 2 means 3 functions.
		int modelCount = mcc.getSelectedIndex() + 1;
		logBatchCommand("NMODELS " + modelCount);
		// initialize the model with the current plot
		defaultsSet = false;
		StructuralFitModel[] lmActiveModels = model.getSubModels();
		PlotPanel2 plotImpanel = frame.getPlotImagePanel();
		// Defaults are seeded from the plot only on the first construct. Later constructs keep
		// values the user has edited.
		if (firstRun) { // only do this if it is the first one so values can be changed thereafter
			model.setDefaultValue(-1, -1, plotImpanel);
			firstRun = false;
		}
		plotImpanel.refreshFromData();
		// setup functions for overall composite
		for (int model = 0; model < modelCount; model++) {
			String modelName = this.model.getNthModelName(model);
			logBatchCommand("SETMODEL " + (model + 1) + " \"" + modelName + "\" ");
			// set sub model of overall metamodel
			lmActiveModels[model].setUseQ(useQCheckBox.isSelected());
		}
		frame.updateWindowMenus();
		frame.updateWindowMenus();
		logBatchCommand("CONSTRUCTMODEL");
		// This calculates without fitting and logs the parameters and APPLYFIT. It has to run
		// after the new panel exists, because performFit returns false while fitRunner is null,
		// and after the model commands, so a replay constructs the model first.
		performFit(false, true);
	}

	/**
	 * An out-of-range count makes the combo throw IllegalArgumentException, which is reported as
	 * false.
	 */
	public final boolean setModelCount(int modelCount) {
		try {
			modelCountCombo.setSelectedIndex(modelCount - 1);
			updateFunctionEnablement();
			return true;
		} catch (IllegalArgumentException iae) {
			// illegal argument, return false
			return false;
		}
	}

	// enables only the function selection boxes in use
	private void updateFunctionEnablement() {
		ValueComboBox mcc = modelCountCombo;
		int modelCount = mcc.getSelectedIndex() + 1;
		for (int model = 0; model < modelCount; model++) {
			functionCombos[model].setEnabled(true);
		}
		// Boxes beyond the active count are disabled so their choices cannot affect the composite.
		for (int model = modelCount; model < MAX_MODELS; model++) {
			functionCombos[model].setEnabled(false);
		}
	}

	// action listener for model selection boxes on left hand side
	@Override
	public final void itemStateChanged(ItemEvent ie) {
		Object source = ie.getSource();
		// use Q check box
		if (source.equals(useQCheckBox)) {
			logBatchCommand("FITVSQ " + useQCheckBox.isSelected());
			return;
		}
		// which box?
		if (source.equals(modelCountCombo)) {
			// get total number of models for fit
			int modelCount = modelCountCombo.getSelectedIndex() + 1;
			// Rebuilding only when the count actually differs means repeated item events for the
			// same selection, such as the deselect/select pair, cause a single rebuild.
			if (selectedModelCount != modelCount) {
				selectedModelCount = modelCount;
				rebuildModel(); // model changed
				updateFunctionEnablement(); // disable extra boxes in gui so can't have weird states
			}
			// other models
		} else {
			for (int index = 0; index < MAX_MODELS; index++) {
				if (source.equals(functionCombos[index])) {
					int modelIndex = functionCombos[index].getSelectedIndex();
					// old and new choices on combo box differ
					if (functionSelections[index] != modelIndex) {
						// changed combo selection
						functionSelections[index] = modelIndex;
						// this model is part of the composite, rebuild entire meta model
						if (index < selectedModelCount) {
							rebuildModel();
						}
					}
				}
			}
		}
	}

	// method to rebuild constraints model (meta model) when a model selection changes
	void rebuildModel() {
		// get any values from fields
		model.getPreviousValuesFromFields();
		// re-construct the model from the form
		model.constructModel(frame);
		// destroy parameters panel
		if (fitRunner != null) {
			fitRunner.dispose();
		}
		// With no parameter panel, performFit returns false until a Construct recreates it.
		fitRunner = null;
	}

	// The button listeners only raise the request flags that processPendingRequests acts on.

	// Apply button
	public final void runFit(boolean b) {
		applyParametersRequested = b;
	}

	// Cancel button; its listener has already set the controller's cancel flag
	public final void applyFit(boolean b) {
		cancelRequested = b;
	}

	// Reset button
	public final void showFit(boolean b) {
		resetRequested = b;
	}

	// Fit button
	public final void hideFit(boolean b) {
		refitRequested = b;
	}

	// Construct button
	public final void resetFit(boolean b) {
		calculateRequested = b;
	}

	// Save Environment button
	public final void saveFit(boolean b) {
		saveRequested = b;
	}

	// Restore Environment button
	public final void clearFit(boolean b) {
		restoreRequested = b;
	}

	// a control point was dragged: recalculate the curve without logging
	public final void updateFit() {
		fitRequested = true;
	}

	// batch command CONSTRUCTMODEL
	public final void constructModel() {
		resetConstraints();
	}

	// ends the plot update worker
	public final void abortWorker(boolean abort) {
		if (abort) {
			fitDone = true;
		}
	}

	public final void stopFit() {
		if (fitRunner != null) {
			fitRunner.enableFit();
		}
	}

	// this routine is central to doing the fitting and copying the results to
	// the graphic
	public final void processPendingRequests() {
		if (cleanedUp) {
			return; // disposed, can't process requests
		}
		// Any request that touches the fit or environment resets the frame timer before work
		// starts.
		if (refitRequested || applyParametersRequested || fitRequested || restoreRequested || saveRequested) {
			frame.resetTimer();
		}

		int modelCount;
		// updating environment
		if (calculateRequested) {
			resetConstraints();
		}
		if (refitRequested || applyParametersRequested || fitRequested) {
			if (fitRequested) {
				performFit(refitRequested, false);
			} else {
				performFit(refitRequested, true);
			}
			frame.resetTimer();
		}
		if (cancelRequested) {
			showLog("Cancel fit");
			frame.resetTimer();
		}
		if (resetRequested) {
			// update plot and parameters
			PlotPanel2 plotImpanel = frame.getPlotImagePanel();
			plotImpanel.refreshFromData();
			StructuralFitModel[] lmActiveModels = model.getSubModels();
			modelCount = modelCountCombo.getSelectedIndex() + 1;
			for (int im = 0; im < modelCount; im++) {
				lmActiveModels[im].setUseQ(useQCheckBox.isSelected());
			}
			model.setDefaultValue(-1, -1, plotImpanel); // reset parameters for given region
			performFit(refitRequested, true);
			showLog("Reset parameters");
		}
		// SAVE state to file
		if (saveRequested) {
			// get file to save environment in
			FileDialogHelper sqFileDialog = frame.getSqFile();
			boolean saved = sqFileDialog.saveFileSimple("Saving Fit Environment", null, "fit_environment", ".txt");
			if (!saved) {
				showRedLog("Save environment failed");
			}
			String errMsg = saveEnvironment(sqFileDialog.getSelectedFilePath());
			showLog(errMsg);
		}
		// RESTORE STATE from file
		if (restoreRequested) {
			frame.startRestoreFitEnvironmentReader();
		}
		// All flags are cleared together after processing. A request set while this runs is
		// therefore dropped.
		calculateRequested = false;
		applyParametersRequested = false;
		fitRequested = false;
		refitRequested = false;
		cancelRequested = false;
		resetRequested = false;
		saveRequested = false;
		restoreRequested = false;
	}

	// write the model count, functions, parameters clause commands to a file
	// so that the fit panel can be recreated
	public final String saveEnvironment(String envFileName) {
		if (envFileName == null) {
			return "Invalid file name";
		}
		if (fitRunner == null) {
			return "No fitting model currently constructed.";
		}
		logBatchCommand("SAVEFITENVIRONMENT \"" + envFileName + "\" ");
		try {
			FileOutputStream tmpOutFile = new FileOutputStream(envFileName);
			BufferedOutputStream out = new BufferedOutputStream(tmpOutFile);
			writeLine(out, "FITVSQ " + useQCheckBox.isSelected());
			int modelCount = modelCountCombo.getSelectedIndex() + 1;
			writeLine(out, "NMODELS " + modelCount);
			for (int model = 0; model < modelCount; model++) {
				String modelName = this.model.getNthModelName(model);
				writeLine(out, "SETMODEL " + (model + 1) + " \"" + modelName + "\" ");
			}
			writeLine(out, "CONSTRUCTMODEL");
			// The parameter index runs flat across all submodels. If submodel 1 has 3 parameters,
			// submodel 2's first one is getFpN(3). The index must advance even for skipped
			// parameters, or later lookups shift.
			int count = 0;
			for (int h = 0; h < modelCount; h++) {
				int subNmax = model.getSubNmax(h);
				for (int i = 0; i < subNmax; i++) {
					fitParameter fpN = model.getFpN(count++);
					// Intensity and sharpness parameters are left out of the environment file,
					// matching the SETFITPARAMETER lines performFit logs.
					if (fpN.isIntensityParameter || fpN.isSharpnessParameter) {
						continue;
					}
					writeLine(out, "SETFITPARAMETER " + (h + 1) + " " + (i + 1) + " " + fpN.isAllowedToVary + " " + fpN.valueField.getText());
				}
			}
			// fitRunner must exist here. The environment can only be saved after a construct.
			writeLine(out, "APPLYFIT " + (fitRunner.submodelCheckBox.isSelected()));
			out.flush();
			out.close();
			tmpOutFile.close();
		} catch (IOException err) {
			return "Error writing data";
		} catch (SecurityException se) {
			return "No permission to open " + envFileName;
		}
		return "Saved fit environment in " + envFileName;
	}

	private static void writeLine(BufferedOutputStream out, String line) throws IOException {
		// Every environment line starts with '>' and ends with CRLF, and is encoded with the
		// platform default charset.
		byte[] bb = (">" + line + "\r\n").getBytes();
		out.write(bb);
	}

	public final void setApplyFitSelected(boolean selected) {
		if (fitRunner == null) {
			return;
		}
		fitRunner.submodelCheckBox.setSelected(selected);
	}

	/**
	 * immediate selects a real fit over a plain calculation. calculate controls only whether batch
	 * commands are logged.
	 */
	public final boolean performFit(boolean immediate, boolean calculate) {
		cancelRequested = false;
		// get data for the fit
		PlotPanel2 plotImpanel = frame.getPlotImagePanel();
		DataSet plotData = plotImpanel.getPlotData();
		StructuralFitModel[] subModels = model.getSubModels();
		if (plotData == null) {
			showRedLog("No data loaded!");
			return (false); // prevent cascading null pointer exception
		}
		if (fitRunner == null) {
			return (false);
		}
		fitDone = false;
		// The previous worker is cancelled and awaited before a new one starts, so only one
		// PlotUpdateWorker runs at a time.
		if (fitWorker != null) {
			fitWorker.cancel();
			fitWorker.waitForCompletion();
		}
		fitWorker = new PlotUpdateWorker(this);
		fitWorker.start();
		String title = plotImpanel.plotSettings.xLabel;
		// force user to choose correct plot type for fit
		if (!lastPlotType.equals(title)) {
			defaultsSet = false;
		}
		if (!defaultsSet) {
			// setup state to current plot type and query user on independent variable
			defaultsSet = true;
			lastPlotType = title;
			boolean xLog = plotImpanel.isXLog();
			boolean requiresRadial = false;
			boolean requiresNonRadial = false;
			// When the plot is already against Q, the choice of variable cannot conflict, so no
			// warning is shown.
			if (!title.equals(ParameterControl.Q_ALIAS)) // no warning if plot is Q anyway
			{
				int modelCount = modelCountCombo.getSelectedIndex() + 1;
				for (int im = 0; im < modelCount; im++) {
					if (subModels[im].getRequiresRadial()) {
						requiresRadial = true;
					} else {
						requiresNonRadial = true;
					}
				}
				String q_fit_str = "Independent variable=Q";
				String some_models_str = " is required for some model(s)";
				String no_models_str = " is not required for any model";
				String which_models_str = " is required for model(s)";
				if (useQCheckBox.isSelected()) {
					// Q is only used when the x axis is logarithmic. Otherwise the box is turned
					// off, and the dialog offers no toggle.
					if (!xLog) {
						showIndependentVariableWarning(title + " to Q conversion failed, reverting", title, false);
						useQCheckBox.setSelected(false);
					} else if (requiresNonRadial) {
						if (requiresRadial) {
							showIndependentVariableWarning(q_fit_str + some_models_str, title, false);
						} else {
							showIndependentVariableWarning(q_fit_str + no_models_str, title, true);
						}
					}
				} else if (requiresRadial) {
					if (requiresNonRadial) {
						showIndependentVariableWarning(q_fit_str + some_models_str, title, true);
					} else {
						showIndependentVariableWarning(q_fit_str + which_models_str, title, true);
					}
				}
			}
		}
		boolean useQFlag = useQCheckBox.isSelected(); // set from check box
		// The plot data is converted in place before it goes to the controller, so the fit and
		// model values below use Q.
		if (useQFlag) {
			plotImpanel.convertFitData(plotData);
		}

		// pass the data to the fit controller
		fitRunner.controller.setData(plotData);
		// transfer parameters from GUI to the fit
		int modelCount = modelCountCombo.getSelectedIndex() + 1;
		int count = 0;
		if (calculate) {
			// record in log file
			logBatchCommand("COMMENT If no value entered, previous value used");
		}
		for (int h = 0; h < modelCount; h++) {
			subModels[h].setUseQ(useQFlag); // this way there is no ambiguity
			int subNmax = model.getSubNmax(h);
			for (int i = 0; i < subNmax; i++) {
				// The same flat index as in saveEnvironment, incremented before the skip so
				// skipped parameters still use up a slot.
				fitParameter fpN = model.getFpN(count++);
				if (fpN.isIntensityParameter || fpN.isSharpnessParameter) {
					continue; // intensity and sharpness
				}
				if (calculate) {
					String parameterCommand = "SETFITPARAMETER " + (h + 1) + " " + (i + 1) + " " + fpN.isAllowedToVary + " " + fpN.valueField.getText();
					logBatchCommand(parameterCommand);
				}
			}
		}

		// This check comes after parameter logging, so the batch record is written even when there
		// are no points. fitDone is set so waiters do not hang.
		if (plotData.pointCount <= 0) {
			showRedLog("No data to fit");
			fitDone = true;
			return (false);
		}
		String argsep = " ";
		if (immediate) // doing fit
		{
			showLog("Fitting data");
			fitRunner.showMessage("Doing Fit, Please Be Patient\n");
			fitRunner.controller.fit(false, true);
			if (calculate) {
				// write fit commands to file
				String fitCommand = "DOFIT" + argsep + fitRunner.mpebCheckBox.isSelected() + argsep + fitRunner.submodelCheckBox.isSelected();
				logBatchCommand(fitCommand);
			}
		} else {
			showLog("Calculating function");
			fitRunner.showMessage("Applying Fit");
			fitRunner.controller.fit(true, false);
			if (calculate) {
				// write fit commands to file
				logBatchCommand("APPLYFIT" + argsep + fitRunner.submodelCheckBox.isSelected());
			}
		}
		// set up dataset to get the results
		plotData.componentCount = modelCountCombo.getSelectedIndex() + 1;
		// Control points must be refreshed from the parameters before the model is evaluated per
		// point below.
		model.setControlPointsFromParameters(); // update controlPoints to reflect parameters, called from this thread
		// calculate model values for each data point
		for (int im = 0; im < plotData.pointCount; im++) {
			for (int icount = 0; icount < modelCount; icount++) {
				// Each point's modelValues must hold at least modelCount entries, one per
				// submodel. modelValue holds the composite.
				plotData.points[im].modelValues[icount] = subModels[icount].model(plotData.points[im], false);
			}
			plotData.points[im].modelValue = model.model(plotData.points[im], false);
		}
		// final loose ends
		plotData.showComponents = true; // array now set properly
		// This overrides the line above with the user's choice of whether submodels are drawn.
		plotData.showComponents = fitRunner.submodelCheckBox.isSelected(); // but don't show submodels if not asked
		plotData.showControlPoints = fitRunner.cursorCheckBox.isSelected(); // and true if line cursor checked
		plotData.models = subModels;
		plotData.controlPoints = model.getControlPointList(); // get control points, which have been set!

		// here is where the data is actually set up for plotting
		frame.getPlotImagePanel().setPlotData(plotData);
		// A non-empty message left on the data set by the calculation is shown in red.
		if (plotData.errorMessage != null && !plotData.errorMessage.equals("")) {
			showRedLog(plotData.errorMessage);
		}
		fitDone = true;
		return (true);
	}

	// handle common warning dialog
	private void showIndependentVariableWarning(String warning, String plotTitle, boolean hasToggle) {
		// The dialog is modal, so setVisible below blocks until a button closes it.
		warningDialog = new GridDialog(frame, "Warning", true);
		warningDialog.setWeight(0, 0.1);
		warningDialog.setFill(GridBagConstraints.HORIZONTAL);
		warningDialog.setInsets(new Insets(4, 2, 4, 2));
		boolean q_vs_variable = useQCheckBox.isSelected();
		String message = "Plot  done versus " + plotTitle + " and ind. variable for fits is ";
		if (q_vs_variable) {
			message = message.concat("Q");
		} else {
			message = message.concat(plotTitle);
		}
		warningDialog.addComponentAtWithWidth(new StyledLabel(message, ""), 0, 0, 4);
		message = "because \"" + useQText + "\" box is ";
		if (!q_vs_variable) {
			message = message.concat("not ");
		}
		message = message.concat("checked.");
		warningDialog.addComponentAtWithWidth(new StyledLabel(message, ""), 0, 1, 4);
		warningDialog.addComponentAtWithWidth(new StyledLabel(warning, ""), 0, 2, 4);
		String retainMessage = "Retain";
		if (!hasToggle) {
			retainMessage = "OK";
		}
		retainButton = new TooltipButton(retainMessage, "Keep Current Setting");
		retainButton.addActionListener(new CloseDialogListener(this));

		changeButton = new TooltipButton("Change", "Change Setting");
		changeButton.addActionListener(new ToggleCloseListener(this));

		String minString = "               ";
		warningDialog.addComponentAtWithWidth(new StyledLabel(minString, ""), 1, 3, 1);
		warningDialog.addComponentAtWithWidth(retainButton, 0, 3, 1);
		String fitQ = "Fit vs. Q";
		String fitPlot = "Fit vs. " + plotTitle;
		if (useQCheckBox.isSelected()) {
			String tmp = fitPlot;
			fitPlot = fitQ;
			fitQ = tmp;
		}
		if (hasToggle) {
			warningDialog.addComponentAtWithWidth(new StyledLabel(fitPlot, ""), 0, 3, 1);
			warningDialog.addComponentAtWithWidth(new StyledLabel(fitQ, ""), 2, 3, 1);
			warningDialog.addComponentAtWithWidth(changeButton, 2, 4, 1);
		}
		warningDialog.addComponentAtWithWidth(retainButton, 0, 4, 1);
		warningDialog.addComponentAtWithWidth(new StyledLabel(minString, ""), 3, 4, 1);
		warningDialog.setSize(new Dimension(425, 175));
		warningDialog.setLocationRelativeTo(frame);
		warningDialog.setVisible(true);
		// These are cleared only after the modal dialog returns. The button listeners use them
		// while it is open.
		retainButton = null;
		changeButton = null;
		warningDialog = null;
	}

	public final String saveFitParameters(String parmFileName, String dataFileName) {
		boolean rows = rowFormatButton.isSelected();
		return saveFitParametersTo(parmFileName, rows, dataFileName);
	}

	public final String saveFitParametersTo(String parmFileName, boolean rows, String dataFileName) {
		// The radio buttons are synced so a call from a batch command leaves the GUI showing the
		// layout that was written.
		rowFormatButton.setSelected(rows);
		columnFormatButton.setSelected(!rows);
		if (model == null) {
			return "No fitting model currently constructed.";
		}
		String parms = formatFitParameters(rows, dataFileName, writeLabels);
		try {
			// With Append checked, the parameters are added to the end of an existing file instead
			// of replacing it.
			FileOutputStream out = new FileOutputStream(parmFileName, appendCheckBox.isSelected());
			out.write(parms.getBytes());
			out.flush();
			out.close();
		} catch (SecurityException se) {
			return "No permission to open " + parmFileName;
		} catch (NullPointerException npe) {
			return "Invalid file name " + parmFileName;
		} catch (IOException err) {
			return "Error writing parameters to" + parmFileName;
		}
		// The command is logged only after a successful write.
		String cmds = "SAVEFITPARAMETERS \"" + parmFileName + "\" " + rows;
		logBatchCommand(cmds);
		return "Fitting Parameters saved in file " + parmFileName;
	}

	/**
	 * When no model exists, the error text is returned in place of the formatted parameters.
	 */
	public final String formatFitParameters(boolean rows, String dataFileName, boolean writeLabels) {
		if (model == null) {
			return "No fitting model currently constructed.";
		}
		String fileHeader = "Data File Name:\t" + dataFileName + "\r\n";
		if (rows) {
			fileHeader = fileHeader.concat("Name\tValue\tStandard Error\tLower Limit\tUpper Limit\r\n");
			for (int i = 0; i < model.getNmax(); i++) {
				fitParameter fpN = model.getFpN(i);
				// A null parameter ends the listing early. Sharpness parameters are always
				// omitted.
				if (fpN == null) {
					break;
				}
				if (fpN.isSharpnessParameter) {
					continue;
				}
				String line = fpN.parmName + ":\t" + fpN.valueField.getText() + "\t" + fpN.singleUncertaintyField.getText() + "\t"
						+ fpN.lowerUncertaintyField.getText() + "\t" + fpN.upperUncertaintyField.getText() + "\r\n";
				fileHeader = fileHeader.concat(line);
			}
			return fileHeader;
		}
		String names = "Name:\t";
		String values = "Value:\t";
		String errors = "Standard Error:\t";
		String lower = "Lower Limit:\t";
		String upper = "Upper Limit:\t";
		for (int i = 0; i < model.getNmax(); i++) {
			fitParameter fpN = model.getFpN(i);
			if (fpN == null) {
				break;
			}
			if (fpN.isSharpnessParameter) {
				continue;
			}
			names = names.concat("\t" + fpN.parmName);
			values = values.concat("\t" + fpN.valueField.getText());
			errors = errors.concat("\t" + fpN.singleUncertaintyField.getText());
			lower = lower.concat("\t" + fpN.lowerUncertaintyField.getText());
			upper = upper.concat("\t" + fpN.upperUncertaintyField.getText());
		}
		// The Name row is written only when writeLabels is false.
		if (!writeLabels) {
			fileHeader = fileHeader.concat(names + "\r\n");
		}
		fileHeader = fileHeader.concat(values + "\r\n");
		fileHeader = fileHeader.concat(errors + "\r\n");
		fileHeader = fileHeader.concat(lower + "\r\n");
		fileHeader = fileHeader.concat(upper + "\r\n");
		return fileHeader;
	}

	@Override
	public final void notifyParent() {
		frame.notifyParent();
	}

	/**
	 * The controls are enabled once, and only after plot data is present.
	 */
	public final void plotUpdated() {
		if (cleaned) {
			return;
		}
		if (frame.getPlotImagePanel().getPlotData() == null) {
			return;
		}
		constructButton.setEnabled(true);
		saveEnvButton.setEnabled(true);
		restoreEnvButton.setEnabled(true);
		cleaned = true;
	}

	public final void resetPanel() {
		// query plot panel to see if the new plot is enabled for fitting
		PlotPanel2 plotImpanel = frame.getPlotImagePanel();
		boolean currentPlotFlag = plotImpanel.fitEnabled;
		if (previousPlotFlag != currentPlotFlag) {
			plotImpanel.refreshFromData();
		}
		frame.resetTimer();
	}

	// batch mode commands
	private void logBatchCommand(String str) {
		frame.writeToBatch(str);
	}

	@Override
	public final void cleanup() {
		// cleanup may run from both an explicit call and finalize, so a second call does nothing.
		if (cleanedUp) {
			return;
		}
		cleanedUp = true;
		// listeners
		if (applyButton != null) {
			applyButton.removeActionListener(applyListener);
		}
		if (fitButton != null) {
			fitButton.removeActionListener(fitListener);
		}
		if (resetButton != null) {
			resetButton.removeActionListener(resetListener);
		}
		if (modelCountCombo != null) {
			modelCountCombo.removeItemListener(this);
		}
		modelCountCombo = null;
		if (useQCheckBox != null) {
			useQCheckBox.removeItemListener(this);
		}
		useQCheckBox = null;
		for (int i = 0; i < MAX_MODELS; i++) {
			if (functionCombos[i] != null) {
				functionCombos[i].removeItemListener(this);
			}
			functionCombos[i] = null;
		}
		functionCombos = null;
		if (constructButton != null) {
			constructButton.removeActionListener(constructListener);
		}
		if (saveEnvButton != null) {
			saveEnvButton.removeActionListener(saveListener);
		}
		if (restoreEnvButton != null) {
			restoreEnvButton.removeActionListener(restoreListener);
		}
		// now the control panels
		if (fitRunner != null) {
			fitRunner.dispose();
		}
		fitRunner = null;
		// layout panels
		frame = null;
		modelCountPanel.removeAll();
		modelCountPanel = null;
		functionPanel.removeAll();
		functionPanel = null;
		rightFunctionPanel.removeAll();
		rightFunctionPanel = null;
		leftFunctionPanel.removeAll();
		leftFunctionPanel = null;
	}

	@Override
	protected final void finalize() {
		cleanup();
	}
}

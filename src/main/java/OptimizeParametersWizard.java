import java.awt.Dimension;

import javax.swing.JTextArea;

/**
 * Calibration step that refines the beam center, the Q-range and the detector orientation by a
 * least-squares fit to the bracketed Bragg rings: CenterFitTask in SAXS mode, BraggFitter in WAXS
 * mode. Refine runs the fit in the background (OptimizeRunTask); Next keeps the refined values,
 * and Restore goes back to those saved when the wizard started.
 */
class OptimizeParametersWizard extends ParameterChooser {

	/** The fit; OptimizeRunTask runs it. */
	FitTask optimizer;
	/** The refined values, re-read when a run ends. */
	OptimizeResultsPanel resultsPanel;
	/** The frame whose image is redrawn when a run ends. */
	dataFrame viewer;

	private JTextArea textArea;
	private ProgressBar progressBar;
	private TooltipButton refineButton;
	private StyledLabel titleLabel;
	private InfoPopupMenu helpMenu;
	private OptimizeRunTask runTask;
	private boolean refineRequested = false;

	/**
	 * Constructor does nothing.
	 */
	public OptimizeParametersWizard() {}

	/**
	 * Adds the labels, the values panel, the Refine button with its progress bar, and the text
	 * area the fit writes its report to.
	 */
	@Override
	protected final void addControls() {
		viewer = owner;
		int irow = 0;
		titleLabel = addLabel(" Refine the calibration by a least-squares fit to the Bragg rings", 1, irow++, 4);
		helpMenu = new InfoPopupMenu(titleLabel, "Optimize Parameters", "cm_calibfit.html");
		addLabel(" (Parameters held fixed in the previous step are not changed.)", 1, irow++, 4);
		resultsPanel = new OptimizeResultsPanel(owner);
		contentPanel.addComponentAtPositionAndWidth(resultsPanel, 1, irow++, 4);
		refineButton = new TooltipButton("Refine", "Refine the parameters by least squares");
		refineButton.addActionListener(this);
		contentPanel.addComponentAtPositionAndWidth(refineButton, 1, irow, 1);
		progressBar = new ProgressBar();
		contentPanel.addComponentAtPositionAndWidth(progressBar, 2, irow++, 3);
		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setFont(FontSet.plainFontMedium);
		final Dimension preferredSize = new Dimension(430, 110);
		textArea.setPreferredSize(preferredSize);
		textArea.setMinimumSize(preferredSize);
		contentPanel.addComponentAtPositionAndWidth(textArea, 1, irow, 4);
		textArea.addMouseListener(helpMenu);
		// The fit is chosen once, from the mode the session has when this page is built.
		if (owner.getSqData().isWaxsMode()) {
			optimizer = new BraggFitter(owner, calibration, textArea, progressBar);
		} else {
			optimizer = new CenterFitTask(owner, calibration, textArea, progressBar);
		}
	}

	@Override
	protected final String getDialogTitle() {
		return new String(calibrationTitle + "Optimize Parameters");
	}

	/**
	 * A running fit is stopped before the wizard restores the saved values.
	 */
	@Override
	public void localNotifyCancelled() {
		stopRun();
	}

	@Override
	public void localBackButtonAction() {
		stopRun();
	}

	/**
	 * A new file may bring other values, so they are shown again.
	 */
	@Override
	public void localSqReset() {
		// While a fit runs the panel is left alone; the values are read again when the run ends.
		if (runTask == null) {
			resultsPanel.refresh(false);
		}
	}

	/**
	 * Starts a requested run, and gives the buttons back once a run has ended.
	 */
	@Override
	protected final void pollUpdates() {
		// A run that ended on its own is dropped here, and Refine and Next can be used again.
		if ((runTask != null) && !runTask.running) {
			runTask = null;
			refineButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
		if (refineRequested) {
			refineRequested = false;
			// A request made while a run is still going is dropped, so at most one run exists at a
			// time.
			if (runTask != null) return;
			owner.resetTimer();
			// Next waits for the run, so the next step never sees half-refined values.
			refineButton.setEnabled(false);
			nextButton.setEnabled(false);
			textArea.setText(" Refining...\n");
			runTask = new OptimizeRunTask(this);
			runTask.start();
		}
	}

	@Override
	protected final void onNext() {
		createCalibrator();
	}

	@Override
	public void localExecuteFinishedAction() {
		// Finishing the wizard also stops a running fit.
		stopRun();
	}

	@Override
	public void localNotifyReturned() {
	}

	@Override
	public void localReGainFocus() {
	}

	@Override
	protected final void handleAction(Object source) {
		if (source == refineButton) {
			// Only flags the request; pollUpdates starts the run, so the task is never started
			// from here.
			refineRequested = true;
		}
	}

	/**
	 * Asks the fit to stop and waits for its thread, so no refined value arrives after this.
	 */
	private void stopRun() {
		if (runTask == null) return;
		// Cancel comes before the wait; waiting first would block until the fit ended by itself.
		optimizer.cancel();
		runTask.waitForCompletion();
		runTask = null;
	}

	@Override
	protected final void releaseResources() {
		// A running fit is stopped before its fitter is released and the fields are cleared.
		stopRun();
		refineButton.removeActionListener(this);
		titleLabel.removeMouseListener(helpMenu);
		textArea.removeMouseListener(helpMenu);
		optimizer.release();
		optimizer = null;
		resultsPanel = null;
		viewer = null;
		textArea = null;
		progressBar = null;
		refineButton = null;
		titleLabel = null;
		helpMenu = null;
	}
}

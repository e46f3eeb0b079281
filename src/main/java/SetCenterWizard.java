/**
 * Class for the calibration dialog for choosing a starting estimate
 * for the beam center.
 *
 */
class SetCenterWizard extends ParameterChooser {

	private StyledLabel titleLabel;
	private InfoPopupMenu helpMenu;

	private BeamCenterTool beamCenterTool;

	/**
	 * Constructor does nothing.
	 */
	public SetCenterWizard() {}

	/**
	 * Adds the labels and the beam center tool controls.
	 */
	@Override
	protected final void addControls() {
		int irow = 0;
		titleLabel = addLabel(" Set initial estimate for beam center position", 1, irow++, 4);
		helpMenu = new InfoPopupMenu(titleLabel, "Set Beam Center",	"cm_setcenforcalib.html");
		addLabel(" (Drag, don't click,  the blue dot in image or type in boxes.)", 1, irow++, 4);

		// Add the beam center tool
		beamCenterTool = new BeamCenterTool(owner, this);
		beamCenterTool.logEnabled = false;
		contentPanel.addComponentAtPositionAndWidth(beamCenterTool.enableLabel,2, 2, 1);
		beamCenterTool.enableLabel.setFont(labelFont);
		contentPanel.addComponentAtPosition(beamCenterTool.xCenterField, 2, 3);
		contentPanel.addComponentAtPosition(beamCenterTool.centerLabel, 3, 2);
		beamCenterTool.centerLabel.setFont(labelFont);
		contentPanel.addComponentAtPosition(beamCenterTool.yCenterField, 3, 3);
		// The tool is active from creation on. Back, Next, finish and release all deactivate it
		// again.
		beamCenterTool.setActive(true);	
		beamCenterTool.refreshCenter();
	}

	// ------------------------------------------------------------------------
	// Complete set of overriding subroutines for the ParameterChooser class
	// ------------------------------------------------------------------------

	/**
	 * A method for getting the modifiable title on the dialog
	 * 
	 * @return a copy of the dialog title (same as title on very first box)
	 */
	@Override
	protected final String getDialogTitle() {
		return new String(calibrationTitle + "Set Center");
	}

	/**
	 * Called when the calibration is cancelled. Does nothing here.
	 */
	@Override
	public void localNotifyCancelled() {	}

	/**
	 * Method called when Back button is pushed: deactivates the beam center tool.
	 */
	@Override
	public void localBackButtonAction() {	
		// Deactivates only when resetConstraints returns true. Otherwise the tool stays active.
		if (beamCenterTool.resetConstraints()) {
			beamCenterTool.setActive(false);
		};
	}
	
	/**
	 * Called in case the SQ reset button has been pushed -- similar to the case of hitting back,
	 * except now we want to refresh values.
	 */
	@Override
	public void localSqReset() { 
		// beamCenterTool is null until addControls has run, so the check guards a reset that
		// arrives earlier.
		if ((beamCenterTool != null) && (beamCenterTool.resetConstraints())) {
			beamCenterTool.refreshCenter();
		};
	}


	/**
	 * Updates the state of the beam center tool.
	 */
	@Override
	protected final void pollUpdates() {	
		if (beamCenterTool != null) {
			beamCenterTool.updateState();
		}
	}

	/**
	 * When panels are left, deactivates the tool and moves on
	 */
	@Override
	protected final void onNext() {
		if (beamCenterTool != null) { beamCenterTool.setActive(false); };
		createCalibrator();
	}

	/**
	 * Method called when the calibrator is finished: deactivates the beam center tool.
	 */
	@Override
	public void localExecuteFinishedAction() {	
		if (beamCenterTool != null) { beamCenterTool.setActive(false); };
	}
	/**
	 * Method that's run when the sender is being re-shown.
	 * This allows restoring active state to beam center tool.
	 */
	@Override
	public void localNotifyReturned() {
		// There is no null check here, so this assumes addControls has already created the tool.
		beamCenterTool.setActive(true);
	}
	
	/**
	 * Method that's run when the sender is being re-checked
	 * for focus.  Re-activates the beam center tool.
	 */
	@Override
	public void localReGainFocus() {	
		if ((beamCenterTool != null) && (beamCenterTool.resetConstraints())) {
			// The tool is switched off and then on again, and only when resetConstraints returns
			// true.
			beamCenterTool.setActive(false);
			beamCenterTool.setActive(true);
		};
	}
	

	/**
	 * Handles the event that was performed
	 * @param actionObject
	 *            Object triggering action
	 */
	@Override
	protected final void handleAction(Object actionObject) {	}


	/**
	 * Release all resources
	 */
	@Override
	protected final void releaseResources() {
		// The help menu is detached before the label reference is dropped.
		titleLabel.removeMouseListener(helpMenu);
		titleLabel = null;
		helpMenu = null;

		// Assumes addControls has run: the tool is dereferenced without a null check. cleanup runs
		// after the deactivation step.
		if (beamCenterTool.resetConstraints()) {
			beamCenterTool.setActive(false);
		};
		beamCenterTool.cleanup();
		beamCenterTool = null;
	}


}

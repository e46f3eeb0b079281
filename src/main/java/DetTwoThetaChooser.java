/** 
*  Dialog for changing 2 theta
*  Allows setting 2theta tilt from beam zero about detector
*/

class DetTwoThetaChooser extends ParameterChooser {
	private FormattedNumberField detectorField;
	private StyledLabel helpLabel;
	private InfoPopupMenu helpPopup;


	public DetTwoThetaChooser() {
		super();
		
	}

	@Override
	protected final void addControls() {
		final String spaceStrip = "                                                 ";
		helpLabel = addLabel(" Enter the approximate angle in degrees by which the detector is", 1,0,2);
		// releaseResources later removes this popup as a mouse listener from helpLabel, so both
		// references are kept as fields.
		helpPopup = new InfoPopupMenu(helpLabel, "Detector 2Theta", 
									"cm_asktwotheta.html");
		addLabel("  rotated away from beamzero", 1,1,1);
		addLabel(spaceStrip, 2,1,1);
		WaxsSession sqData = owner.getSqData();
		DetectorGeometry sqSettings = sqData.settings;
		// The field starts out with the angle currently stored in the session's detector settings.
		detectorField = addNumberField(sqSettings.detectorTwoTheta, "Detector 2Theta", 1, 2);
	}

	@Override
	protected final String getDialogTitle() { return new String(calibrationTitle+"Set Detector 2Theta"); }

	@Override
	public void localNotifyCancelled() {}

	@Override
	public void localBackButtonAction() {}

	// Replace values in entry list by current sq values

	@Override
	public void localSqReset() {
		// releaseResources sets detectorField to null, so a reset that arrives after disposal must
		// stop here.
		if (disposed) return;
		WaxsSession sqData = owner.getSqData();
		DetectorGeometry sqSettings = sqData.settings;
		detectorField.setValue(sqSettings.detectorTwoTheta);
	}

	@Override
	protected final void handleAction(Object obj) { }

	@Override
	protected final void onNext() {
		WaxsSession sqData = owner.getSqData();
		DetectorGeometry sqSettings = sqData.settings;
		// The stored angle is passed as the default argument of getDoubleOr. The new value is
		// written to the session before the parent is notified and the calibrator is created, so
		// both see the updated angle.
		sqData.setDetectorTwoTheta(detectorField.getDoubleOr(sqSettings.detectorTwoTheta));
		notifyParent();
		createCalibrator();
	}
		
	@Override
	public void localExecuteFinishedAction() { }

	@Override
	public void localNotifyReturned() {}

	@Override
	public void localReGainFocus() {}

	@Override
	protected final void pollUpdates() { }
 
	@Override
	protected final void releaseResources() {
		// The check covers a dialog whose controls were never added. The popup is detached before
		// the references are cleared, because it can't be removed from the label once the
		// reference is gone.
		if (helpLabel != null) {
			helpLabel.removeMouseListener(helpPopup);
		}
		detectorField = null;
		helpLabel = null;
		helpPopup = null;

	}

}

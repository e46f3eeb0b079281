/**
 * <p>Title: LambdaChooser </p>
 *
 *
 * <p>Description: wizard step for entering or verifying the wavelength</p>
 *
 */
class LambdaChooser extends ParameterChooser {

	private FormattedNumberField wavelengthField;
	private GridPanel wavelengthPanel;
	private StyledLabel headerLabel;

	private InfoPopupMenu infoPopup;

	public LambdaChooser() {
		super();
	}

	@Override
	protected final void addControls() {
		final WaxsSession sqData = owner.getSqData();

		// The first label is kept as headerLabel because the info popup is built on it and later
		// detached from it.
		String line1 = " This wizard allows you to calibrate the detector range and center using a";
		headerLabel = addLabel(line1, 1, 0, 5);
		line1 = " Bragg ring of known d-spacing.";
		addLabel(line1, 1, 1, 5);
		line1 = " First You Must Enter or Verify Wavelength";
		addLabel(line1, 1, 2, 5);

		line1 = "     Lambda = ";
		addLabelWithTip(line1, "Wavelength, in Angstroms", 1, 3, 1);
		// The field starts from the session's stored wavelength, and this chooser listens to its
		// actions and focus changes so handleAction sees each edit.
		wavelengthField = addNumberField(sqData.settings.wavelength, "Wavelength", 2, 3);
		wavelengthField.addActionListener(this);
		wavelengthField.addFocusListener(this);
		addLabel("      ", 3, 3, 3);
		// One popup is shared by the header, the field and the wavelength panel; releaseResources
		// detaches it from all three.
		infoPopup = new InfoPopupMenu(headerLabel, "Verify Wavelength",
				"cm_verifylambda.html");
		wavelengthField.addMouseListener(infoPopup);

		wavelengthPanel = ParameterDialog.createWavelengthPanel();
		wavelengthPanel.addMouseListener(infoPopup);
		contentPanel.addComponentAtPositionAndWidth(wavelengthPanel, 1, 4, 5);
	}

	// Get required parameters
	@Override
	protected final String getDialogTitle() {
		return new String(calibrationTitle + "Enter Wavelength");
	}

	@Override
	public void localNotifyCancelled() {
		calibration.cancelCalibration();
	}

	@Override
	public void localBackButtonAction() {
	}

	@Override
	public void localSqReset() {
		// releaseResources nulls the controls, so after disposal this returns before touching
		// wavelengthField.
		if (disposed)
			return;
		final WaxsSession sqData = owner.getSqData();
		wavelengthField.setValue(sqData.settings.wavelength);
	}

	@Override
	protected final void onNext() {
		createCalibrator();
	}

	@Override
	public void localExecuteFinishedAction() {
	}

	@Override
	public void localNotifyReturned() {
	}

	@Override
	public void localReGainFocus() {
	}

	@Override
	protected final void pollUpdates() {
	}

	// default handler
	@Override
	protected final void handleAction(Object source) {
		if (disposed)
			return;
		final WaxsSession sqData = owner.getSqData();
		if (source == wavelengthField) {
			// The stored wavelength is both the fallback passed to getDoubleOr and the restore
			// value: a zero or negative entry puts the field back to it and never reaches
			// setLambda.
			final double defVal = sqData.settings.wavelength;
			final double newValue = wavelengthField.getDoubleOr(defVal);
			if (newValue <= 0.0)
				wavelengthField.setValue(defVal);
			else
				sqData.setLambda(newValue);
		}
		// The parent is notified for every source, not only the wavelength field.
		notifyParent(); // generic grid notify
	}

	// release resources
	@Override
	protected final void releaseResources() {
		// Listeners are removed while the references are still set; nulling them first would make
		// these calls fail.
		headerLabel.removeMouseListener(infoPopup);
		wavelengthField.removeMouseListener(infoPopup);
		wavelengthField.removeActionListener(this);
		wavelengthField.removeFocusListener(this);
		wavelengthPanel.removeMouseListener(infoPopup);

		wavelengthField = null;
		infoPopup = null;
		headerLabel = null;
		wavelengthPanel = null;
	}
}

/**
 * <p>Title: LorSqModel - lorentzian squared diffraction peak</p>
 *
 */
class LorSqModel extends StructuralFitModel {

	/**
	 * Class constructor.
	 */
	public LorSqModel() {
		super();
		parameterCount = 5;
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++)
			parameters[i] = new fitParameter();
		parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize(this, "Pos", "Position of Peak", false);
		parameters[2].initialize(this, "Kappa", "Width of Peak", false);
		parameters[3].initialize(this, "Area",
				"Integrated Intensity Under Peak", false, true, false);
		parameters[4].initialize(this, "Sharpness", "Sharpness of  Peak", false,
				false, true);
		amplitudeParameter = parameters[0];
		widthParameter = parameters[2];
		sharpnessParameter = parameters[4];
		modelName = "Lorentzian^2";
		shortName = "Lor2";
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint(0, this,
				getModelName());
		controlPoints[1] = new ControlPoint(1, this,
				getShortModelName());
	}

	@Override
	public double model(FitPoint HM, boolean heavyCall) {
		// This is the same inversion as the plain Lorentzian but with π/2, since the area here is
		// Ampl × kappa × π/2; e.g. A = π/2 and S = 4 give kappa 0.5 and amplitude 2. A sharpness
		// near zero leaves the width unchanged.
		if (intensitySharpnessMode) {
			if (Math.abs(parameters[4].pb) > 1.0e-20) {
				parameters[2].setValue(Math.sqrt(Math.abs(parameters[3].pb /
						parameters[4].pb / (Math.PI / 2.0))));
			}
			parameters[0].setValue(Math.sqrt(Math.abs(parameters[3].pb *
					parameters[4].pb / (Math.PI / 2.0))));
		}

		double result, xLoc = HM.x;
		result = 0.0;
		// q is used as the independent variable when useQForIndependent is set, otherwise the
		// point's x.
		if (useQForIndependent)
			xLoc = HM.qValue;

		// An amplitude of exactly zero skips the form factor and leaves the result at 0; either
		// way the value is stored on the point.
		if (parameters[0].pb != 0)
			result = parameters[0].pb * formFactor(xLoc);
		HM.modelValue = result;
		return HM.modelValue;
	}

	@Override
	public boolean badSimultaneousVariedParameters() {
		return false;
	}

	@Override
	public String getSimultaneousParameterExplanation() {
		return null;
	}

	@Override
	protected final double formFactor(double xLoc) {
		double loren;
		// The shape is the Lorentzian with amplitude 1, squared, so the amplitude parameter alone
		// sets the scale.
		loren = lorentzian(xLoc, 1.0, parameters[1].pb, parameters[2].pb);
		return loren * loren;
	}

	@Override
	public boolean getRequiresRadial() {
		return false;
	}

	@Override
	public void calcIntIntensity() {
		// The absolute kappa keeps the area's sign tied to the amplitude; a width within 1e-20 of
		// zero sets sharpness to 1 instead of dividing.
		final double kappa = Math.abs(parameters[2].pb);
		parameters[3].setValue(parameters[0].pb * kappa * Math.PI / 2.0);
		if (kappa > 1.0e-20)
			parameters[4].setValue(parameters[0].pb / kappa);
		else
			parameters[4].setValue(1.0);
	}

	@Override
	public void calcIntEb(double eb) {
		// π/2 is the same factor used for the area in calcIntIntensity.
		calcStandardIntenEb(parameters[3], parameters[0], parameters[2], Math.PI / 2.0, eb);
	}

	@Override
	public void controlPointChanged(int n, double newX) {
		moveControlPoint(n, newX);
	}

	@Override
	public void setDefaultValue(int i, int j, PlotPanel2 sidePlot) {
		applyDefaultValue(i, j, sidePlot);
	}

	@Override
	public void setControlPointsFromParameters() {
		updateControlPoints();
	}
}

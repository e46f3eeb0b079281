/**
 * <p>Title: LorModel - lorentzian diffraction peak</p>
 *
 */
class LorModel extends StructuralFitModel {

	/**
	 * Class constructor.
	 */
	public LorModel() {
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
		// The amplitude, width and sharpness parameters are also reachable through these inherited
		// fields.
		amplitudeParameter = parameters[0];
		widthParameter = parameters[2];
		sharpnessParameter = parameters[4];
		modelName = "Lorentzian";
		shortName = "Lor";
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint(0, this,
				getModelName());
		controlPoints[1] = new ControlPoint(1, this,
				getShortModelName());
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
	public double model(FitPoint HM, boolean heavyCall) {
		// In area-sharpness mode, width and amplitude are derived from area A and sharpness S as
		// sqrt(|A/(S·π)|) and sqrt(|A·S/π|), inverting calcIntIntensity; e.g. A = π and S = 4 give
		// kappa 0.5 and amplitude 2. If S is near zero, the width keeps its old value.
		if (intensitySharpnessMode) {
			if (Math.abs(parameters[4].pb) > 1.0e-20) {
				parameters[2].setValue(Math.sqrt(Math.abs(parameters[3].pb /
						parameters[4].pb / Math.PI)));
			}
			parameters[0].setValue(Math.sqrt(Math.abs(parameters[3].pb *
					parameters[4].pb / Math.PI)));
		}

		// The independent variable is the point's q value when useQForIndependent is set,
		// otherwise its x.
		double xLoc = HM.x;
		if (useQForIndependent)
			xLoc = HM.qValue;

		// The amplitude scales the shape computed with amplitude 1, and the result is also stored
		// on the point.
		final double result = parameters[0].pb * formFactor(xLoc);
		HM.modelValue = result;
		return HM.modelValue;
	}

	@Override
	protected final double formFactor(double xLoc) {
		return lorentzian(xLoc, 1.0, parameters[1].pb, parameters[2].pb);
	}

	@Override
	public void calcIntIntensity() {
		// The absolute width is used, so a negative kappa gives the same area; a width within
		// 1e-20 of zero sets sharpness to 1 instead of dividing.
		final double kappa = Math.abs(parameters[2].pb);
		parameters[3].setValue(parameters[0].pb * kappa * Math.PI);
		if (kappa > 1.0e-20)
			parameters[4].setValue(parameters[0].pb / kappa);
		else
			parameters[4].setValue(1.0);
	}

	@Override
	public void calcIntEb(double x) {
		// The π factor matches the area formula Ampl × kappa × π.
		calcStandardIntenEb(parameters[3], parameters[0], parameters[2], Math.PI, x);
	}

	@Override
	public boolean getRequiresRadial() {
		return false;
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

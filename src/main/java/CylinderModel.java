/** Form factor for cylinder particles  
*
***********************************************************************************
* Input Parameters:
*        Amplitude (sets arbitrary scaling factor on calculated model)
*	 Radius of ball in inverse units of q, at average (non-dispersed) size 
*        Height of cylinder, (units of length equivalent to average coreRadius)
*	 Dispersion parameter in inverse units of q
***********************************************************************************
*/
class CylinderModel extends DiffractionIntegrator{

	private double qPerp; 
	private double qPar;
	private double heightRatio=1.0;

	public CylinderModel(){
		parameterCount = 4; 
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++) parameters[i] = new fitParameter();
		parameters[0].initialize
				(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize
				(this, "Radius", "Ball Radius (inverse units from q)", false);
		parameters[2].initialize
				(this, "Height", "Height of Cylinder", false);
		parameters[3].initialize
				(this, "Dispersion", "Radius Dispersion (Sigma)", false);
		modelName = "Cylinder";
		shortName = "Cyl";
	}

	@Override
	public double model(FitPoint point, boolean scale){
		double result = 0.0;
		double qValue = point.x;
		if (useQForIndependent) qValue = point.qValue;
		qArg = qValue;
		coreRadius = parameters[1].pb;
		// Non-positive coreRadius gives zero intensity without calling the integrator, and avoids
		// dividing by zero below.
		if (coreRadius <= 1.0e-20) return 0.0;
		// Height is stored relative to coreRadius, so the parallel q scales with qPerp in intensity.
		heightRatio = parameters[2].pb/coreRadius;
		dispersion = parameters[3].pb;
		if (parameters[0].pb != 0.0){
			result = parameters[0].pb * formFactor(qValue);
		}

		point.modelValue = result;
		return result;
	}

	@Override
	public boolean badSimultaneousVariedParameters() { return false; }
	@Override
	public String getSimultaneousParameterExplanation() { return null; }
	
	/** Called by integrator */
	@Override
	protected final double intensity(double qIn) {
		if (qIn < 0.0 || qArg < 0.0) return 0.0;
		qPerp = qIn;
		// Cached copies are published alongside the fields used by integrand.
		maxRadius = qPerp;
		qPar = qPerp * heightRatio;
		maxExtent = qPar;
		return 1.0e-12 * orientationAverage();
	}

	@Override
	final double integrand(double theta) {
	 	double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		double k = cylinderAmplitude(qPerp, qPar, cosTheta, sinTheta);
		// The sin(theta) factor is the orientation-average weight for the squared kernel.
		return k*k*sinTheta;
	}

	@Override
	public void setDefaultValue(int startIndex, int endIndex, PlotPanel2 plot) {
		applyPlotDefaults(plot);
		// The height default is twice the coreRadius that initDefaults has just set, so this must
		// follow it.
		parameters[2].setValue(2.0 * parameters[1].pb);
		parameters[3].setValue(0.0);
	}

}

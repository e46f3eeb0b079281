/** Form factor for cylinder particles  
*
***********************************************************************************
* Input Parameters:
*        Amplitude (sets arbitrary scaling factor on calculated model)
*	 Radius of ball in inverse units of q, at average (non-dispersed) size 
*        Height of cylinder, (units of length equivalent to average radius)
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
		shortModelName = "Cyl";
	}

	@Override
	public double model(FitPoint point, boolean scale){
		double result = 0.0;
		double qValue = point.qValue;
		if (useQForIndependent) qValue = point.qAltValue;
		lastQ = qValue;
		radius = parameters[1].value;
		// Non-positive radius gives zero intensity without calling the integrator, and avoids
		// dividing by zero below.
		if (radius <= 1.0e-20) return 0.0;
		// Height is stored relative to radius, so the parallel q scales with qPerp in intensity.
		heightRatio = parameters[2].value/radius;
		dispersion = parameters[3].value;
		if (parameters[0].value != 0.0){
			result = parameters[0].value * formFactor(qValue);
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
		if (qIn < 0.0 || lastQ < 0.0) return 0.0;
		qPerp = qIn;
		// Cached copies are published alongside the fields used by integrand.
		cachedQPerp = qPerp;
		qPar = qPerp * heightRatio;
		cachedQPar = qPar;
		return 1.0e-12 * integrate();
	}

	@Override
	final double integrand(double theta) {
	 	double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		double k = cylinderKernel(qPerp, qPar, cosTheta, sinTheta);
		// The sin(theta) factor is the orientation-average weight for the squared kernel.
		return k*k*sinTheta;
	}

	@Override
	public void setDefaultValue(int startIndex, int endIndex, PlotPanel plot) {
		initDefaults(plot);
		// The height default is twice the radius that initDefaults has just set, so this must
		// follow it.
		parameters[2].setValue(2.0 * parameters[1].value);
		parameters[3].setValue(0.0);
	}

}

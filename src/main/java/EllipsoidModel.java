/**  Form factor for an ellipsoid of revolution, averaged over orientation
**************************************************************************************************
*  Input Parameters:
*	    amplitude (sets arbitrary scaling factor on calculated model)
*	    radius in inverse units of q
*	    aspect ratio of the rotation axis to the radius
*	    dispersion parameter in inverse units of q
**************************************************************************************************
*/
class EllipsoidModel extends AngleIntegrator{
	private double radius=0.0;

	public EllipsoidModel() {
		parameterCount = 4; 
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++) parameters[i] = new fitParameter();
		parameters[0].initialize
			(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize
			(this, "Radius", "Ball Radius (inverse units from q)", false);
		parameters[2].initialize
			(this, "Ratio", "Aspect Ratio", false);
		parameters[3].initialize
			(this, "Dispersion", "Radius Dispersion (Sigma)", false);
		modelName = "Ellipsoid";
		shortName = "Ellp";
	}

	@Override
	public double model(FitPoint point, boolean scale){
		double result = 0.0;
		double qValue = point.x;
		if (useQForIndependent) qValue = point.qValue;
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
	
	/** Total integrated intensity... for full range of model parameters */
	@Override
	protected final double formFactor(double qIn) {
		// Radius and dispersion are scaled by q; the dispersion width is made non-negative.
		return logNormalCdf(qIn*parameters[1].pb, 
			Math.abs(qIn * parameters[3].pb), 1.0);
	}

	/** Called by integrator
	*   Integrates over theta from 0 to pi/2
	*/
	@Override
	protected final double intensity(double qIn) {
		if (qIn < 0.0) return 0.0;
		// The field temporarily holds the scaled radius for integrand, not a plain length.
		radius = qIn;
		return adaptiveIntegrate(0.0, 1.5707963267948966);
	}

	@Override
	final double integrand(double theta) {
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		double ratio = parameters[2].pb;
		// Effective radius along angle theta: ratio 1 gives 1 at every angle, a sphere.
		double rMinor = Math.sqrt(cosTheta*cosTheta + ratio*ratio*sinTheta*sinTheta);
		// The cosTheta weight averages over orientations of the rotation axis.
		return rayleigh2(rMinor * radius) * cosTheta;

	}

	/** No additional integrated intensity calculation needed mirror scaling model */
	@Override
	public void calcIntIntensity() { return; }
	@Override
	public void calcIntEb(double qIn) { return; }

	@Override
	public boolean getRequiresRadial(){ return true; }

	@Override
	public void controlPointChanged(int nPoint, double newY) { }

	@Override
	public void setDefaultValue(int nameIn, int scaleIn, PlotPanel2 plotIn) {
		setPlotRange(plotIn);
		if (plotRange == null) return;
		// Amplitude is a mix of plot y extent values and is not divided by the form factor.
		parameters[0].setValue((0.7*plotRange.y+0.3*plotRange.height));
		parameters[1].setValue(estimateRadius(plotRange, parameters[1].pb) );
		parameters[2].setValue(2.0);  // Default is a prolate type object
		// Dispersion default is derived from the radius just set above, so the order matters.
		parameters[3].setValue(parameters[1].pb/50.0);
	}

	/** Set all control points based on model parameters 
	*   there is no control point available for the ratio parameter
	*/
	@Override
	public void setControlPointsFromParameters() { } 

}

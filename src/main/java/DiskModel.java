/**  Form factor for disk particles
 *
 ******************************************************************
 * Input Parameters:
 *	  			amplitude
 *				average radius of disk
 ******************************************************************
 */
class DiskModel extends StructuralFitModel {

	public DiskModel() {
		parameterCount = 2; 
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++) parameters[i] = new fitParameter();
		parameters[0].initialize
				(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize
				(this, "Radius", "Radius of Disk", false);
		modelName = "ThinDisk";
		shortName = "Disk";
		/* choose to control this model with single q value */
		controlPoints = new ControlPoint[1];
		controlPoints[0] = new ControlPoint
			(0, this, getModelName() + ",Radius");				
	}

	@Override
	public boolean badSimultaneousVariedParameters() { return false; }
	@Override
	public String getSimultaneousParameterExplanation() { return null; }
	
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

	/** Total intensity ignoring amplitude */
	@Override
	protected final double formFactor(double qIn) {
		// Absolute value makes the result even in q and in radius sign.
		double r = Math.abs(qIn * parameters[1].pb);  
		// series expansion for small r, Bessel form otherwise
		double rSq = r*r;
		// Below 0.01 a three-term series replaces the Bessel expression, where dividing by rSq
		// would lose precision; both forms tend to 1 as r goes to 0.
		if (r < 0.01) {
			return 1.0 - rSq/6.0 + rSq*rSq/72.0;
		} else {
			// At r = 0.01 the series and Bessel forms should agree closely, so changing the cutoff
			// needs a check of continuity.
			return 2.0 * (1.0 - 2.0 * DataExporter.besselJ1OverX(2.0*r))/rSq;
		}
	}

	/** No additional integrated intensity calculation needed mirror scaling model */
	@Override
	public void calcIntIntensity() { return; }
	@Override
	public void calcIntEb(double qIn) { return; }

	@Override
	public boolean getRequiresRadial() { return true; }

	@Override
	public void controlPointChanged(int nPoint, double newY) {
		moveControlPoint(nPoint, newY);
	} 

	@Override
	public void setDefaultValue(int nameIn, int scaleIn, 
								PlotPanel2 plotIn) {
		applyPlotDefaults(plotIn);
	}

	/** Initialize control points based on model parameters */
	@Override
	public void setControlPointsFromParameters() {
		updateControlPoints();
	}   

}

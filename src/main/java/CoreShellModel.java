/**
 *  Form factor for core-shell particles
 *  Uses numerical integration of dynamically constructed radius distribution
 *  The radius ratio can be adjusted by the user to make more spherical or
 *  more surface-dominant particles 
 *
 ***********************************************************************************
 *  Input Parameters:
 *          amplitude (sets arbitrary scaling factor on calculated model)
 *	    core radius in inverse units of q, of average (non-dispersed) sizes
 *	    core density
 *	    shell radius, in the same unit as core radius
 *	    shell density
 *	    dispersion parameter in inverse units of q
 *
 ***********************************************************************************
 */
class CoreShellModel extends LogNormalDistribution {

	/**
	 * Fields are overwritten from the parameters on every formFactor call; these initial values
	 * matter only before the first call.
	 */
	private double coreDensity = 1.0;
	private double shellDensity = 0.8;
	private double radiusRatio = 1.1;
	/**
	 * Scale q saved by formFactor; intensity divides by it, so intensity is only meaningful after
	 * formFactor has run.
	 */
	private double lastQ;		

	public CoreShellModel(){
		parameterCount = 6; 
		parameters = new fitParameter[parameterCount];
		for (int i = 0; i < parameterCount; i++) parameters[i] = new fitParameter();
		parameters[0].initialize
				(this, "Ampl", "Amplitude Parameter",false);
		parameters[1].initialize
				(this, "Rcore", "Core Radius", false);
		parameters[2].initialize
				(this, "Core Density", "Core Density" + " (do not vary amplitude and both densities)", false);
		parameters[3].initialize
				(this, "Rshell", "Shell Radius", false);
		parameters[4].initialize
				(this, "Shell Density", "Shell Density" + " (do not vary amplitude and both densities)", false);
		parameters[5].initialize
				(this, "Dispersion", "Radius Dispersion (Sigma)", false);
				
		modelName = "Core-Shell";
		shortName = "CShell";

		/* choose to control this model with single q value */
		controlPoints = new ControlPoint[1];
		controlPoints[0] = new ControlPoint
			(0, this, getModelName() + ",sqrt(Rs * Rc)");
	}

	@Override
	public double model(FitPoint point, boolean scale){
		// Reset on every model call, so a zero core radius leaves the ratio at 1.1 rather than a
		// stale value.
		radiusRatio = 1.1;
		double result = 0.0;
		double qValue = point.x;
		if (useQForIndependent) qValue = point.qValue;
		if (parameters[0].pb != 0.0){
			result = parameters[0].pb * formFactor(qValue);
		}
		point.modelValue = result;
		return result;
	}

	/** Bad combined amplitude + densities, since degenerate   */
	@Override
	public boolean badSimultaneousVariedParameters() {
		if (parameters[0].pfit
			&& parameters[2].pfit 
			&& parameters[4].pfit ) return true;
		return false;
	}

	@Override
	public String getSimultaneousParameterExplanation() {
		return "Cannot simultaneously fit amplitude and both densities, at least one must be fixed";
	}
	
	/** Total integrated intensity... for full range of model parameters */
	@Override
	protected final double formFactor(double qIn) {
		// Guard the division; with a near-zero core radius the previous ratio is kept.
		if (Math.abs(parameters[1].pb) > 1.0e-20) {
			radiusRatio = parameters[3].pb/parameters[1].pb;
		}
		
		coreDensity = parameters[2].pb;
		shellDensity = parameters[4].pb;
		lastQ = qIn;
		double result = 0.0;
		// Core radius times q and dispersion times q feed the distribution integral; the absolute
		// value keeps the width non-negative for negative q or sigma.
		result = logNormalCdf(qIn *parameters[1].pb, Math.abs(qIn * parameters[5].pb), 1.0);
		return result; 
	}

	/** Called by integrator */
	@Override
	protected final double intensity(double qIn) {
		// A negative lastQ also yields zero, so intensity stays zero until formFactor has stored a
		// non-negative q.
		if (qIn < 0.0 || lastQ < 0.0) return 0.0;
		// Integration variable relative to the stored q, for example qIn 0.3 with lastQ 0.15 gives
		// qFactor 2.
		double qFactor = qIn / lastQ;
		double shellFactor = radiusRatio * qFactor;

		// compute form factor as [(sum mr(qr)dr)]^2
		double f = shellFactor * shellFactor * shellFactor
							* shellDensity * rayleigh(radiusRatio * qIn) 
								+ qFactor * qFactor * qFactor 
									* (coreDensity - shellDensity) * rayleigh(qIn);
		// The summed amplitude is squared, so a sign change in the density contrast does not make
		// intensity negative.
		return f * f;
	}

	/** No additional integrated intensity calculation needed mirror scaling model */
	@Override
	public void calcIntIntensity() { return; }
	@Override
	public void calcIntEb(double qIn) { return; }

	@Override
	public boolean getRequiresRadial(){ return true; }

	/** Adjusts the amplitude to follow the moved control point,
	*   and recenters both radii on the control point's q
	*/
	@Override
	public void controlPointChanged(int nPoint, double newY) {
	double qTest;

		if (useQForIndependent) qTest = controlPoints[nPoint].qValue;
		else qTest = controlPoints[nPoint].position.getX();
		double calcY = formFactor(qTest);
		double dy = controlPoints[nPoint].position.getY() - newY;
		switch (nPoint) {
		case 0: 
			// Skip the amplitude update when the form factor is near zero, to avoid dividing by
			// it.
			if (calcY > 1.0e-20) {
				parameters[0].setValue(parameters[0].pb  + (dy/calcY));
			}
			// Move particle radii around qTest/sqrt(ratio)
			if (qTest != 0.0  
					&& Math.abs(parameters[1].pb) > 1.0e-20
					&& Math.abs(parameters[3].pb) > 1.0e-20) {
				// Take the ratio from current radii, so moving the point keeps the shell to core
				// proportion.
				radiusRatio = parameters[3].pb/parameters[1].pb;
				// The geometric mean radius becomes 1.5/q, which matches where
				// setControlPointsFromParameters places the point.
				setRadii(1.50/qTest);
			}
		}  //end switch
	}

	private void setRadii(double avgRadius) {
		// Rc = avg/sqrt(ratio) and Rs = Rc*ratio, so sqrt(Rc*Rs) = avg; for example avg 10 with
		// ratio 1.21 gives Rc 9.09 and Rs 11.
		parameters[1].setValue(avgRadius/Math.sqrt(radiusRatio));
		parameters[3].setValue(parameters[1].pb * radiusRatio);
	}

	@Override
	public void setDefaultValue(int startIndex, int endIndex, PlotPanel2 plot) {
		setPlotRange(plot);
		if (plotRange == null) return;

		if (plotRange.width != 0) {
			radiusRatio = 1.1;
			// Radii are set before the dispersion, because the dispersion default is derived from
			// the new core radius.
			setRadii(estimateRadius(plotRange, 1.0));
			parameters[2].setValue(1.0);
			parameters[4].setValue(0.8);
			parameters[5].setValue(parameters[1].pb/50.0);		
			// set amplitude at one third of the q range
			double testQ = plotRange.x + plotRange.width/3.0;
			if (testQ < 1.0e-5) testQ = 0.1;  // minimum test q
			double calcY = formFactor(testQ);
			// Clamp a tiny form factor to 1 so the amplitude division cannot blow up.
			if (calcY < 1.0e-5) calcY = 1.0;
			parameters[0].setValue((0.7 * plotRange.y + 0.3
									* plotRange.height) / calcY);
		}
		setControlPointsFromParameters();
	}

	/** Initialize control points based on model parameters */
	@Override
	public void setControlPointsFromParameters() {
		// start the control point near the left side of the plot range
		controlPoints[0].setPosition(0.97 * plotRange.x + 0.03 * plotRange.width);
		// Overrides the left-side default only when both radii are positive, since the square root
		// needs a positive product.
		if (parameters[1].pb > 0.0 && parameters[3].pb > 0.0) {
			double rMean = Math.sqrt(parameters[1].pb*parameters[3].pb);
			controlPoints[0].setPosition(1.5/rMean);
		}
	} 

}

/** Form factor for a fractal aggregate 
***********************************************************************************
*  Input Parameters:
*	 amplitude, sets the scaling factor
*	 radius of sphere in inverse units of q (center to center)
*	 dimension of fractal object
*	 cutoff length in units of distance corresponding to radius of sphere
***********************************************************************************
*/
class FractalAggregateModel extends StructuralFitModel {

	public FractalAggregateModel() {
		parameterCount = 4; 
		parameters = new fitParameter[parameterCount];
		int i;
		parameterCount = 4;
		parameters = new fitParameter[parameterCount];
		// The same name is used as both the parameter name and the label of the second control
		// point.
		String nameXi =  "Xi";

		for (i = 0; i < parameterCount; i++) parameters[i] = new fitParameter();
		parameters[0].initialize
			(this, "Ampl", "Amplitude Parameter", false);
		parameters[1].initialize
			(this, "Radius", "Ball Radius (inverse units from q)", false);
		parameters[2].initialize
			(this, "Dim", "Dimension", false);
		parameters[3].initialize
			(this, nameXi, "Cutoff Length", false);
		modelName = "Fractal Aggregate";
		shortName = "FracAg";
		// Control point 0 goes through the shared moveControlPoint and updateControlPoints
		// handling. Control point 1 additionally drives the cutoff length Xi.
		controlPoints = new ControlPoint[2];
		controlPoints[0] = new ControlPoint
			(0, this, getModelName() + ",Radius");				
		controlPoints[1] = new ControlPoint
			(1, this, shortName + " " + nameXi);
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

	/**
	 * The result is f1 times rayleigh2(r). For example, with dim=3, r=1 and xi=1, f2=1*2^1=2 and
	 * gamma(2)=1, so f1=1+3*1/2*sin(2*atan(1))=2.5. Each guard returns 1.0 rather than 0, so the
	 * model then reduces to the amplitude.
	 */
	@Override
	protected final double formFactor(double qIn) {
		double dim = parameters[2].pb;
		if (dim < 2.0 || dim > 6.0) return 1.0;

		double r = Math.abs(qIn * parameters[1].pb);
		if (r < 1.0e-10) return 1.0;

		double xi = Math.abs(qIn * parameters[3].pb);
		if (xi < 1.0e-10) return 1.0;

		double f2 = Math.pow(r, dim) * Math.pow(1.0 + 1.0/xi/xi, 0.5*(dim-1.0));
		if (f2 < 1.0e-10) return 1.0;

		// Because dim is limited to [2,6] above, the argument here lies in [1,5]. The clamping and
		// reflection branches of gamma are never reached from this call.
		double gDimm1 = gamma(dim-1.0);
		double f1 = 1.0 + (dim * gDimm1 / f2) * Math.sin((dim-1.0) * Math.atan(xi));
		// the base unit sphere factor
		double sphere = rayleigh2(r);
		return f1 * sphere;
	}

	/**
	 * This uses the Lanczos form with offset 7. Input is clamped to [0.01,20] first, so it never
	 * hits a pole at zero and never overflows for large arguments.
	 */
	private double gamma(double xin) {
		double x;
		/* Lanczos approximation with the 9 coefficients: */
		double[] g = {
			0.99999999999980993, 
			676.5203681218851, 
			-1259.1392167224028, 
			771.32342877765313, 
			-176.61502916214059, 
			12.507343278686905, 
			-0.13857109526572012, 
			9.9843695780195716e-6, 
			1.5056327351493116e-7};

		// constrain to min and max values
		if (xin <= 0.01) {
			x = 0.01;
		} else if (xin >= 20.0) {
			 x = 20.0;
		} else {
			x = xin;
		} 

		// reflection formula for small arguments
		if (x < 0.5) {
			// switched value
			double xSwitch = 1.0 - x;
			// This applies gamma(x)=pi/(sin(pi*x)*gamma(1-x)). Since 1-x is above 0.5, the
			// recursion goes only one level deep.
			return Math.PI/(Math.sin(Math.PI*x)*gamma(xSwitch));
		} else {
			x -= 1.0;
			double sum = g[0];
			double tempGamma = x + 7.0 + 0.5;
			for (int i = 1; i < 9; i++) {
				sum += (g[i]/(x + i));
			}
			return Math.sqrt(2.0*Math.PI) * Math.pow(tempGamma, x + 0.5) 
										* Math.exp(-tempGamma) * sum;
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
		// For point 1, Xi becomes 1.5/qTest, so qTest=0.05 gives Xi=30. The zero test avoids a
		// division by zero.
		moveControlPoint(nPoint, newY);
		if (nPoint == 1) {
			double qTest;
			if (useQForIndependent) qTest = controlPoints[nPoint].qValue;
			else qTest = controlPoints[nPoint].position.getX();
			if (qTest != 0.0) {
				parameters[3].setValue(1.50/qTest);
			}
		}
	} 

	@Override
	public void setDefaultValue(int nameIn, int scaleIn, PlotPanel2 plotIn) {
		setPlotRange(plotIn);
		if (plotRange == null) return;
		// These defaults follow a fixed order. The radius is set to a tenth of the estimate, Xi is
		// then seven times that radius, and only after both are set are the control points placed.
		parameters[0].setValue(0.3*plotRange.y+0.7*plotRange.height);
		parameters[1].setValue(0.1*estimateRadius(plotRange,parameters[1].pb) );
		parameters[2].setValue(2.5);
		parameters[3].setValue(parameters[1].pb*7.0);
		setControlPointsFromParameters();
	}   

	/** Set all control points based on model parameters */
	@Override
	public void setControlPointsFromParameters() {
		updateControlPoints();
		if (parameters[3].pb != 0.0) {
			// This is the inverse of the mapping in controlPointChanged, so Xi=30 puts the point
			// back at q=0.05. A zero Xi leaves the point where it was.
			controlPoints[1].setPosition(1.5/parameters[3].pb);
		}
	}

}

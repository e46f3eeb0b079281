/**
 * Class representing Rayleigh model.
 */

class RayleighModel extends LogNormalDistribution {

/**
 * Constructor defines usage and type.  Makes default number of parameters three.
 */
  public RayleighModel() {
    // Parameter order is fixed: amplitude at index 0, radius at 1, dispersion at 2. The methods
    // below read the values by these indices.
    parameterCount = 3;                   // Number of model parameters 
    // Construct parameter array
		parameters = new fitParameter[parameterCount];
    // Every slot must hold an object before initialize is called on it below.
    for (int ii=0; ii< parameterCount; ii++) {
      parameters[ii] = new fitParameter();
    }
    // Now initialize them by specifying symbolic name, description, and whether bounded
    parameters[0].initialize(this,"Ampl","Amplitude Parameter",false);
    parameters[1].initialize(this,"Radius","Ball Radius (inverse units from q)",false);
    parameters[2].initialize(this,"Dispersion","Radius Dispersion (Sigma)",false);
    modelName = "Rayleigh";        // Name of curve for book-keeping
    shortName = "Rayl";       // Shorter display name for tabs
    
		// A single control point, numbered 0, labelled with the display name.
		controlPoints = new ControlPoint[1];
		controlPoints[0] = new ControlPoint(0,this,getModelName());
	}


	/**
	 * Whether simultaneous fitting of this model (with other similar ones) is
	 *   a problematic operation (or even whether it is simultaneously fittable at all).
	 */
	@Override
	public boolean badSimultaneousVariedParameters() {
		return false;
	}
	/**
	 * Stating the reason why simultaneous fitting of this model (with other similar ones) is
	 *   a problematic operation (no meaningful results likely)
	 */
	@Override
	public String getSimultaneousParameterExplanation() {
		return null;
	}

  // ---------------------------------------------------------------------
  // Main routine for evaluating the model at one value of q
  // Note values of parameters come from class array "parameters(p)" (p for parameter counter)
  // parameters[p].pb             is the value of parameter p
  // ---------------------------------------------------------------------
  @Override
  public double model(FitPoint pt, boolean needToUpdateColorInfo) { // plot point sync'd to passed point to calculate

  	double bval = 0.0;	// Basis for fitting
  	double xval = pt.x;
  	// The x value comes from pt.x unless useQForIndependent is set, in which case
  	// pt.qValue is used.
  	if (useQForIndependent) { xval = pt.qValue; };
    // With zero amplitude the basis is never evaluated and the result stays 0.0.
    if (parameters[0].pb != 0.0) {
    	bval = parameters[0].pb * formFactor(xval);   // Additive
    }
    // The same value is also written into the passed point, so callers can read it from
    // pt.modelValue as well as from the return.
    pt.modelValue = bval;
    return bval;
  }


  /**
   * Compute the basis (shape) function from radius and dispersion.
   */
  @Override
  protected final double formFactor(double q) {  // Display version
  	// Both radius and dispersion are scaled by q, and the width goes through Math.abs. So a
  	// negative q or a negative dispersion still gives a non-negative width. Example: q = 0.5,
  	// radius 4, dispersion -2 gives 2.0 and 1.0.
  	return logNormalCdf(q * parameters[1].pb,
  			Math.abs(q * parameters[2].pb), 1.0);
  }
  
  /**
   * Compute the basis (shape) function -- ALTERNATE.
   */
  @Override
  protected final double intensity(double q) {
  	// Only the magnitude of q is passed, so q and -q give the same value.
  	return rayleigh2(Math.abs(q));
  }


	// ----------------------------------------------------------------
	/**
	 * Method which indicates whether the model requires analysis from the center.
	 */
  @Override
  public boolean getRequiresRadial() { return true; }

  // These two subroutines are dummy
  @Override
  public void calcIntIntensity() { }

  @Override
  public void calcIntEb(double q) { }

	// ----------------------------------------------------------------------
	// Control point-specific code
	// ----------------------------------------------------------------------
	@Override
	public void controlPointChanged(int whichPoint, double currentValue) {
		moveControlPoint(whichPoint, currentValue);
	}

  @Override
  public void setDefaultValue(int whichParameter, int whichPoint, PlotPanel2 thePlot) {
		applyPlotDefaults(thePlot);
	}

	@Override
	public void setControlPointsFromParameters() {
		updateControlPoints();
	}
}

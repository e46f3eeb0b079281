/**
 * Class representing Rod model (usually Thin).
 */

class RodModel extends StructuralFitModel {

/**
 * Constructor defines usage and type.  Makes default number of parameters two.
 */
  public RodModel() {
    // Amplitude at index 0 and rod length at index 1. formFactor reads the length from index 1.
    parameterCount = 2;				   	// Number of model parameters 
		parameters = new fitParameter[parameterCount];
    for (int ii=0; ii< parameterCount; ii++) {
      parameters[ii] = new fitParameter();
    }
    String tubeDesc = "Length of Rod";
    String tubeText = "Length";
    parameters[0].initialize(this,"Ampl","Amplitude Parameter",false);
    parameters[1].initialize(this,tubeText,tubeDesc,false);  // bounded = false
    modelName = "ThinRod";			// Long-form name
    shortName = "Rod"; // Short-form (for tabs and plot labels)
    
		controlPoints = new ControlPoint[1];
		// The control point label is the image name and "Length", joined by a comma.
		controlPoints[0] = new ControlPoint(0,this,getModelName()+","+tubeText);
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
	if (useQForIndependent) { xval = pt.qValue; };
    // With zero amplitude the basis is never evaluated and the result stays 0.0.
    if (parameters[0].pb != 0.0) {
    	bval = parameters[0].pb * formFactor(xval);   // Additive
    }
    // The result is written into pt.modelValue as well as returned.
    pt.modelValue = bval;
    return bval;
  }


  /**
   * Compute the basis (shape) function.
   */
  @Override
  protected final double formFactor(double q) {
  	// Example: q = 0.1 with length 20 gives qL = 2.0, so sinXOverX receives 1.0 and si receives
  	// 2.0.
  	double qL = q*parameters[1].pb;
  	double sin_ql_div_2 = sinXOverX(qL/2.0);
  	double si_qL = si(qL);
  	// The shape is twice si(qL) minus the square of sinXOverX(qL/2).
  	return (2.0 * si_qL - sin_ql_div_2 * sin_ql_div_2);
  }


  // These two subroutines are dummy
  @Override
  public void calcIntIntensity() { }

  @Override
  public void calcIntEb(double q) { }

	/**
	 * Method which indicates whether the model requires analysis from the center.
	 */
  @Override
  public boolean getRequiresRadial() { return true; }
  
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

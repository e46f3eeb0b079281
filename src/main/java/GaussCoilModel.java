// Gaussian coil (Debye) model, I = A * 2(exp(-x) + x - 1)/x^2 with x = (q R_g)^2
class GaussCoilModel extends StructuralFitModel {

    public GaussCoilModel() {
        super();

	    parameterCount = 2;

        parameters = new fitParameter[parameterCount];
    	for (int i = 0; i<parameterCount; i++) {
    	    parameters[i] = new fitParameter();
	    }
    	parameters[0].initialize(this, "Ampl",
				 "Amplitude Parameter",
				 false);
    	parameters[1].initialize(this, "Rg",
				 "Radius of Gyration",
				 false);

    	modelName = "GaussianCoil";
    	shortName = "GCoil";

	controlPoints = new ControlPoint[1];
	controlPoints[0] = new ControlPoint(0, this, getModelName() + "," + "Rg");
    }

    // occasionally, when doing a simultaneous fit, need to flag set of
    // parameters is heading into an illegeal or difficult parameter
    // space.
    @Override
    public boolean badSimultaneousVariedParameters() { return false; }
    // explanation for a bad parameter set; none for this model
    @Override
    public String getSimultaneousParameterExplanation() { return null; }

    // function is the basic model, returns the value of the the fit at
    // the supplied point and stores it as the point's modelValue
    @Override
    public double model(FitPoint point, boolean force) {

	double fitValue = 0.0;
	// usually use x-axis, except when are dealing with q-values (SR)
	double xValue = point.x;
	// When q is the independent variable the model uses the point's q value instead of x.
	if (useQForIndependent) { xValue = point.qValue; }
	// scale the form factor by the amplitude
	if (parameters[0].pb != 0.0) {
	    // A zero amplitude skips the form factor and gives zero.
	    fitValue = parameters[0].pb * formFactor(xValue);
	}
	point.modelValue = fitValue;
	return fitValue;
    }

    @Override
    protected final double formFactor(double xValue) {
	// x is q times Rg, squared, so xgyr2 = (q Rg)^2; e.g. q = 0.1 and Rg = 20 give 4.
	double xgyr2 = xValue * parameters[1].pb;
	xgyr2 = xgyr2 * xgyr2;

	// use 2-term expansion about 0
	if (xgyr2 < 0.002) { return (1 - xgyr2/3); }
	// asymptotic form
	if (xgyr2 > 30.0) { return (2.0*(xgyr2 - 1.0)/(xgyr2*xgyr2)); }
	// normal form
	return (2.0*((Math.exp(-xgyr2) + xgyr2 -1.0)/(xgyr2*xgyr2)));
    }

    // calculate the integral of the intensity,
    // not defined for this model
    @Override
    public void calcIntIntensity() { return; }

    // integrate of intensity uncertainty, non-defined
    @Override
    public void calcIntEb(double hardConstraint) {
       	return;
    }

    @Override
    public boolean getRequiresRadial() { return true; }

    // the values need to be global to the model, but using values
    // for a guess or for initial values policy is model dependent
    @Override
    public void controlPointChanged(int controlPointIndex, double newValue) {
	moveControlPoint(controlPointIndex, newValue);
    }

    // set the default values from the plot
    @Override
    public void setDefaultValue(int controlPointNumber, int idIndex, PlotPanel2 plotPanel) {
	applyPlotDefaults(plotPanel);
    }

    // this method sets up control points from the current parameter
    // settings, for recording and restoring the control point settings
    @Override
    public void setControlPointsFromParameters() { updateControlPoints(); }
}

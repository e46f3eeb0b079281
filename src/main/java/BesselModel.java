/**
 * Bessel Model, amplitude times a Bessel function of scaled q
 * with a given order.
 */
class BesselModel extends StructuralFitModel {

    /** Constructs a model with Bessel function function type
    */
    public BesselModel() {
        parameterCount = 3;
        parameters = new fitParameter[parameterCount];
        for (int i = 0; i < parameterCount; i++) {
            parameters[i] = new fitParameter();
        }
        // Parameter order matters: formFactor reads index 1 as the q scale and index 2 as the
        // order.
        parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        parameters[1].initialize(this, "R", "Scale factor, multiplies q in argument", false);
        parameters[2].initialize(this, "n", "Order of Function (integer)", false);
        modelName = "Bessel";
        shortName = "Bess";
        controlPoints = new ControlPoint[1];
        controlPoints[0] = new ControlPoint(0, this, getModelName() + ",R");
    }

    /** Any combination of parameters may be varied together **/
    @Override
    public boolean badSimultaneousVariedParameters() {
        return false;
    }

    /**
     * Returns null because badSimultaneousVariedParameters never reports a conflict.
     */
    @Override
    public String getSimultaneousParameterExplanation() {
        return null;
    }

    /**
     * Returns A * besselfunction(R * q)
     * @param point point to evaluate, receives the model value
     * @return value of function at the point
     */
    @Override
    public double model(FitPoint point, boolean modelComplete) {
        double q = point.x;

        /** Shift if q is on y axis.  **/
        if (useQForIndependent) {
            // With useQForIndependent the model is evaluated in q instead of the plotted x value.
            q = point.qValue;
        }
        double modelValue = 0;
        try {
            modelValue = parameters[0].pb * formFactor(q);
        } catch (ArithmeticException exc) {
            // An arithmetic failure in the Bessel evaluation yields 0 rather than stopping the
            // fit.
            modelValue = 0;
        }
        point.modelValue = modelValue;
        return modelValue;
    }

    /**
     * Bessel function (q * r, n)
     * @param q wave vector
     * @return value of function at specified q value
     */
    @Override
    protected final double formFactor(double q) {
        // The order is passed as a double from the fit, so it is not forced to an integer here.
        return DataExporter.besselJ(
            q * parameters[1].pb, parameters[2].pb);
    }

    /** Does nothing for this model.  */
    @Override
    public void calcIntIntensity() {
    }

    /** Does nothing for this model. **/
    @Override
    public void calcIntEb(double Eb) {
    }

    /** No form factors in this model **/
    @Override
    public boolean getRequiresRadial() {
        return false;
    }

    /** Updates the parameters when a control point moves */
    @Override
    public void controlPointChanged(int i, double newValue) {
        moveControlPoint(i, newValue);
    }

    /**
     * Set parameters to default values.
     */
    @Override
    public void setDefaultValue(int i, int j, PlotPanel2 notify) {
        applyPlotDefaults(notify);
    }

    /**
     * Set control points from parameters.
     */
    @Override
    public void setControlPointsFromParameters() {
        updateControlPoints();
    }
}

/**
 * Bessel squared Model, amplitude times the square of a Bessel
 * function of scaled q with a given order.
 */
class BesselModelSquared extends StructuralFitModel {

    /** Constructs a model with Bessel^2 function function type
    */
    public BesselModelSquared() {
        parameterCount = 3;
        parameters = new fitParameter[parameterCount];
        for (int i = 0; i < parameterCount; i++) {
            parameters[i] = new fitParameter();
        }
        // Index 1 scales q and index 2 is the order; formFactor depends on this order.
        parameters[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        parameters[1].initialize(this, "R", "Scale factor, multiplies q in argument", false);
        parameters[2].initialize(this, "n", "Order of Function (integer)", false);
        modelName = "Bessel^2";
        shortName = "Bes-Sq";
        controlPoints = new ControlPoint[1];
        controlPoints[0] = new ControlPoint(0, this, getModelName() + ",R");
    }

    /** Any combination of parameters may be varied together **/
    @Override
    public boolean badSimultaneousVariedParameters() {
        return false;
    }

    /**
     * Returns null because no parameter combination is rejected.
     */
    @Override
    public String getSimultaneousParameterExplanation() {
        return null;
    }

    /**
     * Returns A * (besselfunction(R * q))^2
     * @param point point to evaluate, receives the model value
     * @return value of function at the point
     */
    @Override
    public double model(FitPoint point, boolean modelComplete) {
        double q = point.x;

        /** Shift if q is on y axis.  **/
        if (useQForIndependent) {
            // With useQForIndependent the model uses q rather than the plotted x value.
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
     * =[Bessel function (q * r, n)]^2
     * @param q wave vector
     * @return value of function at specified q value
     */
    @Override
    protected final double formFactor(double q) {
        final double value = DataExporter.besselJ(
            q * parameters[1].pb, parameters[2].pb);
        // Squaring makes the result never negative, so the sign of the amplitude alone sets the
        // sign of the model.
        return value * value;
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

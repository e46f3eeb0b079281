/**
 * Polynomial model, const + lin*d + quad*d^2 + cubic*d^3 with d = x - qcen; the background of the
 * peak fits.
 */
class PolyModel extends StructuralFitModel {

    public PolyModel() {
        // Five parameters; model reads them by position, so indices 0 to 4 are fixed.
        parameterCount = 5;
        parameters = new fitParameter[parameterCount];
        for (int i = 0; i < parameterCount; i++) {
            parameters[i] = new fitParameter();
        }
        parameters[0].initialize(this, "const", "Constant Term", false);
        parameters[1].initialize(this, "lin", "Linear Coefficient", false);
        parameters[2].initialize(this, "quad", "Quadratic Coefficient", false);
        parameters[3].initialize(this, "cubic", "Cubic Coefficient", false);
        parameters[4].initialize(this, "qcen", "Center of the Expansion", false);
        modelName = "Polynomial";
        shortName = "Poly";
    }

    /**
     * Also stores the result in point.modelValue.
     */
    @Override
    public double model(FitPoint point, boolean flag) {
        double x = point.x;
        // The independent variable is q instead of x when useQForIndependent is set.
        if (useQForIndependent) {
            x = point.qValue;
        }
        // d is measured from the expansion centre qcen, parameter 4.
        double d = x - parameters[4].pb;
        // Horner form. Example: const 1, lin 2, quad and cubic 0, and d = 3 give 1 + 3 * 2 = 7.
        double result = parameters[0].pb + d * (parameters[1].pb + d * (parameters[2].pb + d * parameters[3].pb));
        point.modelValue = result;
        return result;
    }

    @Override
    public boolean badSimultaneousVariedParameters() {
        return false;
    }

    @Override
    public String getSimultaneousParameterExplanation() {
        return null;
    }

    @Override
    public void calcIntIntensity() {
    }

    @Override
    public void calcIntEb(double eb) {
    }

    @Override
    public boolean getRequiresRadial() {
        return false;
    }

    /** The polynomial has no control points. */
    @Override
    public void controlPointChanged(int id, double oldFitValue) {
    }

    /**
     * The constant starts at the bottom of the plot and the expansion at the middle of its x
     * range; the other coefficients start at 0.
     */
    @Override
    public void setDefaultValue(int slot, int count, PlotPanel2 plot) {
        setPlotRange(plot);
        // Without a plot range every parameter keeps its value.
        if (plotRange == null) {
            return;
        }
        parameters[0].setValue(plotRange.y);
        parameters[1].setValue(0.0);
        parameters[2].setValue(0.0);
        parameters[3].setValue(0.0);
        parameters[4].setValue((plotRange.x + plotRange.width) / 2.0);
    }

    @Override
    public void setControlPointsFromParameters() {
    }
}

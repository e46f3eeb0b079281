/** 
 * Data structure for values needed by a given function to be fit to data.
 * <p/>
 * These values include the values of the function itself, goodness of fit values,
 * and statistics generated as part of the fit.
 */
public final class FitPoint {

    /** Starting parameter amplitude. */
    public double amplitude = 0.0;
    /** Starting parameter baseline. */
    public double baseline = 0.0;
    /** Starting parameter sigma. */
    public double sigma = 0.0;
    /** Error in parameter amplitude. */
    public double amplitudeError = 0.0;
    /** Number of points. */
    public int pointCount = 0;
    /** Array of residuals. */
    public double[] residuals;
    /** Chi-squared. */
    public double chiSquared = 0.0;
    /** Reduced chi-squared. */
    public double reducedChiSquared = 0.0;
    /** Scale constant. */
    public double scale = 0.0;
    /** Background level. */
    public double background = 0.0;
    /** Field of lower limit. */
    public double lowerLimit = 0;
    /** Field of upper limit. */
    public double upperLimit = 0;
    /** Step size. */
    public double stepSize = 0;
    /** Lower error. */
    public double lowerError = 0;
    /** Upper error. */
    public double upperError = 0;
    /** Center X-coordinate. */
    public double centerX = 0;
    /** Center Y-coordinate. */
    public double centerY = 0;
    /** Slope of line. */
    public double slope = 0;
    /** Intercept of line. */
    public double intercept = 0;
    /** Correlation coefficient of fit points. */
    public double correlation = 0;
    /** Weight. */
    public double weight = 0;
    /** Flags for function actions. */
    private double flags = 0;
    /** Array of lower bounds. */
    public double[] lowerBounds = new double[22];
    /** Array of upper bounds. */
    public double[] upperBounds = new double[22];

    /**
     * Construct an empty FitPoint.
     */
    public FitPoint() {
    }

    /**
     * Copy a given set of values.
     */
    public final void copyFrom(FitPoint source) {
        amplitude = source.amplitude;
        baseline = source.baseline;
        chiSquared = source.chiSquared;
        reducedChiSquared = source.reducedChiSquared;
        scale = source.scale;
        background = source.background;
        upperLimit = source.upperLimit;
        stepSize = source.stepSize;
        lowerError = source.lowerError;
        upperError = source.upperError;
        centerX = source.centerX;
        centerY = source.centerY;
        slope = source.slope;
        intercept = source.intercept;
        correlation = source.correlation;
        weight = source.weight;
        flags = source.flags;
        // Both bound arrays are created with 22 entries, so this loop requires the source's arrays
        // to be at least that long.
        for (int i = 0; i < 22; i++) {
            lowerBounds[i] = source.lowerBounds[i];
            upperBounds[i] = source.upperBounds[i];
        }
        // A source with no points leaves this object's pointCount and residuals unchanged.
        if (source.pointCount <= 0) {
            return;
        }
        pointCount = source.pointCount;
        // A fresh array is allocated, so later writes to source.residuals do not reach this
        // object; source.residuals must hold at least pointCount values.
        residuals = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            residuals[i] = source.residuals[i];
        }
    }

    /**
     * Copy a given array of residuals to this set of values.
     */
    public final void setResiduals(double[] rs) {
        // Copies only when pointCount is 1, 2 or 3; any other count returns without changing
        // residuals.
        if (pointCount <= 0) {
            return;
        }
        if (3 < pointCount) {
            return;
        }
        // pointCount must already be set, and rs must hold at least pointCount values.
        residuals = new double[pointCount];
        for (int i = 0; i < pointCount; i++) {
            residuals[i] = rs[i];
        }
    }

}

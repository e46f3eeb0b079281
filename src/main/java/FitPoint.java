/** 
 * Data structure for values needed by a given function to be fit to data.
 * <p/>
 * These values include the values of the function itself, goodness of fit values,
 * and statistics generated as part of the fit.
 */
public final class FitPoint {

    /** Independent variable X (the fit variable). */
    public double x = 0.0;
    /** Q of X. */
    public double qValue = 0.0;
    /** Screen X of the plotted point. */
    public double screenX = 0.0;
    /** Screen Y of the plotted point. */
    public double screenY = 0.0;
    /** Number of auxiliary coordinates. */
    public int dimensions = 0;
    /** Auxiliary coordinates of the point. */
    public double[] coords;
    /** Plotted X (log when the x axis is log). */
    public double plotX = 0.0;
    /** Sum of the values in the bin. */
    public double intensitySum = 0.0;
    /** Sum over the bin giving the mean two theta. */
    public double twoThetaSum = 0.0;
    /** Data value Y. */
    public double intensity = 0.0;
    /** Summed weight of the bin. */
    public double count = 0;
    /** Sum of the variances in the bin. */
    public double varianceSum = 0;
    /** Plotted Y. */
    public double plotY = 0;
    /** Model value M. */
    public double modelValue = 0;
    /** Plotted model value. */
    public double plotFit = 0;
    /** Error bar, 1/weight. */
    public double error = 0;
    /** Weight W. */
    public double weight = 0;
    /** Residual R = (M - Y) * W. */
    public double residual = 0;
    /** Mean value of the bin. */
    public double meanIntensity = 0;
    /** Mean two theta of the point. */
    public double twoTheta = 0;
    /** Data value that intensity is restored from. */
    public double baseIntensity = 0;
    /** Flags for function actions. */
    private double flags = 0;
    /** Model value of each submodel. */
    public double[] modelValues = new double[22];
    /** Plotted model value of each submodel. */
    public double[] plotComponents = new double[22];
    /** Bin sums zeroed by HistogramCalculator.resetBins. */
    public double sumCenter = 0, sumErr = 0, sumSq = 0, sumValueSq = 0;

    /**
     * Construct an empty FitPoint.
     */
    public FitPoint() {
    }

    /**
     * Copy a given set of values.
     */
    public final void copyFrom(FitPoint source) {
        x = source.x;
        qValue = source.qValue;
        plotX = source.plotX;
        intensitySum = source.intensitySum;
        twoThetaSum = source.twoThetaSum;
        intensity = source.intensity;
        varianceSum = source.varianceSum;
        plotY = source.plotY;
        modelValue = source.modelValue;
        plotFit = source.plotFit;
        error = source.error;
        weight = source.weight;
        residual = source.residual;
        meanIntensity = source.meanIntensity;
        twoTheta = source.twoTheta;
        baseIntensity = source.baseIntensity;
        flags = source.flags;
        // Both submodel arrays are created with 22 entries, so this loop requires the source's arrays
        // to be at least that long.
        for (int i = 0; i < 22; i++) {
            modelValues[i] = source.modelValues[i];
            plotComponents[i] = source.plotComponents[i];
        }
        // A source with no coordinates leaves this object's dimensions and coords unchanged.
        if (source.dimensions <= 0) {
            return;
        }
        dimensions = source.dimensions;
        // A fresh array is allocated, so later writes to source.coords do not reach this
        // object; source.coords must hold at least dimensions values.
        coords = new double[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coords[i] = source.coords[i];
        }
    }

    /**
     * Copy a given array of auxiliary coordinates to this set of values.
     */
    public final void setCoordinates(double[] rs) {
        // Copies only when dimensions is 1, 2 or 3; any other count returns without changing
        // coords.
        if (dimensions <= 0) {
            return;
        }
        if (3 < dimensions) {
            return;
        }
        // dimensions must already be set, and rs must hold at least dimensions values.
        coords = new double[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coords[i] = rs[i];
        }
    }

}

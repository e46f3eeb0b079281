import java.util.List;

/**
 * Data structure holding an array of FitPoint items together with
 * settings and fit models for a fit.
 */
public final class DataSet {
    /** The data points. */
    public FitPoint[] points;
    /** Whether x is plotted on a log scale. */
    public boolean logX = false;
    /** Whether to show the control points. */
    public boolean showControlPoints = true;
    /** Whether y is plotted on a log scale. */
    public boolean logY = false;
    /** Whether bins are summed rather than averaged. */
    public boolean sum = false;
    /** Whether to show the submodels. */
    public boolean showComponents = false;
    /** Number of submodels. */
    public int componentCount = 0;
    /** Message to show, null if none. */
    public String errorMessage;
    /** Array of fit models. */
    public fitModel[] models;
    /** List of control points. */
    public List controlPoints;
    /** Number of points in use. */
    int pointCount;

    /**
     * Construct DataSet object with the given number of items (at least one).
     */
    public DataSet(int nModels) {
        super();
        pointCount = nModels;
        // A count of zero or less still allocates one item, while pointCount keeps the given value.
        if (pointCount > 0) {
            resize(pointCount);
        } else {
            resize(1);
        }
    }

    /**
     * Perform modifications necessary to set array to desired size, adding new instances.
     * @param newSize New desired array size
     */
    private void resize(int newSize) {
        // Existing points are kept up to the new size and the rest are filled with new FitPoints;
        // e.g. growing from 3 to 5 keeps items 0–2 and creates 3 and 4.
        FitPoint[] tmp = points;
        points = new FitPoint[newSize];
        int i = 0;
        if (tmp != null) {
            for (i = 0; i < newSize; i++) {
                if (i >= tmp.length) {
                    break;
                }
                points[i] = tmp[i];
            }
        }
        for (int j = i; j < newSize; j++) {
            points[j] = new FitPoint();
        }
    }

    /**
     * Set the number of items in use, growing the array if it is larger than before.
     */
    public final void setCount(int nCapacity) {
        // The array never shrinks, so pointCount can end up below points.length.
        if (nCapacity > points.length) {
            resize(nCapacity);
        }
        pointCount = nCapacity;
    }

}

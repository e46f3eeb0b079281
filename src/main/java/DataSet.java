import java.util.List;

/**
 * Data structure holding an array of FitPoint items together with
 * settings and fit models for a fit.
 */
public final class DataSet {
    /** Parameter values. */
    public FitPoint[] items;
    /** Whether locked. */
    public boolean locked = false;
    /** Whether to use as starting values. */
    public boolean enabled = true;
    /** Whether to autoscale. */
    public boolean autoScale = false;
    /** Whether to reverse. */
    public boolean reversed = false;
    /** Whether to flip sign. */
    public boolean flipped = false;
    /** Mode for data entry. */
    public int mode = 0;
    /** Descriptive label. */
    public String label;
    /** Array of fit models. */
    public fitModel[] models;
    /** List of fit models. */
    public List pending;
    /** Number of items in use. */
    int capacity;

    /**
     * Construct DataSet object with the given number of items (at least one).
     */
    public DataSet(int nModels) {
        super();
        capacity = nModels;
        // A count of zero or less still allocates one item, while capacity keeps the given value.
        if (capacity > 0) {
            resize(capacity);
        } else {
            resize(1);
        }
    }

    /**
     * Perform modifications necessary to set array to desired size, adding new instances.
     * @param newSize New desired array size
     */
    private void resize(int newSize) {
        // Existing items are kept up to the new size and the rest are filled with new FitPoints;
        // e.g. growing from 3 to 5 keeps items 0–2 and creates 3 and 4.
        FitPoint[] tmp = items;
        items = new FitPoint[newSize];
        int i = 0;
        if (tmp != null) {
            for (i = 0; i < newSize; i++) {
                if (i >= tmp.length) {
                    break;
                }
                items[i] = tmp[i];
            }
        }
        for (int j = i; j < newSize; j++) {
            items[j] = new FitPoint();
        }
    }

    /**
     * Set the number of items in use, growing the array if it is larger than before.
     */
    public final void ensureCapacity(int nCapacity) {
        // The array never shrinks, so capacity can end up below items.length.
        if (nCapacity > capacity) {
            resize(nCapacity);
        }
        capacity = nCapacity;
    }

}

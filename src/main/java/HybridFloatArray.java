/*
 * Stores a width by height grid of values in one of two forms, chosen by the inherited floatMode
 * flag. The first is a short array in which out-of-range values are replaced by the
 * Short.MAX_VALUE marker and kept as ints in a synchronized map keyed by offset. The second is a
 * plain float array. convertToFloat moves short storage into floats once and frees it, and no
 * method here switches back. Failed allocations leave the arrays null instead of throwing, and
 * isAllocated reports that.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class HybridFloatArray extends MappedData {
    private short[] shortValues;
    private Map overflowMap;
    private float[] floatValues;

    public HybridFloatArray(int width, int height) {
        setDimensions(width, height);
        initArrays();
    }

    public HybridFloatArray(int width, int height, boolean allocateAsFloat) {
        // floatMode is set before setDimensions runs. If the float allocation then fails,
        // floatMode stays true and isAllocated reports false.
        floatMode = allocateAsFloat;
        setDimensions(width, height);
        if (!allocateAsFloat) {
            initArrays();
        }
        else {
            allocateFloatValues();
        }
    }

    @Override
    protected final boolean isAllocated() {
        if (!floatMode) {
            if ( (shortValues == null) || (overflowMap == null)) {
                return false;
            }
        }
        else if (floatValues == null) {
            return false;
        }
        return true;
    }

    private void initArrays() {
        try {
            // Running out of memory leaves both short structures null, which isAllocated reports
            // as not allocated.
            shortValues = new short[size];
            overflowMap = Collections.synchronizedMap(new HashMap());
        }
        catch (OutOfMemoryError n) {
            shortValues = null;
            overflowMap = null;
        }
        floatMode = false;
    }

    @Override
    protected final void setValue(int offset, float value) {
        if (floatMode) {
            floatValues[offset] = value;
        }
        else {
            // The normal range is -32767 < value < 32766, so 32767 is never stored directly and
            // stays unambiguous as the marker. The cast truncates toward zero, so 12.7 is kept as
            // 12. NaN fails both tests and goes to the map as 0.
            if ( (value < 0x00007ffe) && (value > -0x00007fff)) {
                shortValues[offset] = (short) value;
            }
            else { //value out of normal range
                // Example: 40000.5 stores the marker in the slot and 40000 in the map.
                Integer hashKey = new Integer(offset);
                shortValues[offset] = Short.MAX_VALUE;
                overflowMap.remove(hashKey);
                overflowMap.put(hashKey, new Integer( (int) value));
            }
        }
    }

    @Override
    protected final float getValue(int index) {
        if (floatMode) {
            return floatValues[index];
        }
        else {
            float returnValue;
            if (shortValues[index] != Short.MAX_VALUE) {//In normal range
                returnValue = (float) shortValues[index];
            }
            else { //Value is kept in the overflow map
                Integer value = (Integer) overflowMap.get(new Integer(index));
                // A marker slot with no map entry reads as 0.
                if (value == null) {
                    return 0;
                }
                else {
                    returnValue = value.floatValue();
                }
            }
            return returnValue;
        }
    }

    @Override
    public final int nOverFlow() {
        if (floatMode) {
            return 0;
        }
        // Counts map entries, which can include entries for slots later overwritten with normal
        // values.
        return overflowMap.size();
    }

    private boolean allocateFloatValues() {
        try {
            floatValues = new float[size];
            return true;
        }
        catch (OutOfMemoryError o) {
            floatValues = null;
            return false;
        }
    }

    @Override
    public final boolean convertToFloat() {
        if (floatMode) {
            return true;
        }
        // If the float array cannot be allocated, false is returned and the short storage stays
        // intact.
        if (allocateFloatValues()) {
            for (int i = 0; i < size; i++) {
                if (shortValues[i] != Short.MAX_VALUE) {
                    floatValues[i] = shortValues[i];
                }
                // Map entries are used only for slots that still hold the marker, so stale entries
                // for slots that now hold normal values are ignored here.
                Integer intValue = (Integer) overflowMap.get(new Integer(i));
                if ( (intValue != null) && (shortValues[i] == Short.MAX_VALUE)) {
                    floatValues[i] = (float) intValue.intValue();
                }
            }
        }
        else {
            return false;
        }
        //Release memory used by old allocation
        shortValues = null;
        overflowMap = null;
        floatMode = true;
        return true;
    }

    @Override
    public final int getMode() {
        return mode;
    }

    @Override
    public final void cleanup() {
        // After this, isAllocated returns false in either mode.
        shortValues = null;
        overflowMap = null;
        floatValues = null;
    }
}

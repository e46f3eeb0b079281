import java.awt.Point;

/**
 * A width by height grid of values, stored row by row. Subclasses keep the values in memory
 * (HybridFloatArray) or in a memory mapped temporary file (MappedFloatFile).
 */
abstract class MappedData {
    /** Side of the square tiles that block-wise loops step over */
    private static final int BLOCK_SIZE = 64;

    protected int width;
    protected int height;
    /** Number of points, width times height */
    protected int size;
    /** Values are held as floats; HybridFloatArray clears it while it holds shorts */
    protected boolean floatMode = true;
    protected int mode;
    protected boolean persistent;

    /**
     * Makes a width by height data set, in memory if there is room, else in a temporary file.
     * @param asFloat whether the in-memory store holds floats from the start
     * @return the data set, or null if neither could be allocated
     */
    static MappedData getFileSwappedData(int width, int height, boolean asFloat) {
        try {
            // The in-memory store is tried first; a temporary file is made only when it could not
            // be allocated.
            MappedData memoryData = new HybridFloatArray(width, height, asFloat);
            if (memoryData.isAllocated()) {
                return memoryData;
            }
            // Lets go of what the failed in-memory store holds before the file-backed one is made.
            memoryData.cleanup();
            MappedFloatFile fileData = new MappedFloatFile(width, height);
            if (fileData.hasData()) {
                return fileData;
            }
        }
        catch (OutOfMemoryError e) {
        }
        // An OutOfMemoryError from either attempt also ends here, so callers must check for null.
        return null;
    }

    protected void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
        // Example: a 1024 by 1024 grid gives 1048576 points.
        size = width * height;
    }

    protected boolean isAllocated() {
        // The base store always reports true; a subclass overrides this when its allocation can
        // fail.
        return true;
    }

    protected abstract void setValue(int offset, float value);

    protected abstract float getValue(int offset);

    public abstract int nOverFlow();

    public abstract boolean convertToFloat();

    public abstract void cleanup();

    public int getMode() {
        return mode;
    }

    public boolean isFloating() {
        return floatMode;
    }

    /**
     * Returns the value at the point, or 0 if the point is outside the grid
     */
    public float getPoint(Point p) {
        if (!contains(p)) {
            return 0;
        }
        // Row by row: point (3, 2) in a grid 10 wide is offset 2 * 10 + 3 = 23.
        return getValue(p.y * width + p.x);
    }

    /**
     * Stores the value at the point; points outside the grid are ignored
     */
    public void putPoint(Point p, float value) {
        if (contains(p)) {
            setValue(p.y * width + p.x, value);
        }
    }

    private boolean contains(Point p) {
        return (p.x >= 0) && (p.x < width) && (p.y >= 0) && (p.y < height);
    }

    public int getNRow() {
        return height;
    }

    public int getBlockSize() {
        return BLOCK_SIZE;
    }

    public int getStride() {
        // The stride is the block size, 64.
        return getBlockSize();
    }
}

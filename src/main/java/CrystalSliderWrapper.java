/**
 * Tick scale built from a Bounds object.
 *
 */
final class CrystalSliderWrapper extends TickScale {

    /**
     * Initializes the control for a Bounds object.
     *
     * @param newBounds tick scale parameters
     * @param origin location of the left scale end
     * @param newWidth scale pixel width
     * @param newMajorTickCount   number of major ticks per scale
     * @param ticksPerMajor   number of subticks per major tick
     * @param newLog  this axis will be logarithmic
     */
    public CrystalSliderWrapper (
            Bounds newBounds,
            double origin,
            double newWidth,
            int newMajorTickCount,
            int ticksPerMajor,
            boolean newLog)
    {
        // The Bounds fields are read here once; later changes to newBounds do not reach the scale.
        super (newBounds.min, newBounds.max, newBounds.fallback,
            origin, newWidth, newMajorTickCount, ticksPerMajor, newLog);
    }
}

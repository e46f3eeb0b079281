/**
 * Computes the peaks of a square  lattice.
 * Copies lattice.a to lattice.b.
 *
 */
final class SquareLatticePeaks extends AngleScanner {

    /**
     * Creates the square lattice peak plotter.
     */
    public SquareLatticePeaks () {
        setTitle ("Calculate Peak Positions For Square  Lattice");
        setVisible (true);
    }

    /**
     * Creates the lattice lengths and angles, and clears the flags
     * of the h and k ranges.
     */
    @Override
    public final void initParameters () {
        latticeA = createLengthA (true, true);
        // Only the a length is editable; b is filled from a by linkParameters.
        latticeB = createLengthB (true, false);
        latticeC = createLengthC (false, false);

        alphaAngle = createAngleAlpha (90.0, false, false);
        betaAngle = createAngleBeta (90.0, false, false);
        // All three angles stay at 90 degrees.
        gammaAngle = createAngleGamma (90.0, true, false);

        // The h and k ranges start disabled here.
        hRange.enabled = false;

        kRange.enabled = false;
    }

    /**
     * Describes the lattice.
     *
     * @return the summary.
     */
    @Override
    public final String getSummary () {
        String summary = "Lattice = Square\r\n";
        summary += latticeA.getLabel () + " = " +
            latticeB.getLabel () + " = " +
            latticeA.getFormattedValue () + "\r\n";
        return summary;
    }

    /**
     * Describes the Square  lattice type.
     */
    @Override
    public final void updateDescription () {
        descriptionArea.setText (
                "Square  Lattice.\n" +
                "a=b, gamma=90.\n" +
                "A* = 2 pi/ a\n" +
                "G =  A*sqrt(h^2 + k^2)\n" +
                "No Selection rules.\n");
    }

    /**
     * Reports the name of the square  lattice diagram.
     *
     * @return the image name.
     */
    @Override
    protected final String getImageName () {
        return "square_lat.jpg";
    }

    /**
     * Sets via lattice parameters.
     * Copies lattice.a to b.
     */
    @Override
    public final void linkParameters () {
        // Ignores changes until the dialog is ready, so partly built controls are never read.
        if (!ready)
            return;

        latticeB.applyValue (latticeA.getValue2 ());
    }

    /**
     * Every peak is accepted for the square lattice.
     *
     * @return true
     */
    @Override
    protected final boolean isAllowed () {
        // Returning true makes every (h,k,l) a candidate; only duplicate values are dropped.
        return true;
     }
}

import java.util.ArrayList;

/**
 * Abstract lattice peak calculator computes peaks for a given set of
 * Bravais Lattice parameters.
 *
 */
abstract class LatticePeakCalculator extends LatticeDialog {

    /** Number of peaks added so far. */
    private int pointCount;
    private double reciprocalA, reciprocalB, reciprocalC, cosAlpha, cosBeta, cosGamma;

    /** Reports the lattice name. */
    protected abstract String getLatticeName ();

    /** Reports the lattice description. */
    protected abstract String getLatticeDescription ();

    /**
     * Creates the peak calculation dialog.
     */
    public LatticePeakCalculator() {
        // Calls the abstract getLatticeName from the constructor, so subclass fields are not yet
        // initialised when it runs.
        setTitle ( "Calculate Peak Positions For " +
                getLatticeName () +
                "  Lattice");
        setVisible (true);
    }

    /**
     * Computes the reciprocal lattice lengths and the reciprocal
     * angle cosines from the current lattice parameters.
     */
    @Override
    protected final void calculateConstants () {
        if (!ready)
            return;

        try {
            // This is 1 - cos²α - cos²β - cos²γ + 2cosαcosβcosγ; all right angles give 1, so the
            // volume is a*b*c.
            double volume = 1.0 -  alphaAngle.cosAngle * alphaAngle.cosAngle
                    - betaAngle.cosAngle * betaAngle.cosAngle
                    - gammaAngle.cosAngle * gammaAngle.cosAngle
                    + 2.0 * alphaAngle.cosAngle *
                    betaAngle.cosAngle * gammaAngle.cosAngle;

            volume = latticeA.getValue2 () * latticeB.getValue2 () *
                    latticeC.getValue2 () * Math.sqrt (volume);

            // 2π b c sinα / V; for a cubic cell with a = 2 this is 2π*4/8 = π.
            reciprocalA = 2.0 * Math.PI *
                    latticeB.getValue2 () * latticeC.getValue2 () *
                alphaAngle.sinAngle / volume;
            reciprocalB = 2.0 * Math.PI *
                    latticeA.getValue2 () * latticeC.getValue2 () *
                    betaAngle.sinAngle / volume;
            reciprocalC = 2.0 * Math.PI *
                    latticeA.getValue2 () * latticeB.getValue2 () *
                    gammaAngle.sinAngle / volume;

            // The reciprocal angle cosine (cosβcosγ - cosα)/(sinβ sinγ); all 90 degrees gives 0.
            cosAlpha = (
                       betaAngle.cosAngle * gammaAngle.cosAngle
                     - alphaAngle.cosAngle)
                     / betaAngle.sinAngle / gammaAngle.sinAngle;
            cosBeta = (
                       alphaAngle.cosAngle * gammaAngle.cosAngle
                     - betaAngle.cosAngle)
                     / alphaAngle.sinAngle / gammaAngle.sinAngle;
            cosGamma = (
                       alphaAngle.cosAngle * betaAngle.cosAngle
                     - gammaAngle.cosAngle)
                     / alphaAngle.sinAngle / betaAngle.sinAngle;
        }
         catch (ArithmeticException e)
        {
            reciprocalA = reciprocalB = reciprocalC = 0.0;

            cosAlpha = cosBeta = cosGamma = 1.0;
        };
    }

    /**
     * Evaluates the lattice peak location formula.
     *
     * @return the resulting Q-value.
     */
    @Override
    protected final double computeValue() {
        return evaluate (
            hRange.startIndex, reciprocalA,
            kRange.startIndex, reciprocalB,
            lRange.startIndex, reciprocalC,
            cosGamma, cosAlpha, cosBeta);
    }

    /**
     * Generates a list of peak coordinates for this lattice.
     * The total number of peaks is capped.
     */
    @Override
    public final void generatePeaks () {
        calculateConstants ();
        // Step counts are fixed before the loops, so each range runs from -stepCount to
        // +stepCount, except h, which only goes upward from 0.
        hRange.stepCount = computeStepCount (
            reciprocalA, reciprocalB, cosGamma,
            reciprocalC, cosBeta, cosAlpha);
        kRange.stepCount = computeStepCount (
            reciprocalB, reciprocalA, cosGamma,
            reciprocalC, cosAlpha, cosBeta);
        lRange.stepCount = computeStepCount (
            reciprocalC, reciprocalB, cosAlpha,
            reciprocalA, cosBeta, cosGamma);

        // The limit is checked against a count that goes above it, so up to 5001 peaks are kept.
        final int peakLimit = 5000;
        ArrayList<MillerPeak> peaks = new ArrayList<MillerPeak> ();
        pointCount = 0;

        for (hRange.startIndex = 0; hRange.startIndex <= hRange.stepCount;
                ++hRange.startIndex)
        {
            // Checked only once per h value; scanLayer and addPeak repeat the same test.
            if (pointCount > peakLimit)
                break;

            // For each h value, step the k axis both up and down
            for (kRange.startIndex = 0; kRange.startIndex <= kRange.stepCount;
                    ++kRange.startIndex)
            {
                // for each k value, step the l axis both up and down
                scanLayer (peaks);
            }

            // Negative k starts at -1 so k = 0 is not scanned twice.
            for (kRange.startIndex = -1;
                    kRange.startIndex >= -kRange.stepCount;
                    --kRange.startIndex)
            {
                scanLayer (peaks);
            }
        }

        publishPeaks (peaks);
    }

    /**
     * Scans all l values for the current h and k.
     *
     * @param peaks the set of added peaks.
     */
    private void scanLayer (final ArrayList<MillerPeak> peaks) {
        // Uses the literal 5000, which has to stay in step with peakLimit.
        if (pointCount > 5000)
            return;

        for (lRange.startIndex = 0; lRange.startIndex <= lRange.stepCount;
                ++lRange.startIndex)
        {
            addPeak (peaks);
        }

        // Negative l starts at -1, so l = 0 is visited only once.
        for (lRange.startIndex = -1;
                lRange.startIndex >= -lRange.stepCount;
                --lRange.startIndex)
        {
            addPeak (peaks);
        }
    }

    /**
     * Adds the peak (h,k,l) if the lattice accepts it and its value
     * is not a duplicate.
     *
     * @param peaks the set of added peaks.
     */
    private void addPeak (final ArrayList<MillerPeak> peaks) {
        if (pointCount > 5000)
            return;

        if (!isAllowed ())
            return;

        double value = computeValue ();
        // Peaks with the same value but different indices are dropped, so only the first (h,k,l)
        // found is kept.
        if (isDuplicate (value))
            return;
        peaks.add (new MillerPeak (
            hRange.startIndex, kRange.startIndex, lRange.startIndex, value));

        ++pointCount;
    }
}

/*
 * A one-parameter lattice dialog that uses only c and lists peaks (0 0 l) at l times 2 pi over c.
 * generatePeaks derives the step from c and turns the minAngle to maxAngle window into a range of
 * l. It walks that range through the lRange fields that computeValue reads, drops values that
 * isDuplicate rejects, and publishes the rest.
 */
import java.util.ArrayList;

final class LamellarLattice extends LatticeDialog {
    /**
     * Shared by the title, the summary and the description text.
     */
    private static String latticeName = "Lamellar";
    private double angularStep;

    public LamellarLattice() {
        setTitle("Calculate Peak Positions For " + latticeName + "  Lattice");
        setVisible(true);
    }

    @Override
    public final void initParameters() {
        latticeA = createLengthA(false, false);
        latticeB = createLengthB(false, false);
        latticeC = createLengthC(true, true);
        alphaAngle = createAngleAlpha(90, false, false);
        betaAngle = createAngleBeta(90, false, false);
        gammaAngle = createAngleGamma(90, false, false);
    }

    @Override
    public final String getSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Lattice = ");
        builder.append(latticeName);
        builder.append("\r\n");
        builder.append(latticeC.getLabel());
        builder.append(" = ");
        builder.append(latticeC.getFormattedValue());
        builder.append("\r\n");
        return builder.toString();
    }

    @Override
    public final void updateDescription() {
        descriptionArea.setText(latticeName +
                                "  Lattice.\n" +
                                "A single distance parameter c.\n" +
                                " C* = 2 pi/ c\nNo Selection rules.\n");
    }

    @Override
    protected final String getImageName() {
        return "lamellar_lat.jpg";
    }

    @Override
    public final void linkParameters() {}

    @Override
    public final void generatePeaks() {
        calculateConstants();
        try {
            // Example: c = 62.83 gives a step near 0.1. minAngle 0.25 starts l at 2 and maxAngle
            // 0.93 ends it at 10, giving nine candidates.
            lRange.endIndex = (int) Math.floor(minAngle / angularStep);
            // A start of 0 or below is raised to 1, so l = 0 at the origin is never generated.
            if (lRange.endIndex <= 0) {
                lRange.endIndex = 1;
            }
            lRange.stepCount = (int) Math.ceil(maxAngle / angularStep);
        }
        catch (ArithmeticException e) {
            lRange.endIndex = 0;
            lRange.stepCount = 1;
        }
        //Count limit used to prevent freeze
        int calculations = 0;
        ArrayList peaks = new ArrayList();
        // Because the test uses a post-increment, the loop makes at most 5001 passes however wide
        // the range.
        for (lRange.startIndex = lRange.endIndex;
             (lRange.startIndex <= lRange.stepCount) && (calculations++ <= 5000);
             lRange.startIndex++) {
            double currentAngle = computeValue();
            // A peak is added only when isDuplicate returns false.
            if (!isDuplicate(currentAngle)) {
                peaks.add(new MillerPeak(0, 0, lRange.startIndex, currentAngle));
            }
        }
        publishPeaks(peaks);
    }

    @Override
    protected final void calculateConstants() {
        // Until ready is set, the previous step is kept, and generatePeaks then uses it.
        if (!ready) {
            return;
        }
        try {
            angularStep = 2 * Math.PI / latticeC.getValue2();
        }
        catch (ArithmeticException e) {}
    }

    @Override
    protected final double computeValue() {
        // Reads lRange.startIndex, so it must be called while generatePeaks is stepping that
        // field.
        return angularStep * lRange.startIndex;
    }

    @Override
    protected final boolean isAllowed() {
        return true;
    }

}

/**
 * A 3D hexagonal lattice calculator with a equal to b, c independent, alpha and beta at 90 degrees
 * and gamma at 120 degrees. The summary and the description both take their name and rule text
 * from getLatticeName and getLatticeDescription, so the two stay consistent.
 */
final class HexagonalLattice3D extends LatticePeakCalculator {
    @Override
    public final void initParameters() {
        latticeA = createLengthA(true, true);
        // b is created disabled; linkParameters copies a into it to keep a = b.
        latticeB = createLengthB(true, false);
        // c stays independent of a and b, so the summary lists it on a line of its own.
        latticeC = createLengthC(true, true);
        alphaAngle = createAngleAlpha(90, true, false);
        betaAngle = createAngleBeta(90, true, false);
        gammaAngle = createAngleGamma(120, true, false);
    }

    @Override
    public final void updateDescription() {
        descriptionArea.setText(getLatticeName() +
                "  Lattice.\n" +
                "a=b,  c  arbitrary\n" +
                "alpha=beta=90, gamma=120\n" +
                getLatticeDescription());
    }

    @Override
    public final String getSummary() {
        // The lines are the lattice name, then a's and b's labels sharing a's formatted value,
        // then c with its own value, then gamma with the literal 120.
        StringBuilder builder = new StringBuilder();
        builder.append("Lattice = ");
        builder.append(getLatticeName());
        builder.append("\r\n");
        builder.append(latticeA.getLabel());
        builder.append(" = ");
        builder.append(latticeB.getLabel());
        builder.append(" = ");
        builder.append(latticeA.getFormattedValue());
        builder.append("\r\n");
        builder.append(latticeC.getLabel());
        builder.append(" = ");
        builder.append(latticeC.getFormattedValue());
        builder.append("\r\n");
        builder.append(gammaAngle.getLabel());
        builder.append(" = 120.\r\n");
        return builder.toString();
    }

    @Override
    protected final String getImageName() {
        return "hex_3d_lat.jpg";
    }

    @Override
    public final void linkParameters() {
        // Returns early until ready is set.
        if (!ready) {
            return;
        }
        latticeB.applyValue(latticeA.getValue2());
    }

    @Override
    protected final String getLatticeName() {
        return "Hexagonal (3D)";
    }

    @Override
    protected final String getLatticeDescription() {
        return "No Selection rules.\n";
    }

    @Override
    protected final boolean isAllowed() {
        // Always true, matching the "No Selection rules." text.
        return true;
    }

}

/**
 * A 2D hexagonal lattice dialog built on AngleScanner. It ties a and b together, fixes gamma at
 * 120 degrees, and opens as soon as it is constructed.
 */
final class HexagonalLattice2D extends AngleScanner {

    public HexagonalLattice2D() {
        setTitle("Calculate Peak Positions For Hexagonal 2D  Lattice");
        setVisible(true);
    }

    @Override
    public final void initParameters() {
        latticeA = createLengthA(true, true);
        latticeB = createLengthB(true, false);
        latticeC = createLengthC(false, false);
        alphaAngle = createAngleAlpha(90, false, false);
        betaAngle = createAngleBeta(90, false, false);
        gammaAngle = createAngleGamma(120, true, false);
        // The h and k ranges are switched off after the lattice parameters have been created.
        hRange.enabled = false;
        kRange.enabled = false;
    }

    @Override
    public final String getSummary() {
        // Both a and b are printed with a's value, since linkParameters keeps them equal. Gamma is
        // written as the literal 120 rather than read from the parameter.
        StringBuilder builder = new StringBuilder();
        builder.append("Lattice = Hexagonal 2D");
        builder.append("\r\n");
        builder.append(latticeA.getLabel());
        builder.append(" = ");
        builder.append(latticeB.getLabel());
        builder.append(" = ");
        builder.append(latticeA.getFormattedValue());
        builder.append("\r\n");
        builder.append(gammaAngle.getLabel());
        builder.append(" = 120.\r\n");
        return builder.toString();
    }

    @Override
    public final void updateDescription() {
        descriptionArea.setText("Hexagonal 2D" +
                                 "  Lattice.\n" +
                                 "a=b, gamma=120.\n" +
                                 "No Selection rules.\n");
    }

    @Override
    protected final String getImageName() {
        return "hex_2d_lat.jpg";
    }

    @Override
    public final void linkParameters() {
        // Does nothing until ready is set; after that, each call copies a's value into b.
        if (!ready) {
            return;
        }
        latticeB.applyValue(latticeA.getValue2());
    }

    @Override
    protected final boolean isAllowed() {
        // Every case is allowed, which matches the "No Selection rules" text.
        return true;
    }

}

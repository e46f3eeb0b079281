/**
 * Two-dimensional hexagonal lattice: only a (copied into b) and gamma = 120 apply, and c is
 * disabled.
 */
final class HexagonalLattice2D extends AngleScanner {

    public HexagonalLattice2D() {
        setTitle("Calculate Peak Positions For Hexagonal 2D  Lattice");
        setVisible(true);
    }

    @Override
    public final void initParameters() {
        aParameter = createA(true, true);
        bParameter = createB(true, false);
        cParameter = createC(false, false);
        alphaParameter = createA(90, false, false);
        betaParameter = createB(90, false, false);
        gammaParameter = createC(120, true, false);
        // The h and k ranges are turned off for this lattice.
        hRange.enabled = false;
        kRange.enabled = false;
    }

    @Override
    public final String getSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Lattice = Hexagonal 2D");
        builder.append("\r\n");
        builder.append(aParameter.getLabel());
        builder.append(" = ");
        builder.append(bParameter.getLabel());
        builder.append(" = ");
        builder.append(aParameter.getFormattedValue());
        builder.append("\r\n");
        builder.append(gammaParameter.getLabel());
        builder.append(" = 120.\r\n");
        return builder.toString();
    }

    @Override
    public final void showDescription() {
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
    public final void syncParameters() {
        // Skipped until ready; after that b always follows a.
        if (!ready) {
            return;
        }
        bParameter.applyValue(aParameter.getValue2());
    }

    @Override
    protected final boolean isAngleBased() {
        return true;
    }

}

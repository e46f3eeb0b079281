/**
 * Hexagonal lattice with a = b, any c, alpha = beta = 90 and gamma fixed at 120.
 */
final class HexagonalLattice3D extends LatticePeakCalculator {
    @Override
    public final void initParameters() {
        aParameter = createA(true, true);
        // b is created disabled; syncParameters copies a into it to keep a = b.
        bParameter = createB(true, false);
        cParameter = createC(true, true);
        alphaParameter = createA(90, true, false);
        betaParameter = createB(90, true, false);
        // Gamma stays 120 and cannot be edited, which matches the fixed text in getSummary.
        gammaParameter = createC(120, true, false);
    }

    @Override
    public final void showDescription() {
        descriptionArea.setText(getLatticeName() +
                "  Lattice.\n" +
                "a=b,  c  arbitrary\n" +
                "alpha=beta=90, gamma=120\n" +
                getLatticeDescription());
    }

    /**
     * Lines end with CRLF. Only a's value is printed, since b always equals it.
     */
    @Override
    public final String getSummary() {
        StringBuilder builder = new StringBuilder();
        builder.append("Lattice = ");
        builder.append(getLatticeName());
        builder.append("\r\n");
        builder.append(aParameter.getLabel());
        builder.append(" = ");
        builder.append(bParameter.getLabel());
        builder.append(" = ");
        builder.append(aParameter.getFormattedValue());
        builder.append("\r\n");
        builder.append(cParameter.getLabel());
        builder.append(" = ");
        builder.append(cParameter.getFormattedValue());
        builder.append("\r\n");
        builder.append(gammaParameter.getLabel());
        builder.append(" = 120.\r\n");
        return builder.toString();
    }

    @Override
    protected final String getImageName() {
        return "hex_3d_lat.jpg";
    }

    @Override
    public final void syncParameters() {
        // Skipped until the dialog is ready, so the parameters may not exist yet.
        if (!ready) {
            return;
        }
        bParameter.applyValue(aParameter.getValue2());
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
    protected final boolean isAngleBased() {
        return true;
    }

}

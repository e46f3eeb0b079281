/**
 * Lattice dialog for a rhombohedral cell in which b follows a: linkParameters copies a's value
 * into b, but only once ready is set. Gamma gets its own AngleRangeParameter, while alpha and beta
 * are created at 90 through the shared creators. The h range is disabled and the k range enabled,
 * isAllowed accepts every case, and the constructor sets the title and shows the dialog.
 */
final class RhombohedralLatticeDialog
        extends AngleScanner {
    public RhombohedralLatticeDialog() {
        this.setTitle("Calculate Peak Positions For Rhombohedral  Lattice");
        this.setVisible(true);
    }

    @Override
    public final void initParameters() {
        this.latticeA = this.createLengthA(true, true);
        this.latticeB = this.createLengthB(true, false);
        this.latticeC = this.createLengthC(false, false);
        this.alphaAngle = this.createAngleAlpha(90.0, false, false);
        this.betaAngle = this.createAngleBeta(90.0, false, false);
        this.gammaAngle = new AngleRangeParameter(this, "Gamma", 80.0, 170.0, 10.0, true, true);
        this.hRange.enabled = false;
        this.kRange.enabled = true;
    }

    @Override
    public final void updateDescription() {
        this.descriptionArea.setText("Rhombohedral  Lattice.\na=b, gamma arbitrary\nIf gamma = 90, reduces to square;\nif gamma = 120, reduces to hexagonal.\nNo Selection rules.\n");
    }

    @Override
    public final String getSummary() {
        // b is printed with a's value because linkParameters always copies a into b.
        return "Lattice = Rhombohedral\r\n" + this.latticeA.getLabel() + " = " + this.latticeB.getLabel() + " = " + this.latticeA.getFormattedValue() + "\r\n" + this.gammaAngle.getLabel() + " = " + this.gammaAngle.getFormattedValue() + "\r\n";
    }

    @Override
    protected final String getImageName() {
        return "rhomb_lat.jpg";
    }

    @Override
    public final void linkParameters() {
        if (!this.ready) {
            return;
        }
        this.latticeB.applyValue(this.latticeA.getValue2());
    }

    @Override
    protected final boolean isAllowed() {
        return true;
    }
}

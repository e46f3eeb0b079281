final class RhombohedralLatticeDialog
        extends AngleScanner {
    public RhombohedralLatticeDialog() {
        this.setTitle("Calculate Peak Positions For Rhombohedral  Lattice");
        this.setVisible(true);
    }

    @Override
    public final void initControls() {
        this.latticeA = this.createLatticeA(true, true);
        this.latticeB = this.createLatticeB(true, false);
        this.latticeC = this.createLatticeC(false, false);
        // Only gamma varies here; alpha and beta stay at 90 degrees.
        this.alpha = this.createAlpha(90.0, false, false);
        this.beta = this.createBeta(90.0, false, false);
        this.gamma = new AngleRangeParameter(this, "Gamma", 80.0, 170.0, 10.0, true, true);
        this.firstOption.enabled = false;
        this.secondOption.enabled = true;
    }

    @Override
    public final void setHelpText() {
        this.helpArea.setText("Rhombohedral  Lattice.\na=b, gamma arbitrary\nIf gamma = 90, reduces to square;\nif gamma = 120, reduces to hexagonal.\nNo Selection rules.\n");
    }

    @Override
    public final String getSummary() {
        // b is printed with a's value because onParameterChanged always copies a into b.
        return "Lattice = Rhombohedral\r\n" + this.latticeA.getLabel() + " = " + this.latticeB.getLabel() + " = " + this.latticeA.getValueText() + "\r\n" + this.gamma.getLabel() + " = " + this.gamma.getValueText() + "\r\n";
    }

    @Override
    protected final String getImageName() {
        return "rhomb_lat.jpg";
    }

    @Override
    public final void onParameterChanged() {
        // Skipped until initialisation is done, since latticeB may not exist yet.
        if (!this.initialized) {
            return;
        }
        this.latticeB.setValue(this.latticeA.getValue());
    }

    @Override
    protected final boolean isLatticeComputable() {
        return true;
    }
}

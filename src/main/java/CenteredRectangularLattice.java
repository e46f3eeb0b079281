final class CenteredRectangularLattice extends AngleScanner {
	/** Creates the form and shows it. */
	public CenteredRectangularLattice() {
		setTitle("Calculate Peak Positions For Centered Rectangular "
			+ " Lattice");
		setVisible(true);
	}
	@Override
	public final void initPeaks() {
		peakSetA = createPeakSetA(true, true);
		peakSetB = createPeakSetB(true, true);
		peakSetC = createPeakSetC(false, false);
		peakSetD = createPeakSetD(90.0, false, false);
		peakSetE = createPeakSetE(90.0, false, false);
		peakSetF = createPeakSetF(90.0, true, false);
		// The x and y range controls are switched off for this lattice.
		xRange.enabled = false;
		yRange.enabled = false;
	}
	@Override
	public final void showDescription() {
		descriptionLabel.setText("Centered Rectangular  Lattice.\n"
			+"a, b inequivalent, gamma = 90.\n"
			+"A* = 2 pi/ a and B* = 2 pi / b\n"
			+"G =  sqrt((h A*)^2 + (k B*)^2)\n"
			+"Selection Rule: H+K even.\n");
	}
	@Override
	protected final String getImageName() {
		return "cen_rect_lat.jpg";
	}
	@Override
	public final String describeLattice() {
		// Only sets A and B are reported, one line each, in CRLF form for a saved file.
		return "Lattice = Centered Rectangular\r\n"
			+ peakSetA.getLabel()+" = "+peakSetA.getValue()+"\r\n"
			+ peakSetB.getLabel()+" = "+peakSetB.getValue()+"\r\n";
	}
	@Override
	protected final boolean isRuleSatisfied() {
		// Reflections with H+K odd are dropped.
		return isHPlusKEven();
	}
	@Override
	public final void onReset() {
	}
}

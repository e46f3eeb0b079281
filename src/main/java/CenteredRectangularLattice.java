/**
 * Form for a centered rectangular lattice. The constructor titles the form and shows it, and the
 * AngleScanner hooks supply its parameters, description text, image, summary and peak selection
 * test. The three angles start at 90 degrees, and linkParameters ties no parameters together.
 */
final class CenteredRectangularLattice extends AngleScanner {
	/** Creates the form and shows it. */
	public CenteredRectangularLattice() {
		setTitle("Calculate Peak Positions For Centered Rectangular "
			+ " Lattice");
		setVisible(true);
	}
	@Override
	public final void initParameters() {
		latticeA = createLengthA(true, true);
		latticeB = createLengthB(true, true);
		latticeC = createLengthC(false, false);
		alphaAngle = createAngleAlpha(90.0, false, false);
		betaAngle = createAngleBeta(90.0, false, false);
		gammaAngle = createAngleGamma(90.0, true, false);
		hRange.enabled = false;
		kRange.enabled = false;
	}
	@Override
	public final void updateDescription() {
		descriptionArea.setText("Centered Rectangular  Lattice.\n"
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
	public final String getSummary() {
		// The summary lists only a and b; c and the three angles are left out.
		return "Lattice = Centered Rectangular\r\n"
			+ latticeA.getLabel()+" = "+latticeA.getValue()+"\r\n"
			+ latticeB.getLabel()+" = "+latticeB.getValue()+"\r\n";
	}
	@Override
	protected final boolean isAllowed() {
		return checkBaseRule();
	}
	@Override
	public final void linkParameters() {
	}
}

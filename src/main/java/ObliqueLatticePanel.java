/**
 * This panel asks for the parameters of the oblique lattice,
 * the most general 2D lattice: a, b and gamma are all arbitrary
 */
final class ObliqueLatticePanel extends AngleScanner {

    /**
	 * Creates and shows the oblique lattice panel
	 */
	public ObliqueLatticePanel() {
        super();
        setTitle("Calculate Peak Positions For Oblique  Lattice");
        setVisible(true);
    }

    /**
	 * Place all the parameter ranges for the panel
	 */
	@Override
	public final void initParameters() {
        // Only a, b and gamma are varied; c, alpha and beta stay at fixed values.
        latticeA = createLengthA(true, true);
        latticeB = createLengthB(true, true);
        latticeC = createLengthC(false, false);
        alphaAngle = createAngleAlpha(90, false, false);
        betaAngle = createAngleBeta(90,false ,false);
        // Gamma is scanned between 80 and 170 degrees.
        gammaAngle = new AngleRangeParameter(this, "Gamma", 80.0, 170.0, 10.0, true, true);

        //only the second range is active for this lattice
        this.hRange.enabled = false;
        this.kRange.enabled = true;
    }
    
    /**
	 * Show the description of this lattice
	 */
	@Override
	public final void updateDescription() {
        // This text is shown in the panel; the lattice report comes from getSummary.
        descriptionArea.setText(
            "Oblique  Lattice.\n" +
            "a, b, and gamma all arbitrary\n" +
            "If a=b and gamma = 90, reduces to square;\n" +
            "If a=b and gamma = 120, reduces to hexagonal;\n" +
            "If gamma = 90 and a not equal to b,\n" +
            "reduces to simple rectangular\n" +
            "No Selection rules.\n");
    }
    
    /**
	 * Create the descrption to be printed to the report file
	 */
	@Override
	public final String getSummary() {
        // Each report line ends with CRLF. Only a, b and gamma are written because the other
        // parameters are fixed.
        StringBuffer buffer = new StringBuffer();
        buffer.append("Lattice = Oblique").append("\r\n");
        buffer.append(latticeA.getLabel()).append(" = ").
               append(latticeA.getValue())
               .append("\r\n");
        buffer.append(latticeB.getLabel()).append(" = ").
               append(latticeB.getValue()).
               append("\r\n");
        buffer.append(gammaAngle.getLabel())
               .append(" = ").append(gammaAngle.getValue())
               .append("\r\n");
        return buffer.toString();
    }
    
    /**
	 * This is the picture associated with this panel
	 */
	@Override
	protected final String getImageName() {
        return "oblique_lat.jpg";
    }
    
    /**
	 * Reset does nothing for this lattice
	 */
	@Override
	public final void linkParameters() {
    }
    
    /**
	 * Always true for this lattice
	 */
	@Override
	protected final boolean isAllowed() {
        // With no selection rules, every peak can be picked.
        return true;
    }
}

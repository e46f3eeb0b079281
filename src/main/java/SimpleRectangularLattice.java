/**
 * This class models a Simple rectangular lattice. There are no selection rules.
 */
final class SimpleRectangularLattice extends AngleScanner {

    public SimpleRectangularLattice() {

        // The constructor shows the window at once.
        setTitle( "Calculate Peak Positions For Simple Rectangular  Lattice" );
        setVisible( true );
    }

    /** Initialize range contents */
    @Override
	public final void initParameters() {
        
        // Only a and b are editable; c is disabled and all angles are fixed at 90 degrees.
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
        
        descriptionArea.setText("Simple Rectangular  Lattice.\na, b inequivalent, gamma = 90.\nA* = 2 pi/ a and B* = 2 pi / b\nG =  sqrt((h A*)^2 + (k B*)^2)\nNo Selection rules.\n");
    }

    /** Summary of data contained in lattice and used to describe the origins of the dialog box's data */
    @Override
	public final String getSummary() {

        // Lists only a and b, since the other ranges are fixed.
        String ret = "";
        ret += "Lattice = Simple Rectangular\r\n";
        ret += latticeA.getLabel() + " = " + latticeA.getValue() + "\r\n";
        ret += latticeB.getLabel() + " = " + latticeB.getValue() + "\r\n";
        return ret;
    }

    @Override
	protected final String getImageName() { return "sim_rect_lat.jpg"; }

    /** Return true if this is a primitive lattice */
    @Override
	protected final boolean isAllowed() { return true; }
    
    /**
     * Nothing needs finishing when the dialog is done.
     */
    @Override
	public final void linkParameters() {   }
}

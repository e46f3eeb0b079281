/**
 * Tetragonal lattice: a and b share one length and c is independent, with all angles at 90
 * degrees. linkParameters copies a's value into b once ready is set, and the summary prints a
 * single value for the a and b labels.
 */
abstract class TetragonalLattice extends LatticePeakCalculator{

    @Override
    public final void initParameters() {
        latticeA = createLengthA(true, true);
        latticeB = createLengthB(true, false);
        latticeC = createLengthC(true, true);
        alphaAngle = createAngleAlpha(90D, true, false);
        betaAngle = createAngleBeta(90D, true, false);
        gammaAngle = createAngleGamma(90D, true, false);
    }

    @Override
    public final void updateDescription() {
        descriptionArea.setText(getLatticeName() + "  Lattice.\n" +
                "a=b, c arbitrary\nalpha=beta=gamma=90\n" +
                getLatticeDescription());
    }

    @Override
    public final String getSummary() {
        return "Lattice = " + getLatticeName() + "\r\n" +
                latticeA.getLabel() + " = " + latticeB.getLabel() + " = " + latticeA.getFormattedValue() + "\r\n" +
                latticeC.getLabel() + " = " + latticeC.getFormattedValue() + "\r\n";
    }

    @Override
    public final void linkParameters() {
        if(!ready) {
            return;
        } else {
            // Keeps b equal to a; c is left alone.
            latticeB.applyValue(latticeA.getValue2());
            return;
        }
    }
}

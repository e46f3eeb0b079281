/**
 * Orthorhombic lattice: three independent lengths with all angles fixed at 90 degrees. The summary
 * lists only the lengths, and linkParameters is empty because there is no equality to keep.
 */
abstract class OrthorhombicLattice extends LatticePeakCalculator {

  @Override
  public final void initParameters() {
    latticeA = createLengthA(true, true);
    latticeB = createLengthB(true, true);
    latticeC = createLengthC(true, true);
    alphaAngle = createAngleAlpha(90.0D, true, false);
    betaAngle = createAngleBeta(90.0D, true, false);
    gammaAngle = createAngleGamma(90.0D, true, false);
  }

  @Override
  public final void updateDescription() {
    descriptionArea.setText(getLatticeName() + "  Lattice.\n" +
        "a, b, and c all arbitrary\nalpha=beta=gamma=90\n" +
        getLatticeDescription());
  }

  @Override
  public final String getSummary() {
    return "Lattice = " + getLatticeName() + "\r\n" +
      latticeA.getLabel() + " = " + latticeA.getFormattedValue() + "\r\n" +
      latticeB.getLabel() + " = " + latticeB.getFormattedValue() + "\r\n" +
      latticeC.getLabel() + " = " + latticeC.getFormattedValue() + "\r\n";
  }

  @Override
  public final void linkParameters() {
  }
}

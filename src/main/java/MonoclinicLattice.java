/**
 * Monoclinic lattice: a, b and c are independent lengths, alpha and gamma are fixed at 90 degrees,
 * and beta is the only angle built with AngleRangeParameter, given 80 and 170. The summary lists
 * the three lengths and beta. linkParameters does nothing, because no parameters are tied
 * together.
 */
abstract class MonoclinicLattice extends LatticePeakCalculator {
  @Override
  public final void initParameters() {
    latticeA = createLengthA(true, true);
    latticeB = createLengthB(true, true);
    latticeC = createLengthC(true, true);
    alphaAngle = createAngleAlpha(90.0D, true, false);
    betaAngle = new AngleRangeParameter(this, "Beta", 80D, 170D, 10.0D, true, true);
    gammaAngle = createAngleGamma(90.0D, true, false);
  }

  @Override
  public final void updateDescription() {
    descriptionArea.setText(getLatticeName() + "  Lattice.\n" +
      "a, b, and c all arbitrary\nalpha=gamma=90, beta arbitrary\n" +
      getLatticeDescription());
  }

  @Override
  public final String getSummary() {
    return "Lattice = " + getLatticeName() + "\r\n" +
      latticeA.getLabel() + " = " + latticeA.getFormattedValue() + "\r\n" +
      latticeB.getLabel() + " = " + latticeB.getFormattedValue() + "\r\n" +
      latticeC.getLabel() + " = " + latticeC.getFormattedValue() + "\r\n" +
      betaAngle.getLabel() + " = " + betaAngle.getFormattedValue() + "\r\n";
  }

  @Override
  public final void linkParameters() {
  }
}

/**
 * Cubic lattice: a, b and c share one length, and all three angles are fixed at 90 degrees. Only a
 * is created with both flags true, and linkParameters copies a's value into b and c so they stay
 * equal. The summary prints a single value after all three labels.
 */
abstract class CubicLattice extends LatticePeakCalculator {

  @Override
  public final void initParameters() {
    latticeA = createLengthA(true, true);
    latticeB = createLengthB(true, false);
    latticeC = createLengthC(true, false);
    alphaAngle = createAngleAlpha(90.0D, true, false);
    betaAngle = createAngleBeta(90.0D, true, false);
    gammaAngle = createAngleGamma(90.0D, true, false);
  }

  @Override
  public final void updateDescription() {
    descriptionArea.setText(getLatticeName() + "  Lattice.\n" +
      "a=b=c\nalpha=beta=gamma=90\nQ= A* * sqrt(h^2 + k^2 + l^2)\n" +
      getLatticeDescription());
  }

  @Override
  public final String getSummary() {
    return "Lattice = " + getLatticeName() + "\r\n" +
      latticeA.getLabel() + " = " + latticeB.getLabel() + " = " + latticeC.getLabel()  + " = " + latticeA.getFormattedValue() + "\r\n";
  }

  @Override
  public final void linkParameters() {
    // Nothing is linked until ready is set, so b and c are not overwritten while parameters are
    // still being built.
    if(!ready) return;
    else {
      latticeB.applyValue(latticeA.getValue2());
      latticeC.applyValue(latticeA.getValue2());
    }
  }
}

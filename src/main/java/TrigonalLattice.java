/**
 * Trigonal variant of the lattice calculator: only a and alpha are free, and linkParameters copies
 * a into b and c and alpha into beta and gamma, so that a=b=c and alpha=beta=gamma. isAllowed
 * accepts every reflection. The summary and description show the shared values once.
 */
final class TrigonalLattice extends LatticePeakCalculator {
   
   @Override
   public final void initParameters() {
      this.latticeA = this.createLengthA(true, true);
      // Only a and alpha are free; b, c, beta and gamma are created linked and are copied in
      // linkParameters.
      this.latticeB = this.createLengthB(true, false);
      this.latticeC = this.createLengthC(true, false);
      // The angles start at 110, below the 120 limit given in the description.
      this.alphaAngle = this.createAngleAlpha(110.0D, true, true);
      this.betaAngle = this.createAngleBeta(110.0D, true, false);
      this.gammaAngle = this.createAngleGamma(110.0D, true, false);
   }
   
   @Override
   protected final String getImageName() {
      return "trig_lat.jpg";
   }
   
   @Override
   public final void linkParameters() {
      // Before the calculator is ready the fields may not be filled, so nothing is copied.
      if (!this.ready) {
         return;
      } else {
         // The copies read a and alpha at the moment of the call, so linkParameters has to run
         // again after either one changes.
         this.latticeB.applyValue(this.latticeA.getValue2());
         this.latticeC.applyValue(this.latticeA.getValue2());
         this.betaAngle.applyValue(this.alphaAngle.getValue2());
         this.gammaAngle.applyValue(this.alphaAngle.getValue2());
      }
   }
   
   @Override
   public final void updateDescription() {
      this.descriptionArea
         .setText(new StringBuilder(String.valueOf(this.getLatticeName())).append("  Lattice.\n")
            .append("a=b=c,  alpha=beta=gamma<120\n").append(this.getLatticeDescription()).toString());
   }
   
   @Override
   public final String getSummary() {
      // The labels are chained ahead of one value, as in "a = b = c = value", because all three
      // lengths, and likewise all three angles, are equal.
      return new StringBuilder("Lattice = ").append(this.getLatticeName()).append("\r\n").append(this.latticeA.getLabel()).append(" = ").append(this.latticeB.getLabel())
         .append(" = ").append(this.latticeC.getLabel()).append(" = ").append(this.latticeA.getFormattedValue()).append("\r\n").append(this.alphaAngle.getLabel())
         .append(" = ").append(this.betaAngle.getLabel()).append(" = ").append(this.gammaAngle.getLabel()).append(" = ")
         .append(this.alphaAngle.getFormattedValue()).append("\r\n").toString();
   }
   
   @Override
   protected final boolean isAllowed() {
      // There is no selection rule here, so every index set passes.
      return true;
   }
   
   @Override
   protected final String getLatticeName() {
      return "Trigonal";
   }
   
   @Override
   protected final String getLatticeDescription() {
      // This text is added to the description built in updateDescription.
      return "No Selection rules.\n";
   }
}

/**
 * Triclinic variant of the lattice calculator: all six cell parameters are created as editable
 * fields, linkParameters has nothing to copy, and isAllowed accepts every reflection.
 * initParameters builds the fields, getImageName names the picture shown, and updateDescription
 * and getSummary produce text from the lattice name and the current field values.
 */
final class TriclinicLattice extends LatticePeakCalculator {
   
   @Override
   public final void initParameters() {
      this.latticeA = this.createLengthA(true, true);
      this.latticeB = this.createLengthB(true, true);
      this.latticeC = this.createLengthC(true, true);
      // All three angle fields start at 80.
      this.alphaAngle = this.createAngleAlpha(80.0D, true, true);
      this.betaAngle = this.createAngleBeta(80.0D, true, true);
      this.gammaAngle = this.createAngleGamma(80.0D, true, true);
   }
   
   @Override
   protected final String getImageName() {
      return "tricl_lat.jpg";
   }
   
   @Override
   public final void linkParameters() {
   }
   
   @Override
   public final void updateDescription() {
      this.descriptionArea
         .setText(new StringBuilder(String.valueOf(this.getLatticeName())).append("  Lattice.\n")
            .append("a, b, c, alpha, beta, and gamma all arbitrary.\n").append(this.getLatticeDescription()).toString());
   }
   
   @Override
   public final String getSummary() {
      // The summary puts each of the six parameters on its own line, as label = formatted value,
      // with CRLF line ends.
      return new StringBuilder("Lattice = ").append(this.getLatticeName()).append("\r\n").append(this.latticeA.getLabel()).append(" = ").append(this.latticeA.getFormattedValue())
         .append("\r\n").append(this.latticeB.getLabel()).append(" = ").append(this.latticeB.getFormattedValue()).append("\r\n").append(this.latticeC.getLabel()).append(" = ")
         .append(this.latticeC.getFormattedValue()).append("\r\n").append(this.alphaAngle.getLabel()).append(" = ").append(this.alphaAngle.getFormattedValue()).append("\r\n")
         .append(this.betaAngle.getLabel()).append(" = ").append(this.betaAngle.getFormattedValue()).append("\r\n").append(this.gammaAngle.getLabel()).append(" = ")
         .append(this.gammaAngle.getFormattedValue()).append("\r\n").toString();
   }
   
   @Override
   protected final boolean isAllowed() {
      // There is no selection rule here, so every index set passes.
      return true;
   }
   
   @Override
   protected final String getLatticeName() {
      return "Triclinic";
   }
   
   @Override
   protected final String getLatticeDescription() {
      // This text is added to the description built in updateDescription.
      return "No Selection rules.\n";
   }
}

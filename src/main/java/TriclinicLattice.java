final class TriclinicLattice extends LatticePeakCalculator {
   
   @Override
   public final void initCells() {
      // All six cell parameters are created editable and independent, since no axis or angle is
      // tied to another.
      this.paramA = this.createAxisA(true, true);
      this.paramB = this.createAxisB(true, true);
      this.paramC = this.createAxisC(true, true);
      // The three angles start at 80 degrees.
      this.paramAlpha = this.createAngleA(80.0D, true, true);
      this.paramBeta = this.createAngleB(80.0D, true, true);
      this.paramGamma = this.createAngleC(80.0D, true, true);
   }
   
   @Override
   protected final String getImageName() {
      return "tricl_lat.jpg";
   }
   
   /**
    * There are no linked parameters to copy, so the sync does nothing.
    */
   @Override
   public final void syncLinkedCells() {
   }
   
   @Override
   public final void updateDescription() {
      this.infoArea
         .setText(new StringBuilder(String.valueOf(this.getLatticeName())).append("  Lattice.\n")
            .append("a, b, c, alpha, beta, and gamma all arbitrary.\n").append(this.getLatticeDescription()).toString());
   }
   
   @Override
   public final String getSummary() {
      // Every axis and angle is listed on its own line, each with CRLF line endings.
      return new StringBuilder("Lattice = ").append(this.getLatticeName()).append("\r\n").append(this.paramA.getLabel()).append(" = ").append(this.paramA.getFormattedValue())
         .append("\r\n").append(this.paramB.getLabel()).append(" = ").append(this.paramB.getFormattedValue()).append("\r\n").append(this.paramC.getLabel()).append(" = ")
         .append(this.paramC.getFormattedValue()).append("\r\n").append(this.paramAlpha.getLabel()).append(" = ").append(this.paramAlpha.getFormattedValue()).append("\r\n")
         .append(this.paramBeta.getLabel()).append(" = ").append(this.paramBeta.getFormattedValue()).append("\r\n").append(this.paramGamma.getLabel()).append(" = ")
         .append(this.paramGamma.getFormattedValue()).append("\r\n").toString();
   }
   
   @Override
   protected final boolean hasFreeParameters() {
      // Reports true because the cell has adjustable parameters.
      return true;
   }
   
   @Override
   protected final String getLatticeName() {
      return "Triclinic";
   }
   
   @Override
   protected final String getLatticeDescription() {
      return "No Selection rules.\n";
   }
}

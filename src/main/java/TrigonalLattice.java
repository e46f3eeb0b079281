final class TrigonalLattice extends LatticePeakCalculator {
   
   @Override
   public final void initCells() {
      this.paramA = this.createAxisA(true, true);
      // Only a and alpha are free; b, c, beta and gamma are created linked and are copied in
      // syncLinkedCells.
      this.paramB = this.createAxisB(true, false);
      this.paramC = this.createAxisC(true, false);
      // The angles start at 110 degrees, under the 120 limit given in the description.
      this.paramAlpha = this.createAngleA(110.0D, true, true);
      this.paramBeta = this.createAngleB(110.0D, true, false);
      this.paramGamma = this.createAngleC(110.0D, true, false);
   }
   
   @Override
   protected final String getImageName() {
      return "trig_lat.jpg";
   }
   
   @Override
   public final void syncLinkedCells() {
      // Does nothing until the dialog is ready, so copying never reads parameters that are not yet
      // built.
      if (!this.ready) {
         return;
      } else {
         this.paramB.applyValue(this.paramA.getValue2());
         this.paramC.applyValue(this.paramA.getValue2());
         this.paramBeta.applyValue(this.paramAlpha.getValue2());
         this.paramGamma.applyValue(this.paramAlpha.getValue2());
      }
   }
   
   @Override
   public final void updateDescription() {
      this.infoArea
         .setText(new StringBuilder(String.valueOf(this.getLatticeName())).append("  Lattice.\n")
            .append("a=b=c,  alpha=beta=gamma<120\n").append(this.getLatticeDescription()).toString());
   }
   
   @Override
   public final String getSummary() {
      // The equal axes and equal angles are listed as one line each, with a single shared value.
      return new StringBuilder("Lattice = ").append(this.getLatticeName()).append("\r\n").append(this.paramA.getLabel()).append(" = ").append(this.paramB.getLabel())
         .append(" = ").append(this.paramC.getLabel()).append(" = ").append(this.paramA.getFormattedValue()).append("\r\n").append(this.paramAlpha.getLabel())
         .append(" = ").append(this.paramBeta.getLabel()).append(" = ").append(this.paramGamma.getLabel()).append(" = ")
         .append(this.paramAlpha.getFormattedValue()).append("\r\n").toString();
   }
   
   @Override
   protected final boolean hasFreeParameters() {
      return true;
   }
   
   @Override
   protected final String getLatticeName() {
      return "Trigonal";
   }
   
   @Override
   protected final String getLatticeDescription() {
      return "No Selection rules.\n";
   }
}

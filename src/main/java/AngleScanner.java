import java.util.ArrayList;

abstract class AngleScanner extends LatticeDialog {
   
   private int candidateCount;
   
   @Override
   protected final void prepareScan() {
      if (!this.ready) {
         return;
      } else {
         final double sinAngle = this.angleParams.sinAngle;
         // The offset is the negated cosine of the cell angle, used with both scales in
         // computeAngle.
         this.offset = -this.angleParams.cosAngle;
         
         try {
            // Division by zero on doubles gives Infinity rather than throwing, so this catch only
            // takes effect if getValue2 throws.
            this.scaleA = 2.0D * Math.PI / this.paramA.getValue2() / sinAngle;
            this.scaleB = 2.0D * Math.PI / this.paramB.getValue2() / sinAngle;
         } catch (ArithmeticException e) {
            this.scaleA = 1.0E20D;
            this.scaleB = 1.0E20D;
         }
      }
   }
   
   @Override
   protected final double computeAngle() {
      return angleFor(this.angleLoop.index, this.scaleA, this.innerLoop.index, this.scaleB,
         this.offset);
   }
   
   @Override
   public final void runScan() {
      this.prepareScan();
      // Each loop limit depends on both scales, so prepareScan has to run first.
      this.angleLoop.limit = computeLimit(this.scaleA, this.scaleB, this.offset);
      this.innerLoop.limit = computeLimit(this.scaleB, this.scaleA, this.offset);
      final ArrayList peaks = new ArrayList();
      this.candidateCount = 0;
      this.angleLoop.index = 0;
      while (this.angleLoop.index <= this.angleLoop.limit) {
         
         // Stop once too many candidates have been counted.
         if (this.candidateCount++ > 5000) {
            break;
         }
         
         this.innerLoop.index = 0;
         while (this.innerLoop.index <= this.innerLoop.limit) {
            this.addCandidate(peaks);
            this.innerLoop.index++;
         }
         
         // For a symmetric inner loop, negative indices -1 down to -limit are scanned too, with 0
         // visited only once.
         if (this.innerLoop.symmetric) {
            this.innerLoop.index = -1;
            while (this.innerLoop.index >= -this.innerLoop.limit) {
               this.addCandidate(peaks);
               this.innerLoop.index--;
            }
         }
         
         this.angleLoop.index++;
      }
      this.finishScan(peaks);
   }
   
   private void addCandidate(ArrayList list) {
      final double angle = this.computeAngle();
      if (this.isExcluded(angle)) {
         return;
      } else if (!this.isAccepted()) {
         return;
      } else {
         // The third Miller index is always 0 here.
         list.add(new MillerPeak(this.angleLoop.index, this.innerLoop.index, 0, angle));
         this.candidateCount++;
      }
   }
   
}

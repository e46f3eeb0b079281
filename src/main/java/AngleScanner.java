/*
 * Generates two-index reflection candidates for a two-dimensional cell with angle gamma and passes
 * them to publishPeaks. calculateConstants turns the two lattice lengths and the cell angle into
 * two scales and an offset. generatePeaks derives both loop limits from these values, then walks h
 * upward and k upward, and also downward when kRange is enabled, calling addCandidate for each
 * pair. computeValue reads hRange.startIndex and kRange.startIndex directly, so those fields serve
 * as the shared loop cursors. One counter limits the scan.
 */
import java.util.ArrayList;

abstract class AngleScanner extends LatticeDialog {
   
   private int candidateCount;
   private double scaleA, scaleB, offset;
   
   @Override
   protected final void calculateConstants() {
      // When the dialog is not ready, the scales and offset from the previous call are kept.
      if (!this.ready) {
         return;
      } else {
         final double sinAngle = this.gammaAngle.sinAngle;
         // The offset is the negated cosine of the cell angle, used with both scales in
         // computeValue.
         this.offset = -this.gammaAngle.cosAngle;
         
         try {
            // Each scale is 2π divided by the lattice length, then divided by sin gamma; for
            // example, a length of 2π with gamma at 90 degrees gives a scale of 1.
            this.scaleA = 2.0D * Math.PI / this.latticeA.getValue2() / sinAngle;
            this.scaleB = 2.0D * Math.PI / this.latticeB.getValue2() / sinAngle;
         } catch (ArithmeticException e) {
            // If the division throws, both scales are set to a very large value.
            this.scaleA = 1.0E20D;
            this.scaleB = 1.0E20D;
         }
      }
   }
   
   @Override
   protected final double computeValue() {
      // The result depends on the current loop cursors, so it only describes the pair that
      // generatePeaks is visiting at that moment.
      return angleFor(this.hRange.startIndex, this.scaleA, this.kRange.startIndex, this.scaleB,
         this.offset);
   }
   
   @Override
   public final void generatePeaks() {
      this.calculateConstants();
      // Each loop limit depends on both scales, so calculateConstants has to run first.
      this.hRange.stepCount = computeLimit(this.scaleA, this.scaleB, this.offset);
      this.kRange.stepCount = computeLimit(this.scaleB, this.scaleA, this.offset);
      final ArrayList peaks = new ArrayList();
      // The counter rises once for each h row and once for each accepted peak, so the 5000 limit
      // bounds the two together.
      this.candidateCount = 0;
      // h only counts upward from zero, so negative h is never visited.
      this.hRange.startIndex = 0;
      while (this.hRange.startIndex <= this.hRange.stepCount) {
         
         // Stop once too many candidates have been counted.
         if (this.candidateCount++ > 5000) {
            break;
         }
         
         this.kRange.startIndex = 0;
         while (this.kRange.startIndex <= this.kRange.stepCount) {
            this.addCandidate(peaks);
            this.kRange.startIndex++;
         }
         
         if (this.kRange.enabled) {
            // The negative sweep starts at -1 so that k = 0, already added by the upward sweep, is
            // not added twice.
            this.kRange.startIndex = -1;
            while (this.kRange.startIndex >= -this.kRange.stepCount) {
               this.addCandidate(peaks);
               this.kRange.startIndex--;
            }
         }
         
         this.hRange.startIndex++;
      }
      this.publishPeaks(peaks);
   }
   
   private void addCandidate(ArrayList list) {
      final double angle = this.computeValue();
      // The duplicate check on the angle runs before the selection rule; a rejected pair does not
      // raise the counter.
      if (this.isDuplicate(angle)) {
         return;
      } else if (!this.isAllowed()) {
         return;
      } else {
         // The third Miller index is always zero.
         list.add(new MillerPeak(this.hRange.startIndex, this.kRange.startIndex, 0, angle));
         this.candidateCount++;
      }
   }
   
}

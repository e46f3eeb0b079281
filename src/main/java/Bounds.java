/** A range with a lowest and a highest value, plus a third value
 *  that is set separately. */
public final class Bounds {
   
   /** Lowest value. */
   public double min;
   
   /** Highest value. */
   public double max;
   
   /** Third value; set to -1e30 on construction. */
   public double fallback;
   
   /** Constructs a Bounds with the given range.  The start argument is
    *  not used; the fallback is set to -1e30. */
   public Bounds(double lo, double hi, double start) {
      // The start argument is ignored, and the fallback is always -1e30 after construction.
      this.setRange(lo, hi, -1.0E30D);
   }
   
   /** Replaces all three fields. */
   public final void setRange(double lo, double hi, double start) {
      this.min = lo;
      this.max = hi;
      this.fallback = start;
   }

   /** Replaces all three fields, as setRange. */
   public final void setScale(double lo, double hi, double start) {
      this.setRange(lo, hi, start);
   }
   
   /** Replaces the lowest and highest values, leaves the fallback unchanged. */
   public final void setLimits(double lo, double hi) {
      this.min = lo;
      this.max = hi;
   }

   /** Replaces all three fields, as setRange. */
   public final void setLimits(double lo, double hi, double start) {
      this.setRange(lo, hi, start);
   }
   
   /** Returns the minimum, or ten raised to it if requested. */
   public final double getMinValue(boolean reciprocal) {
      if (reciprocal) {
         // The reciprocal flag means min is stored as a base-10 exponent; e.g. min 2 gives 100.
         return Math.pow(10.0D, this.min);
      }
      return this.min;
   }
   
   /** Returns the maximum, or ten raised to it if requested. */
   public final double getMaxValue(boolean reciprocal) {
      if (reciprocal) {
         return Math.pow(10.0D, this.max);
      }
      return this.max;
   }
   
   /** Expands this range to include the given value. */
   public final void include(double v) {
      // Both checks run independently, so on a range where min exceeds max one value may move both
      // ends.
      if (v < this.min) {
         this.min = v;
      }
      if (v > this.max) {
         this.max = v;
      }
   }
}

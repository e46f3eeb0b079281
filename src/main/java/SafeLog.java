/**
 * SafeLog computes Math.log10(double x) without failing on arguments less
 * than or equal to 0.0.
 */
public final class SafeLog {

    /**
     * Returns the result of Math.log10(double x), or -100.0 when x is less
     * than or equal to 0.0
     * @param x
     *            the argument of this method is a positive, non-zero double
     */
    public static double safeLog10(double x) {
	// Zero and negative input give -100.0 instead of the NaN or negative infinity Math.log10 would
	// return.
	if (x <= 0.0) {
	    return -100.0;
	} else {
	    try {
		return Math.log10(x);
	    } catch (ArithmeticException ae) {
	    }
	    // Math.log10 is not declared to throw ArithmeticException, so this line is not reached in
	    // practice.
	    return 1.0; /* returned when Math.log10 throws */
	}
    }
}// end of SafeLog

/**
 * Distribution whose points are drawn in log space and mapped back with exp.
 */
abstract class LogNormalDistribution extends GaussianConvolver {



	/*====================================================================
	 * Evaluate a LogNorm distribution given by its mean and standard
	 * deviation
	 * 
	 *		mean  = the desired distribution's mean
	 *		stdev = the desired distribution's standard deviation
	 *		x     = not used
	 * 
	 * A non-positive deviation falls back to intensity(mean); a
	 * non-positive mean gives 0.
	 *==================================================================== */
	protected final double logNormalCdf(double mean, double stdev, double x) {

		double	eps;
		double	mu;
		
		if (stdev <= 0) {
			return intensity(mean);
		}
		
		if (mean <= 0) {
			return 0;
		}
		
		// Turns the coefficient of variation into sigma = sqrt(ln(1 + cv^2)); for mean 10 and
		// stdev 5, cv = 0.5 and sigma is about 0.472.
		eps = stdev/mean;
		eps = Math.sqrt(Math.log(1 + eps*eps));
		// Subtracts sigma squared over 2 to get mu.
		mu  = Math.log(mean) - eps*eps/2;
		
		return convolve(mu, eps, 1/mean);
	}



	/*====================================================================
	 * Values are mapped back from log space
	 *==================================================================== */
	@Override
	protected final double transform(double z) {
		return Math.exp(z);
	}

}

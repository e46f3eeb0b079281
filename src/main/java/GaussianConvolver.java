// Convolves the profile function with a gaussian: Simpson integration when the
// gaussian is wider than the given limit, Gauss-Hermite quadrature otherwise.

abstract class GaussianConvolver extends StructuralFitModel {

    protected abstract double intensity(double u);

    protected abstract double transform(double u);

    /**
     * Here p is the gaussian's standard deviation. When p is zero or negative, no smearing is done
     * and the profile is evaluated at x directly.
     */
    protected final double convolve(double x, double p, double fwhm) {
        double total = 0.0;
        if (p <= 0.) { 
            return intensity(transform(x));
        } else if (p > fwhm) {
            //integrate
            double spread = 10.0 * p;
            double step = fwhm * 0.2;
            // For example, p = 1 and fwhm = 0.5 give step 0.1 and spread/step = 100, which rounds
            // down to 99, so count = 2 + 99 - 1 = 100 and width = 0.1.
            int count = 2 + (int) (spread / step) / 3 * 3 - 1;
            double width = spread / count;
            double low = x - 5.0 * p;
            double high = x + 5.0 * p - width / 2.0;
            total = gaussianKernel(low, x, p) + gaussianKernel(5.0 * p + x, x, p);
            // These are Simpson weights: odd nodes get 4 and interior even nodes get 2.
            for (double u = low + width; u < high; u += 2. * width) {
                total = total + 4 * gaussianKernel(u, x, p);
            }
            for (double u = low + 2. * width; u < high; u += 2. * width) {
                total = total + 2. * gaussianKernel(u, x, p);
            }
            // 3 * sqrt(pi), then sqrt(2)
            total = total * width / (p * 5.3173615530000005 * 1.414213562);
        } else {
            // Substituting u = x ± p√2·t turns the kernel into e^(-t²), so five node pairs with
            // their weights cover it.
            double scale = p * 1.414213562;
            for (int i = 0; i < 5; i++) {
                double node = hermitex[i];
                total = total + 
                    (intensity(transform( x + scale * node))
                          + intensity(transform( x - scale * node)))
                           * hermitew[i];
            }
            // sqrt(pi)
            total = total / 1.772453851;
        }
        return total;
    }
    /**
     * Gaussian.
     *
     * @param u1 a double
     * @param mu2 a double
     * @param h a double
     *
     * @return a double
     */
    private double gaussianKernel(double u1, double mu2, double h) {
        if (Math.abs(h) < 1e-10) {
            return 0.0;
        } else if (Math.abs(mu2) > 1.0e15) {
            return 0.0;
        } else {
            final double limit = 7.0;
            double c;
            // Beyond seven scaled widths the factor is below exp(-49), so it is skipped.
            if (Math.abs(c = (u1 - mu2) / (h * 1.414213562)) > limit) {
                return 0.0;
            }
            c *= c;
            return intensity(transform( u1)) * Math.exp(-c);
        }
    }
}

/**
 * Integrates a function of angle with an adaptive Simpson's rule.
 */
abstract class AngleIntegrator extends LogNormalDistribution {

    /**
     * Integrand evaluated at the given angle.
     **/
    abstract double integrand(double angle);

    /**
     * Adaptive Simpson's Rule integrator.
     **/
    public double adaptiveIntegrate(double lowerLimit, double upperLimit) {
        return adaptiveSimpsonStep(lowerLimit, upperLimit, 0, 0, 0);
    }

    /**
     * Composite Simpson's rule over four equal subintervals.
     **/
    private double simpsonRule(double a, double b) {
        // An empty or reversed interval contributes nothing, so a reversed range integrates to 0
        // rather than a negative value.
        if (b <= a) {
            return 0;
        }
        // Step is a quarter of the interval; for a=0, b=1 the points are 0, .25, .5, .75, 1 with
        // weights 1,4,2,4,1 times .25/3.
        final double len = (b - a) / 4;
        final double ifa = integrand(a);
        final double ifb = integrand(b);
        final double midleft = integrand(a + len);
        final double midright = integrand(b - len);
        final double middleValue = (a + b) / 2;
        final double middle = integrand(middleValue);
        final double simpsonT = (ifa + ifb
            + 4 * (midleft + midright) + 2 * middle);
        return simpsonT * (len / 3);
    }

    /**
     * Adaptive Simpson's Rule step.
     **/
    private double adaptiveSimpsonStep(double a, double b, double simpson,
        double epsilon, int iterate) {
        final double midPoint = (a + b) / 2;
        double oldVal = 0;
        if (iterate <= 0) {
            oldVal = simpsonRule(a, b);
        } else {
            oldVal = simpson;
        }
        final double simpsonLeft = simpsonRule(a, midPoint);
        final double simpsonRight = simpsonRule(midPoint, b);
        final double simpsonTotal = simpsonLeft + simpsonRight;
        /** Maximum recursion depth **/
        if (iterate >= 12) {
            return simpsonTotal;
        }
        double useEpsilon;
        if (iterate > 0) {
            useEpsilon = epsilon;
        } else {
            /** Tolerance relative to the first estimate **/
            useEpsilon = Math.abs(.0001 * simpsonTotal);
        }
        if (Math.abs(simpsonTotal - oldVal) > useEpsilon) {
            /** Subdivide and Recurse **/
            return adaptiveSimpsonStep(a, midPoint, simpsonLeft,
                useEpsilon, iterate + 1)
                + adaptiveSimpsonStep(midPoint, b, simpsonRight,
                useEpsilon, iterate + 1);
        }
        return simpsonTotal;
    }
}

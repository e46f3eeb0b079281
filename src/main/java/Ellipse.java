/**
 * Holds two semi-axes and the squared eccentricity of whichever is longer; the first constructor
 * argument need not be the longer one.
 */
public final class Ellipse
{
	double majorAxis = 1.0;
    private double majorAxisSquared = 1.0;

    double minorAxis = 1.0;
    private double minorAxisSquared = 1.0;
    
    private double eccentricity = 0.0;
    
    int axisIndex = 0;

	public Ellipse(double aMajorAxis, double aMinorAxis)
	{
		setMajorAxis(aMajorAxis);
		setMinorAxis(aMinorAxis);
	}

	private void setMajorAxis(double aMajorAxis)
	{
		// Negative lengths are taken by magnitude, so only the absolute value is stored and
		// squared.
		this.majorAxis = Math.abs(aMajorAxis);
		this.majorAxisSquared = (this.majorAxis * this.majorAxis);
		
		updateEccentricity();
		
		return;
	}
	// end setMajorAxis()


	private void setMinorAxis(double aMinorAxis)
	{
		this.minorAxis = Math.abs(aMinorAxis);
		this.minorAxisSquared = (this.minorAxis * this.minorAxis);
		
		updateEccentricity();
		
		return;
	}
	// end setMinorAxis()
	
	
	public final void setAxes(double aMajorAxis, double aMinorAxis)
	{
		setMajorAxis(aMajorAxis);
		setMinorAxis(aMinorAxis);
		
		return;
	}
	// end setAxes()

	private void updateEccentricity()
	{
		// With a zero axis the eccentricity is left as it was; one setter runs before the other,
		// so this skips the half-set state.
		if ( (this.majorAxis == 0.0) || (this.minorAxis == 0.0) )
			return;
		
		// Equal axes take the else branch and give 0, a circle.
		if (this.majorAxis > this.minorAxis)
		{
			this.axisIndex = 0;
			// This is e squared, not e: for axes 2 and 1, (4 - 1) / 4 = 0.75.
			this.eccentricity = (this.majorAxisSquared - this.minorAxisSquared) / this.majorAxisSquared;
		}
		else
		{
			this.axisIndex = 1;
			this.eccentricity = (this.minorAxisSquared - this.majorAxisSquared) / this.minorAxisSquared;
		}

		return;
	}
	// end updateEccentricity()
	
	
    public final double getRadius(double anAngle)
    {
        // The ratio is relative to the longer axis, so it is scaled by that axis here.
        double r = computeRatio(anAngle);

        if (this.axisIndex == 0)
            return (this.majorAxis * r);
        else
            return (this.minorAxis * r);
    }
    // end getRadius()
    
    
    final double getMinRadius()
    {
        // The extremes of an ellipse lie on its axes, so sampling 0 and pi/2 is enough.
        double low1 = getRadius(0.0);
        double low2 = getRadius(Math.PI/2.0);
        
        return ((low1 > low2) ? low2 : low1);
    }
    // end getMinRadius()
    
    
    final double getMaxRadius()
    {
        double high1 = getRadius(0.0);
        double high2 = getRadius(Math.PI/2.0);
        
        return ((high1 < high2) ? high2 : high1);
    }
    // end getMaxRadius()

    
    /**
 	 * compute the position (as a radius ratio) along the ellipse
 	 * at which angle theta
 	 * Assume a 1-unit circle and one-half of the big axis
 	 * of the ellipse.  Then
 	 * r = ratio * a
 	 * and  x = r*cos(theta)
 	 * and  y = r*sin(theta)
 	 * so       ( a*ratio*cos(theta) )^2     ( a*ratio*sin(theta) )^2
 	 * and       ------------------- + --------------------------- = 1
 	 * 					a^2                      b^2
 	 * 
 	 * or:
 	 * 
 	 *            cos(theta)^2      sin(theta)^2
 	 * ratio^2 * ------------- +   --------------- = 1
 	 * 			   a^2                b^2
 	 * 
 	 * and:
 	 *                        b^2
 	 * ratio^2 * ( cos(theta)^2 * ----- + sin(theta)^2 ) = 1
 	 *                        a^2
 	 *                          
 	 * and:
 	 * 
 	 * ratio = sqrt ( (1 - e^2)/(1 - e^2 * cos(theta)^2 ) )
 	 * where  e^2 = e*e = (a^2-b^2)/a^2 = 1 - (b^2/a^2)
 	 */

    double computeRatio(double anAngle)
    {
        // When the minor axis is the longer one, the angle is measured from that axis by using
        // sine in place of cosine.
        double cos = (this.axisIndex == 0) ? Math.cos(anAngle) : Math.sin(anAngle);

        double denominator = 0.0;
        
        // With e squared below 1 this stays positive; it reaches 0 only when e squared is 1.
        denominator = 1.0 - this.eccentricity * (cos * cos);

        if (denominator <= 0.0)
            return 0.0;

        double numerator = 0.0;
        
        // Because eccentricity already holds e squared, this is 1 - e^2 from the formula above;
        // for axes 2 and 1 at angle 0 the ratio is sqrt(0.25 / 0.25) = 1.
        numerator = 1.0 - this.eccentricity;
        
        if (numerator < 0.0)
            return 0.0;

        return (Math.sqrt(numerator / denominator));
    }
    // end computeRatio()
}
// end class Ellipse

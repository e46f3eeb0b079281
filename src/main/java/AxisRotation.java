/*
 * Keeps a 2x2 forward matrix and its inverse up to date for a tilt angle and an in-plane rotation
 * angle, so transform and inverseTransform each cost four multiplies. setTilt ends by calling
 * setRotation, which rebuilds both matrices from the cached cosine of tilt. When tilt is zero,
 * both transforms copy the point unchanged.
 */
import java.awt.geom.Point2D;

public final class AxisRotation
{
    /** Tilt in degrees perpendicular to the viewer. */
    double tilt	= 0;

	/** Maximum tilt value. */
	double maxTilt		= 89.9;

	/** Save the values of the cosine of tilt to avoid repeated calculation. */
    private double			 cosTilt	= 1.0;
    /**
     * cosTilt - 1 is zero when there is no tilt, which makes the off-diagonal terms vanish.
     */
    private double			 cosTiltMinusOne = 0.0;

    /** The rotation about the perpendicular to the viewer, in degrees. */
    double rotation = 0.0;
    double distance = 1000.0;

    /** Save the values of the sine and cosine of rotation to avoid repeated calculation. */
    private double sinRot = 0.0;
    private double cosRot = 1.0;
    private double sinRotSq = 0.0;
    private double cosRotSq = 0.0;
    private double sinCosRot = 0.0;

	// Matrix elements (inverse and forward).
	private double inverseXX = 0.0;
    private double inverseXY = 0.0;
    private double inverseYX = 0.0;
    private double inverseYY = 0.0;

    private double forwardXX = 0.0;
    private double forwardXY = 0.0;
    private double forwardYX = 0.0;
    private double forwardYY = 0.0;

    /**
     * True only when tilt is zero. With cosTilt at 1 both matrices reduce to the identity, so the
     * transforms can just copy the point.
     */
    private boolean identity = true;

	public AxisRotation()
    {}

    public AxisRotation(double dist, double angle)
    {
        setRotation(0.0);
        setTilt(0.0);
    }

    public void setTilt(double x)
    {
        // Tilt is taken as a magnitude and capped at 89.9 so that cosTilt, a divisor in
        // setRotation, stays positive: -30 becomes 30 and 95 becomes 89.9.
        if(x < 0.0)
            x = -x;
        if(x >= 90.0)
            x = 89.9;
        tilt = x;
        cosTilt = Math.cos(Math.toRadians(x));
        cosTiltMinusOne = cosTilt - 1.0;
        if (tilt == 0.0)
			identity = true;
		else
			identity = false;
        setRotation(rotation);
    }

    public void setRotation(double x)
    {
        // Reduces the angle to within ±360: 725 becomes 5 and -400 becomes -40.
        while(x > 360.0)
            x -= 360.0;
        while(x < -360.0)
            x += 360.0;
        rotation = x;

        x = -x;
        sinRot = Math.sin(Math.toRadians(x));
        sinRotSq = sinRot * sinRot;
        cosRot = Math.cos(Math.toRadians(x));
        cosRotSq = cosRot * cosRot;
        sinCosRot = sinRot * cosRot;

		// The inverse matrix has determinant cosTilt, so the forward matrix is its adjugate
		// (diagonal swapped, off-diagonals negated) divided by cosTilt. With tilt 60 and rotation
		// 0, forward scales X by 2 and inverse scales it by 0.5.
		forwardXX = (cosTilt * sinRotSq + cosRotSq) / cosTilt;
        forwardXY = (-cosTiltMinusOne * sinCosRot)  / cosTilt;
        forwardYX = forwardXY;
        forwardYY = (cosTilt * cosRotSq + sinRotSq) / cosTilt;

        inverseXX = cosTilt * cosRotSq + sinRotSq;
        inverseXY = cosTiltMinusOne * sinCosRot;
        inverseYX = cosTiltMinusOne * sinCosRot;
        inverseYY = cosRotSq + cosTilt * sinRotSq;
    }

	public Point2D transform(Point2D s, Point2D d)
    {
		if (identity)
			d.setLocation(s);
		else
		{
			double X = s.getX();
			double Y = s.getY();
			d.setLocation(X * forwardXX + Y * forwardXY, X * forwardYX + Y * forwardYY);
		}

		return d;
    }

	public Point2D inverseTransform(Point2D s, Point2D d)
    {
		if (identity)
			d.setLocation(s);
		else
		{
			double X = s.getX();
			double Y = s.getY();
			d.setLocation(X * inverseXX + Y * inverseXY, X * inverseYX + Y * inverseYY);
		}

		return d;
    }
}

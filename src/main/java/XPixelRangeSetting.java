/*
 * Sets up an X-pixel range control for a line whose low and high ends default to 25% and 95% of
 * the session size. It keeps whichever end matches the selected line marker in step with that
 * marker, in image coordinates.
 */
import java.awt.geom.Point2D;

final class XPixelRangeSetting extends ParameterControl
{
    public XPixelRangeSetting(dataFrame F, LogWindowBase p)
    {
		WaxsSession sqData;
		// For a session size of 1000, the defaults come out as 250 and 950.
		Point2D q = new Point2D.Double((sqData = F.getSqData()).getSize(), sqData.getSize());
		double a = 0.25 * q.getX();
		double b = 0.95 * q.getX();
        initialize(F, p, LINEX_TYPE, "X-Pix", a, b, 0.01, F.getSqData().getSize(),
        "Low", "High", "Fract", "X-Pixel of Start Point", "X-Pixel of End Point",
        "Fraction of Line for Plot Interval");
    }

	/** Redefined to use image coordinates. */
    @Override
    public void updateFrom(MarkerSet M)
	{
        Point2D p = null;
        if ((p = M.getSelectedMarker()) == null)
            return;

        // Marker 0 sets the low end and any other index sets the high end, each from the marker's
        // x converted to image coordinates.
        int group = M.getSelectedIndex();

		Point2D.Double P = new Point2D.Double(p.getX(), p.getY());
		Point2D p3 = frame.getConversionCalculator().toImageCoordinates(P);
        if (group == 0)
            setMinValue(p3.getX());
        else
            setMaxValue(p3.getX());
     }

    /** Redefined to use image coordinates. */
    @Override
    public double valueAtPoint2D(Point2D p)
	{
        return parameterAt(p);
    }
}

import java.awt.geom.Point2D;

/**
 * Q-Ellipse range: the band between two similar ellipses centred on the beam. The outer one has
 * its first axis, max, along chi = 0 and its second axis, delta, along chi = 90; the inner one is
 * the outer one scaled by min/max. The value of a point is the first axis of the similar ellipse
 * through it.
 */
final class AngularRangeControl extends ParameterControl {
	private Ellipse ellipse = new Ellipse(1.0, 1.0);

	public AngularRangeControl(dataFrame frame, LogWindowBase log) {
		updateSteps(frame);
		initialize(frame, log, ELLIPSE_TYPE, "Q-Ellipse",
		majorStep, range, 0.8 * majorStep + 0.2 * range, range * 1.4,
		"Min", maxText, deltaText,
		setMinText, setMaxText, "Set Second Axis of Outer Ellipse");
	}

	/**
	 * Marker 0 (inner ellipse) moves the minimum, marker 1 (outer ellipse at chi 0) the maximum
	 * and marker 2 (outer ellipse at chi 90) the second axis, as EllipsePlotMode places them.
	 */
	@Override
	public final void updateFrom(MarkerSet markers) {
		Point2D selection = markers.getSelectedMarker();
		if (selection == null)
			return;
		int index = markers.getSelectedIndex();
		// toPolar gives q in x and chi in degrees in y; ellipticalValue takes radians, and marker
		// 2 passes q alone because at chi 90 that q is the second axis.
		Point2D polar = frame.getConversionCalculator().toPolar(selection);
		if (index == 0)
			setMinValue(ellipticalValue(polar.getX(), Math.toRadians(polar.getY())));
		else if (index == 1)
			setMaxValue(ellipticalValue(polar.getX(), Math.toRadians(polar.getY())));
		else
			setDeltaValue(polar.getX());
	}

	@Override
	public final double valueAtPoint2D(Point2D point) {
		return ellipticalValue(axes.pointToQ(point), axes.pointToChi(point));
	}

	/** q scaled by max over the outer ellipse's radius at chi (radians). */
	private double ellipticalValue(double q, double chi) {
		ellipse.setAxes(maxValue, getDeltaValue());
		double radius = ellipse.getRadius(chi);
		// A zero or negative radius returns the raw q instead of dividing by it.
		if (radius <= 0.0)
			return q;
		// Example: max 2, second axis 1, q 0.5 at chi 90: the radius is 1, so the value is 0.5 * 2
		// / 1 = 1.0, half of max.
		return q * maxValue / radius;
	}
}

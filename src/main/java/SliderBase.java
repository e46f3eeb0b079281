/*
 * Chi range control whose end points follow the selected markers and whose reading of a point is
 * wrapped into a 360 degree window.
 */
import java.awt.geom.Point2D;

class SliderBase extends ParameterControl {
	public SliderBase(dataFrame frame, LogWindowBase log) {
		initialize(frame, log, CHI_TYPE, "Chi", // type and name
		10, 170, 2.5, 360, // initial values
		"Min", maxText, deltaText,
		setMinText, setMaxText,
		setIncrementText);
	}
	@Override
	public void updateFrom(MarkerSet set) {
		Point2D pt;
		if (null == (pt = set.getSelectedMarker()))
			return;
		int i = set.getSelectedIndex();
		double angle = frame.getConversionCalculator().toPolar(pt).getY();
		// Markers 0 and 2 set the minimum and the others set the maximum; max then shifts by 360
		// until 0 <= max - min <= 360, so min 350 and max 10 give max 370.
		if (i == 0 || i == 2)
			setMinValue(angle);
		else
			setMaxValue(angle);

		// Make sure the difference is positive and
		// less than 360 degrees wide
		SliderBase form = this;
		while (form.maxValue < form.minValue)
			form.maxValue += 360.;
		while (form.maxValue - form.minValue > 360.)
			form.maxValue -= 360.;
		setMaxValue(maxValue);
	}
	@Override
	public final double valueAtPoint2D(Point2D pt) {
		double low = (0 < maxValue) ? maxValue : 0.;
		if (low > minValue)
			low = minValue;
		double value = Math.toDegrees(axes.pointToChi(pt));
		while (value - low > 360.)
			value -= 360.;
		while (value - low < 0.)
			value += 360.;
		return value;
	}
}

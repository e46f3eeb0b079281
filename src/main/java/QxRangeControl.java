/*
 * Qx range control whose min and max follow the selected region marker, and whose counts and
 * offsets depend on a linked Qy control. When linked to the control named Qy, each of the four
 * sizing methods passes this control's range and then Qy's range to sampleX or sampleY, takes the
 * max or min, and converts it with toIndex. Without that link they return the full axis size or 0.
 */
import java.awt.geom.Point2D;

final class QxRangeControl
        extends ParameterControl {
    public QxRangeControl(dataFrame frame, LogWindowBase logWindow) {
        this.updateLabelStep(frame);
        // The range starts symmetric around zero with a step of a tenth of labelStep: a labelStep
        // of 2 gives -2 to 2 in steps of 0.2.
        this.initialize(frame, logWindow, QX_TYPE, "Qx", -this.labelStep, this.labelStep, this.labelStep / 10.0, 1.4 * this.range, "Min", maxText, deltaText, setMinText, setMaxText, setIncrementText);
    }

    @Override
    public final void updateFrom(MarkerSet markerSet) {
        Point2D point = markerSet.getSelectedMarker();
        if (point == null) {
            return;
        }
        int selectedIndex = markerSet.getSelectedIndex();
        Point2D dataPoint = this.frame.getConversionCalculator().toCoordinates(point);
        double qx = dataPoint.getX();
        // Markers 0 and 1 sit on the rectangle's left edge in RectangleRegion, so they set the
        // minimum; markers 2 and 3, on the right edge, set the maximum.
        if (selectedIndex == 0 || selectedIndex == 1) {
            this.setMinValue(qx);
        } else {
            this.setMaxValue(qx);
        }
    }

    @Override
    public final double valueAtPoint2D(Point2D point) {
        return this.axes.qxAt(point);
    }

    @Override
    public final int getPointCount() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qy") {
            linkedControl = this.linkedControl;
            // The point count and grid count take the max and min of sampleX over the Qx by Qy
            // box; the axis size and offset do the same with sampleY.
            return this.toIndex(maxOf(sampleX(this.minValue, this.maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())));
        }
        return this.axes.getSize();
    }

    @Override
    public final int getGridCount() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qy") {
            linkedControl = this.linkedControl;
            return this.toIndex(minOf(sampleX(this.minValue, this.maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())));
        }
        return 0;
    }

    @Override
    public final int getAxisSize() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qy") {
            linkedControl = this.linkedControl;
            return this.toIndex(maxOf(sampleY(this.minValue, this.maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())));
        }
        return this.axes.getSize();
    }

    @Override
    public final int getOffset() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qy") {
            linkedControl = this.linkedControl;
            return this.toIndex(minOf(sampleY(this.minValue, this.maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())));
        }
        return 0;
    }
}

/*
 * Qy range control that mirrors the Qx one: marker positions set its min or max, and its sizing
 * depends on a linked control named Qx. It passes the Qx range first and its own range second to
 * sampleX and sampleY, so the argument order matches the Qx control's calls. The max of a sample
 * sets a count or size and the min sets a grid count or offset, each converted with toIndex.
 * Without the link, sizes fall back to the full axis and offsets to 0.
 */
import java.awt.geom.Point2D;

final class QyRangeControl
        extends ParameterControl {
    public QyRangeControl(dataFrame frame, LogWindowBase logWindow) {
        this.updateLabelStep(frame);
        // Starts from -labelStep to labelStep with a step of labelStep / 10, the same as the Qx
        // control.
        this.initialize(frame, logWindow, QY_TYPE, "Qy", -this.labelStep, this.labelStep, this.labelStep / 10.0, 1.4 * this.range, "Min", maxText, deltaText, setMinText, setMaxText, setIncrementText);
    }

    @Override
    public final void updateFrom(MarkerSet markerSet) {
        Point2D point = markerSet.getSelectedMarker();
        if (point == null) {
            return;
        }
        int selectedIndex = markerSet.getSelectedIndex();
        Point2D dataPoint = this.frame.getConversionCalculator().toCoordinates(point);
        double qy = dataPoint.getY();
        // Markers 0 and 2 are the top corners in RectangleRegion and set the minimum; markers 1
        // and 3, the bottom corners, set the maximum.
        if (selectedIndex == 0 || selectedIndex == 2) {
            this.setMinValue(qy);
        } else {
            this.setMaxValue(qy);
        }
    }

    @Override
    public final double valueAtPoint2D(Point2D point) {
        return this.axes.qyAt(point);
    }

    @Override
    public final int getAxisSize() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qx") {
            linkedControl = this.linkedControl;
            // The Qx range comes first so that the sampled box has the same axes as in the Qx
            // control's calls.
            return this.toIndex(maxOf(sampleY(linkedControl.getMinValue(), linkedControl.getMaxValue(), this.minValue, this.maxValue)));
        }
        return this.axes.getSize();
    }

    @Override
    public final int getOffset() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qx") {
            linkedControl = this.linkedControl;
            return this.toIndex(minOf(sampleY(linkedControl.getMinValue(), linkedControl.getMaxValue(), this.minValue, this.maxValue)));
        }
        return 0;
    }

    @Override
    public final int getPointCount() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qx") {
            linkedControl = this.linkedControl;
            return this.toIndex(maxOf(sampleX(linkedControl.getMinValue(), linkedControl.getMaxValue(), this.minValue, this.maxValue)));
        }
        return this.axes.getSize();
    }

    @Override
    public final int getGridCount() {
        ParameterControl linkedControl;
        if (this.linkedControl != null && this.linkedControl.name == "Qx") {
            linkedControl = this.linkedControl;
            return this.toIndex(minOf(sampleX(linkedControl.getMinValue(), linkedControl.getMaxValue(), this.minValue, this.maxValue)));
        }
        return 0;
    }
}

/*
 * A ParameterControl whose value is the raw axis coordinate. The constructor takes steps from the
 * parent, and marker selection sets the minimum or maximum from the reverted x coordinate. The
 * four index getters sample between minValue and maxValue, also bounded by the linked control's
 * range when that control is named "Chi", and widen the result by gridLines before converting it
 * with toIndex.
 */
import java.awt.geom.Point2D;

final class LinearBound extends ParameterControl {

    public LinearBound(dataFrame parent, LogWindowBase target) {
        // Runs before initialize because the range and step fields passed to it are read right
        // after.
        updateSteps(parent);

        initialize(parent, target, Q_TYPE, Q_ALIAS, majorStep, range, minorStep, range * 1.4, "Min", maxText, deltaText, setMinText, setMaxText, setIncrementText);
        enabled = true;
    }

    @Override
    public final void updateFrom(MarkerSet markers) {
        Point2D selection = markers.getSelectedMarker();
        if (selection == null) {    // nothing to update from
            return;
        }

        int index = markers.getSelectedIndex();

        // Markers are held in display coordinates; revert maps them back, and only the x part
        // becomes the value.
        Point2D reverted = frame.getConversionCalculator().revert(selection);
        double value = reverted.getX();

        // Markers 0 and 1 set the lower bound and any other index sets the upper bound.
        if (index == 0 || index == 1) {
            setMinValue(value);
        } else {
            setMaxValue(value);
        }
    }

    @Override
    public final double valueAtPoint2D(Point2D in) {
        return axes.valueAt(in);
    }

    @Override
    public final int getPointCount() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            // Point count and grid count come from the largest and smallest sampled x, and axis
            // size and offset from the y samples. Adding gridLines to a maximum and subtracting it
            // from a minimum widens each span on both sides.
            return toIndex(maxOf(sampleXInRange(minValue, maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())) + gridLines);
        } else {
            return toIndex(maxOf(sampleXValues(minValue, maxValue)) + gridLines);
        }
    }

    @Override
    public final int getGridCount() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(minOf(sampleXInRange(minValue, maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())) - gridLines);
        } else {
            return toIndex(minOf(sampleXValues(minValue, maxValue)) - gridLines);
        }
    }

    @Override
    public final int getAxisSize() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(maxOf(sampleYInRange(minValue, maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())) + gridLines);
        } else {
            return toIndex(maxOf(sampleYValues(minValue, maxValue)) + gridLines);
        }
    }

    @Override
    public final int getOffset() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(minOf(sampleYInRange(minValue, maxValue, linkedControl.getMinValue(), linkedControl.getMaxValue())) - gridLines);
        } else {
            return toIndex(minOf(sampleYValues(minValue, maxValue)) - gridLines);
        }
    }
}

/*
 * The same control as the linear bound, but its stored values are squares of the axis coordinate.
 * The range and steps are squared when it is built, marker and point values are squared on the way
 * in, and the getters take square roots of minValue and maxValue so sampling still happens in the
 * axis's linear coordinate. The index getters then widen the sampled extremes by gridLines and
 * convert them with toIndex, optionally bounded by a linked control named "Chi".
 */
import java.awt.geom.Point2D;

final class SquaredBound extends ParameterControl {

    public SquaredBound(dataFrame parent, LogWindowBase target) {
        updateSteps(parent);

        // Example: a range of 2 gives actualRange 4, a minor step of 0.04 and an upper figure of
        // 5.6.
        final double actualRange = range * range;
        initialize(parent, target, Q2_TYPE, Q2_ALIAS, majorStep * majorStep, actualRange, actualRange / 100.0, actualRange * 1.4, "Min", maxText, deltaText, setMinText, setMaxText, setIncrementText);
        enabled = true;
    }

    @Override
    public final void updateFrom(MarkerSet markers) {
        Point2D selection = markers.getSelectedMarker();
        if (selection == null) {    // nothing to update from
            return;
        }

        int index = markers.getSelectedIndex();

        Point2D reverted = frame.getConversionCalculator().revert(selection);
        double value = reverted.getX();
        // Example: a marker at x 0.3 stores 0.09 as the bound.
        final double sqValue = value * value;

        if (index == 0 || index == 1) {
            setMinValue(sqValue);
        } else {
            setMaxValue(sqValue);
        }
    }

    @Override
    public final double valueAtPoint2D(Point2D in) {
        final double rawValue = axes.valueAt(in);
        // Squared so points read in the same units as minValue and maxValue.
        return rawValue * rawValue;
    }

    @Override
    public final int getPointCount() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            // Square roots undo the squaring; for example, bounds of 0.09 and 0.25 sample x
            // between 0.3 and 0.5.
            return toIndex(maxOf(sampleXInRange(Math.sqrt(minValue), Math.sqrt(maxValue), linkedControl.getMinValue(), linkedControl.getMaxValue())) + gridLines);
        } else {
            return toIndex(maxOf(sampleXValues(Math.sqrt(minValue), Math.sqrt(maxValue))) + gridLines);
        }
    }

    @Override
    public final int getGridCount() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(minOf(sampleXInRange(Math.sqrt(minValue), Math.sqrt(maxValue), linkedControl.getMinValue(), linkedControl.getMaxValue())) - gridLines);
        } else {
            return toIndex(minOf(sampleXValues(Math.sqrt(minValue), Math.sqrt(maxValue))) - gridLines);
        }
    }

    @Override
    public final int getAxisSize() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(maxOf(sampleYInRange(Math.sqrt(minValue), Math.sqrt(maxValue), linkedControl.getMinValue(), linkedControl.getMaxValue())) + gridLines);
        } else {
            return toIndex(maxOf(sampleYValues(Math.sqrt(minValue), Math.sqrt(maxValue))) + gridLines);
        }
    }

    @Override
    public final int getOffset() {
        if (linkedControl != null && linkedControl.name == "Chi") {
            return toIndex(minOf(sampleYInRange(Math.sqrt(minValue), Math.sqrt(maxValue), linkedControl.getMinValue(), linkedControl.getMaxValue())) - gridLines);
        } else {
            return toIndex(minOf(sampleYValues(Math.sqrt(minValue), Math.sqrt(maxValue))) - gridLines);
        }
    }
}

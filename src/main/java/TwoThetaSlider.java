import java.awt.geom.Point2D;

/**
 * Slider control for the 2Theta range.
 *
 */
final class TwoThetaSlider extends ParameterControl
{

    /**
     * Constructor.
     *
     * @param parent The main window.
     * @param canvas The window to watch.
     */
    public TwoThetaSlider (final dataFrame parent,
                           final LogWindowBase canvas)
    {
        updateSteps (parent);

        WaxsSession sqData = parent.getSqData();

        // The full pixel range converted and clamped to 0..180 sets the scale; the default maximum
        // is 1.4 times that, clamped again.
        double minimumMaximum =
            clampAngle (sqData.pixelToQ (range));
        double defaultMaximum = clampAngle (1.4 * minimumMaximum);

        initialize (parent, canvas,
            ID_TTHETA_TYPE, "2Theta",
            sqData.pixelToQ (majorStep),
            sqData.pixelToQ (range),
            minimumMaximum / 100.0, defaultMaximum,
            "Min", maxText, deltaText,
            setMinText, setMaxText, setIncrementText);

        enabled = true;
        selected = true;
    }

    /**
     * Override of ParameterControl.updateFrom().
     * Callback to update state.  Handles the case where no marker
     * is selected.
     *
     * @param markerSet the marker set the user interacted with.
     */
    @Override
    public final void updateFrom (final MarkerSet markerSet) {
        Point2D point = markerSet.getSelectedMarker ();
        if (point == null)
            return;

        int selectedIndex = markerSet.getSelectedIndex ();

        Point2D converted =
            frame.getConversionCalculator().convert (point);

        double x = frame.getSqData().pixelToQ (converted.getX ());
        x = clampAngle (x);
        // Markers 0 and 1 set the minimum; every other index sets the maximum.
        if (selectedIndex == 0 || selectedIndex == 1)
            setMinValue (x);
        else
            setMaxValue (x);
    }

    /**
     * Gets the value of the number in range [0, 180] closest to x.
     *
     * @param x the number to adjust.
     * @return the x value if it's already good, or 0 or 180 otherwise.
     */
     private static double clampAngle (final double x) {
        // NaN fails both tests and comes back as 180.
        if (x >= 0.0 && x <= 180.0)
            return x;
        if (x < 0.0)
            return 0.0;
        return 180.0;
     }

    /**
     * Finds the angle corresponding to a point.
     *
     * @param pt the point; pixel coordinates on the graph.
     * @return the corresponding angle.
     */
    @Override
    public final double valueAtPoint2D (final Point2D pt) {
        return axes.pointToAngle (pt);
    }

    /**
     * Computes the upper x bound of the sampled range, padded by the
     * grid margin.  Uses the linked Chi range when there is one.
     *
     * @return the bound as an index.
     */
    @Override
    public final int getPointCount() {
        // Compared with ==, so only a name that is the same String instance as the "Chi" literal
        // matches.
        if (    linkedControl != null
                && linkedControl.name == "Chi")
            return toIndex (maxOf (
                    sampleXInRange (
                    axes.pixelToTwoTheta (minValue),
                    axes.pixelToTwoTheta (maxValue),
                    linkedControl.getMinValue(),
                    linkedControl.getMaxValue()))
                    + gridLines);

        return toIndex (maxOf (
            sampleXValues (   axes.pixelToTwoTheta (minValue),
                            axes.pixelToTwoTheta (maxValue)))
                            + gridLines);
    }

    /**
     * Computes the lower x bound of the sampled range, padded by the
     * grid margin.  Uses the linked Chi range when there is one.
     *
     * @return the bound as an index.
     */
    @Override
    public final int getGridCount() {
        // Same linked-Chi test as getPointCount, but takes the minimum and subtracts the margin.
        if (    linkedControl != null
                && linkedControl.name == "Chi")
            return toIndex (minOf (
                    sampleXInRange (
                    axes.pixelToTwoTheta (minValue),
                    axes.pixelToTwoTheta (maxValue),
                    linkedControl.getMinValue(),
                    linkedControl.getMaxValue()))
                    - gridLines);

        return toIndex (minOf (
            sampleXValues (   axes.pixelToTwoTheta (minValue),
                            axes.pixelToTwoTheta (maxValue)))
                            - gridLines);
    }

    /**
     * Computes the upper y bound of the sampled range, padded by the
     * grid margin.  Uses the linked Chi range when there is one.
     *
     * @return the bound as an index.
     */
    @Override
    public final int getAxisSize() {
         if (   linkedControl != null
                && linkedControl.name == "Chi")
            return toIndex (maxOf (
                    sampleYInRange (
                    axes.pixelToTwoTheta (minValue),
                    axes.pixelToTwoTheta (maxValue),
                    linkedControl.getMinValue(),
                    linkedControl.getMaxValue()))
                    + gridLines);

        return toIndex (maxOf (
            sampleYValues (   axes.pixelToTwoTheta (minValue),
                            axes.pixelToTwoTheta (maxValue)))
                            + gridLines);
    }

    /**
     * Computes the lower y bound of the sampled range, padded by the
     * grid margin.  Uses the linked Chi range when there is one.
     *
     * @return the bound as an index.
     */
    @Override
    public final int getOffset() {
        if (    linkedControl != null
                && linkedControl.name == "Chi")
            return toIndex (minOf (
                    sampleYInRange (
                    axes.pixelToTwoTheta (minValue),
                    axes.pixelToTwoTheta (maxValue),
                    linkedControl.getMinValue(),
                    linkedControl.getMaxValue()))
                    - gridLines);

        return toIndex (minOf (
            sampleYValues (   axes.pixelToTwoTheta (minValue),
                            axes.pixelToTwoTheta (maxValue)))
                            - gridLines);
    }
}

import java.awt.geom.Point2D;

/**
 * Control for the Y-pixel extents and width of a line drawn on the image.
 */
final class YPixelRangeSetting extends ParameterControl {
    /**
     * Set up initially.
     * @param dF Main object
     * @param imgP Parent panel
     */
    public YPixelRangeSetting(dataFrame dF, LogWindowBase imgP) {
        super();
        WaxsSession sq = dF.getSqData();
        // Both coordinates come from getSize, so the data is taken as square; only Y is used
        // below.
        Point2D sv = new Point2D.Double(sq.getSize(), sq.getSize());
        // Initial range spans 25% to 95% of the data height, with width 3; e.g. height 1000 gives
        // 250 to 950.
        double initmin = 0.25 * sv.getY();
        double initmax = 0.95 * sv.getY();
        // The upper limit passed is getSize, so the range cannot be set past the data height.
        initialize(dF, imgP, LINEY_TYPE, "Y-Pix", initmin, initmax, 3.0, 
                dF.getSqData().getSize(), "Low", "High", "Width", 
                "Y-Pixel of Start Point", "Y-Pixel of End Point",
                "Line Width");
    }

    /**
     * Set area based on MarkerSet object.
     * @param ms MarkerSet object
     */
    @Override
    public final void updateFrom(MarkerSet ms) {
        // No selected marker leaves the range unchanged.
        Point2D tmp = ms.getSelectedMarker();
        if (tmp == null) {
            return;
        }
        // Marker index 0 sets the low end; any other index sets the high end.
        int idx = ms.getSelectedIndex();
        // A copy is converted, so the marker's own point is not handed to the converter.
        Point2D tmppt = new Point2D.Double(tmp.getX(), tmp.getY());
        // The marker is in screen coordinates; only the converted Y value is used.
        Point2D np = frame.getConversionCalculator().screenToData(tmppt);
        if (idx == 0) {
            setMinValue(np.getY());
        } else {
            setMaxValue(np.getY());
        }
    }

    /**
     * Convert a screen point2D into the relevant data value.
     * @param s Screen point2D
     */
    @Override
    public final double valueAtPoint2D(Point2D s) {
        // This returns distanceTo's result, not the Y of the point.
        return distanceTo(s);
    }
}

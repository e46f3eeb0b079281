import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Curve drawn along a fixed coordinate, from a starting value to an ending value.
 */
public final class RangeCurve extends CurveGraphic {
    private double fixedCoordinate = 0;
    private double startValue;
    private double endValue;
    private int orientation;

    /**
     * Construct a RangeCurve object.
     * @param fixed Coordinate which is fixed
     * @param start Starting value of range
     * @param end Ending value of range
     * @param coord Orientation of curve (2 means the fixed value is the x coordinate)
     */
    public RangeCurve(double fixed, double start, double end, int coord) {
        super();
        fixedCoordinate = fixed;
        startValue = start;
        endValue = end;
        // Swap so startValue is never above endValue and the loop always counts upward; e.g. start
        // 10, end 2 becomes start 2, end 10.
        if (endValue < startValue) {
            double tmp = startValue;
            startValue = endValue;
            endValue = tmp;
        }
        orientation = coord;
    }

    /**
     * Convert value into a point for the appropriate orientation.
     */
    private Point2D pointFor(double value, ViewportTransform ugsd) {
        // Orientation 2 holds x at fixedCoordinate and varies y; any other value holds y fixed and
        // varies x.
        if (orientation == 2) {
            return ugsd.pixelToScreen(fixedCoordinate, value);
        } else {
            return ugsd.pixelToScreen(value, fixedCoordinate);
        }
    }

    /** Builds the curve. */
    @Override
    public final void buildPaths(ImagePanel mainWin) {
        paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2000);
        double xstep;
        // Fifty steps across the range; e.g. 0 to 100 gives a step of 2.
        xstep = (endValue - startValue) / 50.0;
        // The floor keeps a zero-length range from looping forever, since tmpx would never advance
        // with a step of 0.
        if (xstep < 1e-6) {
            xstep = 1e-6;
        }
        ViewportTransform ugsd = mainWin.getViewportTransform();
        currentPoint = pointFor(startValue, ugsd);
        paths[0].moveTo((float) (currentPoint.getX()), (
                float) (currentPoint.getY()));
        lastPoint.setLocation(currentPoint.getX(), currentPoint.getY());
        // The first iteration revisits startValue, so the path begins with a zero-length segment.
        for (double tmpx = startValue; tmpx <= endValue; tmpx += xstep) {
            currentPoint = pointFor(tmpx, ugsd);
            if (isInRange()) {
                paths[0].lineTo((float) (currentPoint.getX()), (
                        float) (currentPoint.getY()));
                lastPoint = new Point2D.Double(currentPoint.getX(), currentPoint.getY());
            }
        }
    }

}

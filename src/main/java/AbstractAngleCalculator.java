/*
 * Turns detector points into radius, azimuth and two theta, and leaves the point mapping and scale
 * setup to subclasses through mapPoint and recompute. Each geometric query calls refresh, which
 * passes the enabled flag to recompute, so lock makes those calls pass false while prepare always
 * passes true. The mapX, mapY and mapZ helpers forward q and angle conversions to the calibration.
 * getTwoTheta keeps the last point and its half angle, so a repeated query for the same point
 * skips the mapping.
 */
import java.awt.geom.Point2D;

/**
 * Base class for converting detector points to radius, azimuth and two theta.
 */
public abstract class AbstractAngleCalculator {
    protected DetectorGeometry calibration;
    private boolean enabled = true;
    protected int lastIndex = -1;
    protected WaxsSession sqData;
    /**
     * Sentinel that getTwoTheta copies into lastPoint on a false condition, so a later query for a
     * real point misses the cache.
     */
    protected Point2D resetPoint = new Point2D.Double(-1000, -1000);
    /**
     * Half of the last two theta that getTwoTheta returned; set back to -1 whenever the cache is
     * cleared.
     */
    private double cachedValue = -1.0;
    protected Point2D lastPoint = new Point2D.Double(-1000.0, -1000.0);
    protected Point2D farPoint = new Point2D.Double(-100000.0, -100000.0);
    protected Point2D unitPoint = new Point2D.Double(-1.0, -1.0);
    protected double scale = 1.0;
    protected double ratio = 1.0;
    protected Point2D center;

    public AbstractAngleCalculator(WaxsSession sqData, DetectorGeometry calibration) {
        this.sqData = sqData;
        this.calibration = calibration;
        // constructed only for its side effects
        new SafeLog();
    }

    /**
     * While locked, refresh() does not recompute, so a long pixel scan uses the scales that
     * prepare() set up once.
     */
    public final void lock() {
        this.enabled = false;
    }

    public final void unlock() {
        this.enabled = true;
    }

    public final void prepare() {
        this.recompute(true);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final double mapX(double qValue) {
        return this.calibration.twoThetaFromQ(qValue);
    }

    public final double mapY(double qValue) {
        return this.calibration.angleFromQ(qValue);
    }

    public final double mapZ(double qValue) {
        return this.calibration.qFromTwoTheta(qValue);
    }

    /**
     * Refreshes even when condition is false, then clears the cache and returns 0. Otherwise the
     * radius goes through mapY and is doubled: if angleFromQ gives 10 for that radius, the result
     * is 20, and a second call with an equal point returns 20 from the cache.
     */
    public final double getTwoTheta(Point2D point, boolean condition) {
        this.refresh();
        if (!condition) {
            this.lastPoint.setLocation(this.resetPoint);
            this.cachedValue = -1.0;
            return 0.0;
        }
        if (point.equals(this.lastPoint)) {
            return 2.0 * this.cachedValue;
        }
        this.lastPoint.setLocation(point);
        this.cachedValue = this.mapY(this.getRadius(point, condition));
        return 2.0 * this.cachedValue;
    }

    public final double getRadius(Point2D point, boolean condition) {
        if (!condition) {
            return 0.0;
        }
        this.refresh();
        // Distance of the mapped point from the origin, so a mapped point at (3, 4) gives 5.
        return this.mapPoint(point, condition).distance(0.0, 0.0);
    }

    public final double getAzimuth(Point2D point, boolean condition) {
        if (!condition) {
            return 0.0;
        }
        this.refresh();
        Point2D mapped = this.mapPoint(point, condition);
        // atan2 gives radians from -pi to pi; a mapped point at (0, 1) gives pi/2.
        return Math.atan2(mapped.getY(), mapped.getX());
    }

    public abstract Point2D pointAt(double angle, double scale, boolean flag);

    public abstract boolean isInside(double x, double y, double scale, boolean flag);

    public final void refresh() {
        this.recompute(this.enabled);
    }

    public abstract void recompute(boolean enabled);

    public abstract Point2D mapPoint(Point2D point, boolean condition);

    /**
     * Returns the length of (dx, dy), but a length above maxRadius is pulled just inside it: dx 3,
     * dy 4 and maxRadius 4 give 3.9996.
     */
    protected static double clampToRadius(double dx, double dy, double maxRadius) {
        double radius = Math.sqrt(dx * dx + dy * dy);
        if (radius > maxRadius) {
            radius = maxRadius * 0.9999;
        }
        return radius;
    }

    protected final double twoThetaTan(double q) {
        // q / scale must lie in [-1, 1] or asin yields NaN; q at half of scale gives pi/6, doubled
        // to pi/3, with a tangent of about 1.732.
        return Math.tan(Math.asin(q / this.scale) * 2.0);
    }

    private boolean finalized = false;

    @Override
    protected void finalize() {
        if (!this.finalized) {
            this.finalized = true;
            this.sqData = null;
            this.calibration = null;
        }
    }
}

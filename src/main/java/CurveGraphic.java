import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Base of the curves drawn over the image in data coordinates, such as calibration rings,
 * grid arcs and grid lines. Subclasses fill paths in buildPaths; draw returns the first path.
 */
public abstract class CurveGraphic {
	/** Largest screen coordinate accepted as a drawable point. */
	private static final double MAX_COORDINATE = 1.0e5;
	/** Longest step between neighbouring points; a longer one is a jump across the view. */
	private static final double MAX_STEP = 1000.0;

	/**
	 * Two paths are kept, but draw returns only the first.
	 */
	protected GeneralPath[] paths = new GeneralPath[2];
	protected Point2D currentPoint = new Point2D.Double();
	protected Point2D lastPoint = new Point2D.Double();
	/** When set, origin.getX() is added to every angle of the curve. */
	protected boolean useOrigin = false;
	protected Point2D origin = new Point2D.Double();

	private double minAngle = 0.0;
	private double maxAngle = 360.0;

	public CurveGraphic() {
		paths[0] = new GeneralPath();
		paths[1] = new GeneralPath();
	}

	/** Fills paths for the current view of the panel. */
	public abstract void buildPaths(ImagePanel panel);

	/**
	 * Builds the curve for the panel.
	 * @return the first path
	 */
	public GeneralPath draw(ImagePanel panel) {
		buildPaths(panel);
		return paths[0];
	}

	/** Limits the curve to the angles from min to max, in degrees. */
	public final void setAngleRange(double min, double max) {
		minAngle = min;
		maxAngle = max;
	}

	/**
	 * Whether the angle, taken modulo 360, lies in the angle range. A range of 360 degrees or more
	 * shows every angle.
	 */
	protected final boolean isVisible(double angle) {
		double span = maxAngle - minAngle;
		// A span of exactly 360 also counts as the full circle.
		if (span >= 360.0) return true;
		// Java's % keeps the sign of the dividend. Example: min 30, max 90, angle -300 gives -330,
		// shifted to 30, which is within the span of 60.
		double offset = (angle - minAngle) % 360.0;
		if (offset < 0.0) offset += 360.0;
		return offset <= span;
	}

	/**
	 * Whether currentPoint can be joined to the path: its coordinates are finite, near the view,
	 * and not a jump away from lastPoint (as where a ring wraps around on a tilted detector).
	 */
	protected final boolean isInRange() {
		double x = currentPoint.getX();
		double y = currentPoint.getY();
		// Infinite coordinates fail the next test, since they exceed MAX_COORDINATE.
		if (Double.isNaN(x) || Double.isNaN(y)) return false;
		if (Math.abs(x) > MAX_COORDINATE || Math.abs(y) > MAX_COORDINATE) return false;
		// lastPoint must be set before the first call; a subclass seeds it with the first point
		// itself so that point passes.
		return currentPoint.distance(lastPoint) <= MAX_STEP;
	}
}

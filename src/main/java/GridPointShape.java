import java.awt.geom.GeneralPath;

/**
 * Radial grid line: the line of constant chi from an inner to an outer radius (Q), in view
 * coordinates. On a tilted detector the line is sampled so that it follows the mapping.
 */
final class GridPointShape extends CurveGraphic {
	/** Number of segments along the line. */
	private static final int STEPS = 50;

	private final double angle;
	private final double innerRadius;
	private final double outerRadius;

	/**
	 * @param angle chi in degrees
	 * @param innerRadius Q at the start of the line
	 * @param outerRadius Q at the end of the line
	 */
	GridPointShape(double angle, double innerRadius, double outerRadius) {
		this.angle = angle;
		this.innerRadius = innerRadius;
		this.outerRadius = outerRadius;
	}

	/** @param panel  interactive graphics panel for display */
	@Override
	public final void buildPaths(ImagePanel panel) {
		// A new path on each build drops the geometry of the previous view.
		paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 2 * STEPS);
		ViewportTransform vp = panel.getViewportTransform();
		boolean started = false;
		for (int i = 0; i <= STEPS; i++) {
			// Q runs linearly from inner to outer radius; with 1 and 2, step 25 of 50 is at Q 1.5.
			double radius = innerRadius + (outerRadius - innerRadius) * i / STEPS;
			currentPoint = vp.pixelToView(radius, angle);
			if (!started) {
				// Until a point passes, lastPoint is the point itself, so only the finite and
				// range tests apply and earlier failing points are skipped.
				lastPoint.setLocation(currentPoint.getX(), currentPoint.getY());
				if (!isInRange()) continue;
				paths[0].moveTo((float) currentPoint.getX(), (float) currentPoint.getY());
				started = true;
			} else if (isInRange()) {
				paths[0].lineTo((float) currentPoint.getX(), (float) currentPoint.getY());
				// lastPoint moves only on accepted points, so a skipped point is bridged by a
				// straight segment to the next good one.
				lastPoint.setLocation(currentPoint.getX(), currentPoint.getY());
			}
		}
	}
}

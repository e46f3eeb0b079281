import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Range markers for the Q-ellipse plot: the band between two similar ellipses centred on the beam,
 * with the first axis along chi = 0 and the second along chi = 90.
 */
final class EllipsePlotMode extends MarkerSet {
	public EllipsePlotMode() {
		super();
		// Marker 0 is the inner ellipse at chi 0 (the minimum Q), marker 1 the outer ellipse at chi
		// 0 (the maximum Q) and marker 2 the outer ellipse at chi 90 (its second axis).
		this.markers = new SelectablePoint[3];
		this.initMarkers();
		// Even-odd winding makes the band between the outer and inner outlines the inside of the
		// path.
		this.path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 400);
	}

	@Override
	protected final void buildPath(ImagePanel panel) {
		// The scale, originX, originY and rotation fields hold the inner first axis, the outer first
		// axis, the inner second axis and the outer second axis, all in Q.
		Ellipse inner = new Ellipse(this.scale, this.originY);
		Ellipse outer = new Ellipse(this.originX, this.rotation);
		ViewportTransform transform = panel.getViewportTransform();
		this.path.reset();
		traceEllipse(outer, transform);
		traceEllipse(inner, transform);
		// pixelToView takes q and chi in degrees, while getRadius takes chi in radians.
		this.markers[0].setLocation(transform.pixelToView(inner.getRadius(0.0), 0.0));
		this.markers[1].setLocation(transform.pixelToView(outer.getRadius(0.0), 0.0));
		this.markers[2].setLocation(transform.pixelToView(outer.getRadius(Math.PI / 2.0), 90.0));
	}

	/** Adds the closed outline of the ellipse, one point every 2 degrees of chi. */
	private void traceEllipse(Ellipse ellipse, ViewportTransform transform) {
		Point2D screenPoint = transform.pixelToView(ellipse.getRadius(0.0), 0.0);
		this.path.moveTo((float) screenPoint.getX(), (float) screenPoint.getY());
		// 180 steps of 2 degrees; sums of 2.0 are exact, so chi ends at exactly 360 and the
		// outline closes on its start.
		for (double chi = 2.0; chi <= 360.0; chi += 2.0) {
			screenPoint = transform.pixelToView(ellipse.getRadius(Math.toRadians(chi)), chi);
			this.path.lineTo((float) screenPoint.getX(), (float) screenPoint.getY());
		}
	}
}

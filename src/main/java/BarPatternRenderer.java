import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/** Draws a pattern of 12 degree bars on a circle of given radius
*   around the origin; the two-sided form alternates white and black bars.
*/
public final class BarPatternRenderer extends CurveGraphic {
	private double radius = 0.0;
	private boolean twoSided;

	public BarPatternRenderer(double radius, boolean twoSided) {
		this.radius = radius;
		this.twoSided = twoSided;
	}

	/** @param panel  interactive graphics panel for display */
	@Override
	public final void buildPaths(ImagePanel panel) {
		paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD,2000);
		paths[1] = new GeneralPath(GeneralPath.WIND_EVEN_ODD,2000);
		ViewportTransform vp = panel.getViewport();
		int numPaths = 1; 
		// One-sided bars span the full 12 degree pitch; two-sided ones split it into 6 degree
		// white and black halves.
		double range = 12.0;
		if (twoSided) {
			numPaths = 2; 
			range = 6.0;
		}
		double dOff = 0.0;
		if (useOrigin) dOff = origin.getX();
		double pointStep = 0.5;
		final int maxBars = 30;
		// 30 bars at a 12 degree pitch cover 360 degrees.
		for (int bar = 0; bar < maxBars; bar++) {
			double[] theta = new double[2];
			theta[0] = dOff + bar * 12.0;
			theta[1] = dOff + 12.0 * (bar+0.5);
			for (int draw = 0; draw < numPaths; draw++) {
				// A bar is drawn if either its start or the next bar start is visible, so bars
				// crossing the view edge are kept.
				if (!isVisible(theta[draw])) {
					if (!isVisible(theta[draw]+12.0)) continue;
				}
				currentPoint = vp.pixelToView(radius,theta[draw]);
				paths[draw].moveTo((float)currentPoint.getX(),(float)currentPoint.getY()); 
				lastPoint.setLocation(currentPoint.getX(), currentPoint.getY());
				for (double angle = 0.0; angle <= range; angle += pointStep) {
					currentPoint = vp.pixelToView(radius,theta[draw]+angle);
					// Out-of-range points are skipped rather than breaking the subpath.
					if (isInRange()) {
						paths[draw].lineTo((float)currentPoint.getX(),(float)currentPoint.getY()); 
						lastPoint = new Point2D.Double(currentPoint.getX(), currentPoint.getY());
					}
				}
			}
		}
	}
	
	/** @param g2  Java graphics context with display to draw on 
	*	@param panel  interactive graphics panel for display
	*/	
	public final void paint(Graphics2D g2, ImagePanel panel) {
		// Paths are rebuilt on every paint so they follow the current viewport.
		buildPaths(panel);
		g2.setPaint(Color.white);
		g2.draw(paths[0]);
		if (!twoSided) return;
		g2.setPaint(Color.black);
		g2.draw(paths[1]);
	}

}

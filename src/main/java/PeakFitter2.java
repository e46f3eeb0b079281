/*
 * Moves the beam centre to fit picked points by coordinate descent. fitPeaks fits a circle in view
 * coordinates, while fitPeaksScaled stores the target q in the shared fitScale and holds it fixed
 * as the radius. fitPeaksImpl seeds the parameters, calls residual over and over, and at the end
 * calls applyPeaks to write the centre before refreshing the image. In scaled mode residual itself
 * sets the beam centre before it measures q.
 */
import java.awt.geom.Point2D;

/**
 * A simple minimization algorithm which sets the beam centre from picked
 * points. Without a q value the points are fitted to a circle; with a q value
 * the centre is moved until all points lie at that q.
 */
public final class PeakFitter2 {
	private static int imageSize = 512;
	private static double fitScale = 0.0; // defined when q value is known

	public static void fitPeaks(dataFrame frame, Point2D[] peaks) {
		fitPeaksImpl(frame, peaks, false);
	}
	public static void fitPeaksScaled(dataFrame frame, Point2D[] peaks, double value) {
		fitScale = value;
		fitPeaksImpl(frame, peaks, true);
	}
	private static void fitPeaksImpl(dataFrame frame, Point2D[] peaks, boolean scaled) {
		if (null == peaks)
			return;
		WaxsSession sq = frame.getSqData();
		ImagePanel image;
		imageSize = (image = frame.getImagePanel()).getImageSize();
		int count = peaks.length;
		double[] params = new double[] { 0., 0., 0. };
		for (int i = 0; i < count; ++i) {
			params[0] += peaks[i].getX() / count;
			params[1] += peaks[i].getY() / count;
		}
		int lim;
		if (!scaled) {
			// The seed radius is a quarter of the image size, so 512 gives 128 with a step of
			// 1.28; it is the third parameter tuned, hence lim 3.
			params[2] = imageSize / 4;
			lim = 3;
		} else {
			params[0] = sq.settings.getBeamCentre().getX();
			params[1] = sq.settings.getBeamCentre().getY();
			params[2] = fitScale;
			lim = 2;
		}
		double[] deltas = new double[] { 1., 1., params[2] / 100. };

		for (int ntimes = 0; ntimes < 50; ++ntimes) {
			double val = residual(params, frame, scaled, peaks);
			// For each parameter, probe one step up to choose a direction, keep stepping while the
			// residual falls, then undo the last step, which did not improve it.
			for (int i = 0; i < lim; ++i) {
				params[i] += deltas[i];
				double v2 = residual(params, frame, scaled, peaks);
				params[i] -= deltas[i];
				double scale = (v2 < val) ? 1. : -1.;
				params[i] += scale * deltas[i];
				while (val > residual(params, frame, scaled, peaks)) {
					val = residual(params, frame, scaled, peaks);
					params[i] += scale * deltas[i];
				}
				params[i] -= scale * deltas[i];
				val = residual(params, frame, scaled, peaks);
			}
		}
		applyPeaks(params, frame, scaled);
		image.refreshImage();
	}
	private static double residual(double[] params, dataFrame frame,
		boolean scaled, Point2D[] peaks) {
		WaxsSession sq = frame.getSqData();
		ViewportTransform calc = frame.getConversionCalculator();
		int count = peaks.length;
		double value = 0.;
		if (scaled) {
			applyPeaks(params, frame, scaled);
			for (int i = 0; i < count; ++i) {
				double d = sq.pointToQ(calc.toData(peaks[i])) - params[2];
				value += d * d;
			}
		} else {
			for (int i = 0; i < count; ++i) {
				double dx = params[0] - peaks[i].getX();
				double dy = params[1] - peaks[i].getY();
				// Squared distances are compared, so each point costs (dist^2 - R^2)^2 and no
				// square root is needed.
				double d = dx * dx + dy * dy - params[2] * params[2];
				value += d * d;
			}
		}
		return value;
	}
	private static void applyPeaks(double[] params, dataFrame frame, boolean scaled) {
		WaxsSession sq = frame.getSqData();
		ViewportTransform calc = frame.getConversionCalculator();
		// Scaled parameters are already data coordinates; unscaled ones are view coordinates and
		// go through toData.
		if (scaled)
			sq.setBeamCentre(new Point2D.Double(params[0], params[1]));
		else
			sq.setBeamCentre(calc.toData(new Point2D.Double(params[0], params[1])));
		sq.transform.refresh();
	}
}

/*
 * Builds a circle outline with four diameters through it and puts eight markers on the diameter
 * ends, 45 degrees apart. buildPath maps each (cx, angle) pair to view coordinates through the
 * panel's viewport and reuses one GeneralPath between calls.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/** 
*  full circle arc outline with eight markers spaced 45 degrees apart
*/

final class ArcOutline extends MarkerSet {
	private int capacity = 1000;

	public ArcOutline() {
		markers = new SelectablePoint[8];
		initMarkers();
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,capacity);
	}

	/** @param panel  interactive graphics panel for display */
	@Override
	protected final void buildPath(ImagePanel panel) {
		double aStart = scale;
		double cx = originY;
		double aStop = aStart+360.0;
		// This allows two path entries per degree plus a margin. For the fixed 360 degree span it
		// gives 2*(2+360)=724, which is below the initial 1000, so the path is normally only
		// reset.
		int capNeeded = (int) (2 * (2+(aStop-aStart)));
		if (capacity < capNeeded) {
			capacity = capNeeded;
			path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, capacity);
		} else {
			path.reset();
		}
		ViewportTransform vp = panel.getViewport();
		Point2D start = vp.pixelToView(cx,aStart);
		path.moveTo((float)start.getX(),(float)start.getY()); 
		for (double angle = aStart; angle <= aStop; angle += 1.0) {
			addPathPoint(panel, cx,angle);
		}
		int markInd;
		for (markInd = 0; markInd < 4; markInd++) {
			double angle = aStart + markInd*45.0;
			Point2D zcPt = vp.pixelToView(cx,angle);
			path.moveTo((float)zcPt.getX(),(float)zcPt.getY()); 
			markers[markInd].setLocation(vp.pixelToView(cx, angle));
			// The far end of each diameter goes to marker markInd+4. Markers 0-3 therefore sit at
			// aStart plus 0, 45, 90 and 135 degrees, and markers 4-7 sit 180 degrees past them.
			angle += 180.0;
			addPathPoint(panel, cx, angle);
			markers[markInd+4].setLocation(vp.pixelToView(cx, angle));
		}
	}

}

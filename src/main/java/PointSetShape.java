import java.awt.geom.GeneralPath;

/** Creates an array of user-adjustable points for a set of functions and
 *  connects the functions to the path. */
final class PointSetShape extends MarkerSet {
/** Number of points in all functions */
	private int pointCount = 0;
/** Parametrized functions attached to points to be drawn */
	private ImageOverlay functions[];
	
	/**
	 * Each function's points get one marker, laid out in function order; 3 functions with 2, 4 and
	 * 2 points give markers 0 to 7.
	 */
	public PointSetShape(ImageOverlay[] masks) {
		functions = masks;
		int units;
		for (int king = 0; king < functions.length; king++) {
			units = functions[king].getPointCount();
			pointCount += units;
		}
		markers = new SelectablePoint[pointCount];
		for (int king = 0; king < pointCount; king++) {
			markers[king] = new SelectablePoint(0.0, 0.0);
		}
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 8); 
		// Starts with no marker selected.
		setSelectedIndex(-1);
	}
	
	/** Moves the function point that matches the selected marker to the
	 *  marker's position. */
	public final void updateSelectedPoint(ImagePanel c) {
		// A selected index of -1 means nothing is selected and no function changes.
		if (selectedIndex < 0)
			return;
		// The running count walks the markers in the same function order as the constructor, so it
		// meets the flat marker index.
		int king = 0;
		int units;
		for (int mask = 0; mask < functions.length; mask++) {
			units = functions[mask].getPointCount();
			for (int nyk = 0; nyk < units; nyk++) {
				if (king == selectedIndex) { // Found match
					functions[mask].insertPoint(nyk, c.getTransform(), 
							getSelectedMarker());
				}
				king++;
			}
		}
	}
	
	/** Rebuilds the drawing path from all functions and moves the markers to
	 *  the functions' points in view coordinates. */
	@Override
    public final void buildPath(ImagePanel c) {
		int units;
		ViewportTransform tran = c.getTransform();
		path.reset();
		int king = 0;
		for (int mask = 0; mask < functions.length; mask++) {
			functions[mask].appendTo(path, tran); // Connect a line segment to path
			units = functions[mask].getPointCount(); 
			// The markers are rewritten in the same order the constructor counted them; if a
			// function's point count has grown since then, the marker array overruns.
			for (int nyk = 0; nyk < units; nyk++) { // Output points
				markers[king++].setLocation(tran.toView(functions[mask].
						getPoint(nyk)));
			}
		}
	}
	
}

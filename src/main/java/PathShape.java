/*
 * Builds the outline of a strip as a GeneralPath and moves four markers to its corners. buildPath
 * reads the inherited rotation and originY as the upper and lower y bounds, and originX and scale
 * as the two x positions. It traces up one side and down the other through addPathPoint, then
 * places the markers in view coordinates.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

class PathShape extends MarkerSet
{
	private int pathCapacity = 10;

	public PathShape()
	{
		// The four corner markers, indexed as they are placed at the end of buildPath.
		markers = new SelectablePoint[4];
        initMarkers();
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,pathCapacity);
	}

    /** Builds the outline between x1 and x2 over the range y1 to y2. */
    @Override
    protected void buildPath(ImagePanel imagePanel)
    {
		double stepSize;
		double d = rotation;
		double c = originY;
		double b = originX;
        double a = scale;

        // A span under 1 is sampled every 0.5; any other span every 1.0.
        if (d - c < 1.0)
		{
			if (d - c <= 1.0)
			{
				stepSize = 0.5;
			}
			else
			{
				stepSize = 1.0;
			}
		}
		else
		{
			stepSize =  1.0;
		}

        // Capacity estimate: a span of 100 at step 1 gives 4 × 102 = 408. The path is reallocated
        // only when this exceeds the current capacity; otherwise it is reset and reused.
        int pointCapacity = (int) (4.0 * (2.0 + (d - c) / stepSize));
		if (pathCapacity < pointCapacity)
		{
			pathCapacity = pointCapacity;
			path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,pathCapacity);
		}
		else
			path.reset();

		ViewportTransform L;
		// The path begins at corner (a, c) in view coordinates, and the transform L is kept for
		// placing the markers.
		Point2D P = (L = imagePanel.getViewportTransform()).pixelToView(a, c);
		path.moveTo((float) P.getX(), (float) P.getY());
        addPathPoint(imagePanel, b, c);

        for(double y = c; y <= d; y += stepSize)
            addPathPoint(imagePanel, b, y);

        addPathPoint(imagePanel, b, d);
        addPathPoint(imagePanel, a, d);

        for( double y = d; y >= c; y -= stepSize)
            addPathPoint(imagePanel, a, y);

        addPathPoint(imagePanel, a, c);

        markers[0].setLocation(L.pixelToView(a, c));
        markers[1].setLocation(L.pixelToView(a, d));
        markers[2].setLocation(L.pixelToView(b, c));
        markers[3].setLocation(L.pixelToView(b, d));
    }
}

/*
 * Builds a square hit box centred on a point: 8 units wide by default, or 8×zf when zoomed, so zf
 * 2 gives 16.
 */
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public final class PointHandle extends Rectangle2D.Double {
	public PointHandle(Point2D position) {
		super(position.getX() - 4.0, position.getY() - 4.0, 8.0, 8.0);
	}
	public PointHandle(Point2D position, double zf) {
		super(position.getX() - zf*4.0, position.getY() - zf*4.0, zf*8.0, zf*8.0);
	}
}

import java.awt.Graphics2D;

/**
 * Only the outline is stroked; the shape is never filled here.
 */
final class RegionOverlay extends TriangleDownPolygon {

    /**
	 * This overlay just draws the shape specified
	 */
	@Override
	public final void paint(Graphics2D g2d) {
        g2d.draw(path);
    }
}

/*
 * Paints the inherited path as a solid area with the current paint.
 */
import java.awt.Graphics2D;

final class FilledOutlinePainter extends PentagonPolygon {
    
    @Override
    public final void fillShape(Graphics2D g2d) {
        g2d.fill(this.path);
    }
}

/*
 * Paints the inherited shape as a solid area with the current paint.
 */
import java.awt.Graphics2D;

final class FilledRegionPainter extends SquareShape {
    
    @Override
    public final void fillShape(Graphics2D g2d) {
        g2d.fill(this.shape);
    }
}

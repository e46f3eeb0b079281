import java.awt.Graphics2D;

/**
 * Draws a SquarePolygon filled.
 */
 final class AreaFillRenderer extends SquarePolygon {
    
    /**
     * Draws the shape filled.
     */
    public final void draw(Graphics2D g) {
        // Fills the path instead of outlining it.
        g.fill(path);
    }
}

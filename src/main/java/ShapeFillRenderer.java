import java.awt.Graphics2D;

/**
 * Draws a CircleShape filled.
 */
 final class ShapeFillRenderer extends CircleShape {
    
    /**
     * Draws the shape filled.
     */
    public final void draw(Graphics2D g) {
        // Fills the shape instead of outlining it.
        g.fill(shape);
    }
}

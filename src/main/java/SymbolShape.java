import java.awt.Graphics2D;

/**
 * A plot symbol (point marker): the shape is built for a radius, then moved to each point and
 * drawn there. The outline symbols override paint, the filled ones fillShape.
 */
public abstract class SymbolShape {

	/** Build the shape for this radius; call before setPosition. */
	public abstract void setRadius(double radius);

	/** Move the shape so that it is centred on the point. */
	public abstract void setPosition(double centerX, double centerY);

	/** Draw the outline of the shape; the outline symbols draw here. */
	public void paint(Graphics2D g) {
	}

	/** Fill the shape; the filled symbols draw here. */
	public void fillShape(Graphics2D g) {
	}

	/** Draw the symbol at its position. */
	public void draw(Graphics2D g) {
		// Outline first, then fill, so a symbol that overrides both gets its fill drawn over its
		// outline.
		paint(g);
		fillShape(g);
	}
}

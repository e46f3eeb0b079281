/*
 * Panel that fills its whole area with the color field, black until changed, at a preferred size
 * of 60 by 10 pixels.
 */
import java.awt.Color;

import javax.swing.JPanel;

final class ColorSwatch extends JPanel {
	Color color = Color.black;
	public ColorSwatch() {
		super();
		this.setPreferredSize(new java.awt.Dimension(60, 10));
	}
	@Override
	public final void paint(java.awt.Graphics g) {
		java.awt.Graphics2D g2d = (java.awt.Graphics2D) g;
		g2d.setPaint(color);
		g2d.fill(new java.awt.Rectangle(0, 0, getWidth(), getHeight()));
	}
}

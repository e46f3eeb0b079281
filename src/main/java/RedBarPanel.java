/*
 * Paints a solid red strip two pixels high across the panel's full current width; the preferred
 * size asks for 500 by 2.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/** A thin red horizontal bar. */
public final class RedBarPanel extends JPanel {

    private static final Color redColor = new Color(255, 0, 0);

    public RedBarPanel() {
        setPreferredSize(new Dimension(500, 2));
    }

    @Override
    public final void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setPaint(redColor);
        // The width is read on each paint, so the bar follows any resize.
        g2d.fill(new Rectangle(0, 0, getSize().width, 2));
    }
}

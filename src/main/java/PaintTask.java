import java.awt.Graphics;

final class PaintTask implements Runnable {
    /** Create a paint task.
     * @param im Component to be painted
     * @param g Graphics context to use
     */
    PaintTask(ImagePanel2  im, Graphics g) {
        super();
        panel = im;
        graphics = g;
    }

    /** Implement run method. */
    @Override
    public final void run() {
        // An IllegalArgumentException while painting is swallowed so the task ends quietly.
        try {
            panel.paint(graphics);
        } catch (IllegalArgumentException e) {
            // Ignored
        }
    }
    /** Panel to paint. */
    private ImagePanel2 panel;
    /** Graphics context. */
    private final Graphics graphics;
}

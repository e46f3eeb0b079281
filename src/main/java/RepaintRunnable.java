/**
 * Class to pass to Swing thread for repaints.
 */
final class RepaintRunnable implements Runnable {
	private ColorMapImagePanel panel;

	/**
	 * Constructor points to the panel to repaint
	 * @param r the panel
	 */
	RepaintRunnable(ColorMapImagePanel r) {
		panel = r;
	}

	/**
	 * Method for passing to Swing thread (will repaint the panel)
	 */
    @Override
    public final void run() {
        // The panel is set only in the constructor and must not be null here.
        panel.repaint();
    }
}

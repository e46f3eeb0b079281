import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Hides the window passed in when it is closed */
final class WindowCloseListener extends WindowAdapter {
	private CorrelationPlotWindow window;
	WindowCloseListener(CorrelationPlotWindow theWindow) {
		super();
		window = theWindow;
	}
	
	@Override
	public final void windowClosing(WindowEvent we) {
		// Closing only hides the frame; the window object stays alive for reuse.
		window.setFrameVisible(false);
	}
}

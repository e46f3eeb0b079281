/*
 * Window listener that responds to a close request on its window by hiding the FormatMap given at
 * construction.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class HideOnCloseListener extends WindowAdapter {
	private FormatMap frame;

	HideOnCloseListener(FormatMap frame) {
		super();
		this.frame = frame;
	}

	@Override
	public final void windowClosing(WindowEvent e) {
		frame.setVisible(false);
	}
}

/*
 * Sets the contour dialog's applyRequested flag when its window is closing, the same flag the
 * Close button sets.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ContourWindowListener extends WindowAdapter {
	private ContourDialog dialog;
	ContourWindowListener(ContourDialog d) {
		super();
		dialog    = d;
	}
	@Override
	public final void windowClosing(WindowEvent e) {
		dialog.applyRequested = true;
	}
}

/*
 * Turns a window-closing event into a hideWindow call on the owning DataWindow.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseAdapter extends WindowAdapter {
	private DataWindow parent;
	WindowCloseAdapter(DataWindow parent1) { 
		super();
		this.parent = parent1; 
	}
	@Override
	public final void windowClosing(WindowEvent e) { 
		parent.hideWindow(); 
	}
}

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Closes the owning dialog when its window is closed.
final class WindowCloseListener2 extends WindowAdapter
{
	private Import1DDialog owner = null;
	/**
	 * The owner must be non-null; windowClosing calls it without checking.
	 */
	WindowCloseListener2(Import1DDialog owner){ this.owner = owner; }

	 public final void windowClosing(WindowEvent e)
	 { owner.closeWindow(); }
}

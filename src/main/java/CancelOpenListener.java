import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * listener to respond to cancel open actions
 */

final class CancelOpenListener implements ActionListener
{
	/** calling object */
	private FileDialogPanel parent;


	CancelOpenListener(FileDialogPanel p) {
		parent = p;
	}


	@Override
	public final void actionPerformed(ActionEvent e) {
		// The flag is set first so the openFiles loop stops at its next check. The session is also
		// asked to cancel the read in progress.
		parent.cancelled = true;
		parent.app.getSqData().cancel();
	}//actionPerformed

}

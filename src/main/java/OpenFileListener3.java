import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * ActionListener that starts a file open
 */
final class OpenFileListener3 implements ActionListener
{

	private FileDialogPanel parent;


/** Create listener to monitor open file button
 * @param p calling object
 */
OpenFileListener3(FileDialogPanel p) {
	parent = p;
	}

@Override
final public void actionPerformed(ActionEvent e) {
	// Nothing is opened here. applyPendingOpen does the open on the next refresh, then clears
	// openPending.
	parent.openPending = true;
	parent.openRequested = true;
	}
}

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FileCountListener implements ItemListener
{
	/** calling object */
	private FileDialogPanel parent;


	/**
	 * Create listener
	 * 
	 * @param p
	 *          calling object
	 */
	FileCountListener(FileDialogPanel p) {
		parent = p;
	}

	/**
	 * respond to selection of file count
	 * 
	 * @param e
	 *          describes item event
	 */
	@Override
	public final void itemStateChanged(ItemEvent e) {
		int n;
		// The count is the selected index plus 1. Rows are refreshed only when the count actually
		// changes, since item events also fire for deselection.
		if ((n = 1 + parent.numFilesBox.getSelectedIndex()) != parent.numFiles){
			parent.numFiles = n;
			parent.refreshRows();
		}
	}
}

/*
 * Menu action that formats the current fit parameters with the open data file's name, copies them
 * as plain text to the system clipboard and reports this in the menu bar's log.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CopyFitParamsListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	CopyFitParamsListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		StringSelection c;

		// Both false flags are passed to formatFitParameters unchanged; the file name comes from
		// the frame's data object at click time.
		c = new StringSelection(menuBar.frame.getFitPanel().formatFitParameters(false, menuBar.frame.getSqData().getFileName(), false));
		// The StringSelection serves as both the content and the clipboard owner, so no separate
		// owner object is needed.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(c, c);
		menuBar.showLog("Fit parameters copied to clipboard.");
	}
	
}

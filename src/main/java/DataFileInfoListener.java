/*
 * Menu action that shows the open data file's information in a help text window, or a placeholder
 * message when the data object returns no information.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DataFileInfoListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	DataFileInfoListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		
		String dfi = menuBar.frame.getSqData().getFileInfo();
		
		// A null result is treated as no file open; the trailing spaces in the message are part of
		// the text shown.
		if (dfi == null) {
			new HelpWindowManager(menuBar.frame).showText("Data File Information", "No file open.                      ");
		} else {
			// getFileInfo is called a second time here instead of reusing dfi, so the text shown
			// is whatever this second call returns.
			new HelpWindowManager(menuBar.frame).showText("Data File Information", menuBar.frame.getSqData().getFileInfo());
		}
	}
	
}

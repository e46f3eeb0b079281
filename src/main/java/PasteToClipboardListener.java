/*
 * Menu action that calls the frame's ftPasteToClipboard and writes the string it returns to the
 * menu bar's log.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PasteToClipboardListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	PasteToClipboardListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The log line is exactly the text ftPasteToClipboard returns; this listener adds no
		// message of its own.
		menuBar.showLog(menuBar.frame.ftPasteToClipboard());
	}
	
}

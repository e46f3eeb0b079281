/*
 * Menu action that sets the frame's import-data flag to true on every click; nothing in this
 * listener ever sets it back to false.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImportDataFlagListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	ImportDataFlagListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		menuBar.frame.setImportDataFlag(true);
	}
	
}

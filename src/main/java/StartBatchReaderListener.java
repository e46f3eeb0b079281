/*
 * Menu action that forwards each click to the frame's startBatchReader method; the listener holds
 * only its menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartBatchReaderListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	StartBatchReaderListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The frame is looked up through the menu bar when the click arrives, not cached in this
		// listener.
		menuBar.frame.startBatchReader();
	}
	
}

/*
 * Menu action that calls the frame's startBatchWriter with false; it differs from
 * StartBatchWriterListener, which passes true, only in that argument.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartBatchWriterAltListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	StartBatchWriterAltListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// false is the only input this listener supplies; what it selects is decided inside
		// startBatchWriter.
		menuBar.frame.startBatchWriter(false);
	}
	
}

/*
 * Menu action that calls the frame's startBatchWriter with true; it is the counterpart of
 * StartBatchWriterAltListener, which passes false.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class StartBatchWriterListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	StartBatchWriterListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// true is the only input this listener supplies; what it selects is decided inside
		// startBatchWriter.
		menuBar.frame.startBatchWriter(true);
	}
	
}

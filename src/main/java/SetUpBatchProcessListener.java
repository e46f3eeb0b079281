/*
 * Menu action that forwards each click to the frame's setUpBatchProcess method; the listener keeps
 * no state other than its menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SetUpBatchProcessListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	SetUpBatchProcessListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The frame is read from the menu bar at click time, so the call goes to whatever frame
		// the menu bar holds at that moment.
		menuBar.frame.setUpBatchProcess();
	}
	
}

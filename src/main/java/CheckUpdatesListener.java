/*
 * Menu action that forwards each click to the menu bar's frame by calling checkForUpdates; the
 * listener keeps no state beyond its menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CheckUpdatesListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	CheckUpdatesListener(DataFrameMenuBar menuBar) {
		// The menu bar is stored rather than its frame, so the frame is looked up again at each
		// click.
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		menuBar.frame.checkForUpdates();
	}
	
}

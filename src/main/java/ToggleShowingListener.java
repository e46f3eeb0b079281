/*
 * Menu action that calls the frame's toggleShowing, copies the menu bar's masksVisible flag onto
 * the image panel, and then calls the frame's sqReset.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleShowingListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	ToggleShowingListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		menuBar.frame.toggleShowing();
		// masksVisible is read from the menu bar after toggleShowing returns, so any change that
		// call makes to it reaches the panel.
		menuBar.frame.getImagePanel().setMasksVisible(menuBar.masksVisible);
		// sqReset runs last, after the panel's mask visibility has been updated.
		menuBar.frame.sqReset();
	}
	
}

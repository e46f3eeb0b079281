/*
 * Menu action that hands each click to the menu bar's frame by calling its editMask method; the
 * listener holds no state other than the menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EditMaskListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	EditMaskListener(DataFrameMenuBar menuBar) {
		// The frame is reached through the menu bar at each click rather than being cached in this
		// listener.
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		menuBar.frame.editMask();
	}
	
}

/*
 * Menu action that hands each click to the menu bar's frame by calling its importMask method; the
 * listener keeps no state beyond the menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ImportMaskListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	ImportMaskListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The frame is read from the menu bar when the click arrives, so it is never cached in
		// this listener.
		menuBar.frame.importMask();
	}
	
}

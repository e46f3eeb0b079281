/*
 * Menu action that hands each click to the menu bar's frame by calling its saveMask method; the
 * listener holds only the menu bar reference.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveMaskListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;
	
	
	

	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	SaveMaskListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The frame is looked up through the menu bar when the click arrives rather than being
		// stored in this listener.
		menuBar.frame.saveMask();
	}
	
}

/*
 * Menu action that lowers the image panel's magnification by one step of MagnificationTable,
 * staying at the first entry once the bottom is reached.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PreviousImageListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	PreviousImageListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond: step down one magnification level
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		ImagePanel	ip;
		int			i;
		
		ip = menuBar.frame.getImagePanel();
		i  = MagnificationTable.indexOfMagnification(ip.getMagnification());
		// Clamp at index 0: index 3 becomes 2, but index 0 stays 0.
		if (i > 0) {
			i--;
		}
		// The value is set even when the index stayed the same, so at the bottom the smallest
		// magnification is applied again.
		ip.setMagnification(MagnificationTable.getMagnification(i));
	}
	
}

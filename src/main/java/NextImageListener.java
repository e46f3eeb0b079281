/*
 * Menu action that raises the image panel's magnification by one step of MagnificationTable,
 * staying at the last entry once the top is reached.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class NextImageListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	NextImageListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond: step up one magnification level
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		ImagePanel	ip;
		int			i;
		
		ip = menuBar.frame.getImagePanel();
		i  = MagnificationTable.indexOfMagnification(ip.getMagnification());
		// Clamp at the last index: with five magnifications, index 2 becomes 3, while index 4
		// stays 4.
		if (i < MagnificationTable.magnificationCount() - 1) {
			i++;
		}
		// The magnification is set even when the index did not change, so at the top the same
		// value is simply applied again.
		ip.setMagnification(MagnificationTable.getMagnification(i));
	}
	
}

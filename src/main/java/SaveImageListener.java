/*
 * Menu action that takes the image currently held by the frame's image panel and passes it to the
 * menu bar's saveImage.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveImageListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	SaveImageListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The image is fetched at click time, so the save uses whatever the panel holds at that
		// moment.
		menuBar.saveImage(menuBar.frame.getImagePanel().getImage());
	}
	
}

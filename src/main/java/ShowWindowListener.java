/*
 * Menu action that shows the menu bar's FormatMap window, creating it on the first click and
 * reusing that same instance on later clicks.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowWindowListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	ShowWindowListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		// The window is created lazily and stored back on the menu bar, so later clicks find it
		// non-null and show the existing window.
		if (menuBar.fileFormats == null) {
			menuBar.fileFormats = new FormatMap();
		}
		// Resizing is turned off on every click, before the window is made visible.
		menuBar.fileFormats.setResizable(false);
		menuBar.fileFormats.setVisible(true);
	}
	
}

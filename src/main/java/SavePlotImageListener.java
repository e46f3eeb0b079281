/*
 * Menu action that sends the plot image panel's current image to the menu bar's saveImage, the
 * same save call SaveImageListener uses for the main image panel.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SavePlotImageListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	SavePlotImageListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {
		// The image comes from getPlotImagePanel, not getImagePanel, and is taken at the moment of
		// the click.
		menuBar.saveImage(menuBar.frame.getPlotImagePanel().getImage());
	}
	
}

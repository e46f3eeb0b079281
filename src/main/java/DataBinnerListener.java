/*
 * Menu action that brings up the frame's data binner dialog by hiding it, setting it up, showing
 * it and then marking it for recalculation.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DataBinnerListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	DataBinnerListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond to an action event
	 *-------------------------------------------------------------------- */
	@Override
	public final void actionPerformed(ActionEvent ae) {

		StatisticsDialog	d;

		d = menuBar.frame.getDataBinner();
		// The dialog is hidden before implementThisWindow(true) and shown after it, so the set-up
		// call runs while the dialog is not visible, even if it was already open.
		d.hideWindow();
		d.implementThisWindow(true);
		d.setVisible(true);
		// needsRecalc is set last, only after setVisible has returned.
		d.needsRecalc = true;
	}
	
}

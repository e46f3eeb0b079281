/*
 * Menu action that opens a help text window titled "Access Key", listing the lines returned by a
 * new RegistrationDialog's getModeStatus, with the menu bar's frame passed to HelpWindowManager.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class AccessKeyListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the "parent"
	 *-------------------------------------------------------------------- */
	private DataFrameMenuBar	menuBar;



	AccessKeyListener(DataFrameMenuBar menuBar) {
		this.menuBar = menuBar;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
   @Override
   public final void actionPerformed(ActionEvent ae) {
		// A new RegistrationDialog and HelpWindowManager are built on each click, so the status
		// lines are read anew every time.
		new HelpWindowManager(menuBar.frame).showTextLines("Access Key", new RegistrationDialog().getModeStatus(), false, 0, 0);
	}
	
}

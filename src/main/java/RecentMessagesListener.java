/*
 * Action for the Recent Messages popup item: it opens a help text window listing the popup's
 * recentMessages lines and passes along the popup's lastX and lastY values.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RecentMessagesListener implements ActionListener {

	/*--------------------------------------------------------------------
	 * Reference to the popup menu
	 *-------------------------------------------------------------------- */
	private RecentMessagesMenu	menu;



	/*--------------------------------------------------------------------
	 * Instantiate
	 *-------------------------------------------------------------------- */
	RecentMessagesListener(RecentMessagesMenu theMenu) {
		menu = theMenu;
	}



	/*--------------------------------------------------------------------
	 * Respond
	 *-------------------------------------------------------------------- */
   @Override
   public final void actionPerformed(ActionEvent ae) {
		// HelpWindowManager gets a null owner, and the lines, lastX and lastY are read from the
		// popup at click time, so changes made after construction are shown.
		new HelpWindowManager(null).showTextLines("Recent Messages", menu.recentMessages, true, menu.lastX, menu.lastY);
	}
	
}

/*
 * Popup menu that extends InfoPopupMenu with a separator and a Recent Messages item whose clicks
 * open a window listing the recentMessages array.
 */
import java.awt.Component;

import javax.swing.JMenuItem;

final class RecentMessagesMenu extends InfoPopupMenu {



	/*--------------------------------------------------------------------
	 * Instance variables
	 *-------------------------------------------------------------------- */
	String[]	recentMessages;



	/*--------------------------------------------------------------------
	 * Construct
	 *-------------------------------------------------------------------- */
	public RecentMessagesMenu(Component invoker, String theMessage, String messageSource) {

		// The superclass constructor runs first, so the base popup's contents come before the
		// separator and item added here.
		super(invoker, theMessage, messageSource);
		JMenuItem mi;
		
		addSeparator();
		mi = new JMenuItem("Recent Messages");
		add(mi);

		// recentMessages is not set in this constructor; the listener keeps this menu and reads
		// the array from it only when clicked.
		mi.addActionListener(new RecentMessagesListener(this));
	}
	
}

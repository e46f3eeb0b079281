import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/** This class implements an ActionListener for a MainTabbedPane.
 *  It provides menu actions for selecting tabs.
 */
final class TabMenuListener implements ActionListener
{
    /** The MainTabbedPane to which it belongs. */
    private MainTabbedPane tabs;

    /** Constructor.
	 *  @param tabbedPane The MainTabbedPane with which to associate this listener.
	 */
    TabMenuListener(MainTabbedPane tabbedPane)
	{
        tabs = tabbedPane;
    }

    /** Action listener method.
	 *  @param ae ActionEvent
	 */
    @Override
    public void actionPerformed(ActionEvent ae)
	{
        JMenuItem jm = (JMenuItem) ae.getSource();
        String    s  = jm.getText();
        Integer   iobj;
        // Tabs are looked up by the menu item's text, so that text must equal the name passed to
        // addTabPage().
        if ((iobj = (Integer) tabs.tabIndexByName.get(s)) == null)
		{
			return;
        }

        int o;
        if ((o = iobj.intValue()) >= 0)
		{
            tabs.setSelectedIndex(o);
            // The frame is shown in case it is hidden.
            tabs.frame.setVisible(true);
        }
    }
}

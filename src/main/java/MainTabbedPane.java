import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** <p>Title: Main Tabbed Pane</p>
 *  <p>Description: Subclass of JTabbedPane that notifies dataFrame when a tab is selected. See addTabPage() method.</p>
 */
public final class MainTabbedPane extends JTabbedPane implements MouseListener, ChangeListener
{
    /** Menu to which entries are added by addTabPage() method. */
    private JMenu  menu;
    /**
     * Next tab index. It must match the JTabbedPane index, which holds only while every tab is
     * added through addTabPage().
     */
    private int   tabCount = 0;

	/** Containing frame. */
    dataFrame frame;

    /** Constructor.
	 *  @param M The menu with which to associate the tab names.
	 *  @param FR The containing frame. This is notified so that it can
	 *         take appropriate action when a new tab is selected.
	 */
    public MainTabbedPane(JMenu M, dataFrame FR)
	{
        menu = M;
        frame = FR;
        addChangeListener(this);
        // Clicks on the frame's glass pane also report the "Main" frame as selected.
        frame.getGlassPane().addMouseListener(this);
    }

    /** Mouse click listener method. */
    @Override
    public void mouseClicked(MouseEvent E)
	{
		frame.notifyFrameSelected("Main");
	}

    /** Mouse click listener method. */
    @Override
    public void mousePressed(MouseEvent E)
	{
		frame.notifyFrameSelected("Main");
	}

    /** Mouse listener method. */
    @Override
    public void mouseReleased(MouseEvent E)
	{}

    /** Mouse listener method. */
    @Override
    public void mouseEntered(MouseEvent E)
	{}

    /** Mouse listener method. */
    @Override
    public void mouseExited(MouseEvent E)
	{}

    /** Called when tabs are switched; notifies the frame of the selected tab index. */
    @Override
    public void stateChanged(ChangeEvent E)
	{
        // getSelectedIndex() returns -1 when no tab is selected, and that value is passed on to
        // the frame unchanged.
        frame.notifyTabIndex(getSelectedIndex());
    }

    /** Convenience method to add a tab to this tabbed pane.
	 *  @param tabName The name of the tab, which will be added to the menu as well.
	 *  @param panel The GUI for the tab.
	 *  @param tip The tooltip to display when mouse is held over the tab.
     */
    public void addTabPage(String tabName, Component panel, String tip)
	{
        addTab(tabName, panel);
        setToolTipTextAt(tabCount, tip);
        // The index is captured before tabCount is incremented, so the first tab maps to 0.
        int index = tabCount;
        ShortcutMenuItem item = new ShortcutMenuItem(tabName, menu);
        // If two tabs share a name, the later tab's index replaces the earlier one, so the menu
        // item selects the last tab added.
        tabIndexByName.put(new String(tabName), new Integer(index));
        item.addActionListener(new TabMenuListener(this));
        tabCount++;
    }

    /** Mapping from tab name to Integer object giving the tab's index. */
    HashMap tabIndexByName = new HashMap();
}

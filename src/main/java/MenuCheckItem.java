import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**
 * A check-box item that adds itself to the given menu when it is built.
 */
public final class MenuCheckItem
    extends JCheckBoxMenuItem
{
    // A menu item that is also a check box, whoo-hoo!
    //

    public MenuCheckItem(String label, JMenu menu)
    {
        super(label);
        menu.add(this);
    }
}

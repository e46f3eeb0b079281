import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

//---------------------------------------------------------------------------

/**
 * Class for making popup menu with documentation link
 */
public class InfoPopupMenu extends JPopupMenu implements MouseListener {
    /**
     * Screen-relative position of the last popup, used to place the help window near it.
     */
    protected int lastX = 0, lastY = 0;

    public InfoPopupMenu(Component obj, String title, String helpFile) {
        JMenuItem menu=new JMenuItem("Info");
        add(menu);
        menu.addActionListener(new InfoLinkListener(this,title,helpFile));
        // This menu listens to the given component so it can pop up over it.
        obj.addMouseListener(this);
    }

    public void mouseClicked(MouseEvent e) {

    }

    public void mouseEntered(MouseEvent e) {

    }

    public void mouseExited(MouseEvent e) {

    }
/**
* Set menu visible on right click
*/
    public void mousePressed(MouseEvent e) {
        showPopupIfTriggered(e);
    }
/**
* Set menu visible on right click
*/
    public void mouseReleased(MouseEvent e) {
        showPopupIfTriggered(e);
    }
/**
* Set menu visible on right click
*/
    private void showPopupIfTriggered(MouseEvent e) {
        //check for null
        if (e == null) return;
        Component source = e.getComponent();
        //no source!
        if (source == null) return;
        if (e.isPopupTrigger()) {
            // The offset adds only the immediate parent's position, not that of every ancestor.
            lastX = source.getParent().getX() + source.getX() + e.getX();
            lastY = source.getParent().getY() + source.getY() + e.getY();                    
            show(source, e.getX(), e.getY());
        }       
    }
}

import java.awt.Toolkit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * JMenuItem that adds itself to a menu, optionally with a mnemonic and an
 * accelerator.
 */
public class ShortcutMenuItem extends JMenuItem {
    
    /**
     * Menu Item with mnemonic and accelerator.
     * @param s String name
     * @param acceleratorKey int should be a KeyEvent
     * @param keyModifierMask int should be from among InputEvent's defined METAs
     * @param m JMenu to which the menu is added
     */
    public ShortcutMenuItem(String s, int acceleratorKey, int keyModifierMask, JMenu m) {
        super(s);
        // The accelerator key also serves as the mnemonic, so it must be a key code usable for
        // both.
        setMnemonic(acceleratorKey);
        // The platform shortcut modifier is always included; the extra mask is added to it, so it
        // must not repeat that modifier.
        setAccelerator(KeyStroke.getKeyStroke(acceleratorKey, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()+keyModifierMask));
        m.add(this);
    }
    /**
     * MenuItem belongs to a non-accelerator menu
     * @param s String the menu item text
     * @param m JMenu containing the menuItem
     */
    public ShortcutMenuItem(String s, JMenu m) {
        super(s);
	// A null menu leaves the item unattached, for callers that add it themselves.
	if (m != null) m.add(this);
    }
}

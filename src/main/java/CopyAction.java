/*
 * Swing action that copies the given ImagePanel2's image when it fires, carrying a tooltip
 * description and a mnemonic key; ImagePanel2.initImagePanel binds it to the copy keystroke.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

final class CopyAction extends AbstractAction {
    public CopyAction(
            ImagePanel2 panel, 
            String text, 
            ImageIcon icon,
            String desc,
            Integer mnemonic) {
        super(text, null);
        this.panel = panel;
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
    }
    /**
     * Handle the key select.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        panel.copyImage();
    }
    private ImagePanel2 panel;
}

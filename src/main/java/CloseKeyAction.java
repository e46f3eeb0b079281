/*
 * Swing action that hides, without disposing, the CloseKeyFrame it is given; its name, tooltip and
 * mnemonic come from the constructor.
 */
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

final class CloseKeyAction
    extends AbstractAction
{
    // Hides the frame when the close-window key is pressed.

    private CloseKeyFrame frame;

    public CloseKeyAction(CloseKeyFrame frame,
            String text, ImageIcon icon, String desc, Integer mnemonic)
    {
        super(text, null);

        this.frame = frame;

        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
    }

    @Override
    public final void actionPerformed(ActionEvent actionEvent)
    {
        // A hidden frame keeps its contents and can be shown again with setVisible(true).
        frame.setVisible(false);
    }
}

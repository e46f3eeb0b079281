import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Called when a Format menu is selected. Selects the specific format choice.
 */
final class ChoiceMenuListener implements ActionListener {
    private FileInputPanel panel;

    /**
     * Constructs.
     */
    ChoiceMenuListener(FileInputPanel panel){ this.panel=panel;}

    /**
      * to implement ActionListener interface
      */
    final public void actionPerformed(ActionEvent e){
        String s = ((JMenuItem)e.getSource()).getText();
        panel.selectFormat(s);
        panel.frame.getSqData().setFormatName(s);
    }

}

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

final class BringAllToFrontListener implements ActionListener {
    /** Construct listener.
     * @param dF Main object
     */
    BringAllToFrontListener(dataFrame dF) {
        super();
        frame = dF;
    }

    /** Respond to bring all to front command.
     * @param e An action event (ignored)
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        frame.tabPane.setVisible(true);
        frame.tabPane.requestFocusInWindow();
        DataFrameMenuBar mb = MenuRegistry.getMainMenu();
        // allItems is cast unchecked and must hold only Components.
        for (Component comp : (LinkedList<Component>) mb.allItems) {
            // A failure on one item is swallowed so the remaining items are still shown.
            try {
                comp.setVisible(true);
                comp.requestFocusInWindow();
            } catch (Exception exc) {
                // Do nothing
            }
        }
    }

    /** Reference to main frame. */
    private dataFrame frame;
}

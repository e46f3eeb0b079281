import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class FitCloseListener
 */
final class FitCloseListener implements ActionListener {

    private CalibrationPanel panel;

    /**
     * @param panel
     */
    FitCloseListener(CalibrationPanel panel) {

        this.panel = panel;

    }  // end constructor

    /**
     * Method actionPerformed
     *
     * @param e
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Forwards the click to the panel's static close handler with true, the same call that the
        // window-closing listener makes.
        CalibrationPanel.closeFromListener(panel, true);

    }  //  end actionPerformed


}  // end class FitCloseListener

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Class FitApplyListener
 */
final class FitApplyListener implements ActionListener {

    private CalibrationPanel panel;

    /**
     * @param panel
     */
    FitApplyListener(CalibrationPanel panel) {

        this.panel = panel;

    }  // end constructor

    /**
     * Method actionPerformed
     *
     * @param e
     */
    @Override
    public final void actionPerformed(ActionEvent e) {

        // Forwards the click to the panel's static apply handler, passing true unchanged; this
        // listener holds no state of its own.
        CalibrationPanel.applyFromListener(panel, true);

    }  //  end actionPerformed


}  // end class FitApplyListener

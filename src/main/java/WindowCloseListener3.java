import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Class WindowCloseListener3
 */
final class WindowCloseListener3 extends WindowAdapter {

    private CalibrationPanel panel;

    WindowCloseListener3(CalibrationPanel panel) {

        this.panel = panel;

    }  // end constructor

    /**
     * Method windowClosing
     *
     * @param e
     */
    @Override
    public final void windowClosing(WindowEvent e) {

        // Closing the window takes the same close path as the close button, with the same true
        // flag, so both exits behave alike.
        CalibrationPanel.closeFromListener(panel, true);

    }  // end windowClosing


}  // end WindowCloseListener3

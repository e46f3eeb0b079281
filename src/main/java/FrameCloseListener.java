import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class FrameCloseListener extends WindowAdapter {

    /** Construct a listener.
     * @param  dF Main object
     */
    FrameCloseListener(dataFrame dF) {
        super();
        frame = dF;
    }

    /** Notify frame that window should be closed.
     * @param e A window event
     */
    @Override
    public final void windowClosing(WindowEvent e) {
        // The file is cleared only when confirmSaveSettings returns true; otherwise this listener
        // does nothing.
        boolean ok =
            frame.confirmSaveSettings("About to Close Window");
        if (ok) {
            frame.clearFile(true);
        }
    }

    /** Reference to main window. */
    private dataFrame frame;
}

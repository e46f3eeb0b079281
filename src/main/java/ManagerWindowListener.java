/*
 * When a help window closes, removes it from its manager's frame by title and then clears the
 * manager's frame reference. After that, the manager no longer notifies the frame about any
 * window.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ManagerWindowListener extends WindowAdapter {
    private HelpWindowManager manager;
    private final DataWindow window;

    ManagerWindowListener(HelpWindowManager owner, DataWindow win) {
        manager = owner;
        window = win;
    }

    @Override
    public final void windowClosing(WindowEvent e) {
        if ( (manager.frame != null) && (window != null)) {
            manager.frame.deleteWindow(window.getTitle(), window);
        }
        manager.frame = null;
    }

}

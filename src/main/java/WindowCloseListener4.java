import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The window's close box only marks the panel; ScaleHelper.applyChanges performs the hide.
 */
final class WindowCloseListener4 extends WindowAdapter {
    /**
     * Construct a close panel listener.
     */
    WindowCloseListener4(ScaleHelper g) {
        super();
        owner = g;
    }

    /** Mark the panel associated with this window for closing.
     * @param e A window event (ignored).
     */
    @Override
    public final void windowClosing(WindowEvent e) {
        owner.closePending = true;
    }

    /** Reference to panel to which this applies. */
    private ScaleHelper owner;
}

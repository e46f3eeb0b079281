import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * call finishEditing(false), when the window containing the mask editor is
 * closed.
 */
final class EditorCloseListener extends WindowAdapter {

    private MaskEditor editor;

    EditorCloseListener(MaskEditor e) {
	editor = e;
    }

    /**
     * Select this method to perform when the target window is closing
     * 
     * @param e
     *            a WindowEvent
     */
    public final void windowClosing(WindowEvent e) {
	// Closing the window behaves like Done without writing batch lines: masks are stored and the
	// editor is released.
	editor.finishEditing(false);
    }
} // end of class EditorCloseListener

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Only raises closePending; ScaleHelper.applyChanges hides the window and clears the flag.
 */
final class CloseListener implements ActionListener {
    /**
     * Construct a close listener.
     */
    CloseListener(ScaleHelper g) {
        super();
        owner = g;
    }

    /** Close window. 
     * @param e An action event (ignored).
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.closePending = true;
    }

    /** Reference to class to which this applies. */
    private ScaleHelper owner;

}

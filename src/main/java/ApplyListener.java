import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Only raises applyPending; ScaleHelper.applyChanges does the work and clears the flag.
 */
final class ApplyListener implements ActionListener {
    /**
     * Construct an apply listener.
     */
    ApplyListener(ScaleHelper g) {
        super();
        owner = g;
    }

    /** Apply changes.
     * @param e An action event (ignored).
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.applyPending = true;
    }

    /** Reference to panel to which this applies. */
    private ScaleHelper owner;
}

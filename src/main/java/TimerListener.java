import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TimerListener extends AbstractAction {
    /**
     * Construct a listener.
     */
    TimerListener(dataSqueeze d2d) {
        super();
    }

    /**  Run garbage collection and finalization.
     * @param e An action event
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each timer tick requests garbage collection and then finalization.
        System.gc();
        System.runFinalization();
    }
}

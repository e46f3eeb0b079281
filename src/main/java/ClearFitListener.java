/*
 * Hands each action event to the fit panel it was built with by calling its clear step with the
 * flag true; the event itself is not read.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ClearFitListener implements ActionListener {

    private FitPanel dialog;

    ClearFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Restore Environment button.
        dialog.clearFit( true );
    }
}

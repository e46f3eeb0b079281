/*
 * Forwards each action event to the fit panel's reset step with the flag true; the event's source
 * and contents are not used.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ResetFitListener implements ActionListener {

    private FitPanel dialog;

    ResetFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Construct button: builds the fitting model.
        dialog.resetFit( true );
    }
}

/*
 * Sends each action event on to the fit panel's save step with the flag true, ignoring everything
 * the event carries.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveFitListener2 implements ActionListener {

    private FitPanel dialog;

    SaveFitListener2( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Save Environment button.
        dialog.saveFit( true );
    }
}

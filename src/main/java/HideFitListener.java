/*
 * Passes each action event on to the fit panel's hide step, always with the flag true; nothing
 * from the event itself is read.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideFitListener implements ActionListener {

    private FitPanel dialog;

    HideFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Fit button: fits with these starting parameters.
        dialog.hideFit( true );
    }
}

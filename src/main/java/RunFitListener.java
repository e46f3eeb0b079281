import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Starts a fit from the fit panel.
 */
final class RunFitListener implements ActionListener {

    private FitPanel dialog;

    RunFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        dialog.runFit( true );
    }
}

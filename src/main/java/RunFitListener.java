import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Apply button of the fit panel: calculates with the current parameters.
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

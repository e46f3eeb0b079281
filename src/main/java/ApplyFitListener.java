import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyFitListener implements ActionListener {

    private FitPanel dialog;

    ApplyFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Cancel button: the controller's cancel flag stops a running fit at once.
        dialog.fitRunner.enableFit();
        dialog.applyFit( true );
    }
}

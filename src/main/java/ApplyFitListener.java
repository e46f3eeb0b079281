import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyFitListener implements ActionListener {

    private FitPanel dialog;

    ApplyFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // The fit is re-enabled before applying, so the apply step can use it.
        dialog.fitRunner.enableFit();
        dialog.applyFit( true );
    }
}

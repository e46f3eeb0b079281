import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowFitListener implements ActionListener {

    private FitPanel dialog;

    ShowFitListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

   @Override
   public final void actionPerformed( final ActionEvent evt ) {

        // Reset button: guesses starting values from the plot.
        dialog.showFit( true );
    }
}

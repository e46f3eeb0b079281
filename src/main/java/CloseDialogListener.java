/*
 * Closes the fit panel's warning dialog when an action fires by first removing all of its
 * components and then disposing the window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseDialogListener implements ActionListener {

    private FitPanel dialog;

    CloseDialogListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        dialog.warningDialog.removeAll();
        dialog.warningDialog.dispose();
    }
}

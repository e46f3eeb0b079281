import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrialDialogCloseListener implements ActionListener {

    private RegistrationDialog dlg;

    TrialDialogCloseListener(RegistrationDialog dlg1) {
        dlg=dlg1;
    }

    /**
    * Marks the trial expired and closes the dialog
    */
    public final void actionPerformed(ActionEvent ev) {
        // The expired flag is set before the window is torn down.
        RegistrationDialog.setExpired( true);
        dlg.window.removeAll();
        dlg.window.dispose();
   }
}

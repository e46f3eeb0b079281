import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrialDialogCloseListener implements ActionListener {

    private RegistrationDialog dlg;

    TrialDialogCloseListener(RegistrationDialog dlg1) {
        dlg=dlg1;
    }

    /**
    * Records the user agreement as accepted and closes the agreement dialog
    */
    public final void actionPerformed(ActionEvent ev) {
        // The agreement flag is set before the window is torn down.
        RegistrationDialog.setExpired( true);
        dlg.agreementDialog.removeAll();
        dlg.agreementDialog.dispose();
   }
}

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
* Action listener for close in expiration dialog
*/

final class CloseDialogListener2 implements ActionListener {
    
    private RegistrationDialog dlg;

    /**
    * Constructor for Listener
    */
     CloseDialogListener2(RegistrationDialog dlg1) {
         dlg=dlg1;
     }

   /**
   * Close dialog
   */
	public final void actionPerformed(ActionEvent e) {
		// Closes only the warning dialog.
		dlg.versionDialog.dispose();
	}
}

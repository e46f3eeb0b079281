/*
 * Closes the agreement dialog of the given RegistrationDialog when an action fires, removing its
 * components before disposing the window.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DisposeDialogListener implements ActionListener {

	private RegistrationDialog dlg;

	DisposeDialogListener(RegistrationDialog dlg1)	{
		dlg = dlg1;
	}

   /**
   * Close dialogs
   */
	public final void actionPerformed(ActionEvent e)	{
		dlg.agreementDialog.removeAll();
		dlg.agreementDialog.dispose();
	}
}

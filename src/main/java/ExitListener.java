/*
 * Marks the registration as expired through RegistrationDialog's static setter, then ends the JVM.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

	ExitListener(RegistrationDialog dlg) {

     }

	public final void actionPerformed(ActionEvent e) {
    	RegistrationDialog.setExpired( true);
		System.exit(0);
	}
}

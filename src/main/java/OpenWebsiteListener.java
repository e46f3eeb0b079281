import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenWebsiteListener implements ActionListener {

    private RegistrationDialog dlg;

    OpenWebsiteListener(RegistrationDialog dlg1) {
        dlg=dlg1;

    }

   /**
   * Opens the website and closes the new-version dialog
   */
    public final void actionPerformed(ActionEvent e){
        //Launch browsers
        String url="http://vendor.example";
	    BrowserLaunch.openURL(url);
	    // Only the new-version dialog is closed; the application keeps running.
	    dlg.newVersionDialog.dispose();

    }
 }

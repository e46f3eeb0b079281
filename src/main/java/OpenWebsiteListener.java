import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenWebsiteListener implements ActionListener {

    private RegistrationDialog dlg;

    OpenWebsiteListener(RegistrationDialog dlg1) {
        dlg=dlg1;

    }

   /**
   * Opens the website and closes the trial dialog
   */
    public final void actionPerformed(ActionEvent e){
        //Launch browsers
        String url="http://vendor.example";
	    BrowserLaunch.openURL(url);
	    // Only the trial dialog is closed; the application keeps running.
	    dlg.trialDialog.dispose();

    }
 }

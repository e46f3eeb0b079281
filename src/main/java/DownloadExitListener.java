import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DownloadExitListener implements ActionListener {

	DownloadExitListener(RegistrationDialog dlg) {

    }

   /**
   * Handler for download button: opens the download page and exits
   */
    public final void actionPerformed(ActionEvent e) {
        //Launch browsers
        String url="http://vendor.example/download.html";
	    // The pause gives the browser time to start before the process exits.
	    BrowserLaunch.openURL(url);
	    try {
        	Thread.sleep(5000);
    	}
    	catch(InterruptedException ex){};
        // Ends the whole application.
        System.exit(0);

    }
}

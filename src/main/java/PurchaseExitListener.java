import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PurchaseExitListener implements ActionListener {

	PurchaseExitListener(RegistrationDialog dlg) {

    }

   /**
   * Handler for purchase button: opens the purchase page and exits
   */
    public final void actionPerformed(ActionEvent e) {
        //Launch browsers
        String url="http://vendor.example/purchase.html";
	    // The pause gives the browser time to start before the process exits.
	    BrowserLaunch.openURL(url);
	    try {
        	Thread.sleep(5000);
    	}
    	catch(InterruptedException ex){};
        // Ends the whole application, not just this dialog.
        System.exit(0);

    }
}

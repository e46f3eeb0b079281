import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

final class Trial30DaysListener implements ActionListener {
    private RegistrationDialog dlg;

    Trial30DaysListener(RegistrationDialog dlg1) {
        dlg=dlg1;
    }

    /**
    * Postpones the new-version reminder to 30 days from today and closes the dialog
    */
    public final void actionPerformed(ActionEvent ev){
        // Expiry is stored in whole days since the epoch; day 20000 gives 20030.
        RegistrationDialog.versionCheckTime =Calendar.getInstance().getTime().getTime() /(24*60*60*1000)+30L;
        dlg.newVersionDialog.dispose();
    }
}

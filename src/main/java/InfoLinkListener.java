/*
 * Opens a bundled HTML help page when the popup's Info item is chosen. The page is found on the
 * classpath under /resources/html/ plus the stored file name. It is handed to a new
 * HelpWindowManager together with the title and the popup's last click position.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//---------------------------------------------------------------------------

/**
* Action listener for Documentation in popup menu
*/
final class InfoLinkListener implements ActionListener {
    private InfoPopupMenu dlg;
    private final String title;
    private final String helpFile;

    InfoLinkListener(InfoPopupMenu popup, String proposedTitle, String fileName) {
        dlg=popup;
        title=proposedTitle;
        helpFile=fileName;
    }

    public final void actionPerformed(ActionEvent e) {
            HelpWindowManager simpleBrowser= new HelpWindowManager(null);
            simpleBrowser.showPageAt(title,this.getClass().getResource("/resources/html/"+helpFile),true,dlg.lastX,dlg.lastY,true);
    }
}

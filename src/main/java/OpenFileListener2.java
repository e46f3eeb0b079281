/*
 * Opens a single file through the frame's file dialog, browsing with its first row.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OpenFileListener2 implements ActionListener {
    private DataFrameMenuBar menu;

    OpenFileListener2(DataFrameMenuBar menu) {
        this.menu = menu;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        FileDialogPanel diag = menu.frame.getFileDiag();
        menu.frame.setFileDialogVisible(true);
        diag.rows[0].browseForFile();
        // Both flags are set only when the browse reports a successful load; otherwise nothing is
        // queued.
        if (diag.rows[0].lastLoadOk) {
            diag.openPending = true;
            diag.openRequested = true;
        }
    }
}

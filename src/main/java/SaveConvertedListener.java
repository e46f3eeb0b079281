/*
 * Menu action that, when data is loaded, asks for a path with a "_converted.tif" suffix, saves the
 * data as TIFF there and logs the message saveAsTiff returns. Without data it logs "No file open".
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the open data as a converted TIFF file.
 */

final class SaveConvertedListener implements ActionListener {
    private DataFrameMenuBar owner;

    SaveConvertedListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        DataFrameMenuBar mb = this.owner;
        String msg = "No file open";
        WaxsSession sqData = this.owner.frame.getSqData();
        FileDialogHelper sqFile = this.owner.frame.getSqFile();
        if (sqData.isDataReady()) {
            // This message is logged only when the dialog returns false.
            msg = "]]]Save failed";
            if (sqFile.saveFileSimple( "Saving Data...", null, sqData.getFileName(), "_converted.tif" )) {
                msg = sqData.saveAsTiff( sqFile.getSelectedFilePath() );
            }
        }
        mb.showLog( msg );
    }
}

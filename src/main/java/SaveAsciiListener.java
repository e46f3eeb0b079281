/*
 * Menu action that prepares saving the open data as delimited text. It checks that data is ready
 * and that the exporter accepts its size. It estimates the file size and shows a save dialog that
 * holds this estimate and a delimiter chooser. When the user confirms, the chosen path and
 * delimiter name go into the exporter and also into the session's lastCommand and lastLog. The
 * frame's save-as-ASCII flag is set afterwards in every case, even when nothing was chosen.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Saves the open data as a delimited text file.
 */

final class SaveAsciiListener implements ActionListener {
    private DataFrameMenuBar owner;

    SaveAsciiListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        WaxsSession sqData = this.owner.frame.getSqData();
        FileDialogHelper sqFile = this.owner.frame.getSqFile();
        
        if ( sqFile != null && sqData.isDataReady()) {
            DataExporter exportWorker = sqData.createInfoWriter();
            // These are cleared first, so a failed or cancelled attempt leaves them null instead
            // of holding an earlier choice.
            sqData.lastCommand = null;
            sqData.lastLog = null;
            FileDialogHelper outpaths = sqFile;
            DataExporter ziWriter = exportWorker;
            boolean result = true;
            if (!ziWriter.sqData.isDataReady()) {
                result = false;
            } else if (!ziWriter.checkSize()) {
                result = false;
            } else {
            	final SafeLog log = new SafeLog();
            	double logSize = SafeLog.safeLog10( 0.75 * (double) ziWriter.size );
                // estimated characters per value, used for the file size estimate
                int fdigits = (int) ( ( 2.0 * ( logSize + 1.0 ) ) + ziWriter.settings.averageLog10() + 7.0 );
                // Example: size 1000 gives log10(750) ≈ 2.875. With averageLog10 of 1, fdigits =
                // (int)(7.75 + 1 + 7) = 15, and the estimate is 15 × 1000 × 1000 = 15,000,000,
                // shown as 15 MB.
                double sizeEstimate = fdigits * ziWriter.size * ziWriter.size;
                String tag = " MB";
                // Above 1e9 the estimate is shown in decimal gigabytes, otherwise in decimal
                // megabytes.
                if (sizeEstimate > 1.0E9) {
                    tag = " GB";
                    sizeEstimate /= 1.0E9;
                } else {
                    sizeEstimate /= 1000000.0;
                }
                DelimiterChooser delimChooser = new DelimiterChooser();
                JPanel buttonPanel = new JPanel();
                buttonPanel.setLayout( new GridLayout( 2, 1 ) );
                JPanel sizePanel = new JPanel();
                sizePanel.setLayout( new GridLayout( 2, 1 ) );
                sizePanel.add( new StyledLabel( " Est. File Size" ) );
                sizePanel.add( new StyledLabel( " = " + new NumberFormatter( 0 ).format( sizeEstimate ) + tag ) );
                buttonPanel.add( sizePanel );
                // cachedLabel is static, so the delimiter picked last time is preselected here.
                buttonPanel.add( delimChooser.buildPanel( DataExporter.cachedLabel ) );
                if (!outpaths.saveFileSimple( "Saving Data...", buttonPanel, ziWriter.sqData.getFileName(), "_ascii.txt" )) {
                    result = false;
                } else {
                    ziWriter.lastLabel = new String( outpaths.getSelectedFilePath() );
                    DataExporter.cachedLabel = delimChooser.getDelimiterName();
                    result = true;
                }
            }
            if (result) {
                DataExporter dw = exportWorker;
                sqData.lastCommand = exportWorker.lastLabel;
                sqData.lastLog = DataExporter.cachedLabel;
            }
        }
        // This is reached even when no data was ready or the dialog was cancelled.
        this.owner.frame.setSaveDataAsAsciiFlag( true );
    }
    
}

/*
 * Menu action that saves the plotted data as delimited text. With no plot data loaded it logs a
 * notice. Otherwise it shows a save dialog holding the delimiter panel and exports to the chosen
 * path with the current delimiter name. It logs either the export's message or the dialog's error
 * message.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the plotted data as a text file.
 */

final class SavePlotTextListener implements ActionListener {
    private DataFrameMenuBar owner;

    SavePlotTextListener( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
    	DataFrameMenuBar mb = this.owner;
    	PlotPanel2 plotImagePanel = this.owner.frame.getPlotImagePanel();
        FileDialogHelper sqFile = this.owner.frame.getSqFile();
        String suffix = this.owner.frame.getPlotImagePanel().getDataSource();

        String showLog;

        if (!plotImagePanel.dataLoaded) {
            showLog = "No data loaded!";
        } else {
            ExportOptions exportOptions = plotImagePanel.getExporter();
            // The delimiter name is read again at export time, after the dialog has closed, so the
            // export uses the setting as it stands then.
            if (!sqFile.saveFileSimple( "Saving Plot...", 
            		ExportOptions.exporter.buildPanel( ExportOptions.exporter.getDelimiterName() ), 
            		suffix, 
            		"_plot.txt" )) {
                showLog = sqFile.errorMessage;
            } else {
                showLog = exportOptions.exportData( sqFile.getSelectedFilePath(), ExportOptions.exporter.getDelimiterName() );
            }
        }
        
        mb.showLog( showLog );
    }
}

/*
 * Menu action that has the plot image panel save its image through a dialog and logs the message
 * it returns. The dialog uses the session's file helper, the panel's data source as the base name
 * and "_plot" as the suffix. The true flag and the "SAVEPLOTIMAGE" tag are passed on as given.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the plot image.
 */

final class SavePlotImageListener2 implements ActionListener {
    private DataFrameMenuBar owner;

    SavePlotImageListener2( DataFrameMenuBar mb ) {
        this.owner = mb;
    }

    @Override
    public final void actionPerformed( ActionEvent ae ) {
        DataFrameMenuBar mb = this.owner;
        PlotPanel2 plotImagePanel = this.owner.frame.getPlotImagePanel();
        FileDialogHelper sqFile = this.owner.frame.getSqFile();
        String dataSource = this.owner.frame.getPlotImagePanel().getDataSource();
        mb.showLog( plotImagePanel.saveImageWithDialog( sqFile, 
        		dataSource, 
        		true, 
        		"_plot", 
        		"SAVEPLOTIMAGE" ) );
    }
}

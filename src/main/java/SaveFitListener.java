/*
 * Saves fit parameters to a text file, with the option to append to an existing one.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveFitListener implements ActionListener {
  private DataFrameMenuBar menu;

  SaveFitListener(DataFrameMenuBar menu) {
    this.menu = menu;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
	String message;
    FileDialogHelper dialog = menu.frame.getSqFile();
    FitPanel curData = menu.frame.getFitPanel();
    String directory = menu.frame.getPlotImagePanel().getDataSource();
	// The dialog gets the fit panel's layout panel and append checkbox as extra controls, the
	// plot's data source as directory and "_fit.txt" as suffix; on failure its error message is
	// logged instead.
	if (!dialog.appendToFile("Saving Fit Parameters", curData.fileLayoutPanel,
			curData.appendCheckBox, directory, "_fit.txt")) {
		message = dialog.errorMessage;      
	} else {
 	    message = curData.saveFitParameters(dialog.getSelectedFilePath(),
    				directory);
	}
    menu.showLog(message);
  }
}

/*
 * Exports plot data: a save dialog is shown with extra format and anode choices from the static
 * boxes in ExportOptions, then the chosen path, format name and anode go to the plot's exporter.
 * Every outcome ends as a message in the frame's log, including no data, a cancelled or failed
 * dialog, and the exporter's own result.
 */
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

final class ExportPlotListener implements ActionListener {
  private DataFrameMenuBar menu;

  ExportPlotListener(DataFrameMenuBar menu) {
    this.menu = menu;
  }

  @Override
  public final void actionPerformed(ActionEvent e) { // Export plot data to disk
    String message;
    FileDialogHelper dialog = menu.frame.getSqFile();
    PlotPanel2 curData = menu.frame.getPlotImagePanel();
    String directory = menu.frame.getPlotImagePanel().getDataSource();
	if (!curData.dataLoaded) {
		message = "No data loaded!";
	}
    else {	
    	ExportOptions exp = curData.getExporter();
	// Side panel for the save dialog: a ten-row grid with labelled format and anode boxes and a
	// spacer label.
	JPanel bottomLeft = new JPanel();
	bottomLeft.setLayout(new GridLayout(10, 1));
	bottomLeft.add(new StyledLabel("     Format",
				 "Choose from list of common dat file formats"));
	bottomLeft.add(ExportOptions.formatBox);
	bottomLeft.add(new StyledLabel("     Anode",
				 "Some formats (such as cpi) expect to know " +
				 "the name of the anode type, e.g. Au"));
	bottomLeft.add(ExportOptions.anodeBox);
	bottomLeft.add(
		       new StyledLabel("          "));	
	exp.itemListener = new ExportFormatListener(exp, dialog, directory);
	ExportOptions.formatBox.addItemListener(exp.itemListener);
	// The default extension is taken from formatExtensions at the box's selected index, so
	// formatExtensions and formatNames must stay parallel to the box's entries.
	if (!dialog.saveFileSimple("Exporting Plot...",
				   bottomLeft, directory, ExportOptions.formatExtensions[
							   ExportOptions.formatBox.getSelectedIndex()])) {
	    message = dialog.errorMessage;
		// The listener is removed on both outcomes, because each export adds a new one to the
		// shared static box and they would otherwise pile up.
		ExportOptions.formatBox.
			removeItemListener(exp.itemListener);
	} else {
	ExportOptions.formatBox.
	    removeItemListener(exp.itemListener);
	ExportOptions.selectedFormat =
		ExportOptions.formatNames[ExportOptions.formatBox.
		                getSelectedIndex()];
    message =
    		exp.exportPlot(dialog.getSelectedFilePath(),
				       ExportOptions.formatNames[ExportOptions.formatBox.
							  getSelectedIndex()],
				       (String)ExportOptions.anodeBox.
				       getItemAt(ExportOptions.anodeBox.
						 getSelectedIndex()));
	}
      }
    menu.showLog(message);
  }
}

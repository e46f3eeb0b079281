/*
 * Saves the dataset statistics held by the frame's data binner, using the frame's file dialog
 * helper, and logs the returned message.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveStatisticsListener implements ActionListener {
  private DataFrameMenuBar menu;

  SaveStatisticsListener(DataFrameMenuBar menu) {
    this.menu = menu;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
      String message = menu.frame.getDataBinner().saveStatistics(
              menu.frame.getSqFile());
    menu.showLog(message);
  }
}

/*
 * Saves the plot's calculated diffraction lines, giving the plot panel the frame's file dialog
 * helper and the current data file name, then logs the returned message.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveDiffractionListener implements ActionListener {
  private DataFrameMenuBar menu;

  SaveDiffractionListener(DataFrameMenuBar menu) {
    this.menu = menu;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
      String message = menu.frame.getPlotImagePanel().saveLines(
              menu.frame.getSqFile(), menu.frame.getSqData().getFileName());
    menu.showLog(message);
  }
}

/*
 * Saves the frame's movie through its movie controller and logs the message it returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveMovieListener implements ActionListener {
  private DataFrameMenuBar menu;

  SaveMovieListener(DataFrameMenuBar menu) {
    this.menu = menu;
  }

  @Override
  public final void actionPerformed(ActionEvent e) { // Save a movie file to disk
    String message = menu.frame.getMovieController().saveMovie(-1, null);
    menu.showLog(message);
  }
}

/*
 * Menu action for quitting without saving. It sets the "Use_Defaults" preference to true, calls
 * saveWindowPositions(false), and then quits with handleQuit(false), in that order.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QuitWithoutSavingListener
  implements ActionListener
{

  QuitWithoutSavingListener(DataFrameMenuBar dataframemenubar1)
  {
    menuBar = dataframemenubar1;
  }

  @Override
  public final void actionPerformed(ActionEvent e1) {

    RegistrationDialog registrationdialog = new RegistrationDialog();

    RegistrationDialog.preferences.putBoolean("Use_Defaults", true);
    registrationdialog.saveWindowPositions(false);
    menuBar.frame.handleQuit(false);
  }

  private DataFrameMenuBar menuBar;
}

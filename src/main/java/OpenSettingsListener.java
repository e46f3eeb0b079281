import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the registration dialog on the frame.
 */
final class OpenSettingsListener
  implements ActionListener
{

  OpenSettingsListener(DataFrameMenuBar dataframemenubar1)
  {
    menuBar = dataframemenubar1;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    // The new instance is unused; show is static.
    RegistrationDialog registrationdialog = new RegistrationDialog();
    RegistrationDialog.show(menuBar.frame);
  }

  private DataFrameMenuBar menuBar;
}

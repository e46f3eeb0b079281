import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Saves the current settings to the preferences store.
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
    // The new instance is unused; savePreferences is static.
    RegistrationDialog registrationdialog = new RegistrationDialog();
    RegistrationDialog.savePreferences(menuBar.frame);
  }

  private DataFrameMenuBar menuBar;
}

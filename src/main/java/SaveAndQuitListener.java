/*
 * Menu action that quits through the frame with handleQuit(true).
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class SaveAndQuitListener
  implements ActionListener
{

  SaveAndQuitListener(DataFrameMenuBar dataframemenubar1)
  {
    menuBar = dataframemenubar1;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {

    menuBar.frame.handleQuit(true);

  }

  private DataFrameMenuBar menuBar;
}

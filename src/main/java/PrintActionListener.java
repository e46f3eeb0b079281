/*
 * Menu action that asks the menu bar's frame to print the page, passing null and 0.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class PrintActionListener
  implements ActionListener
{

  PrintActionListener(DataFrameMenuBar dataframemenubar1)
  {
    menuBar = dataframemenubar1;
  }

  @Override
  public final void actionPerformed(ActionEvent e) {
    menuBar.frame.printThePage(null,0);
  }

  private DataFrameMenuBar menuBar;
}

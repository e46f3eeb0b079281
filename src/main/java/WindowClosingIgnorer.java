/*
 * Window listener whose windowClosing does nothing; the given progress dialog is not kept.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowClosingIgnorer
  extends WindowAdapter
{

  WindowClosingIgnorer(ProgressDialog progressdialog)
  {
  }

  @Override
  public final void windowClosing(WindowEvent windowevent)
  {
    return;
  }
}

/*
 * Sets confirmed but not finished, then disposes the dialog, so the promptParameters loop runs
 * again and asks for more files.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MoreFilesListener implements ActionListener
{
  private BatchProcessor processor;
  private final GridDialog dialog;

  MoreFilesListener(BatchProcessor process, GridDialog diag)
  {
    processor = process;
    dialog = diag;
  }

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
    processor.confirmed = true;
    dialog.removeAll();
    dialog.dispose();		
	}
}

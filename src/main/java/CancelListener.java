/*
 * Cancel handler for the batch confirmation dialog: it clears confirmed, then empties and disposes
 * the modal dialog, so promptParameters logs the cancel and returns.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CancelListener implements ActionListener
{
  private BatchProcessor processor;
  private final GridDialog dialog;

  CancelListener(BatchProcessor process, GridDialog diag)
  {
    processor = process;
    dialog = diag;
  }

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
    processor.confirmed = false;
    dialog.removeAll();
    dialog.dispose();		
	}
}

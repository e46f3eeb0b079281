/*
 * Sets both confirmed and finished before disposing the dialog; promptParameters then stops
 * looping unless no file is selected, in which case it asks again.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class OkListener implements ActionListener
{
  private BatchProcessor processor;
  private final GridDialog dialog;

  OkListener(BatchProcessor process, GridDialog diag)
  {
    processor = process;
    dialog = diag;
  }

	@Override
	public final void actionPerformed(ActionEvent evt)
	{
    processor.confirmed = true;
    processor.finished = true;
    dialog.removeAll();
    dialog.dispose();		
	}
}

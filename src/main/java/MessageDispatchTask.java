/**
 * Runnable that hands a FileDialogHelper to PlotPanel's accessor when run.
 */
final class MessageDispatchTask implements Runnable
{

	private PlotPanel target;
	private final FileDialogHelper message;

	MessageDispatchTask(PlotPanel panel, FileDialogHelper helper)
	{
		this.target = panel;
		this.message = helper;
	}

	@Override
	public final void run()
	{
		PlotPanel.access$000(this.target, this.message);
	}
}

/**
 * Runnable that hands a FileDialogHelper to PlotPanel.startReduce when run.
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
		this.target.startReduce(this.message);
	}
}

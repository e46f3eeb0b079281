/**
 * Runnable that calls updateUI on its plot panel.
 */
final class UiRefreshTask implements Runnable
{

	private PlotPanel target;

	UiRefreshTask(PlotPanel panel)
	{
		this.target = panel;
	}

	@Override
	public final void run()
	{
		this.target.updateUI();
	}
}

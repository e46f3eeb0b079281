/**
 * Runnable that asks a plot panel to repaint itself.
 */
final class RepaintTask implements Runnable
{

	private PlotPanel2 canvas;

	RepaintTask(PlotPanel2 panel)
	{
		this.canvas = panel;
	}

	@Override
	public final void run()
	{
		this.canvas.repaint();
	}
}

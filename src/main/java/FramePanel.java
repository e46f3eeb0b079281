/**
 * Base of the wizard windows: a log panel that keeps its dataFrame as owner. The owner link has
 * its own name because SqWizard uses frame for the DataWindow it shows itself in.
 */
public abstract class FramePanel extends LogWindowBase
{
	protected dataFrame owner;

	@Override
	public void showLog(String message) {
		// Messages are dropped while no owner has been set.
		if (owner != null) {
			owner.showLog(message);
		}
	}

	@Override
	public void showRedLog(String message) {
		if (owner != null) {
			owner.showRedLog(message);
		}
	}
}

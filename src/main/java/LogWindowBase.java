/**
 * Abstract grid panel holding a data frame and lifecycle flags; finalize runs cleanup, and showLog
 * and showRedLog forward to the frame only when it is set.
 */
public abstract class LogWindowBase extends GridPanel
{
	protected dataFrame frame;
	protected boolean notified = false;
	protected boolean disposed = false;
	protected boolean cleaned = false;

	abstract void notifyParent();

	abstract void cleanup();

	@Override
	protected void finalize() {
		this.cleanup();
	}

	public void showLog(String message) {
		if (this.frame != null) {
			this.frame.showLog(message);
		}

	}

	public void showRedLog(String message) {
		if (this.frame != null) {
			this.frame.showRedLog(message);
		}

	}
}

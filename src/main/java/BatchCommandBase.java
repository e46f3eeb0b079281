/**
* batch function base class needing a reference to the parent dataFrame, redirects
* communications with dataFrame
*/
public abstract class BatchCommandBase {
	protected dataFrame frame;
	protected ProgressDialog progressDialog = null;
	protected boolean batchRunning = false;
	
	public void showLog (String message) {
		if (null != frame)
			frame.showLog (message);
	}
	
	
	public void showRedLog (String message) {
		if (null != frame)
			frame.showRedLog (message);
	}
	
	protected final void prepareBatch () {
		ImagePanel imagePanel = frame.getImagePanel ();
		imagePanel.setInteractive (false);
		frame.getCalibPanel ().hideManualPanel ();
		frame.setRunningBatchMode (true);
	}
	
	/**
	 * The slow message always prints. The reset only runs when needClean is set, and it needs
	 * progressDialog to be non-null.
	 */
	protected final void finishBatch (boolean slowPrint,
		String slowThing, boolean needClean) {
		if (slowPrint) showRedLogSlowly (slowThing);
		if (!needClean) return;
		frame.setRunningBatchMode (false);
		frame.getImagePanel ().setInteractive (true);
		ProgressDialog dialog = progressDialog;
		RegistrationDialog regDialog = new RegistrationDialog ();
		regDialog.setActive (true);
		dialog.removeMouseListener ();
		dialog.hideWindow ();
		dialog.messageArea = null;
		dialog.abortButton = null;
		dialog.progressBar = null;
		progressDialog = null;
	}
	
	
	public void showRedLogSlowly (String it) {
		showRedLog (it);
		try {
			// Blocks the calling thread for 4 seconds so the message can be read; an interrupt
			// just ends the wait early.
			Thread.sleep (4000L);
		} catch (InterruptedException e) {}
	}
	
	
	
	public void showLogSlowly (String it) {
		showLog (it);
		try {
			Thread.sleep (4000L);
		} catch (InterruptedException e) {}
	}
	
	
	abstract void cleanup ();
	
	@Override
	protected void finalize () {
		cleanup ();
	}
}

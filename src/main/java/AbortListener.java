import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Action listener that responds to the "Abort Current Action" button. */
final class AbortListener implements ActionListener {
	/** Panel to which this button belongs. */
	private CalibrationToolsPanel panel;
	/** Create an AbortListener object for the given panel. */
	AbortListener(final CalibrationToolsPanel panel) {
		this.panel = panel;
	}
	/** Respond to a button click. */
	@Override
	public final void actionPerformed(final ActionEvent event) {
        // Stops the image Fourier transform directly, then flags any other running task to stop.
        this.panel.frame.abortImageFt();
        final dataFrame frame = this.panel.frame;
        final WaxsSession sqData = this.panel.frame.getSqData();
        // Sets a flag the running task is expected to poll; nothing is interrupted here.
        if(sqData.processor != null) sqData.processor.aborted = true;
        // The "]]]" prefix makes the log show this message on red and pause for one second.
        frame.showLog("]]]Action Aborted");
	}
}//end AbortListener class

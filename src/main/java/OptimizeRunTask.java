/**
 * Runs the optimization of the wizard in the background,
 * then refreshes its results and redraws the image
 */
final class OptimizeRunTask extends BackgroundTask {
	private OptimizeParametersWizard wizard;

	OptimizeRunTask(OptimizeParametersWizard wizard) {
		super();
		this.wizard = wizard;
	}

	@Override
	public final Object compute() {
		// Any exception returns an empty string instead of "done", and the refresh and redraw are
		// skipped.
		try {
			wizard.optimizer.optimize();
			wizard.resultsPanel.refresh(true);
			wizard.viewer.getImagePanel().redraw();
		} catch (Exception e) {
			return "";
		}
		return "done";
	}
}

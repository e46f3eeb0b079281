/**
 * Replaces any open import dialog with a new one built from these settings, then closes it.
 */
final class AnalysisTask implements Runnable
{
	private PlotPanel owner;

	private final String label;
	private final String tooltip;
	private final String helpText;
	private final boolean withOptionOne;
	private final boolean withOptionTwo;
	private final boolean withOptionThree;
	private final int width;
	private final int height;

	AnalysisTask(PlotPanel panel, String label, String tooltip, String helpText, boolean withOptionOne, boolean withOptionTwo, boolean withOptionThree, int width, int height)
	{
		this.owner = panel;
		this.label = label;
		this.tooltip = tooltip;
		this.helpText = helpText;
		this.withOptionOne = withOptionOne;
		this.withOptionTwo = withOptionTwo;
		this.withOptionThree = withOptionThree;
		this.width = width;
		this.height = height;
	}

	@Override
	public final void run()
	{
		if (this.owner.advancedWindow != null) {
			this.owner.advancedWindow.closeWindow();
		}

		// The dialog is closed and cleared right after construction, so advancedWindow is always
		// null when run ends. Any effect must come from the constructor itself.
		this.owner.advancedWindow = new Import1DDialog(this.owner.frame,
				this.label, this.tooltip, this.helpText,
				this.withOptionOne, this.withOptionTwo,
				this.withOptionThree, this.width, this.height);
		this.owner.advancedWindow.closeWindow();
		this.owner.advancedWindow = null;
	}
}

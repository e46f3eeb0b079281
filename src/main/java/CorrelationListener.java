/*
 * Shows the owning panel's correlation plot window each time its button fires.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CorrelationListener implements ActionListener
{

	private FitParameterPanel owner;

	CorrelationListener(FitParameterPanel panel)
	{
		this.owner = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		owner.correlations.setFrameVisible(true);
	}
}

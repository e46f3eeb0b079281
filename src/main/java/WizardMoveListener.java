import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** This class is a ComponentAdapter for moving the wizard. */
final class WizardMoveListener extends ComponentAdapter
{
    private SqWizard wizard;

    /** Constructor.
	 *  @param w The SqWizard module upon which this listener will act.
	 */
    WizardMoveListener(SqWizard w)
    {
        wizard = w;
    }

    /** Keep track of the wizard's location. */
    @Override
    public void componentMoved(ComponentEvent E)
    {
        // Saves the wizard's screen position in the frame each time the window moves.
        wizard.owner.setWizardFrameLocation(wizard.frame.getLocation());
    }
}

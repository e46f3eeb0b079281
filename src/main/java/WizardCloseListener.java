import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** This class is an implementation of WindowAdapter to respond to close event
 *  in the SqWizard.
 */
final class WizardCloseListener extends WindowAdapter
{
    private SqWizard wizard;

    /** Constructor.
	 *  @param w The SqWizard.
	 */
    WizardCloseListener(SqWizard w)
    {
        wizard = w;
    }

    /** Flags that the wizard window is closing. */
    @Override
    public void windowClosing(WindowEvent E)
    {
		// Only sets a flag, which the wizard checks to close itself.
		wizard.cancelRequested = true;
    }
}

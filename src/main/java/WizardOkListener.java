import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** This class implements an ActionListener that sets the wizard's OK flag. */
final class WizardOkListener implements ActionListener
{
    private SqWizard wizard;

    /** Constructor.
	 *  @param w The SqWizard associated with this ActionListener.
	 */
    WizardOkListener(SqWizard w)
    {
        wizard = w;
    }

    /** Sets the wizard's OK flag. */
    @Override
    public void actionPerformed(ActionEvent E)
    {
        // Only sets a flag, which the wizard checks to find out that OK was pressed.
        wizard.backRequested = true;
    }
}

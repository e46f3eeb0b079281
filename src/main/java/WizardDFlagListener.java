import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Sets the wizard's D flag when an action fires.
 *
 */
final class WizardDFlagListener implements ActionListener {

    /** The SQWizard to act on. */
    private SqWizard        wizard;

    /**
     * Creates the listener.
     *
     * @param wizard the wizard to act on.
     */
    WizardDFlagListener(final SqWizard wizard) {
        this.wizard = wizard;
    }

    // ---------------------------------------------------------------------
    // I M P L E M E N T A T I O N
    // ---------------------------------------------------------------------

    /**
     * Sets the D flag to true.
     *
     * @param event The approving event.
     * @see ActionListener#actionPerformed(ActionEvent)
     */
    @Override
    public final void actionPerformed(final ActionEvent event) {
        // Only ever sets the flag to true; nothing here clears it, so the wizard has to reset it
        // itself.
        wizard.finishRequested = true;
    }
}

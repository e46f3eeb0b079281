import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Restores the saved fit parameters when an action is performed.
 */
final class RestoreParamListener implements ActionListener {

    private FitParameterPanel fitManager;

    RestoreParamListener( FitParameterPanel InstPanel ) {
        
        fitManager = InstPanel;
    }

    @Override
    public final void actionPerformed( ActionEvent evt ) {

        // Reverts the model to its last backup; whether the display refreshes depends on the
        // model.
        fitManager.model.restoreParameter();
    }

}

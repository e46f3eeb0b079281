/*
 * On each action, flips the fit panel's use-Q check box and then empties and disposes the panel's
 * warning dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ToggleCloseListener implements ActionListener {

    private FitPanel dialog;

    ToggleCloseListener( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed( final ActionEvent evt ) {

        // Inverts the current state, so each press switches it to the other value.
        dialog.useQCheckBox.setSelected( !dialog.useQCheckBox.isSelected() );
        dialog.warningDialog.removeAll();
        dialog.warningDialog.dispose();
    }

}

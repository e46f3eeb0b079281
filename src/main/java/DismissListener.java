import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the shared parameter dialog without applying any value.
 */
final class DismissListener implements ActionListener
{
  /**
    Create a new listener.
    * @param  owner  The controlling <code>ParameterDialog</code> (not used).
   */
   DismissListener (final ParameterDialog owner)
   {
   } // constructor

  /**
   Close the dialog.
   * @param  actionEvent  Mouse click.
   */
   @Override
   public final void actionPerformed (final ActionEvent actionEvent)
   {
     // The dialog is emptied and then disposed, in the same order as the other dialog listeners.
     ParameterDialog.dialog.removeAll ();
     ParameterDialog.dialog.dispose ();
   } // actionPerformed
} // class DismissListener

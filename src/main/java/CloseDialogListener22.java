import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the shared parameter dialog without applying any value.
 */
final class CloseDialogListener22 implements ActionListener
{

  /**
    Create a new listener.
    * @param  owner  The controlling <code>ParameterDialog</code> (not used).
   */
   CloseDialogListener22 (final ParameterDialog owner)
   {
   } //constructor

  /**
   Close the dialog.
   * @param  actionEvent  Mouse click.
   */
   @Override
   public final void actionPerformed (final ActionEvent actionEvent)
   {
     ParameterDialog.dialog.removeAll ();
     ParameterDialog.dialog.dispose ();
   } //actionPerformed
} //class CloseDialogListener22

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener needs the owner for its frame, because quitting goes through the main frame rather
 * than just the dialog.
 */
final class QuitListener implements ActionListener
{

  /**
    Create a new listener. The listener must know the controlling dialog.
    * @param  owner  The controlling <code>ParameterDialog</code>.
   */
   QuitListener (final ParameterDialog owner)
   {
     this.owner = owner;
   } // constructor
   
   private ParameterDialog owner;

  /**
   Quit the program through the main frame.
   * @param  actionEvent  Mouse click.
   */
   @Override
   public final void actionPerformed (final ActionEvent actionEvent)
   {
     // Hands the quit to the main frame with false as the argument, instead of only closing the
     // dialog.
     owner.frame.handleQuit(false);
   } // actionPerformed
} // class QuitListener

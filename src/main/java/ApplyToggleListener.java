/*
 * Sets the session's WAXS mode from a radio option's selected state, then closes the shared
 * parameter dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyToggleListener implements ActionListener
{
  private final RadioOption option;
  private ParameterDialog owner;

  ApplyToggleListener (final ParameterDialog owner, final RadioOption option)
  {
    this.owner = owner;
    this.option = option;
  } // constructor

  @Override
  public final void actionPerformed (final ActionEvent actionEvent)
  {
    // Selected turns WAXS mode on; unselected turns it off.
    owner.frame.getSqData().setWaxsMode (option.isSelected());
    ParameterDialog.dialog.removeAll ();
    ParameterDialog.dialog.dispose ();
  } // actionPerformed
} // class ApplyToggleListener

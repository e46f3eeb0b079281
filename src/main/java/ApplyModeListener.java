/*
 * Stores the number typed into the parameter dialog as either a diagonal diameter or a diagonal,
 * chosen by a radio button, then closes the shared dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyModeListener implements ActionListener
{
  private final FormattedNumberField field;
  private ParameterDialog owner;

  ApplyModeListener (final ParameterDialog owner, final FormattedNumberField field)
  {
    this.owner = owner;
    this.field = field;
  } //constructor

  @Override
  public final void actionPerformed (final ActionEvent actionEvent)
  {
     // The owner's sameRadio decides which setter is called. Both calls pass 20 as the fallback to
     // getDoubleOr.
     if (owner.sameRadio.isSelected ())
        owner.frame.getSqData().setDiagonalDiameter (field.getDoubleOr (20));
     else
        owner.frame.getSqData().setDiagonal (field.getDoubleOr (20));
     ParameterDialog.dialog.removeAll ();
     ParameterDialog.dialog.dispose ();
  } //actionPerformed
} //class ApplyModeListener

/*
 * Stores the number typed into the parameter dialog as the session's camera length, then closes
 * the shared static dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyPercentListener implements ActionListener
{
  private final FormattedNumberField field;
  private ParameterDialog owner;

  ApplyPercentListener (final ParameterDialog owner, final FormattedNumberField field)
  {
    this.owner = owner;
    this.field = field;
  } //constructor

  @Override
  public final void actionPerformed (final ActionEvent actionEvent)
  {
    // 100 is the fallback passed to getDoubleOr when reading the field.
    owner.frame.getSqData().setCameraLength (field.getDoubleOr (100));
    ParameterDialog.dialog.removeAll ();
    ParameterDialog.dialog.dispose ();
  } //actionPerformed
} //class ApplyPercentListener

/*
 * Takes the pixel size typed into the parameter dialog and stores it in the session. It records in
 * the owner whether the value was accepted, then closes the shared static dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ApplyDistanceListener implements ActionListener
{
  private ParameterDialog owner;
  private final FormattedNumberField field;

  ApplyDistanceListener (final ParameterDialog owner, final FormattedNumberField field)
  {
    this.owner = owner;
    this.field = field;
  } //constructor

  @Override
  public final void actionPerformed (final ActionEvent actionEvent)
  {
    double pixelSize = field.getDoubleOr (-1.0);
    // Only a positive value is stored. Zero, a negative value, or the -1.0 passed as the fallback
    // all leave the pixel size unchanged and clear the owner's changed flag.
    if (pixelSize > 0.0) {
       owner.frame.getSqData().setPixelSize (pixelSize);
       owner.changed = true;
    }
    else
       owner.changed = false;
    // setSaturated always receives the same flag, so a rejected entry passes false.
    owner.frame.getSqData().setSaturated (owner.changed);
    ParameterDialog.dialog.removeAll ();
    ParameterDialog.dialog.dispose ();
  } //actionPerformed
} //class ApplyDistanceListener

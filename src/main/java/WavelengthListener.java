/*
 * Stores the wavelength typed into the parameter dialog in the session, then closes the shared
 * static dialog.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class WavelengthListener implements ActionListener
{
  private final FormattedNumberField field;
  private ParameterDialog owner;

  WavelengthListener (final ParameterDialog owner, final FormattedNumberField field)
  {
    this.owner = owner;
    this.field = field;
  } //constructor

  @Override
  public final void actionPerformed (final ActionEvent actionEvent)
  {
    // The fallback 1.541838 is the copper K-alpha weighted-mean value listed in the wavelength
    // help panel.
    owner.frame.getSqData().setLambda (field.getDoubleOr (1.541838));
    ParameterDialog.dialog.removeAll ();
    ParameterDialog.dialog.dispose ();
  } //actionPerformed
} //class WavelengthListener

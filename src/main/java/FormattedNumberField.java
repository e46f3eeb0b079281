/**
 *   A simple field for showing numbers
 */

public class FormattedNumberField extends FontSwitchTextField
{
  /**
   * Replaced, not adjusted, by setPrecision; setValue and both getters depend on it, so initialize
   * builds it before the first setValue.
   */
  NumberFormatter  format;

  public FormattedNumberField(double v0, int prec, String tip, 
     String sizeText, boolean isEditable)
  {
    super(tip, sizeText, null, isEditable);
    initialize(v0, prec);
  }

  public FormattedNumberField(double v0, int prec, String tip, 
     String sizeText)
  {
    super(tip, sizeText, null, true);
    initialize(v0, prec);
  }

  public FormattedNumberField(double v0, int prec, String tip)
  {
    super(tip, null, null, true);
    initialize(v0, prec);
  }

  private void initialize(double v0, int prec) 
  {
    format = new NumberFormatter(prec);
    setValue(v0); 
  }

  /*
   * set precision
   */
  public final void setPrecision(int pr)
  {
    // Only later formatting uses the new precision; the text already shown is left as is, and any
    // exponent range set by useScientificNotation is lost.
    format = new NumberFormatter(pr);
  }


  /*
   * double getDoubleOr(double value)
   */
  public final double getDoubleOr(double dflt)
  {
    double val;
    String text = getText();

    try
    {
      // Null or empty text returns dflt, but text the formatter cannot parse returns 0 from
      // parseNumber rather than dflt.
      if (text == null) val = dflt;
      else if (text.isEmpty()) val = dflt;
      else val =  format.parseNumber(text);
    }
    catch(NumberFormatException | NullPointerException e) { val = dflt; }

    return val;
  }

  /*
   * int getIntOr(int value)
   */
  public final int getIntOr(int dflt)
  {
    // Text is trimmed, then read as a whole number: "3.7" gives 3 and unparseable text gives 0.
    try {return format.parseInteger(getText().trim());}
    catch (NumberFormatException ignored) { return dflt; }
  }

  /*
   * set value
   */
  public final void setValue(double val)
  {
    setText(format.format(val));
  }

  public final void setDoubleValue(double val) { setValue(val); }

  public final double getDoubleValue(double dflt) { return getDoubleOr(dflt); }

  public final double getValue(double dflt) { return getDoubleOr(dflt); }

  public final int getIntValue(int dflt) { return getIntOr(dflt); }

  public final void showField() { setVisible(true); }

  public final void hideField() { setVisible(false); }

  /*
   * show every value other than 0 and 1 in E notation
   */
  public final void useScientificNotation()
  {
    // The value is read before the format changes, then rewritten: with precision 2, 250 becomes
    // 2.50E2 because its log10 of 2.4 exceeds the new maximum of 0. A precision of 0 never
    // switches to E notation.
    double val = getDoubleOr(0.0);
    format.setExponentRange(0, 0);
    setValue(val);
  }

}

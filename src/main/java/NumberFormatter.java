/*
 * Formats doubles in the user's locale with a fixed number of decimals, switching to
 * mantissa-E-exponent form when the value's log10 falls outside a settable range, and parses such
 * text back. A places count of 0 uses one whole-number format for everything.
 */
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 *   A simple class for controlling formats of numbers
 */

public final class NumberFormatter 
{
  /*
   *  numbers
   */
  private NumberFormat numberFormat;
  private NumberFormat exponentFormat;
  private boolean	 integerOnly = false;

  /**
   * By default values whose log10 lies from -1 to 3 stay plain, e.g. 999 stays plain while 1500
   * and 0.05 switch to E form.
   */
  private double   maxExponent = 3;
  private double   minExponent = -1;

  /*
   *  lg(e) = 0.434294482;
   */

  public NumberFormatter(int places)
  {
    LocaleManager lm = new LocaleManager();
    Locale loc = lm.getCurrentLocale();

    configure(loc, places);
  }

  public NumberFormatter(Locale loc, int places, double minExp, double maxExp)
  {
    configure(loc, places);
    setExponentRange(minExp, maxExp);
  }

  private void configure(Locale loc, int places)
  {
    exponentFormat = NumberFormat.getNumberInstance(loc);
    exponentFormat.setMinimumFractionDigits(0);
    exponentFormat.setMaximumFractionDigits(0);
    exponentFormat.setGroupingUsed(false);

    if(places == 0) 
    {
      integerOnly = true;
      // The two formats are one object here, so format returns early and never adds an exponent.
      numberFormat = exponentFormat;
    }
    else
    {
      numberFormat = NumberFormat.getNumberInstance(loc);
      numberFormat.setMinimumFractionDigits(places);
      numberFormat.setMaximumFractionDigits(places);
      numberFormat.setGroupingUsed(false);
    }
  }

  /* setExponentRange */
  public final void setExponentRange(double min, double max)
  {
    minExponent = min;
    maxExponent = max;
  }

  /*
   *  format
   */
  public final String format(double value)
  {
    if(integerOnly) return numberFormat.format(value);
    
    double aval = Math.abs(value);
    double logValue = 0;
    if(value != 0.)
    try
    {
      // 0.434294482 is log10(e), so this is log10 of the magnitude; 0 keeps logValue 0 and is
      // shown plain.
      logValue = 0.434294482 * Math.log(aval);
    }
    catch (ArithmeticException e) { }

    // floor keeps the mantissa from 1 to below 10: 0.05 has log -1.30, exponent -2, and with 2
    // places prints 5.00E-2.
    double expo = Math.floor(logValue);

    if((logValue > maxExponent) || (logValue < minExponent))
      return (numberFormat.format(value / Math.pow(10, expo)) + 
	 "E" + exponentFormat.format(expo));

    return numberFormat.format(value);
  }

  /*
   *  parse
   */  
  public final double parseNumber(String str)
  {
    double dval = 0;
    try
    {
      // Parsing stops at the first character that is not part of a number, and text with no number
      // at its start gives 0.
      dval = numberFormat.parse(str.trim().toUpperCase()).doubleValue();
    }
    catch (ParseException ignored) {}
    return dval;
  }

  public final int parseInteger(String str)
  {
    int ival = 0;
    try
    {
      // Not trimmed; the parsed value is truncated, so "7.9" gives 7.
      ival = numberFormat.parse(str).intValue();
    }
    catch (ParseException ignored) {}
    return ival;
  }
}

/**
This class can be extended by any class that
can accept basic numeric valuation for any name.
*/
public  abstract class NumericSetting extends LogWindowBase
{
  /**
   * Assign a numeric value to the setting with this name.
   */
  public abstract void setNumeric (String name, double value);
} // public abstract class NumericSetting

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

  /**
   * Assign an integer value to the setting with this name.
   */
  public void setInteger (String name, int value) { setNumeric (name, value); }

  /**
   * Blank gutter cell for layouts.
   */
  protected static StyledLabel createFiller () { return createSpacer (); }
} // public abstract class NumericSetting

/**
 * Formatted numeric text field with support for placeholder text.
 *
 * <p>Extends {@link FormattedNumberField} to display "-----" for values that are not positive.
 */
final class ValueField extends FormattedNumberField
{
   /**
    * Shown for any non-positive value; read back as -1.0E30, or " -1" in formatted text.
    */
   private String emptyText = "-----";

   public ValueField(String name)
   {
      super(-1.0E30, 4, name, "10.0000E-03");
      setValue2(-1.0E30);
   }

   public final void setValue2(double val)
   {
      if(val > 0)
         setValue(val);
      else
         setText(emptyText);
   }

   public final double toggleEditMode()
   {
      final String txt = getText();
      // Placeholder text maps back to the -1.0E30 sentinel instead of being parsed.
      if(txt.equals(emptyText))
         return -1.0E30;
      return getDoubleOr(-1.0E30);
   }

   /** The value shown, or -1.0E30 for the placeholder (as toggleEditMode). */
   public final double getValue()
   {
      return toggleEditMode();
   }

   public final String getBatchText()
   {
      final String txt = getText();
      if(txt.equals(emptyText))
         return " -1";
      return " " + txt;
   }
}

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

/**
The RadioOption class is a styled JRadioButton that
also links the supplied tooltip text to the button
 and establishes standard fonts.
*/
public final class RadioOption extends JRadioButton
{
   public RadioOption (String text, String tooltip, boolean selected, ButtonGroup bg)
   {
     // The button adds itself to the group, so the group always allows only one selected option.
     super (text, selected);
     super.setToolTipText (tooltip);
     super.setFont (FontSet.plainFontMedium);
     bg.add (this);   
   }
} // public final class RadioOption extends JRadioButton

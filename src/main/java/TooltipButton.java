/*
 * Swing button with text, a tooltip and a font. The font defaults to the shared small plain font
 * when none is given, and both constructors finish through initButton.
 */
import java.awt.Font;

import javax.swing.JButton;

/// Button with tooltip and optional custom font
public final class TooltipButton extends JButton {
    public TooltipButton(String text, String toolTip) {
        super(text);
        initButton(toolTip, FontSet.plainFontSmall);
    }
    
    public TooltipButton(String text, String toolTip, Font font) {
        super(text);
        initButton(toolTip, font);
    }
    
    private void initButton(String toolTip, Font font) {
        setToolTipText(toolTip);
        setFont(font);
    }
}

import java.awt.Font;

import javax.swing.JLabel;

/// Label with standard medium plain font and optional tooltip
public final class StyledLabel extends JLabel {
    /**
     * Uses the standard medium plain font and sets a tooltip.
     */
    public StyledLabel(String text, String toolTip) {
        super(text);
        setFont(FontSet.plainFontMedium);
        setToolTipText(toolTip);
    }

    public StyledLabel(String text) {
        super(text);
        setFont(FontSet.plainFontMedium);
    }
    
    /// Label with custom font only
    public StyledLabel(String text, Font font) {
        super(text);
        setFont(font);
    }
}

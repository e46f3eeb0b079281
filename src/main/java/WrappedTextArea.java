import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JTextArea;

/**
 * Text area with a fixed width and word wrapping.
 */
final class WrappedTextArea extends JTextArea {

    /** Make a wrapped text area 280 wide and widthChars high **/
    public WrappedTextArea(
        String text, int width, int widthChars, Font desiredFont) {
        setText(text);
        // The height is taken from widthChars in pixels; the width argument is ignored and the
        // width is always 280.
        final Dimension desiredSize = new Dimension(280, widthChars);
        setMinimumSize(desiredSize);
        setPreferredSize(desiredSize);
        setFont(desiredFont);
        setLineWrap(true);
        setWrapStyleWord(true);
    }
}

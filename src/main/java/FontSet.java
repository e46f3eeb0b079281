import java.awt.Font;

import javax.swing.JComboBox;

/**
 * This class contains data and logic to create sets of fonts
 */
public final class FontSet {

    public static Font plainFontSmall = createFont(Font.PLAIN, 10);
    public static Font plainFontMedium = createFont(Font.PLAIN, 12);
    public static Font plainFontLarge;
    public static Font plainFontTiny;
    public static Font italicFontMedium;
    public static Font italicFontSmall;
    public static Font italicFontTiny;
    public static Font boldFontMedium;
    /** Fixed-width font, for text laid out in columns. */
    public static Font fixedFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);

    static {

        // The result is discarded; boldFontMedium is created again below.
        createFont(Font.BOLD, 12);
        plainFontLarge = createFont(Font.PLAIN, 16);
        
        plainFontTiny = createFont(Font.PLAIN, 8);
        italicFontMedium = createFont(Font.ITALIC, 12);
        italicFontSmall = createFont(Font.ITALIC, 10);
        italicFontTiny = createFont(Font.ITALIC, 8);
        
        boldFontMedium = createFont(Font.BOLD, 12);
    }

    /**
     * Creates a LucidaGrande font of the desired style and size.
     * @param style One of Font.BOLD, Font.PLAIN or Font.ITALIC
     * @param size point value of the font.
     */
    public static Font createFont( final int style, final int size ) {

        // The combo box font name is gathered, but only the first option is ever used. If that
        // family is not installed, the platform substitutes a default font.
        final JComboBox cb = new JComboBox();
        
        final Font fa = cb.getFont();
        final String faName = fa.getFontName();
       
        final String[] options = {"LucidaGrande", "Arial", "Monospaced", faName};

        final Font ret = new Font(options[0], style, size);
        return ret;
    }
}

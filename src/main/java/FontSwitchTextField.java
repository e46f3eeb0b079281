import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JTextField;

/**
 * Text field that shows the default font while editable and the compact, italic font while
 * read-only.
 */
public class FontSwitchTextField extends JTextField
{
	private Font defaultFont = FontSet.plainFontSmall;
	private Font compactFont = FontSet.italicFontSmall;
	private Font currentFont;
	private boolean editable = true;

    /** Constructs a FontSwitchTextField with the given contents.
		This field is always made editable.

		@param s Contents of this field.
		@param tt Tooltip to be displayed when the mouse is hovering
			   in this field.
		@param fDisplay Text used to size this field; if null, the
			   current contents are used.
		@param f The font to use for this component. If null, the default
			      font, FontSet.plainFontSmall, will be used.
		@param editable Ignored.
	 */
    public FontSwitchTextField(String s, String tt, String fDisplay,
							   Font f, boolean editable)
    {
        super(s);

        // The editable argument is ignored here; this constructor always makes the field editable.
        initialize(tt, fDisplay, f, true);
    }

    /** Constructs a FontSwitchTextField set to the given tooltip and the appropriate size
		for the given display string.

		@param tt Tooltip to be displayed when the mouse is hovering
			   in this field.
		@param fDisplay Text used to size this field; if null, the
			   current contents are used.
		@param f The font to use for this component. If null, the default
			      font, FontSet.plainFontSmall, will be used.
		@param editable true iff this field is editable.
	 */
    public FontSwitchTextField(String tt, String fDisplay, Font f, boolean editable)
    {
        super();

        initialize(tt, fDisplay, f, editable);
    }

	/** Initializes this field.

		@param tt Tooltip to be displayed when the mouse is hovering
			   in this field.
		@param fDisplay Text used to size this field; if null, the
			   current contents are used.
		@param f The font to use for this component. If null, the default
			      font, FontSet.plainFontSmall, will be used.
		@param editable true iff this field is editable.
	 */
    private void initialize(String tt, String fDisplay, Font f, boolean editable)
    {
        setHorizontalAlignment(JTextField.LEADING);

        if (f != null)
		{
			currentFont = f;
		}
		else
		{
			currentFont = defaultFont;
		}

        setFont(currentFont);
        setToolTipText(tt);
        // The width is measured with the default font even when f is another font, so a larger f
        // can make the text overflow the field. The 10 pixels added to each side is padding.
        FontMetrics m = getFontMetrics(defaultFont);
        int w;
        if (fDisplay != null)
		{
			w = m.stringWidth(fDisplay);
		}
        else
		{
			w = m.stringWidth(getText());
		}

		Dimension d = new Dimension(w + 10, m.getHeight() + 10);

        setMinimumSize(d);
        setPreferredSize(d);

		this.editable = editable;
        setEditable(this.editable);
    }

    public final void shrinkFont()
    {
		defaultFont = FontSet.plainFontTiny;
		compactFont = FontSet.italicFontTiny;
		// Reapplies the font for the current state so the new size shows at once.
		toggleEditMode();
	}

	public final void enlargeFont()
    {
		defaultFont = FontSet.plainFontMedium;
		compactFont = FontSet.italicFontMedium;
		toggleEditMode();
	}

    /** Reapplies the font that matches the current editable state. */
    private void toggleEditMode()
    {
		if (isEditable())
		{
			// setEditFont() and setReadFont() also set the editable state, so toggling keeps the
			// field's mode and changes only the font.
			setEditFont();
		}
		else
		{
			setReadFont();
		}
	}

    /** Sets the font to default for writing and sets editable. */
    public final void setEditFont()
    {
		currentFont = defaultFont;
		setFont(defaultFont);
		setEditable(true);
	}

    /** Sets the font to compact format for displaying readonly values. */
    public final void setReadFont()
    {
		currentFont = compactFont;
		setFont(compactFont);
		setEditable(false);
	}

    public final void enableEditing() { setEditFont(); }

    public final void enableInput() { setEditFont(); }

    public final void activate() { setEditFont(); }

    public final void disableEditing() { setReadFont(); }

    public final void disableInput() { setReadFont(); }

    public final void deactivate() { setReadFont(); }

    public final void setReadOnly() { setReadFont(); }

    /** Switches to the compact fonts before the field is shown. */
    public final void prepare() { shrinkFont(); }
}

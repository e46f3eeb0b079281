import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 
 * <b>FileInputPanel.java</b>
 * <p>Helper holding the components used to enter filename and file format with
 * a user friendly interface.</p><br>
 * 
 *
 */
final class FileInputPanel implements ActionListener
{
	/**
	 *  font used for the labels and fields
	 */
	private static Font labelFont = FontSet.plainFontSmall;

	/**
	 *  offset before scaling
	 */
	FormattedNumberField offsetField;

	/**
	 *  scale factor
	 */
	FormattedNumberField scaleField;

	/**
	 * Image index within the file; -1 adds all images in the file.
	 */
	FormattedNumberField imageIndexField;

	/**
	 *  frame
	 */
	dataFrame frame;

	/**
	 *  text field to hold name of data file
	 */
	FontSwitchTextField fnameBox;
	/**
	 *  button to browse for file
	 */
	TooltipButton browse;
	/**
	 *  ComboBox used to select format type of file
	 */
	private static ValueComboBox typeComboBox;
	/**
	 * Menu produced by getFormatMenu
	 * 
	 */
	private static JMenu formatMenu;
	/**
	 * Panel displayed when browse button is pressed.
	 * ie. a format chooser combobox above a filechooser.
	 */
	private static JPanel FilePanel;
	//  possible file input formats, keyed by name
	private Map formModels;

	// enabled
	private boolean isEnabled = false;

	/**
	 *  Constructor creating the file input components
	 * 
	 * @param _fmain
	 *            frame of datapanel
	 * @param formatModels
	 *            map of file input formats keyed by name
	 */
	public FileInputPanel (dataFrame _fmain, Map formatModels)
	{
		frame = _fmain;
		formModels = formatModels;
		// margins
		Insets in = new Insets(0, 0, 0, 0);
		// offset field
		offsetField = new FormattedNumberField(0.0d, 3, "Add this value to each pixel on readin", "50.00");
		offsetField.setMargin(in);
		offsetField.setFont(labelFont);
		offsetField.setMaximumSize(offsetField.getMinimumSize());
		// scale
		scaleField = new FormattedNumberField(1.0, 3, "Multiply pixel by this value", "1.000");
		scaleField.setFont(labelFont);
		scaleField.setMargin(in);

		// index
		imageIndexField = new FormattedNumberField(-1.0d, 0, "Use this image (-1 to add all in file)", "-99");
		imageIndexField.setFont(labelFont);
		imageIndexField.setMargin(in);

		// The second argument is a sample used to size the field.
		fnameBox = new FontSwitchTextField ("Enter name of file here", "/Directory/Subdirectory/Name/xxxxxxx/",
			labelFont, true);
		fnameBox.setFont(labelFont);
		fnameBox.setMargin(in);
		fnameBox.setHorizontalAlignment(JTextField.TRAILING);
		browse = new TooltipButton ("Browse", "Browse File System to find File", labelFont);
		browse.addActionListener(this);
		// create formatMenu if necessary
		if (formatMenu == null)
		{
			formatMenu = new JMenu ("Set Datafile Type");
			// The TreeMap copy lists the format names in sorted key order; keys must be Strings
			// for the cast below.
			Iterator it=new TreeMap(formModels).keySet().iterator();
			while (it.hasNext())
			{
				JMenuItem mi = new JMenuItem((String)it.next());
				formatMenu.add(mi);
				mi.addActionListener(new ChoiceMenuListener(this));
			}
		}
	}

	/*******************************************************
	 * 
	 * Methods below show ComboBox for choosing data file format
	 * 
	 ********************************************************/
	
	/**
	 * build the format chooser panel if needed and select 'startFile' in it
	 * 
	 */
	public final void showFormatPanel(String startFile)
	{
		// The panel and combo box are static and built once, so formats passed to later instances
		// are ignored.
		if (FilePanel == null)
		{
			typeComboBox = new ValueComboBox();
			typeComboBox.setPrototypeDisplayValue("File_format_type_here");
			Iterator it=new TreeMap(formModels).keySet().iterator();
			while (it.hasNext()) typeComboBox.addItem(it.next());
			// Shows every format without scrolling.
			typeComboBox.setMaxVisibleRows(formModels.size());
			// add format choice combo box
			FilePanel = new JPanel();
			FilePanel.setLayout(new GridLayout(10, 1));
			FilePanel.add(new StyledLabel("  Datafile type        ", labelFont));
			FilePanel.add(typeComboBox);
		}
		// The combo box is passed the current file path and chooses the item equal to it,
		// otherwise the last item.
		if (startFile != null) selectFormat(startFile);
	}

	/**
	 * get menu that selects file format
	 * 
	 */
	public static JMenu getFormatMenu()
	{
		return formatMenu;
	}

	/**
	 * get name of selected data format to load
	 * 
	 */
	public static String getSelectedFormat()
	{
		// Throws NullPointerException if showFormatPanel has not yet run.
		return (String)typeComboBox.getSelectedItem();
	}

	/**
	 * select data format to load
	 *
	 * @param format - String giving name of format
	 */
	public static void selectFormat(String format)
	{
		boolean found = false;
		for (int i = 0; i < typeComboBox.getItemCount(); i++)
		{
			// Every matching item is selected in turn, so with duplicates the last match wins.
			if (typeComboBox.getItemAt(i).equals(format))
			{
				typeComboBox.setSelectedIndex(i);
				found = true;
			}
		}
		// fall back to the last format if not found
		if (!found) typeComboBox.setSelectedIndex(typeComboBox.getItemCount()-1);
	}

	/******************************************************
	 * 
	 * Accessor functions call appropriate filetype methods
	 * 
	 *************************************************/
	/**
	 * get filename from the name field
	 * 
	 */
	public final String getFileName()
	{
	    // Text is read through the selection, so this call leaves the whole field selected.
	    fnameBox.selectAll();
	    return fnameBox.getSelectedText();
	}

	/**
	 * send new filename to the name field, does not check if file can be opened
	 *
	 * @param newFilename
	 */
	public final void setFileName(String newFilename)
	{
	    fnameBox.selectAll();
	    fnameBox.setText(newFilename);
	}

	/**
	 * File IO parameter, added to data after load
	 * 
	 */
	public final double getOffset()
	{
		// Falls back to 0 when the field does not hold a number.
		return offsetField.getDoubleOr(0.0);
	}

	/**
	 * set the offset added to map
	 *
	 * @param newOffset
	 */
	public final void setOffset(double newOffset)
	{
		offsetField.setValue(newOffset);
	}

	/**
	 * File IO parameter, scale parameter is multiplied by data after load
	 * 
	 */
	public final double getScale()
	{
		// Falls back to 1 when the field does not hold a number.
		return scaleField.getDoubleOr(1.0);
	}

	/**
	 * set the multiplicative factor on map
	 *
	 * @param newScale
	 */
	public final void setScale(double newScale)
	{
		scaleField.setValue(newScale);
	}

	public final void setImageIndex(int newIdx)
	{
		imageIndexField.setValue(newIdx);
	}

	public final void setFileNameBackground(Color c)
	{
		fnameBox.setBackground(c);
	}

	/*****************************************
	 * action listener
	 ****************************************/
	/**
	 * Browse button
	 *
	 * @param evt
	 *            event - opens the file browse panel
	 */
	@Override
	public final void actionPerformed (ActionEvent evt)
	{
		browseForFile();
	}

	/**
	 * open file browse panel to choose a new file.  Input filepath to fnameBox
	 * if successful.
	 */
	boolean lastLoadOk = true;

	public final void browseForFile()
	{
		// Browsing is ignored until setEditingEnabled(true) has been called.
		if (!isEnabled) return;
		// display format selector panel
		showFormatPanel(frame.getSqData().getFormatName());
		FileDialogHelper fh;
		if ((fh = frame.getSqFile()).openFile("Select data file and format", FilePanel))
		{
			fnameBox.selectAll();
			fnameBox.replaceSelection(fh.getSelectedFilePath());
			lastLoadOk = true;
		}
		else
		{
			// Only this path sets lastLoadOk false; the field keeps its earlier text.
			frame.showRedLog(fh.errorMessage);
			lastLoadOk = false;
		}
	}

	public final void setEditingEnabled(boolean b)
	{
		if (b)
		{
			offsetField.enableInput(); scaleField.enableInput(); imageIndexField.enableInput();
		}
		else
		{
			offsetField.disableInput(); scaleField.disableInput(); imageIndexField.disableInput();
		}
		fnameBox.setEditable(b);
		isEnabled = b;
	}

	/*****************************************
	 * Cleanup and finalization methods to hadle dispose
	 ****************************************/
	/**
	 * Cleanup method
	 * 
	 */
	private boolean disposed = false;

	public final void dispose ()
	{
	    // The disposed flag makes repeated calls, including from finalize, do nothing.
	    if (disposed) return;
	    disposed = true;
	    frame = null;
	    formModels = null;
	}

	/**
	 * finalization method
	 * 
	 */
	@Override
	protected final void finalize()
	{
	    dispose();
	}
}

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;

/**
 * MaskEditor manages editing the mask layers.
 */
public class MaskEditor implements ActionListener, MouseListener,
		MouseMotionListener {

    private String fileContents; // used by readFile and importMasks

    private TooltipButton doneButton;

    private TooltipButton applyButton;

    private TooltipButton cancelButton;

    protected ImageOverlay[] masks = null;

    private ImageOverlay[] savedMasks;

    protected dataFrame frame;

    private ValueComboBox maskTypeBox;

    protected WaxsSession sqData;

    private PointSetShape maskDragger;

    private boolean dragging = false;

    boolean changed = false; // tracks changed parameters.

    private DataWindow editorFrame;

    protected int parsedCount = 0; // for parsing saved mask files

    private GridPanel mainPanel;

    private GridPanel newMaskPanel;

    private GridPanel buttonPanel;

    /**
     * Sets the ImageOverlay[] masks to the default values: masks[0] --
     * ImageOverlay.createMinXMask() masks[1] -- ImageOverlay.createMinYMask()
     * masks[2] -- ImageOverlay.createMaxXMask() masks[3] --
     * ImageOverlay.createMaxYMask()
     */
    public final ImageOverlay[] createDefaultMasks(WaxsSession sqData) {

	// Exactly four default masks are built; importMasks and parseMaskLine treat the first
	// masks.length entries as these defaults and match file lines against their kinds.
	this.masks = new ImageOverlay[4];
	// Ellipse and rectangle start at (-1, -1) and polygon and freehand at (size, size), so each
	// default starts on a point just outside the raster.
	final Point2D.Double pointA = new Point2D.Double(-1, -1);
	final int size = sqData.getSize();
	final Point2D.Double pointB = new Point2D.Double(size, size);
	this.masks[0] = ImageOverlay.createMinXMask();
	this.masks[0].initPoints(pointA, pointA, false, size);
	this.masks[1] = ImageOverlay.createMinYMask();
	this.masks[1].initPoints(pointA, pointA, false, size);
	this.masks[2] = ImageOverlay.createMaxXMask();
	this.masks[2].initPoints(pointB, pointB, false, size);
	this.masks[3] = ImageOverlay.createMaxYMask();
	this.masks[3].initPoints(pointB, pointB, false, size);
	return this.masks;
    }

    /**
     * Resets masks array to the savedMasks
     */
    private void resetMasks() {
	// With no snapshot, Cancel keeps the current masks as they are.
	if (this.savedMasks == null) {
	    return;
	}
	if (this.savedMasks.length <= 0) {
	    return;
	}
	// Copies are restored rather than the saved array itself, so a later cancel can still revert
	// to the same snapshot.
	this.masks = new ImageOverlay[this.savedMasks.length];
	for (int i = 0; i < this.savedMasks.length; i++) {
	    this.masks[i] = this.savedMasks[i].copy();
	}
    }

    /**
     * Opens a window for editing the current ImageOverlay array. Creates the
     * default masks if newMasks == null. Accepts the ImageOverlay[] of layers
     * of interest, sqData and a dataFrame.
     */
    public final void showEditor(ImageOverlay[] newMasks, WaxsSession sqData,
	    dataFrame frame, boolean saveCurrent) {
	int i;
	this.frame = frame;
	this.sqData = sqData;
	if (newMasks == null) {
	    createDefaultMasks(this.sqData);
	} else {
	    this.masks = newMasks;
	}
	// The snapshot is copied before the editor binds to the masks, so edits made in this session
	// never reach it; reopening after Apply passes false to keep the first snapshot.
	if (saveCurrent == true) {
	    if (this.masks == null) { 
		this.savedMasks = null;
	    }
	    if ((this.masks.length) <= 0) {
		this.savedMasks = null;
	    }
	    // save a copy of the current masks
	    this.savedMasks = new ImageOverlay[this.masks.length];
	    for (i = 0; i < this.masks.length; i++) {
		this.savedMasks[i] = this.masks[i].copy();
	    }
	}
	final ImagePanel imagePanel = this.frame.getImagePanel();
	imagePanel.addMouseListener(this);
	imagePanel.addMouseMotionListener(this);
	this.maskDragger = new PointSetShape(this.masks);
	imagePanel.setShape(this.maskDragger);
	// create a new Frame for this purpose
	this.editorFrame = this.frame.getNewMaskEditorFrame();
	this.editorFrame.addWindowListener(new EditorCloseListener(this));
	
	this.mainPanel = new GridPanel(0.0, 0.1, GridBagConstraints.NONE,
		GridBagConstraints.WEST);
	this.mainPanel.setBounds(0, 0, this.editorFrame.getSize().width, this.editorFrame
		.getSize().height);
	this.mainPanel.setInsets(new Insets(4, 2, 4, 2));
	final InfoPopupMenu popupOutside = new InfoPopupMenu(mainPanel,
		"Edit Masks", "cm_maskedit.html");
	// put the panel into a scroll pane
	final JScrollPane scrollPane = new JScrollPane(this.mainPanel);
	scrollPane
		.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
	scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	int row = 0;
	// row is left one past the last mask row, so the new-mask panel and the button panel go on the
	// rows after the masks.
	for (; row < this.masks.length; row++) {
	    this.masks[row].setTarget(this);
	    final Component[] components = this.masks[row]
		    .getComponents();
	    GridPanel maskPanel = new GridPanel(0.1, 0.1,
		    GridBagConstraints.NONE, GridBagConstraints.WEST);
	    for (int c = 0; c < components.length; c++) {
		maskPanel.addComponentAtPositionAndWidth(components[c], c, 0, 1);
	    }
	    mainPanel.addComponentAtPositionAndWidth(maskPanel, 0, row, 9);
	    maskPanel.addMouseListener(popupOutside);
	}
	// control for adding/resetting an mask
	newMaskPanel = new GridPanel(0.1, 0.1,
		GridBagConstraints.NONE, GridBagConstraints.WEST);
	newMaskPanel.addComponentAtPositionAndWidth(new StyledLabel("Create New Mask Of Type:",
		"Creates New Mask and Resets Window"), 0, 0, 1);
	newMaskPanel.addMouseListener(popupOutside);
	final String prefix = "Exclude Points ";
	final String[] names = { "None", "In Row", "In Column", "In One Pixel",
		"Inside Box", "Inside Circle", "Outside Circle" };
	// Menu index matches the switch in finishEditing: 0 adds nothing, and 1 to 6 pick the point,
	// line, circle, box, ellipse and ring tools.
	final String[] maskTypeMenu = new String[names.length];
	maskTypeMenu[0] = "None";
	for (i = 1; i < names.length; i++) {
	    maskTypeMenu[i] = new String(prefix + names[i]);
	}
	maskTypeBox = new ValueComboBox(maskTypeMenu, null);
	maskTypeBox.setSelectedIndex(0);
	maskTypeBox.setToolTipText("Select desired mask type");
	maskTypeBox.setMaxVisibleRows(maskTypeMenu.length);
	newMaskPanel.addComponentAtPositionAndWidth(maskTypeBox, 1, 0, 1);
	// The post-increment puts the button panel on the row after the new-mask panel.
	mainPanel.addComponentAtPositionAndWidth(newMaskPanel, 0, row++, 2);
	// button panel
	buttonPanel = new GridPanel(0.1, 0.1,
		GridBagConstraints.NONE, GridBagConstraints.WEST);
	buttonPanel.addMouseListener(popupOutside);
	this.doneButton = new TooltipButton("Done", "Finished");
	this.doneButton.addActionListener(this);
	buttonPanel.addComponentAtPositionAndWidth(doneButton, 0, 0, 1);
	this.applyButton = new TooltipButton("Apply", "Use these masks");
	this.applyButton.addActionListener(this);
	buttonPanel.addComponentAtPositionAndWidth(this.applyButton, 1, 0, 1);
	this.cancelButton = new TooltipButton("Cancel",
		"Revert to previous values");
	this.cancelButton.addActionListener(this);
	buttonPanel.addComponentAtPositionAndWidth(cancelButton, 2, 0, 1);
	mainPanel.addComponentAtPositionAndWidth(buttonPanel, 0, row, 3);
	mainPanel.addSpaceAtBottomRight();
	// add the panel
	this.editorFrame.getContentPane().add(scrollPane);
	this.editorFrame.setVisible(true);
    } // end of showEditor

    /**
     * release displayable system resources before garbage collection
     */
    protected final void releaseComponents() {
	mainPanel.removeAll();
	mainPanel = null;
	newMaskPanel.removeAll();
	newMaskPanel = null;
	buttonPanel.removeAll();
	buttonPanel = null;
	editorFrame = null;
	frame = null;
	sqData = null;
	maskDragger = null;
    }

    /**
     * Closes the editor window and stores the masks in sqData. When apply is
     * true, drops the masks selected for removal, adds a mask of the selected
     * type and reopens the editor; otherwise releases the components.
     */
    public final void finishEditing(boolean apply) {
	int i;
	// Listeners and buttons are removed before the editor reopens, so a reopened editor does not
	// get each event twice.
	this.editorFrame.hideWindow();
	this.editorFrame.setVisible(false);
	this.cancelButton.removeActionListener(this);
	final ImagePanel imagePanel = this.frame.getImagePanel();
	imagePanel.removeMouseListener(this);
	imagePanel.removeMouseMotionListener(this);
	this.editorFrame.getGlassPane().removeMouseListener(this);
	this.cancelButton = null;
	this.doneButton.removeActionListener(this);
	this.doneButton = null;
	this.applyButton.removeActionListener(this);
	this.applyButton = null;
	imagePanel.removeShape();
	// Masks marked for removal are still stored here; the filtered array only comes back through
	// the reopened editor.
	this.sqData.setLayers(this.masks);
	this.frame.getImagePanel().repaintImage();
	this.frame.sqReset();
	if (apply == true) {
	    int removeCount;
	    removeCount = 0;
	    final int choice = this.maskTypeBox.getSelectedIndex();
	    // count selected masks to be removed
	    for (i = 0; i < this.masks.length; i++) {
		this.masks[i].detach();

		if (this.masks[i].isRemoveSelected()) {
		    removeCount++;
		}
	    }
	    // Example: 4 masks with 1 marked for removal and a type chosen gives 4 - 1 + 1 = 4 slots,
	    // the last one for the new tool.
	    int newMasks = this.masks.length - removeCount;

	    if (choice != 0) {
		newMasks++;
	    }

	    final ImageOverlay[] temp = new ImageOverlay[newMasks];
	    int tempCount = 0;
	    // only add those not selected for removal
	    for (i = 0; i < this.masks.length; i++) {
		if (!this.masks[i].isRemoveSelected()) {
		    temp[tempCount++] = this.masks[i];
		}
	    }
	    // detach the old masks from this editor
	    for (i = 0; i < this.masks.length; i++) {
		// The old array is unbound from this editor before showEditor binds the kept masks again.
		this.masks[i].setTarget((MaskEditor) null);
	    }
	    if (choice != 0) {
		final int size = this.sqData.getSize();
		switch (choice) {
		case 1:
// add row tool
		    temp[tempCount] = ImageOverlay.createRowMask(size);
		    break;
		case 2:
		    temp[tempCount] = ImageOverlay.createColumnMask(size);
		    break;
		case 3:
		    temp[tempCount] = ImageOverlay.createPixelMask(size);
		    break;
		case 4:
		    temp[tempCount] = ImageOverlay.createBoxMask(size);
		    break;
		case 5:
		    temp[tempCount] = ImageOverlay.createInsideCircleMask(size);
		    break;
		case 6:
		    temp[tempCount] = ImageOverlay.createOutsideCircleMask(size);
		    break;
		default:
		    break;
		}
	    }
	    // saveCurrent is false, so Cancel in the reopened editor still reverts to the snapshot
	    // taken when editing began.
	    this.showEditor(temp, sqData, this.frame, false);
	} else {
	    this.frame.doneMaskEditing();
	    this.releaseComponents();
	}
    } // end of finishEditing

    /**   listener for MaskEditor buttons:  Done, Apply, Cancel
     * The "Done" button writes the mask parameters to the batch before closing.
     * @param e an ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
	int iMask;
	int iValue;
        Object src = e.getSource();
        if (src == doneButton) {
            // The batch gets the count first, then one MASK line per mask (kind, index, values),
            // then APPLYMASK.
            frame.writeToBatch("NMASK " + masks.length);
	    NumberFormatter formatter = new NumberFormatter(7);
	    for (iMask = 0; iMask < masks.length; iMask++) {
		try {
		    double[] maskValues = masks[iMask].getValues();
		    String maskString = "MASK " + masks[iMask].getKind() + " "
			    + iMask;
		    for (iValue = 0; iValue < maskValues.length; iValue++) {
			maskString = maskString.concat(" "
				+ formatter.format(maskValues[iValue]));
		    }
		    frame.writeToBatch(maskString);
		} catch (NullPointerException npe) {
		}
	    }
	    frame.writeToBatch("APPLYMASK");
	    finishEditing(false);
	} else if (src == applyButton) {
	    finishEditing(true);	    
	} else if (src == cancelButton) {
	    // Masks are restored before finishEditing so the restored set is what gets stored in
	    // sqData.
	    resetMasks();
	    finishEditing(false);
	}
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent event) {
	if (event == null) {
	    return;
	}
	final ImagePanel imagePanel = this.frame.getImagePanel();
	// Only presses on the image select a marker; presses on other components are ignored.
	if (event.getComponent() != imagePanel) {
	    return;
	}
	final Point temp = event.getPoint();
	if (temp == null) {
	    return;
	}
	this.maskDragger.selectMarkerAt(temp, true);
	imagePanel.setShape(this.maskDragger);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent event) {
	if (event == null) {
	    return;
	}
	final Point temp = event.getPoint();
	if (temp == null) {
	    return;
	}
	this.dragging = this.maskDragger.moveSelected(temp, true);
    }

    /** Same as commitChanges; run from the frame's poll. */
    public final void update() {
	commitChanges();
    }

    /**
     * Pending drag and parameter changes are pushed to sqData once, then both flags are cleared,
     * so a commit with no new changes does nothing.
     */
    public final void commitChanges() {
	final boolean change = (this.changed || this.dragging);
	if (this.dragging == true) {
	    this.maskDragger.updateSelectedPoint(this.frame.getImagePanel());
	}
	if (change) {
// update the panel
	    this.frame.resetTimer();
	    this.sqData.setLayers(this.masks);
	    this.frame.getImagePanel().setShape(this.maskDragger);
	}
	this.dragging = false;
	this.changed = false;
    }

    /**
     * Asks the user for a saved mask parameter file and parses each line in
     * the file sequentially. The default masks are created first and kept;
     * masks of other kinds are added. Each line of the file has the format:
     * maskName val1 val2 ... valN, separated by tabs.
     * @param helper FileDialogHelper used to select the file
     * @param sqData WaxsSession receiving the masks
     * @return String, a message describing the result
     */
    public final String importMasks(FileDialogHelper helper, WaxsSession sqData) {

	String fullName;
	String msg;
	int nMaskFields, nMaskParameters;
	double[] maskParameters;
	StringTokenizer fileTokenizer, lineTokenizer;
	int nFileLines;
	String maskKind;
	// get parameter file selection from user
	if (!helper.openFile("Import Saved Mask Parameters", null)) {
	    return helper.errorMessage;
	}
	fullName = helper.getSelectedFilePath();
	final NumberFormatter formatter = new NumberFormatter(5);
	// The defaults are rebuilt first, so the first masks.length entries are fixed in order and
	// file lines with those kinds only update their values.
	this.createDefaultMasks(sqData);
	if (this.readFile(fullName) != true) {
	    return "]]]Unable to open file " + fullName;
	}
	fileTokenizer = new StringTokenizer(this.fileContents, "\n");
	nFileLines = fileTokenizer.countTokens();
	// The file needs at least one line per default mask.
	if (nFileLines > 10000 || nFileLines < (this.masks.length)) {
	    msg = "]]]Bad file length: " + fullName;
	    return msg;
	}
	// read file into tokenized arrays
	msg = "Bad format in file ";
	// keep the default masks
	final ImageOverlay[] savedMasks = new ImageOverlay[nFileLines + this.masks.length];
	for (int i = 0; i < (this.masks.length); i++) {
	    savedMasks[i] = this.masks[i];
	}
	// parsedCount is a field in this class
	this.parsedCount = (this.masks.length);
	for (int nLines = 0; nLines < nFileLines; nLines++) {
	    String oneString = fileTokenizer.nextToken().trim();
	    if (oneString.length() > 1000) {
		return msg + fullName;
	    }
	    // save fields from one line in string tokenizer and store count
	    lineTokenizer = new StringTokenizer(oneString, "\t");
	    nMaskFields = lineTokenizer.countTokens();
	    // A line needs a kind plus at least one value, and at most 9 values.
	    if (nMaskFields < 2) {
		return msg + fullName;
	    }
	    if (nMaskFields > 10) {
		return msg + fullName;
	    }
	    // read mask name from first token of line
	    maskKind = lineTokenizer.nextToken().trim();
	    if (maskKind == null) {
		return msg + fullName;
	    }
	    // read mask fields from remaining tokens
	    nMaskParameters = nMaskFields - 1;
	    maskParameters = new double[nMaskParameters];
	    for (int nParameters = 0; nParameters < nMaskParameters; nParameters++) {
		oneString = lineTokenizer.nextToken().trim();
		maskParameters[nParameters] = formatter.parseNumber(oneString);
	    }
	    // parse a maskParameter array
	    if (this.parseMaskLine(maskKind, maskParameters, savedMasks, sqData
		    .getSize()) != true) {
		return "]]]Could not parse " + fullName;
	    }
	}
	// finished as expected
	final ImageOverlay[] parsedMasks = new ImageOverlay[this.parsedCount];
	System.arraycopy(savedMasks, 0, parsedMasks, 0, this.parsedCount);
	sqData.setLayers(parsedMasks);
	msg = "Mask Parameters imported from " + fullName;
	return msg;
    } // end of importMasks

    /**
     * Parses a line of maskParameters and returns true, if it finds the mask
     * kind in maskKind and the parameters are accepted; false, otherwise. The
     * corresponding format for a line in the ASCII masks file is: maskName
     * val1 val2 ... valN
     * 
     * @param maskKind
     *            String the type of mask to be parsed for this operation
     * @param maskParameters
     *            double[] parameters that define a specific type of mask
     * @param savedMasks
     *            ImageOverlay[]
     * @param size
     *            int size passed to newly created masks
     * @return boolean
     */
    protected final boolean parseMaskLine(String maskKind, double[] maskParameters, ImageOverlay[] savedMasks, int size) {
	// A line whose kind matches a default mask sets that mask's values and adds nothing.
	for (int nKinds = 0; nKinds < this.masks.length; nKinds++) {
	    if (maskKind.equals(savedMasks[nKinds].getKind())) {
		return savedMasks[nKinds].setValues(maskParameters);
	    }
	}
	// not one of the default masks; create a new instance
	if (maskKind.equals(ImageOverlay.createRowMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createRowMask(size);
	} else if (maskKind.equals(ImageOverlay.createColumnMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createColumnMask(size);
	} else if (maskKind.equals(ImageOverlay.createPixelMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createPixelMask(size);
	} else if (maskKind.equals(ImageOverlay.createBoxMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createBoxMask(size);
	} else if (maskKind.equals(ImageOverlay.createInsideCircleMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createInsideCircleMask(size);
	} else if (maskKind.equals(ImageOverlay.createOutsideCircleMask().getKind())) {
	    savedMasks[this.parsedCount] = ImageOverlay.createOutsideCircleMask(size);
	} else {
	    return false;
	}
	// parsedCount only moves after a new mask is stored.
	return savedMasks[this.parsedCount++].setValues(maskParameters);
    }

    /**
     * read the file specified by name into a string reference. Return true, if
     * there is/are characters contained in the file and successfully assigned
     * to fileContents, false, otherwise.
     * 
     * @param name
     *            String - must be the name of a valid, readable file
     */
    private boolean readFile(String name) {
	try {
	    // fileContents is reset before the read, so a failed read leaves a single space rather
	    // than the previous file.
	    this.fileContents = " ";
	    final File x = new File(name);
	    // The byte length sizes the buffer; a multi-byte encoding decodes to fewer chars, which
	    // nRead accounts for.
	    final int nChars = (int) x.length(); // limited to 2^31 bytes
	    if (nChars <= 0) {
		return false;
	    }
	    char[] fileChars = new char[nChars];
	    FileReader reader = new FileReader(name);
	    // A single read call may return fewer chars than the file holds; only nRead chars are
	    // kept.
	    int nRead = reader.read(fileChars);
	    reader.close();
	    if (nRead <= 0) {
		return false;
	    }
	    fileContents = new String(fileChars, 0, nRead);
	    return true;
	} catch (IOException iox) {

	} catch (SecurityException sex) {
	}
	return false;
    }

    /**
     * Static method to save ASCII description of the array of ImageOverlay
     * reference to the specified file so that it can be read again and parsed.
     * The corresponding format of a line in the saved description is:
     * maskName maskParam[0] maskParam[1] ... maskParam[maskParam.length - 1]
     * 
     * @param fileName
     *            String, the specified name for saving the mask values
     * @param masks
     *            an array of defined ImageOverlay references.
     * @return String, a message describing the result
     */
    public static String saveMasks(String fileName, ImageOverlay[] masks) {

	if (masks == null) {
	    return "No mask defined";
	}
	if (masks.length <= 0) {
	    return "No mask defined";
	}
	try {
	    // create writable output stream
	    FileOutputStream fos = new FileOutputStream(fileName, false);
	    NumberFormatter formatter = new NumberFormatter(4);
	    for (int i = 0; i < masks.length; i++) {
		int nMaskValues = masks[i].getValues().length;
		// Tab separators and newline endings match the tokenizing in importMasks, so saved files
		// load back.
		String line = masks[i].getKind() + "\t";
		for (int j = 0; j < nMaskValues; j++) {
		    line = line.concat(formatter.format(masks[i].getValues()[j])
			    + "\t");
		}
		line = line.concat("\n");
		// write masks parameter array
		fos.write(line.getBytes());
	    }
	    fos.flush();
	    fos.close();
	} catch (SecurityException sex) {
	    return "No permission to open " + fileName;
	} catch (NullPointerException sqpx) {
	    return "Invalid file name " + fileName;
	} catch (IOException iox) {
	    return "Error writing parameters to " + fileName;
	}
	return ("Mask Parameters saved in file " + fileName);

    } // end of saveMasks

} // end of class MaskEditor

/*
 * Builds a contour settings window with 20 level fields, color swatches and color-chooser buttons,
 * plus a combo box that sets how many contours are active. Only the first contourCount levels are
 * editable, and the rest are shown in italics. Apply and Close do no drawing themselves; they set
 * redrawRequested and applyRequested, flags that other code reads. getContourValues and getColor
 * let callers read back the levels and colors.
 */
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;

public final class ContourDialog implements ActionListener, ItemListener {
	
	int                contourCount = 10;
	DataWindow       frame;
	GridPanel        contourPanel;
	private ValueComboBox contourCounter;
	TooltipButton      applyButton;	
	private TooltipButton closeButton;
	/**
	 * Three parallel arrays of 20 hold the swatch, color button and level field for each contour
	 * index.
	 */
	ColorSwatch[]        colorSwatches = new ColorSwatch[20];
	private JButton[]  colorButtons   = new JButton[20];
	FormattedNumberField[] levels = new FormattedNumberField[20];
	/**
	 * There are 21 entries; the constructor copies only the first 20 into the swatches, and colors
	 * picked later are written back here.
	 */
	Color[] defaultColors        =
		{
		new Color(0, 0, 0), 
		new Color(175, 0, 0),
		new Color(0, 0, 175),
		new Color(0, 175, 0),
		new Color(175, 0, 175),
		new Color(255, 51, 0), 
		new Color(120, 80, 0),   
		new Color(0, 150, 150),    
		new Color(80, 80, 80),
		new Color(200, 140, 140),  
		new Color(150, 150, 255),  
		new Color(170, 200, 0),   
		new Color(100, 0, 100), 
		new Color(200, 70, 30),
		new Color(0, 110, 140),    
		new Color(100, 60, 0),   
		new Color(200, 0, 0), 
		new Color(0, 0, 0),  
		new Color(175, 0, 0),
		new Color(0, 0, 175),
		new Color(0, 175, 0)
		};
	private InfoPopupMenu helpLink;
	boolean applyRequested = false;
	/** Set by Apply; the image panel redraws the contours when it polls. */
	boolean redrawRequested = false;
	dataFrame dataWindow;
	public ContourDialog(dataFrame b) {
		dataWindow = b;
		boolean mac = b.isMac();
		int i;
		for (i = 0; i < 20; i++) {
			colorSwatches[i] = new ColorSwatch();
			colorSwatches[i].color 
			= defaultColors[i];
			colorButtons[i] = new JButton();
			colorButtons[i].setText("Choose Color " + (i+1));
			colorButtons[i].setFont(FontSet.plainFontTiny);
			colorButtons[i].addActionListener(this);
			// The default level is 10^((i+1)/4), rounded: i=0 gives 2, i=3 gives 10, i=7 gives 100
			// and i=19 gives 100000.
			int defaultValue = (int) Math.round(Math.pow(Math.pow(10, 0.25), (i+1)));

			levels[i] =  new 
					FormattedNumberField(defaultValue, 0,
							"Enter contour value",
							"100000");
		}
		frame = dataWindow.getContourFrame();
		frame.addWindowListener(new 
				ContourWindowListener(this));
		contourPanel = new GridPanel();
		// The panel is slightly larger on a Mac.
		int w = (mac ? 500 : 490),
				h = (mac ? 475 : 460);
		contourPanel.setBounds(0, 0, w, h);
		contourPanel.setWeight(0.2, 1.0);
		contourPanel.setInsets(new Insets(1, 1, 1, 1));
		contourPanel.setFill(13);
		StyledLabel label = new StyledLabel("Number of Contours = ", FontSet.plainFontSmall);
		contourPanel.addComponentAtPositionAndWidth(label, 0, 0, 2);
		contourCounter = new ValueComboBox(1, 20);
		
		// With the default count of 10, index 9 is selected, since the combo's index plus one is
		// the count.
		if (contourCount <= 20 && contourCount > 0) {
			contourCounter.setSelectedIndex(contourCount - 1);
		}
		contourCounter.addItemListener(this);
		contourPanel.addComponentAtPositionAndWidth(contourCounter, 2, 0, 1);
		contourPanel.setWeight(0.2, 0.3);
		helpLink = new InfoPopupMenu(label, "Contours", "cm_contour.html");
		label.addMouseListener(helpLink);
		contourPanel.addMouseListener(helpLink);
		int j = 0;
		// Rows 1–10 each show contour i in columns 0–2 and contour i+10 in columns 3–5.
		for (i = 0; i < 10; i++) {
			j++;
			contourPanel.addComponentAtPosition(colorSwatches[i], 0, j);
			contourPanel.addComponentAtPosition(levels[i], 1, j);
			contourPanel.addComponentAtPosition(colorButtons[i], 2, j);
			contourPanel.addComponentAtPosition(colorSwatches[i+10], 3, j);
			contourPanel.addComponentAtPosition(levels[i + 10], 4, j);
			contourPanel.addComponentAtPosition(colorButtons[i + 10], 5, j);	
		}
		applyButton = new TooltipButton("Apply", "Redraw image with contours (if Contour Enabled)");
		// Apply and Close go on row 11, below the twenty level rows.
		++j;
		contourPanel.setWeight(0.2, 1.0);
		applyButton.addActionListener(this);
		contourPanel.addComponentAtPositionAndWidth(applyButton, 0, j, 2);
		closeButton = new TooltipButton("Close", "Close this window");
		closeButton.addActionListener(this);
		contourPanel.addComponentAtPositionAndWidth(closeButton, 2, j, 2);
		frame.add(contourPanel);
		contourPanel.addSpaceAtBottomRight();
	}
	public final void setWindowVisible(boolean state) {
		if (state) {
			// Precision is reset to 0 each time the window is shown; the window is registered with
			// dataWindow by title on show and removed on hide.
			for (int i = 0; i < 20; i++) {
				levels[i].setPrecision(0);
			}
			dataWindow.implementNewWindow(frame.getTitle(), frame);
			dataWindow.notifyFrameSelected(frame.getTitle());

		} else {
			dataWindow.deleteWindow(frame.getTitle(), frame);
		}
		frame.setVisible(state);
	}
	/**
	 * Returns all 20 levels, including inactive ones, so callers need contourCount to know how
	 * many apply.
	 */
	public final int[] getContourValues() {
		int[] values = new int[20];
		for (int i = 0; i < 20; i++) {
			values[i] = levels[i].getIntOr(1);
		}
		return values;
	}
	public final Color  getColor(int contour) {
		// Indexes outside 0–19 give black.
		if (contour < 0 || contour >= 20) {
			return new Color(0, 0, 0);
		} else {
			return colorSwatches[contour].color;
		}
	}
	public final void setContourCount(int n) {
		// Counts outside 0–20 are ignored, but the combo and the field states are still re-synced
		// to the current count.
		if (n <= 20 && n >= 0) contourCount = n;
		int w = contourCounter.getSelectedIndex() + 1;
		if (w != contourCount) {
			// The item event this fires calls back here with the same count; the combo then
			// matches, so the recursion stops.
			contourCounter.setSelectedIndex(contourCount - 1); // will retrigger the item change event
		}
		int i;
		for (i = 0; i < contourCount; ++i) {
			levels[i].setFont(FontSet.plainFontTiny);
			levels[i].setEditable(true);
		}
		for (i = contourCount; i < 20; ++i) {
			levels[i].setFont(FontSet.italicFontTiny);
			levels[i].setEditable(false);
		}
		contourPanel.updateUI();

	}
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// Runs for both the deselect and the select event; the second call just reapplies the same
		// state.
		setContourCount(1 + contourCounter.getSelectedIndex());
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		Object target;
		// Close and the window's close box both set applyRequested; this class does not hide the
		// window itself.
		if ((target = e.getSource())  == closeButton) {
			applyRequested = true;
			return;
		}
		// Apply only sets redrawRequested; the image panel redraws when it reads the flag.
		if (target == applyButton) {
			redrawRequested = true;
			return;
		}
		int i;
		Color col;
		// Only the buttons of active contours respond, and a cancelled chooser returns null, which
		// keeps the old color.
		for (i = 0; i < contourCount; i++) {
			if (target == colorButtons[i]) {
				col = JColorChooser.showDialog(frame, "Choose a color", colorSwatches[i].color);
				if (col != null) {
					colorSwatches[i].color = col;
					defaultColors[i] = col;
					contourPanel.updateUI();
				}
			}
		}

	}

}

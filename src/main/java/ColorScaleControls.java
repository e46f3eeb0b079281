/*
 * Builds the color-scale panel: Max, Min and Contrast sliders on rows 0–2, then a sub-grid with
 * Linear, Logarithmic and Contour radio options, a palette combo box, and Levels and Zoom buttons.
 * Radio and palette selections only set pendingUpdate. applyScaleToImage later consumes that flag
 * and pushes the scale mode and color map to both the main image panel and the blown-up image.
 * notifyParent reads the slider values, keeps the max/min gap from collapsing, copies the limits
 * to both images, starts a ScaleUpdateTask and then forwards to the parent. loadFromImagePanel
 * works the other way, reading the panel's current settings back into the controls.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

final class ColorScaleControls extends LogWindowBase implements ActionListener, ItemListener {

	private SliderFieldControl maxControl, minControl, contrastControl;
	/**
	 * m is the upper limit given to the Max and Min sliders, and Q is the panel offset that
	 * loadFromImagePanel last read; both start at 1.0 and are set to getOffset() there.
	 */
	private double m = 1.0, Q = 1.0, minLimit = 0.0;
	private double contrast = 1.0, _min = 0.0, offsetDefault = 4.0;
	/**
	 * Package-visible so ScaleUpdateTask can compare them with the values captured before a
	 * change.
	 */
	double currentMax =m, currentMin = minLimit;
	private RadioOption linearButton, logButton, contourButton;
	private ButtonGroup scaleGroup;
	ValueComboBox paletteChooser;
	private TooltipButton levelsButton, zoomButton;
	/**
	 * 0 means linear and 1 means logarithmic; selecting contour mode leaves this unchanged.
	 */
	private int       scaleMode = 0;
	private LogWindowBase parent;
	/**
	 * Set by itemStateChanged and cleared inside the loop in applyScaleToImage.
	 */
	private boolean pendingUpdate = false;
	/**
	 * Turned off by reloadSettings so that selections made while loading do not set pendingUpdate.
	 */
	private boolean listening     = true;
	private InfoPopupMenu helpLink;
	private StyledLabel colorScaleLabel;
	private InfoPopupMenu colorScaleHelp;
	private GridPanel layoutPanel;
	/** The owning frame; the same object as LogWindowBase.frame. */
	private dataFrame mainFrame;
	public ColorScaleControls(dataFrame parent, LogWindowBase logParent) {
		super();
		this.parent = logParent;
		// mainFrame must be assigned before isAdjustable is called below, because isAdjustable
		// reads it.
		this.frame = this.mainFrame = parent;
		setFill(2);
		setWeight(1.0, 0.3);
		boolean sensitive = isAdjustable(); // may be insensitive
		helpLink = new InfoPopupMenu(
				new StyledLabel(""), 
				"Color Intensity Mapping", "cm_colorchanger.html");
		// Passes m, minLimit and then the starting value, the same order that loadFromImagePanel
		// later uses with setRange.
		maxControl = createSlider("Max", "Set Value for Brightest Color",    
				m, minLimit, m, 100, sensitive, 0, helpLink);
		minControl = createSlider("Min",    "Set Value for Darkest Color",    
				m, minLimit, minLimit, 0, sensitive, 1, helpLink);
		// Contrast gets offsetDefault and 0.0 as its bounds and is created disabled, whatever
		// isAdjustable returns.
		contrastControl = createSlider("Contrast",  "Set Color Contras",    
				offsetDefault, 0.0, contrast, 0, false, 2, helpLink);
		layoutPanel = new GridPanel();
		layoutPanel.setFill(1);
		layoutPanel.setInsets(smallInsets);
		String heading = "Color Scale";
		colorScaleHelp = new 
				InfoPopupMenu(layoutPanel, heading, "cm_colorscale.html");
		layoutPanel.setWeight(1.0, 0.3);
		colorScaleLabel = new StyledLabel(heading, "Choose Color Coding");
		colorScaleLabel.addMouseListener(colorScaleHelp);	
		// Row 3 of the sub-grid holds the heading, Linear (columns 1–3), Logarithmic (4–6) and the
		// palette (7); row 4 holds Contour, Levels, the zoom title and Zoom.
		layoutPanel.addComponentAtPositionAndWidth(
				colorScaleLabel, 0, 3, 1);
		layoutPanel.setWeight(0.5, 0.3);
		scaleGroup = new ButtonGroup();
		String commonTitle = "Color ", commonTip = " Proportional to Pixel Value"; 
		linearButton = new RadioOption("Linear", 
				commonTitle + "Linearly"  + commonTip,  true, scaleGroup);
		layoutPanel.addComponentAtPositionAndWidth(
				linearButton, 1, 3, 3);
		linearButton.addItemListener(this);
		logButton    = new RadioOption("Logarithmic", 
				commonTitle + "Logarithmically" + commonTip,  false, scaleGroup);
		layoutPanel.addComponentAtPositionAndWidth(
				logButton, 4, 3, 3);
		logButton.addItemListener(this);
		linearButton.addMouseListener(helpLink);
		logButton.addMouseListener(helpLink);
		String[] choices = {
				"Reddish", "Violet", "Green", "Yellow/Green",
				"Bluish", "Hot Pink", "White/Black", "Black/White"};
		paletteChooser = new ValueComboBox(choices, null);
		new RegistrationDialog();
		int id;
		// A saved color map index is applied only when it is non-negative; otherwise the combo
		// keeps its own default selection.
		if ( (id = RegistrationDialog.getSavedColorMap()) >= 0) {
			paletteChooser.setSelectedIndex(id);
		}
		paletteChooser.addItemListener(this);
		// Pushes the starting palette to the image panel so that the image and the combo agree
		// before any event arrives.
		this.mainFrame.getImagePanel().setColorMap(paletteChooser.getSelectedIndex());
		layoutPanel.setWeight(0.5, 0.0);
		layoutPanel.addComponentAtPositionAndWidth(
				paletteChooser, 7, 3, 1);
		contourButton = new RadioOption("Contour", "Show constant-intensity contours", false,
				scaleGroup);
		layoutPanel.addComponentAtPositionAndWidth(contourButton, 0, 4, 2);
		contourButton.addItemListener(this);
		levelsButton = new TooltipButton("Levels", "Bring up level and color-setting dialog");
		levelsButton.addActionListener(this);
		layoutPanel.addComponentAtPositionAndWidth(
				levelsButton, 2, 4, 2);
		StyledLabel zoomTitle = new StyledLabel("Image Zoom", "Set magnification of image");
		layoutPanel.addComponentAtPositionAndWidth(
				zoomTitle, 6, 4, 1);
		String zoomLabel = "Zoom";
		zoomButton = new TooltipButton(zoomLabel, "Zoom in or out of image");
		zoomButton.addActionListener(this);
		layoutPanel.addComponentAtPositionAndWidth(
				zoomButton, 7, 4, 2);
		new InfoPopupMenu(zoomTitle, zoomLabel, "cm_zoom.html");
		// The sub-grid goes below the three slider rows (0–2) and spans 10 columns.
		addComponentAtPositionAndWidth(layoutPanel, 0, 3, 10);
		// All controls start disabled, so a caller has to enable them later.
		setControlsEnabled(false);
	}
	public final void setControlsEnabled(boolean state) {
		maxControl.setEnabledState(state);
		minControl.setEnabledState(state);
		contrastControl.setEnabledState(state);
		linearButton.setEnabled(state);
		logButton.setEnabled(state);
		paletteChooser.setEnabled(state);
		contourButton.setEnabled(state);
		levelsButton.setEnabled(state);
		zoomButton.setEnabled(state);
	}
	/**
	 * The sliders are adjustable unless the data has a fixed scale or log mode is active.
	 */
	private boolean isAdjustable() {
		boolean flg = true;
		if (mainFrame.getSqData().isFixedScale()) flg = false;
		if (scaleMode == 1) { // log scale
			flg = false;
		}
		return flg;
	}
	/**
	 * Builds one slider and places its label in column 0, its value field in columns 1–2 and the
	 * slider in column 3, all on row yOffset of this panel.
	 */
	private SliderFieldControl createSlider(String heading,
			String hint,
			double defaultValue, double sliderMin,
			double sliderMax, int precision,
			boolean enabled,
			int yOffset,
			InfoPopupMenu infoWindow) {
		dataFrame ext = mainFrame;
		SliderFieldControl sfc = new SliderFieldControl(this,
				heading,
				hint,
				defaultValue,
				sliderMin,
				sliderMax,
				precision, enabled, infoWindow);
		setWeight(0.3, 0.3);
		addComponentAtPositionAndWidth(
				sfc.label,      0, yOffset, 1);
		addComponentAtPositionAndWidth(
				sfc.valueField, 1, yOffset, 2);
		addComponentAtPositionAndWidth(
				sfc.slider,     3, yOffset, 0);
		return sfc;
	}	
	@Override
	public final void cleanup() {	
		// The notified flag makes this body run only once, including when finalize calls it.
		if (notified) return;
		notified = true;
		linearButton.removeItemListener(this);
		logButton.removeItemListener(this);
		paletteChooser.removeItemListener(this);
		contourButton.removeItemListener(this);
		zoomButton.removeActionListener(this);
		levelsButton.removeActionListener(this);
		colorScaleLabel.removeMouseListener(colorScaleHelp);
		colorScaleLabel = null;
		colorScaleHelp = null;
		if (maxControl != null) maxControl.dispose();
		maxControl = null;
		if (minControl != null) minControl.dispose();
		minControl = null;
		if (contrastControl != null) contrastControl.dispose();
		contrastControl = null;
		parent = null;
		layoutPanel.removeAll();
		layoutPanel = null;
	}
	@Override
	protected final void finalize() {
		cleanup();
	}
	public final void applyScaleToImage() {
		ImagePanel   panel = mainFrame.getImagePanel();
		DiffractionPanel blownUpImage = mainFrame.getBlownUpImage();
		// The timer is reset only when an update is pending.
		if (pendingUpdate) 	mainFrame.resetTimer();
		// The flag is cleared at the top of each pass, so the loop repeats only if something sets
		// pendingUpdate again during that pass.
		while (pendingUpdate) {
			pendingUpdate = false;
			// Without data the request is dropped: the flag is already cleared, so later calls do
			// nothing until a new selection sets it again.
			if (!panel.isDataReady()) {
				showRedLog("No data loaded!");
				return;
			}
			if (linearButton.isSelected()) {
				panel.setLinearScale();
				blownUpImage.setLinearScale();
				scaleMode = 0;
				showLog("Use Linear Scale");
				panel.setContourScale(false);
			} else if (logButton.isSelected()) {
				panel.setLogScale();
				blownUpImage.setLogScale();
				scaleMode = 1;
				showLog("Use Logarithmic Scale");
				panel.setContourScale(false);
			} else if (contourButton.isSelected()) {
				panel.setContourScale(true);
				showLog("Display Contours");
			}
			panel.setColorMap(paletteChooser.getSelectedIndex());
			blownUpImage.setColorMap(paletteChooser.getSelectedIndex());
			ExaminePanel ep = mainFrame.getExaminePanel();
			// The blown-up image is refreshed from the data only while the examine panel is
			// examining.
			if (ep.examining) {
				blownUpImage.refreshFromData();
			}
			panel.updateImage();
			notifyParent();
		}
		// If the panel offset is 255 while Q is still 1.0, loadFromImagePanel runs and sets both m
		// and Q to 255, so the next call skips the reload.
		if (panel.getOffset() != Q) loadFromImagePanel();
	}
	@Override
	public final void itemStateChanged(ItemEvent e) {
		// A radio group fires DESELECTED for the old choice and SELECTED for the new one. Only
		// SELECTED counts, and nothing counts while listening is false.
		if (!listening) return;
		if (e.getStateChange() ==
		ItemEvent.DESELECTED)  return;
		pendingUpdate = true;
	}
	@Override
	public final void actionPerformed(ActionEvent e) {
		Object target = e.getSource();
		if (target == levelsButton) {
			mainFrame.getImagePanel().showLevelsDialog();
			return;
		} else if (target == zoomButton) {
			mainFrame.getImagePanel().showZoomDialog();
			return;
		}
	}
	public final void reloadSettings() {
		// Turns listening off so that the setSelected calls in loadFromImagePanel do not queue an
		// update.
		listening = false;
		loadFromImagePanel();
		listening = true;
	}
	private void loadFromImagePanel() {
		ImagePanel   panel;
		// Returns without touching any control when no data is loaded.
		if (!(panel = mainFrame.getImagePanel()).isDataReady()) return;
		m = panel.getOffset();
		Q = m;
		currentMax = panel.getMaxValue();
		// minLimit takes the panel's gamma value and becomes the lower bound for both sliders.
		minLimit = panel.getGamma();
		currentMin = panel.getMinValue();
		contrast   = panel.getContrast();
		boolean sense = isAdjustable();
		maxControl.setRange(m,    minLimit,  currentMax, sense);
		minControl.setRange(m,    minLimit,  currentMin, sense);
		contrastControl.setRange(offsetDefault, 0.0, contrast, false);
		paletteChooser.setSelectedIndex(mainFrame.getImagePanel().getColorMapId());
		// Contour takes precedence over the scale mode; in that case scaleMode keeps its previous
		// value.
		if (panel.isContourScale()) {
			contourButton.setSelected(true);
		} else if (panel.getScaleMode() == 1) {
			scaleMode = 1;
			logButton.setSelected(true);
		} else {
			scaleMode = 0;
			linearButton.setSelected(true);
		}
	}
	@Override
	public final void notifyParent() {
		// The previous limits are kept to tell which way the sliders moved, and they are also
		// handed to ScaleUpdateTask.
		double lastMax = currentMax, lastMin = currentMin;
		currentMax = maxControl.currentValue;
		currentMin =  minControl.currentValue;
		contrast   = contrastControl.currentValue;
		// For example, m 255 and minLimit 0 give 5.1, which is capped to 1.0, while m 10 gives
		// 0.2.
		double increment = (m - minLimit)/50.0;
		if (increment > 1.0) increment  = 1.0;
		// The clamp applies only when max moved down or min moved up. If the gap is then below
		// increment, max is raised, so min 100, max 100.4 and increment 1 give max 101.
		if ((currentMax < lastMax) 
				|| (currentMin > lastMin)) {
			if (currentMax - currentMin < increment) {
				currentMax = currentMin + increment;
				maxControl.setValue(currentMax, false);
			}
		}
		ImagePanel            panel  = mainFrame.getImagePanel();
		DiffractionPanel blownUpImage = mainFrame.getBlownUpImage();
		// The images are updated only when data is loaded, but the parent is notified either way.
		if (panel.isDataReady()) {
			panel.setMaxValue(currentMax);
			panel.setMinValue(currentMin);
			panel.setContrast(contrast);
			blownUpImage.setMaxValue(currentMax);
			blownUpImage.setMinValue(currentMin);
			blownUpImage.setContrast(contrast);
			ScaleUpdateTask task = new 
					ScaleUpdateTask(this, lastMax, lastMin,
							blownUpImage, panel);
			// The task compares the owner's current limits with lastMax and lastMin to choose
			// between a refresh and a full rescale.
			task.start();
		}
		parent.notifyParent();
	}
}

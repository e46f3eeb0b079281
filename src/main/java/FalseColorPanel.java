/*
 * Builds the side panel that sets how the false colour image looks: palette, contrast and zoom,
 * movie controls, a 3D view with a size choice, the display, powder ring and auto-rescale toggles,
 * restore defaults, and the saved image resolution. Most clicks and checkbox changes only set
 * pending flags. applyPendingChanges later reads and clears each flag, passes the setting to the
 * frame's image panel and logs it, and for the display and rescale toggles it also writes a batch
 * command. The controls start disabled, and updateEnabledState enables them once the session has a
 * file loaded. cleanup runs once, detaching listeners and dropping references, and after it
 * applyPendingChanges does nothing.
 */
import java.awt.GridBagConstraints;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/**
* Panel that controls how the false color image is displayed.
*/
public final class FalseColorPanel extends LogWindowBase
	implements ActionListener, ItemListener {
		
	/**
	 * Palette and colour bar controls; applyPendingChanges pushes their scale to the image before
	 * it handles any pending flag.
	 */
	ColorScaleControls colorScalePanel;
	private TooltipButton showMovieButton;
	private TooltipButton makeRefreshButton;
	/**
	 * Contrast and zoom sub-panel; its own pending changes are applied last in
	 * applyPendingChanges.
	 */
	GridPanel2 contrastPanel;
	private GridPanel movieContainer;
	private GridPanel threeDContainer;
	private GridPanel resolutionContainer;
	private GridPanel disableDisplayContainer;
	private GridPanel powderRingContainer;
	JCheckBox disableDisplayCheck;
	/**
	 * Pending-change flags, set by itemStateChanged or actionPerformed and cleared by
	 * applyPendingChanges at the point where it acts on each one.
	 */
	private boolean disableDisplayChanged = false;
	private boolean powderRingChanged = false;
	private JCheckBox powderRingCheck;
	private boolean threeDRequested = false;
	private boolean restoreRequested = false;
	private GridPanel autoRescaleContainer;
	private TooltipButton restoreDefaultsButton;
	JCheckBox autoRescaleCheck;
	private boolean autoRescaleChanged = false;
	RadioOption lowResRadio;
	RadioOption mediumResRadio;
	private RadioOption highResRadio;
	private InfoPopupMenu threeDHelp;
	private InfoPopupMenu movieHelp;
	private StyledLabel movieLabel;
	private StyledLabel threeDLabel;
	private StyledLabel disableDisplayLabel;
	private InfoPopupMenu disableDisplayHelp;
	private StyledLabel powderRingLabel;
	private InfoPopupMenu powderRingHelp;
	private StyledLabel autoRescaleLabel;
	private InfoPopupMenu autoRescaleHelp;
	private StyledLabel resolutionLabel;
	private InfoPopupMenu resolutionHelp;
	private ButtonGroup sizeGroup;
	/**
	 * 3D image size choices; applyPendingChanges maps them to 512, 768 or 1024 for doThreeDImage.
	 */
	private RadioOption small512Radio;
	private RadioOption medium768Radio;
	private RadioOption large1024Radio;
	/**
	 * Placed under the size radios, spanning ten columns of row 3 in the 3D container.
	 */
	ProgressBar spacerPanel;
	/** The owning frame; the same object as LogWindowBase.frame. */
	private dataFrame mainFrame;
	
	public FalseColorPanel (dataFrame frame) {
		this.frame = mainFrame = frame;
		// These constraints are set before any component is added. The panel then fills rows 0 to
		// 11, with red bar separators in rows 2, 4, 6 and 8 and most sections three columns wide.
		setFill (GridBagConstraints.HORIZONTAL);
		setWeight (1.0D, 0.1D);
		setAnchor (GridBagConstraints.NORTH);
		setInsets (smallInsets);
		StyledLabel label = new StyledLabel (
			"Hue, Value, and Zoom", "Manipulate image appearance");
		addComponentAtPosition (label, 0, 0);
		new InfoPopupMenu (label, "Color Scale", "cm_colorscale.html");
		
		//  The color bar and blurb
		colorScalePanel = new ColorScaleControls (mainFrame, this);
		addComponentAtPosition (colorScalePanel, 0, 1);
		addComponentAtPosition (new RedBarPanel (), 0, 2);
		
		// contrast and zoom
		
		contrastPanel = new GridPanel2 (mainFrame);
		addComponentAtPositionAndWidth (contrastPanel, 0, 3, 3);
		addComponentAtPositionAndWidth (new RedBarPanel (), 0, 4, 3);
		
		// movie controls
		
		String title = "Movie";
		movieContainer = new GridPanel (0.1D, 0.1D,
			GridBagConstraints.WEST, GridBagConstraints.WEST);
		movieHelp = new InfoPopupMenu (movieContainer, title, "cm_movie.html");
		String tip = new String (
			"Click button to bring up movie interface.");
		movieLabel = new StyledLabel (title, tip);
		movieContainer.addComponentAtPositionAndWidth (movieLabel, 0, 0, 1);
		movieLabel.addMouseListener (movieHelp);
		showMovieButton = new TooltipButton (
			"Show Movie Controls", tip);
		showMovieButton.addActionListener (this);
		movieContainer.addComponentAtPosition (showMovieButton, 1, 0);
		// Spacers fill columns 2 to 4 of the movie row, to the right of the button in column 1.
		int y;
		for (y = 2; y < 5; ++y)
			movieContainer.addComponentAtPosition (GridPanel.createSpacer (), y, 0);
		addComponentAtPositionAndWidth (movieContainer, 0, 5, 3);
		addComponentAtPositionAndWidth (new RedBarPanel (), 0, 6, 3);
		
		// 3D view button
		
		threeDContainer = new GridPanel (0.1D, 0.1D,
			GridBagConstraints.WEST, GridBagConstraints.WEST);
		title = new String ("3D Display");
		tip = "Click Button for 3D display of data.";
		threeDHelp = new InfoPopupMenu (threeDContainer, title, "cm_3dplot.html");
		threeDLabel = new StyledLabel (title, tip);
		threeDContainer.addComponentAtPositionAndWidth (threeDLabel, 0, 0, 1);
		threeDLabel.addMouseListener (threeDHelp);
		
		makeRefreshButton = new TooltipButton ("Make/Refresh Display", tip);
		makeRefreshButton.addActionListener (this);
		threeDContainer.addComponentAtPositionAndWidth (makeRefreshButton, 1, 0, 2);
		
		// Choose size
		tip = new String ("3D Image");
		StyledLabel sLabel = new StyledLabel (tip + " Size", "Choose Size of " + tip);
		sLabel.addMouseListener (threeDHelp);
		threeDContainer.addComponentAtPositionAndWidth (sLabel, 0, 2, 1);
		sizeGroup = new ButtonGroup ();
		String label512 = "512";
		small512Radio = new RadioOption (label512, "Small", false, sizeGroup);
		// Medium is the initial 3D size, and restoreDefaults selects it again.
		medium768Radio = new RadioOption ("768", "Medium", true, sizeGroup);
		large1024Radio = new RadioOption ("1024", "Large", false, sizeGroup);
		threeDContainer.addComponentAtPositionAndWidth (small512Radio, 1, 2, 3);
		threeDContainer.addComponentAtPositionAndWidth (medium768Radio, 4, 2, 3);
		threeDContainer.addComponentAtPositionAndWidth (large1024Radio, 7, 2, 3);
		spacerPanel = new ProgressBar (400, 5);
		threeDContainer.addComponentAtPositionAndWidth (spacerPanel, 0, 3, 10);
		
		addComponentAtPositionAndWidth (threeDContainer, 0, 7, 3);
		addComponentAtPositionAndWidth (new RedBarPanel (), 0, 8, 3);
		
		
		// Holds the display and powder ring toggles side by side in row 9 of the main panel.
		GridPanel disableDisplayPanel = new GridPanel (
			0.1D, 0.1D, GridBagConstraints.WEST, GridBagConstraints.WEST);
		
		// disable image display
		disableDisplayContainer = new GridPanel (
			0.1D, 0.1D, GridBagConstraints.WEST, GridBagConstraints.WEST);
		title = "Disable Image Display";
		disableDisplayHelp = new InfoPopupMenu (disableDisplayContainer, title, "cm_displaydis.html");
		// Checked means the display is off, so applyPendingChanges inverts this value before
		// passing it to the image panel.
		disableDisplayCheck = new JCheckBox (" ", false);
		tip = "If checked, false color image not displayed (also cannot cut/paste or save)";
		disableDisplayCheck.setToolTipText (tip);
		disableDisplayCheck.addItemListener (this);
		disableDisplayContainer.addComponentAtPositionAndWidth (disableDisplayCheck, 0, 0, 1);
		disableDisplayLabel = new StyledLabel (title, tip);
		disableDisplayLabel.addMouseListener (disableDisplayHelp);
		disableDisplayContainer.addComponentAtPositionAndWidth (disableDisplayLabel, 1, 0, 1);
		disableDisplayPanel.addComponentAtPositionAndWidth (disableDisplayContainer, 0, 0, 1);
		
		// powder rings
		powderRingContainer = new GridPanel (
			0.1D, 0.1D, GridBagConstraints.WEST, GridBagConstraints.WEST);
		title = "Show Powder Rings";
		powderRingHelp = new InfoPopupMenu (powderRingContainer, title, "cm_powderring.html");
		powderRingCheck = new JCheckBox (" ", false);
		tip = "If checked, indexed powder rings (from Plot panel) displayed";
		powderRingCheck.setToolTipText (tip);
		powderRingCheck.addItemListener (this);
		powderRingContainer.addComponentAtPositionAndWidth (powderRingCheck, 0, 0, 1);
		powderRingLabel = new StyledLabel (title, tip);
		powderRingLabel.addMouseListener (powderRingHelp);
		powderRingContainer.addComponentAtPositionAndWidth (powderRingLabel, 1, 0, 1);
		disableDisplayPanel.addComponentAtPositionAndWidth (powderRingContainer, 1, 0, 1);
		addComponentAtPositionAndWidth (disableDisplayPanel, 0, 9, 3);
		
		// autorecalculation
		autoRescaleContainer = new GridPanel (
			0.1D, 0.1D, GridBagConstraints.WEST, GridBagConstraints.WEST);
		title = "Disable Automatic Image Rescale";
		autoRescaleHelp = new InfoPopupMenu (autoRescaleContainer, title, "cm_recalcdis.html");
		// Checked means rescaling is off, so applyPendingChanges inverts this value before calling
		// setAutoRescale.
		autoRescaleCheck = new JCheckBox (" ", false);
		tip = "If checked, false color image is not automatically rescaled when new image is opened";
		autoRescaleCheck.setToolTipText (tip);
		autoRescaleCheck.addItemListener (this);
		autoRescaleContainer.addComponentAtPositionAndWidth (autoRescaleCheck, 0, 0, 1);
		autoRescaleLabel = new StyledLabel (title, tip);
		autoRescaleLabel.addMouseListener (autoRescaleHelp);
		autoRescaleContainer.addComponentAtPositionAndWidth (autoRescaleLabel, 1, 0, 1);
		restoreDefaultsButton = new TooltipButton ("Restore Defaults", "Restore all defaults to image");
		restoreDefaultsButton.addActionListener (this);
		autoRescaleContainer.addComponentAtPositionAndWidth (restoreDefaultsButton, 2, 0, 1);
		addComponentAtPositionAndWidth (autoRescaleContainer, 0, 10, 3);
		
		// image resolution
		resolutionContainer = new GridPanel ();
		title = "Saved Image Resolution";
		resolutionHelp = new InfoPopupMenu (resolutionContainer, title, "cm_imageresolution.html");
		resolutionContainer.setFill (GridBagConstraints.BOTH);
		resolutionContainer.setInsets (smallInsets);
		resolutionContainer.setWeight (1.0D, 0.3D);
		resolutionLabel = new StyledLabel (title, "Resolution of saved false color image");
		resolutionLabel.addMouseListener (resolutionHelp);
		resolutionContainer.addComponentAtPositionAndWidth (resolutionLabel, 0, 3, 1);
		// The label is added with weight 1.0 and the three radios with 0.5.
		resolutionContainer.setWeight (0.5D, 0.3D);
		ButtonGroup rg = new ButtonGroup ();
		String prefix = "Save as ";
		String plain = " image";
		// Low starts selected, so a choice is in place even when the level check below matches
		// none of its cases.
		lowResRadio = new RadioOption ("Low", prefix + "512 x 512" + plain, true, rg);
		
		resolutionContainer.addComponentAtPositionAndWidth (lowResRadio, 1, 3, 3);
		mediumResRadio = new RadioOption ("Medium", prefix + "1024 x 1024" + plain, false, rg);
		resolutionContainer.addComponentAtPositionAndWidth (mediumResRadio, 4, 3, 3);
		highResRadio = new RadioOption ("High", "Save with same width as original data", false, rg);
		resolutionContainer.addComponentAtPositionAndWidth (highResRadio, 7, 3, 3);
		addComponentAtPositionAndWidth (resolutionContainer, 0, 11, 3);
		
		// set default resolution radio button
		new RegistrationDialog ();
		int level;
		// The default saved resolution follows RegistrationDialog.getLevel: 0 selects low, 1
		// medium and 2 high, and any other value keeps low.
		if ( (level = RegistrationDialog.getLevel ()) == 0)
			lowResRadio.setSelected (true);
		else if (level == 1)
			mediumResRadio.setSelected (true);
		else if (level == 2)
			highResRadio.setSelected (true);
		
		setControlsEnabled (false); // at start there is no data
		addSpaceAtBottomRight ();
	}
	
	/**
	 * Returns the edge length for saved images from the resolution radios. It gives 512 when no
	 * file is loaded or low is chosen, 1024 for medium, and otherwise the loaded data's own size;
	 * with data of size 2048 and high selected it returns 2048.
	 */
	public final int resetConstraints () {
		// return desired image size for later resolution regardless of
		// what is in image panel
		WaxsSession sqData;
		if (! (sqData = mainFrame.getSqData ()).fileLoaded) {
			return 512; // default
		}
		if (lowResRadio.isSelected ())
			return 512;
		if (mediumResRadio.isSelected ())
			return 1024;
		return mainFrame.getSqData ().getSize ();
	}
	
	/** The edge of saved false colour images; see resetConstraints. */
	public final int getScale () {
		return resetConstraints ();
	}
	
	/** The edge of saved false colour images; see resetConstraints. */
	public final int getResolution () {
		return resetConstraints ();
	}
	
	@Override
	public final void itemStateChanged (ItemEvent e) {
		ItemSelectable source;
		if ( (source = e.getItemSelectable ()) == disableDisplayCheck)
			disableDisplayChanged = true;
		if (source == powderRingCheck) {
			powderRingChanged = true;
			return;
		}
		if (source == autoRescaleCheck)
			autoRescaleChanged = true;
	}
	
	public final void resetColorScale () {
		ColorScaleControls csp = colorScalePanel;
		// Palette index 0 is the one that restoreDefaults returns to.
		csp.paletteChooser.setSelectedIndex (0);
	}
	
	@Override
	public final void actionPerformed (ActionEvent e) {
		Object source;
		if ( (source = e.getSource ()) == showMovieButton) {
			MovieControl movie;
			movie =  mainFrame.getMovieController ();
			movie.hideWindow ();
			movie.implementThisWindow (true);
			movie.setVisible (true);
			mainFrame.showLog ("Display movie controller");
			return;
		}
		if (source == makeRefreshButton) {
			mainFrame.showLog ("Display 3D Image");
			threeDRequested = true;
			return;
		}
		if (source == restoreDefaultsButton) {
			mainFrame.showLog ("Restore Image Defaults");
			restoreRequested = true;
		}
	}
	
	public static void doNothing () {
	}
	
	/**
	 * Applies everything queued since the last call in a fixed order: colour scale, display
	 * toggle, powder rings, auto-rescale, 3D request, restore, then the contrast panel. Each
	 * branch resets the frame timer and clears its flag before acting, so a repeat call with no
	 * new events only repeats the colour scale and contrast steps.
	 */
	public final void applyPendingChanges () {
		if (notified) return;
		if (colorScalePanel != null)
			colorScalePanel.applyScaleToImage ();
		if (disableDisplayChanged) {
			mainFrame.resetTimer ();
			disableDisplayChanged = false;
			boolean display = !disableDisplayCheck.isSelected ();
			ImagePanel dp;
			dp = mainFrame.getImagePanel ();
			dp.setImageDisplayEnabled (display);
			// Writes the state as a batch command; a checked box gives display false and so
			// IMAGEDISPLAYENABLE false.
			mainFrame.writeToBatch ("IMAGEDISPLAYENABLE " + display);
			String blurb;
			if (display) {
				blurb = "Re-Enable False Color Image Display";
				mainFrame.showLog (blurb);
				// Only re-enabling triggers a refresh, so the image is redrawn when it comes back.
				mainFrame.getImagePanel ().refreshImage ();
			} else {
				blurb = "Disable False Color Image Display";
				mainFrame.showLog (blurb);
			}
		}
		if (powderRingChanged) {
			mainFrame.resetTimer ();
			powderRingChanged = false;
			boolean display = powderRingCheck.isSelected ();
			ImagePanel dp;
			dp = mainFrame.getImagePanel ();
			// Powder ring display is a plain field on the image panel and, unlike the other two
			// toggles, is not written to the batch.
			dp.showPowderRings = display;
			String blurb;
			blurb = " showing powder diffraction rings";
			if (display) {
				blurb = "Enable" + blurb;
				mainFrame.showLog (blurb);
			} else {
				blurb = "Disable" + blurb;
				mainFrame.showLog (blurb);
			}
		}
		if (autoRescaleChanged) {
			mainFrame.resetTimer ();
			autoRescaleChanged = false;
			boolean reCalc = !autoRescaleCheck.isSelected ();
			ImagePanel dp;
			dp = mainFrame.getImagePanel ();
			dp.setAutoRescale (reCalc);
			mainFrame.writeToBatch ("IMAGEAUTORECALCENABLE " + reCalc);
			String blurb;
			blurb = " Automatic Color Scale Calculation";
			if (reCalc) {
				blurb = "Re-Enable" + blurb;
				mainFrame.showLog (blurb);
			} else {
				blurb = "Disable" + blurb;
				mainFrame.showLog (blurb);
			}
		}
		if (threeDRequested) {
			mainFrame.resetTimer ();
			threeDRequested = false;
			// Stays 1 only if none of the three size radios is selected.
			int selectedSize = 1;
			if (small512Radio.isSelected ())
				selectedSize = 512;
			else if (medium768Radio.isSelected ())
				selectedSize = 768;
			else if (large1024Radio.isSelected ())
				selectedSize = 1024;
			mainFrame.doThreeDImage (selectedSize);
		}
		if (restoreRequested) {
			mainFrame.resetTimer ();
			restoreRequested = false;
			// restoreDefaults unchecks the three boxes. A box that was checked fires
			// itemStateChanged, which sets its flag again, so the next call reapplies and logs
			// that setting and, for display and rescale, writes it to the batch.
			restoreDefaults ();
		}
		if (contrastPanel != null)
			contrastPanel.applyPendingChanges ();
	}
	
	/**
	 * Resets the palette, colour map, movie playback, 3D size and window, the three toggles,
	 * subpanel settings and zoom grid, and both image views. It then redraws, writes
	 * RESTOREDEFAULTIMAGEVALUES to the batch and logs.
	 */
	public final void restoreDefaults () {
		resetColorScale ();
		mainFrame.getImagePanel ().setColorMap (0);
		mainFrame.getMovieController().stopPlayback ();
		medium768Radio.setSelected (true);
		mainFrame.closeThreeDImage ();
		disableDisplayCheck.setSelected (false);
		powderRingCheck.setSelected (false);
		autoRescaleCheck.setSelected (false);
		if (colorScalePanel != null)
			colorScalePanel.reloadSettings ();
		if (contrastPanel != null) {
			GridPanel2 gp;
			gp = contrastPanel;
			// Grid type index 0 is selected and zoom applied before the contrast panel reloads its
			// settings.
			gp.gridTypeCombo.setSelectedIndex (0);
			gp.applyZoom ();
			contrastPanel.reloadSettings ();
		}
		ImagePanel dp = mainFrame.getImagePanel ();
		DiffractionPanel zoomedPanel = mainFrame.getBlownUpImage ();
		// The main image gets display mode 1, offset 0, no inversion, zoom 1.0 and a hidden
		// overlay; the zoomed view only has its view and offset reset.
		dp.resetView ();
		dp.setDisplayMode (1);
		dp.setDisplayOffset (0);
		dp.setInverted (false);
		dp.setZoom (1.0D);
		dp.setImageDisplayEnabled (true);
		dp.showPowderRings = false;
		dp.setAutoRescale (true);
		dp.setOverlayVisible (false);
		zoomedPanel.resetView ();
		zoomedPanel.setDisplayOffset (0);
		// Reloads subpanel settings so they show the values just set, before the redraw.
		updateEnabledState ();
		dp.refreshImage ();
		mainFrame.writeToBatch ("RESTOREDEFAULTIMAGEVALUES");
		showLog ("Set default image values");
	}
	
	@Override
	public final void notifyParent () {
		mainFrame.notifyParent ();
	}
	
	public final void updateEnabledState () {
		WaxsSession sqData;
		// Controls are enabled on the first call after a file is loaded, and cleaned is then set.
		// Later calls skip this step and only reload the subpanel settings.
		if (!cleaned && (sqData = mainFrame.getSqData ()).fileLoaded) {
			colorScalePanel.setControlsEnabled (true);
			contrastPanel.setControlsEnabled (true); // enable zoom options
			setControlsEnabled (true);
			cleaned = true;
		}
		if (colorScalePanel != null)
			colorScalePanel.reloadSettings ();
		if (contrastPanel != null)
			contrastPanel.reloadSettings ();
	}
	
	/** Same as updateEnabledState. */
	public final void resetPanel () {
		updateEnabledState ();
	}
	
	/**
	 * Toggles the movie, 3D and restore buttons and the display and auto-rescale boxes.
	 */
	private void setControlsEnabled (boolean enabled) {
		showMovieButton.setEnabled (enabled);
		makeRefreshButton.setEnabled (enabled);
		disableDisplayCheck.setEnabled (enabled);
		autoRescaleCheck.setEnabled (enabled);
		restoreDefaultsButton.setEnabled (enabled);
	}
	
	@Override
	public final void cleanup () {
		// notified is set on the first call, so later calls return at once and applyPendingChanges
		// also stops acting.
		if (notified) return;
		notified = true;
		// Children are removed and subpanels cleaned up before the references to them are dropped.
		removeAll ();
		if (colorScalePanel != null)
			colorScalePanel.cleanup ();
		colorScalePanel = null;
		if (contrastPanel != null)
			contrastPanel.cleanup ();
		contrastPanel = null;
		movieContainer.removeAll ();
		movieContainer = null;
		threeDContainer.removeAll ();
		threeDContainer = null;
		if (showMovieButton != null)
			showMovieButton.removeActionListener (this);
		if (makeRefreshButton != null)
			makeRefreshButton.removeActionListener (this);
		movieLabel.removeMouseListener (movieHelp);
		threeDLabel.removeMouseListener (movieHelp);
		movieLabel = null;
		movieHelp = null;
		showMovieButton = null;
		threeDLabel = null;
		threeDHelp = null;
		makeRefreshButton = null;
		resolutionContainer.removeAll ();
		resolutionContainer = null;
		disableDisplayContainer.removeAll ();
		disableDisplayContainer = null;
		disableDisplayLabel.removeMouseListener (disableDisplayHelp);
		disableDisplayLabel = null;
		disableDisplayHelp = null;
		powderRingContainer.removeAll ();
		powderRingContainer.removeMouseListener (powderRingHelp);
		powderRingContainer = null;
		powderRingLabel.removeMouseListener (powderRingHelp);
		powderRingLabel = null;
		powderRingHelp = null;
		autoRescaleLabel.removeMouseListener (autoRescaleHelp);
		autoRescaleLabel = null;
		autoRescaleHelp = null;
		resolutionLabel.removeMouseListener (resolutionHelp);
		resolutionLabel = null;
		resolutionHelp = null;
		disableDisplayCheck = null;
		autoRescaleCheck = null;
		mainFrame = null;
		lowResRadio = null;
		mediumResRadio = null;
		highResRadio = null;
		small512Radio = null;
		medium768Radio = null;
		large1024Radio = null;
		spacerPanel = null;
		autoRescaleContainer.removeAll ();
		autoRescaleContainer = null;
	}
}

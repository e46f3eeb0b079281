import java.awt.event.ActionListener;

/**  Assorted features in a floating window which modify the image data in memory. */
public final class CalibrationToolsPanel extends LogWindowBase {
	/** Signal Processing Tools Panel. */
	private ImageFilterPanel pane;
	/**  Tool panel used to pre-reorient the image. */
	private TransformPanel reorientPanel;
	/** Panel used to symmetrize the image by averaging. */
	private SymmetryPanel symmetrizePanel;
    /** Panel used to calculate a 2D Fourier Transform. */
    private FourierTransformPanel fourierPanel;
    /** ActionListener that aborts the current action when the
     * "Abort" button is pressed. */
    private ActionListener abortListener;
    /** Button that aborts the current action when pressed. */
    private TooltipButton abortButton;
    /** Panel that contains the "Abort" button. */
    private GridPanel buttonPanel;
	/** Create a Signal Processing Tools panel. */
	public CalibrationToolsPanel(final dataFrame frame) {
	    this.frame = frame;
	    // Same value as GridBagConstraints.HORIZONTAL.
	    final int HORIZONTAL = 2;
	    this.setFill(HORIZONTAL);
        this.setWeight(1, 0.10);
        // Same value as GridBagConstraints.NORTH.
        final int ANCHOR = 11;
        this.setAnchor(ANCHOR);
        
        final String ZERO = "Most features in this window modify calibration parameters.";
        final String TWO = "Changed parameters will NOT be saved for future usage.";
        final StyledLabel zero = new StyledLabel(
        		"It is strongly recommended that you calibrate the pattern (set center, etc.)",
        		ZERO + "  " + TWO);
        this.addComponentAtPositionAndWidth(zero, 0, 0, 2);
        final StyledLabel two = new StyledLabel("BEFORE using any of the features in this window.",
        		ZERO + "  " + TWO);
        this.addComponentAtPositionAndWidth(two, 0, 1, 2);
        final StyledLabel modifyData = new StyledLabel("Modify Data",
                "These features modify data in memory (but not the original file)");
        this.addComponentAtPositionAndWidth(modifyData, 0, 2, 2);
        // One help popup is shared by both warning labels and the filter panel; the "Modify Data"
        // label gets it through the constructor.
        InfoPopupMenu popup = new InfoPopupMenu(modifyData, "Smooth Data",
                "cm_modify.html");
        zero.addMouseListener(popup);
        two.addMouseListener(popup);
        this.pane = new ImageFilterPanel(this.frame);
        this.addComponentAtPosition(this.pane, 0, 3);
        this.pane.addMouseListener(popup);
        this.addComponentAtPosition(new RedBarPanel(), 0, 4);
        
        //Reorient image panel
        final String reorient = "Reorient";
        final StyledLabel reorientLabel = new StyledLabel(reorient + " Image",
                "Rotate or flip image");
        this.addComponentAtPositionAndWidth(reorientLabel, 0, 5, 2);
        // The popup variable is reused here, so the earlier popup stays attached only to the
        // components it was added to.
        popup = new InfoPopupMenu(reorientLabel, reorient,
                "cm_reorient.html");
        this.reorientPanel = new TransformPanel(this.frame);
        this.addComponentAtPosition(this.reorientPanel, 0, 6);
        this.reorientPanel.addMouseListener(popup);
        this.addComponentAtPosition(new RedBarPanel(), 0, 7);
        
        //Symmetrize panel
        final StyledLabel symmetrizeLabel = new StyledLabel(
                "Average to Symmetrize. (Be sure to set beam center first)",
                "Rotate or flip image. (All reflections or inversions are" +
                " done about the beam center)");
        this.addComponentAtPositionAndWidth(symmetrizeLabel, 0, 8, 2);
        final InfoPopupMenu symmetrizePopup = new InfoPopupMenu(symmetrizeLabel, "Symmetrize",
                "cm_symmetrize.html");
        this.symmetrizePanel = new SymmetryPanel(this.frame, symmetrizePopup);
        // Grid row 9 is skipped; the symmetry panel goes on row 10 under its label on row 8.
        this.addComponentAtPosition(this.symmetrizePanel, 0, 10);
        this.symmetrizePanel.addMouseListener(symmetrizePopup);
        this.addComponentAtPosition(new RedBarPanel(), 0, 11);
        
        //Fourier transform panel
        final String twoDft = "Fourier Transform";
        final StyledLabel dftLabel = new StyledLabel(twoDft,
                twoDft + " False Color Image");
        this.addComponentAtPositionAndWidth(dftLabel, 0, 12, 2);
        final InfoPopupMenu dftPopup = new InfoPopupMenu(dftLabel, twoDft,
                "cm_imageft.html");
        this.fourierPanel = new FourierTransformPanel(this.frame, dftPopup);
        this.addComponentAtPosition(this.fourierPanel, 0, 13);
        this.fourierPanel.addMouseListener(dftPopup);
        this.addComponentAtPosition(new RedBarPanel(), 0, 14);
        
        //Progress bar panel
        final ProgressBar progress = new ProgressBar();
        // The progress bar gets a different weight and spans three columns; the weight is restored
        // right after it is added.
        this.setWeight(0.3, 1);
        this.addComponentAtPositionAndWidth(progress, 0, 15, 3);
        // Registers this bar with the session as its secondary progress bar for long operations.
        this.frame.getSqData().secondaryProgressBar = progress;
        this.setWeight(1, 0.10);
        this.buttonPanel = new GridPanel(0.10,
                0.10, 1, 17);
        this.abortButton = new TooltipButton("Abort", "Abort Current Action");
        this.abortListener = new AbortListener(this);
        // Abort stays disabled until enableControls finds that a file has been loaded.
        this.abortButton.setEnabled(false);
        this.abortButton.addActionListener(this.abortListener);
        this.buttonPanel.addComponentAtPositionAndWidth(this.abortButton, 0, 0, 1);
        this.buttonPanel.addSpaceAtBottomRight();
        this.addComponentAtPositionAndWidth(this.buttonPanel, 0, 16, 1);
        this.addSpaceAtBottomRight();
	}//end constructor
	
	/** Performs no work. */
	public static void setup() {}

	/** Set all sub-components to new values such as when a new calibration
	  * pattern file is loaded.
	  */
	public final void refreshAll() {
	    // Does nothing after cleanup, which sets notified and clears the sub-panels.
	    if(this.notified) return;
	    if(this.pane != null) this.pane.resetConstraints();
	    if(this.reorientPanel != null) this.reorientPanel.resetConstraints();
	    if(this.symmetrizePanel != null) this.symmetrizePanel.resetConstraints();
	    if(this.fourierPanel != null) this.fourierPanel.resetConstraints();
	}
	
	/** On a tab change the sub-panels act on their pending requests, as on every poll. */
	public final void resetConstraints() {
	    refreshAll();
	}
	
	/** Notify the dataFrame within which the CalibrationToolsPanel is
     * embedded that there has been a change that requires saving to disk. */
	@Override
	public final void notifyParent() {
	    this.frame.notifyParent();
	}
	
	/** Enable controls once a file is loaded.  Does nothing after the
	 * controls have been enabled once.
	 */
	public final void enableControls() {
	    // The cleaned flag marks that controls were already enabled, so this runs at most once.
	    if(this.cleaned) return;
	    // With no file loaded nothing is enabled and the flag stays false, so a later call tries
	    // again.
	    if(this.frame.getSqData().fileLoaded) {
	        this.pane.setControlsEnabled(true);
	        this.reorientPanel.setButtonsEnabled(true);
	        this.symmetrizePanel.setControlsEnabled(true);
            this.fourierPanel.setControlsEnabled(true);
            this.abortButton.setEnabled(true);
            this.cleaned = true;
	    }
	}
	
	/** Release resources back to the system. */
	@Override
	public final void cleanup() {
	    // Makes cleanup idempotent; it also makes later refreshAll calls return at once.
	    if(this.notified) return;
	    this.notified = true;
	    if(this.pane != null) this.pane.cleanup();
	    if(this.reorientPanel != null) this.reorientPanel.cleanup();
	    if(this.symmetrizePanel != null) this.symmetrizePanel.cleanup();
	    if(this.fourierPanel != null) this.fourierPanel.cleanup();
	    this.abortButton = null;
	    this.pane = null;
	    this.reorientPanel = null;
	    this.symmetrizePanel = null;
	    this.fourierPanel = null;
	    this.frame = null;
	    // buttonPanel is emptied before its reference is dropped; a second call never reaches this
	    // line because of the guard.
	    this.buttonPanel.removeAll();
	    this.buttonPanel = null;
	}
	
}//end CalibrationToolsPanel class

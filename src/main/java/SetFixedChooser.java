import javax.swing.JCheckBox;

/**
 * Class for the Set Fixed window that will come up every calibration.
 * Subclasses supply the labels, tool tips, help links and data transfer.
 *
 */
abstract class SetFixedChooser extends ParameterChooser {

  /**
   * One per row, indexed like fields. Their state is copied into heldFlags only in onNext.
   */
  protected JCheckBox[] holdBoxes;

  private int fieldCount = 0;
  private StyledLabel titleLabel;
  private InfoPopupMenu titleHelp;
  protected InfoPopupMenu[] helpMenus;
  protected FormattedNumberField[] fields;

  protected StyledLabel[] valueLabels;

  private boolean[] heldFlags;

  /**
   * Constructor does nothing
   */
  public SetFixedChooser() {}

  /**
   * Adds the instruction labels and one row (label, field, check box) per parameter.
   */
  @Override
  protected final void addControls() {
    int irow = 0;
    titleLabel = addLabel(" Datasqueeze will refine parameters using starting guesses in boxes", 1, irow++, 5);
    titleHelp = new InfoPopupMenu(titleLabel, "Parameters Held Fixed",
              "cm_heldfixed.html");
    addLabel(" To hold a parameter fixed without refining it, check the adjacent box", 1, irow++, 5);
    addLabel(" To reset the starting value, type new value in the box", 1, irow++, 5);
    addLabel(" ", 1, irow, 1);
    // Fixed at five rows. Subclass labels, tool tips and help menus must cover indices 0 to 4.
    fieldCount = 5;
        fields = new FormattedNumberField[fieldCount];
        heldFlags = new boolean[fieldCount];
        holdBoxes = new JCheckBox[fieldCount];
        valueLabels = new StyledLabel[fieldCount];
        for (int ii=0; ii<fieldCount; ii++) {
          // Version with check box
          valueLabels[ii] = addLabel(getLabel(ii), 2, irow, 1);
          valueLabels[ii].setToolTipText(getToolTip(ii));
          // Fields start at 0.0. Real values arrive from loadFromSqData once every row exists.
          fields[ii] = addNumberField(0.0, getToolTip(ii), 3, irow);
          heldFlags[ii] = false;
          holdBoxes[ii] = new JCheckBox("Hold fixed");
          contentPanel.addComponentAtPositionAndWidth(holdBoxes[ii],4, irow++, 1);
        }
    // Order matters: loadFromSqData writes into fields, so it runs after the loop. helpMenus must
    // be allocated before initHelpLinks fills it.
    showWindow();
    loadFromSqData();
    helpMenus = new InfoPopupMenu[fieldCount];
    initHelpLinks();
  }

  /**
   * Method to show window with correct label
   *
   */
  protected abstract void showWindow();

	/**
	 * Method to initialize help links
	 */
  protected abstract void initHelpLinks();

  /**
   * Label text for the given parameter row
   *
   */
  protected abstract String getLabel(int ii);

  protected abstract String getToolTip(int ii);

	/**
	 * When panels associated with this are shown, loads values from rsdata
	 */
	protected abstract void loadFromSqData();

	/**
	 * When panels are left, saves values to rs data
	 */
	protected abstract void saveToSqData();

	// ------------------------------------------------------------------------
	// Final set of shared overriding subroutines for the ParameterChooser class
	// ------------------------------------------------------------------------

	/**
	 * A method for getting the modifiable title on the dialog
	 * @return a copy of the dialog title (same as title on very first box)
	 */
    @Override
    protected final String getDialogTitle() {
		return new String(calibrationTitle + "Set Fixed Parameters");
	}

	/**
	 * Called when the calibration is cancelled.
	 */
	@Override
	public void localNotifyCancelled() {	calibration.cancelCalibration(); }

	/**
	 * Method called when Back button is pushed. Does nothing here.
	 */
	@Override
	public void localBackButtonAction() {}
	
	/**
	 * Called in case the SQ reset button has been pushed. Does nothing here.
	 */
	@Override
	public void localSqReset() { 	}

	/**
	 * When panels are left, saves values to rs data and stores the held-fixed flags.
	 */
    @Override
    protected final void onNext() {
    	// Save content values regardless
        saveToSqData();
        // Check boxes are read only here, so toggling a box has no effect until Next is pressed.
        for (int ii=0; ii< fieldCount; ii++) {
            heldFlags[ii] = holdBoxes[ii].isSelected();
        }
        // Values are saved first, then the held flags are passed on, and only then does the step
        // finish.
        calibration.setHeldFixed(heldFlags);
        createCalibrator();
    }
    

	/**
	 * Method called when the calibrator is finished. Does nothing here.
	 */
	@Override
	public void localExecuteFinishedAction() {
	}
	/**
	 * Method that's run when the sender is being re-shown: reloads the values
	 */
	@Override
	public void localNotifyReturned() {
		// Only the field values are reloaded. The hold check boxes keep their state.
		loadFromSqData();
	}

	/**
	 * Method that's run when the sender is being re-checked for focus. Does
	 * nothing here.
	 */
	@Override
	public void localReGainFocus() { }


	/**
	 * Nothing to update here.
	 */
	@Override
	protected final void pollUpdates() {}

	/**
	 * Handles the event that was performed
	 * @param actionObject Object triggering action
	 */
	@Override
	protected final void handleAction(Object actionObject) {}


	/**
	 * Release all resources
	 */
	@Override
	protected final void releaseResources() {
		// Assumes addControls and initHelpLinks have run: every array here is used without a null
		// check. Listeners are removed before the references are dropped.
		titleLabel.removeMouseListener(titleHelp);
		for (int ii=0; ii<fieldCount; ii++) {
	          valueLabels[ii].removeMouseListener(helpMenus[ii]);
	          valueLabels[ii] = null;
	          fields[ii].removeMouseListener(helpMenus[ii]);
	          fields[ii] = null;
	          helpMenus[ii] = null;
	          holdBoxes[ii] = null;
	        }
		heldFlags = null;
    valueLabels = null;
    valueLabels = null;
    helpMenus = null;
    titleLabel = null;
    titleHelp = null;
	}

}

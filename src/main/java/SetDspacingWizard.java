import java.util.ArrayList;

/**
 * Calibration dialog which asks the user for q, 2theta or d
 * for each Bragg ring used for calibration.
 */
class SetDspacingWizard extends ParameterChooser {

	private FormattedNumberField[] dFields;
	private FormattedNumberField[] qFields;
	private FormattedNumberField[] twoThetaFields;
	private InfoPopupMenu helpMenu;
	private int nRing;
	private StyledLabel dLabel;
	private StyledLabel qLabel;
	private StyledLabel twoThetaLabel;
	private double[] dValues;
	private double[] qValues;
	private double[] twoThetaValues;
	private ArrayList qValueList;

	/**
	 * Constructor does nothing.
	 */
	public SetDspacingWizard() {}

	/**
	 * Adds the column labels and one row of fields per ring.
	 */
	@Override
	protected final void addControls() {
		// qValueList may be null or shorter than the ring count. Rings without a stored entry keep
		// the default guess. Entries are cast to Double.
		qValueList = calibration.getQValueList();
		nRing = calibration.getNRing();
		WaxsSession rsData = owner.getSqData();
		int irow = 0;
		StyledLabel titleLabel = addLabel(" Set q, 2theta, or d for each Bragg Ring You Are Using For Calibration", 1, irow++, 6);
		helpMenu = new InfoPopupMenu(titleLabel, "Identify Reflections",
				"cm_setd.html");
		qLabel = addLabel("Q", 2, irow, 1);
		twoThetaLabel = addLabel("2Theta", 3, irow, 1);
		dLabel = addLabel("D", 4, irow++, 1);
		qLabel.addMouseListener(helpMenu);
		twoThetaLabel.addMouseListener(helpMenu);
		dLabel.addMouseListener(helpMenu);
		dFields = new FormattedNumberField[nRing];
		qFields = new FormattedNumberField[nRing];
		twoThetaFields = new FormattedNumberField[nRing];
		// All per-ring arrays are sized to nRing as read here. handleAction and releaseResources
		// loop over the same count.
		dValues = new double[nRing];
		twoThetaValues = new double[nRing];
		qValues = new double[nRing];

		for (int ii = 0; ii < nRing; ii++) {
			// Example: ring 1 starts with d = 10.0 and q = 2π/10 ≈ 0.628. Ring 2 starts with d =
			// 5.0 and q ≈ 1.257.
			dValues[ii] = 10.0 / (ii + 1); // assumed starting guess for D-spacing
			qValues[ii] = 2.0 * Math.PI / dValues[ii];
			if ((qValueList != null) && (ii < qValueList.size())) {
				// A stored q replaces the guess. d is recomputed only when that q is positive. For
				// a zero or negative stored q, d keeps the guessed value while q takes the stored
				// one.
				qValues[ii] = ((Double) (qValueList.get(ii))).doubleValue();
				if (qValues[ii] > 0) {
					dValues[ii] = 2.0 * Math.PI / qValues[ii];
				}
				PeakTracker ring = calibration.getBraggRing(ii);
				ring.scale = qValues[ii];
			}
			// Every ring's scale ends up equal to its q, whether or not a stored value exists.
			PeakTracker ring = calibration.getBraggRing(ii);
			ring.scale = qValues[ii];
			
			addLabel("Ring " + (ii + 1), 1, irow, 1);
			String fieldText = " for the Reflection You Are Using For Calibration";

			twoThetaValues[ii] = rsData.pixelToQ(qValues[ii]);
			qFields[ii] = addNumberField(qValues[ii], "Set q" + fieldText, 2, irow);
			twoThetaFields[ii] = addNumberField(twoThetaValues[ii], "Set 2theta" + fieldText, 3, irow);
			dFields[ii] = addNumberField(dValues[ii], "Set d" + fieldText,4, irow++);

			// Now add help menus
			qFields[ii].addMouseListener(helpMenu);
			twoThetaFields[ii].addMouseListener(helpMenu);
			dFields[ii].addMouseListener(helpMenu);
		}
	}

	// ------------------------------------------------------------------------
	// Complete set of overriding subroutines for the ParameterChooser class
	// ------------------------------------------------------------------------

	/**
	 * A method for getting the modifiable title on the dialog
	 * 
	 * @return a copy of the dialog title (same as title on very first box)
	 */
	@Override
	protected final String getDialogTitle() {
		return new String(calibrationTitle + "Enter Bragg Ring Parameters");
	}

	/**
	 * Called when the calibration is cancelled. Does nothing here.
	 */
	@Override
	public void localNotifyCancelled() { }

	/**
	 * Method called when Back button is pushed. Does nothing here.
	 */
	@Override
	public void localBackButtonAction() {	}

	/**
	 * Called in case the SQ reset button has been pushed. Does nothing here.
	 */
	@Override
	public void localSqReset() {	}


	/**
	 * Method called when the calibrator is finished. Does nothing here.
	 */
	@Override
	public void localExecuteFinishedAction() {	}

	/**
	 * Method that's run when the sender is being re-shown. Does nothing here.
	 */
	@Override
	public void localNotifyReturned() { }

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
	 * When panels are left, moves on
	 */
	@Override
	protected final void onNext() {
		createCalibrator();
	}

	/**
	 * Handles the event that was performed
	 * @param actionObject
	 *            Object triggering action
	 */
	@Override
	protected final void handleAction(Object actionObject) {
		// Nothing is recomputed while disposed is set.
		if (disposed) return;
		WaxsSession rsData = owner.getSqData();
		for (int ii = 0; ii < nRing; ii++) {
			if (actionObject == qFields[ii]) {
				// Non-positive entries are rejected, and the field is put back to the last
				// accepted value. This also keeps 2π/q from dividing by zero.
				double oldQ = qFields[ii].getDoubleOr(qValues[ii]);
				if (oldQ > 0) {
					qValues[ii] = oldQ;
					// d = 2π/q. For example, q = 1.0 gives d ≈ 6.283.
					dValues[ii] = 2.0 * Math.PI / qValues[ii];
					dFields[ii].setValue(dValues[ii]);
					twoThetaValues[ii] = rsData.pixelToQ(qValues[ii]);
					twoThetaFields[ii].setValue(twoThetaValues[ii]);
				} else {
					qFields[ii].setValue(qValues[ii]); // Just re-set it
				}
			} else if (actionObject == dFields[ii]) {
				double oldD = dFields[ii].getDoubleOr(dValues[ii]);
				// Same rule as for q: only positive d is accepted, so 2π/d never divides by zero.
				if (oldD > 0) {
					dValues[ii] = oldD;
					qValues[ii] = 2.0 * Math.PI / dValues[ii];
					qFields[ii].setValue(qValues[ii]);
					twoThetaValues[ii] = rsData.pixelToQ(qValues[ii]);
					twoThetaFields[ii].setValue(twoThetaValues[ii]);
				} else {
					dFields[ii].setValue(dValues[ii]); // Just re-set it
				}
			} else if (actionObject == twoThetaFields[ii]) { 
				double oldTwoTheta = twoThetaFields[ii].getDoubleOr(twoThetaValues[ii]);
				if (oldTwoTheta > 0) {
					twoThetaValues[ii] = oldTwoTheta;
					qValues[ii] = rsData.pixelToTwoTheta(twoThetaValues[ii]);
					qFields[ii].setValue(qValues[ii]);
					// q is derived first and d from it, so d stays consistent with the q shown.
					dValues[ii] = 2.0 * Math.PI / qValues[ii];
					dFields[ii].setValue(dValues[ii]);
				} else {
					twoThetaFields[ii].setValue(twoThetaValues[ii]); // Just re-set it
				}			
			}
			// Runs for every ring on every action, not just the edited one, so each ring's scale
			// always equals its current q.
			PeakTracker ring = calibration.getBraggRing(ii);
			ring.scale = qValues[ii];
		}
	}

	/**
	 * Release all resources, delete all objects
	 */
	@Override
	protected final void releaseResources() {
		// Assumes addControls has run with the same nRing. This panel's action and focus listeners
		// are removed so the released fields no longer call back into it.
		for (int jj = 0; jj < nRing; jj++) {
			qFields[jj].removeMouseListener(helpMenu);
			twoThetaFields[jj].removeMouseListener(helpMenu);
			dFields[jj].removeMouseListener(helpMenu);
			dFields[jj].removeActionListener(this);
			dFields[jj].removeFocusListener(this);
			qFields[jj].removeActionListener(this);
			qFields[jj].removeFocusListener(this);
			twoThetaFields[jj].removeActionListener(this);
			twoThetaFields[jj].removeFocusListener(this);
			dFields[jj] = null;
			qFields[jj] = null;
   
			twoThetaFields[jj] = null;
		}
		qLabel.removeMouseListener(helpMenu);
		twoThetaLabel.removeMouseListener(helpMenu);
		dLabel.removeMouseListener(helpMenu);
		qLabel = null;
		helpMenu = null;
		twoThetaLabel =null;
		dLabel = null;
	}
}

/**
 * Calibration dialog which asks the user for the number of Bragg rings
 * to use.  Displays as a combo-box.
 */
class SetNringWizard extends ParameterChooser {

		private ValueComboBox ringCountBox;
		private StyledLabel titleLabel;
		private InfoPopupMenu helpMenu;
		private int startOffset = 0;

		/**
		 * Constructor does nothing.
		 */
		public SetNringWizard() {}

		/**
		 * Adds the labels and the ring count box.
		 */
		@Override
		protected final void addControls() {
			int irow = 1;
			titleLabel = addLabel(" Set the number of Bragg rings you will use for calibration", 1, irow++, 3);
			helpMenu = new InfoPopupMenu(titleLabel, "Set Number of Bragg Rings",	"cm_setnring.html");
			addLabel(" (More rings give more precision but take longer to calibrate).",	1, irow++, 3);
			// Reset on every build, so an offset from an earlier build does not carry over.
			startOffset = 0;
			WaxsSession session = owner.getSqData();

			// With useAlternate set, the smallest selectable ring count becomes 2 instead of 1.
			if (session.settings.useAlternate) {startOffset = 1; };

			// onNext maps index 0 back to 1 + startOffset. The first entry of this box must
			// therefore stand for that count.
			ringCountBox = new ValueComboBox(1 + startOffset, 5);
			ringCountBox.setFont(FontSet.plainFontMedium);
			this.contentPanel.addComponentAtPositionAndWidth(ringCountBox, 1, irow, 1);
			addLabel("               ", 2, irow, 1);
		}

		// ------------------------------------------------------------------------
		// Complete set of overriding subroutines for the ParameterChooser class
		// ------------------------------------------------------------------------

		/**
		 * A method for getting the modifiable title on the dialog
		 * @return a copy of the dialog title (same as title on very first box)
		 */
		 @Override
		 protected final String getDialogTitle() { 
				return new String(calibrationTitle + "Set Number of Rings"); 
			}

		/**
		 * Called when the calibration is cancelled. Does nothing here.
		 */
		@Override
		public void localNotifyCancelled() {	}

		/**
		 * Method called when Back button is pushed. Does nothing here.
		 */
		@Override
		public void localBackButtonAction() {	}
		
		/**
		 * Called in case the SQ reset button has been pushed. Does nothing here.
		 */
		@Override
		public void localSqReset() { 	}


		/**
		 * Nothing to update here.
		 */
		@Override
		protected final void pollUpdates() {	}

		/**
		 * When panels are left, stores the chosen number of rings
		 */
		@Override
		protected final void onNext() {
			// Example: with useAlternate set and the second entry chosen, index 1 gives 1 + 1 + 1
			// = 3 rings.
			calibration.setNRing(ringCountBox.getSelectedIndex() + 1 + startOffset);
			createCalibrator();
		}

		/**
		 * Method called when the calibrator is finished. Does nothing here.
		 */
		@Override
		public void localExecuteFinishedAction() {	}

		/**
		 * Method that's run when the sender is being re-shown. Does nothing here.
		 */
		@Override
		public void localNotifyReturned() {	}

		/**
		 * Method that's run when the sender is being re-checked for focus. Does
		 * nothing here.
		 */
		@Override
		public void localReGainFocus() { }

		/**
		 * Handles the event that was performed
		 * @param actionObject Object triggering action
		 */
		@Override
		protected final void handleAction(Object actionObject) { }

		/**
		 * Release resources.
		 */
		@Override
		protected final void releaseResources() {
			// The help menu is detached before the label reference is dropped.
			titleLabel.removeMouseListener(helpMenu);
			titleLabel = null;
			ringCountBox = null;
			helpMenu = null;
		}
	}

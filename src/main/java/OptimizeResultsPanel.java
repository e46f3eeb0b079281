import java.awt.geom.Point2D;

/**
 * Shows the values the optimization step refines: the beam center, the Q-range and the tilt and
 * tilt azimuth (SAXS) or the detector 2theta and its azimuth (WAXS).
 */
final class OptimizeResultsPanel extends GridPanel
{
	private dataFrame owner;
	private StyledLabel stateLabel;
	/**
	 * Five rows: X and Y center, Q-range, and two orientation values; refresh fills them.
	 */
	private StyledLabel[] nameLabels = new StyledLabel[5];
	private StyledLabel[] valueLabels = new StyledLabel[5];

	OptimizeResultsPanel(dataFrame frame) {
		super(1.0, 0.1, 1, 10);
		owner = frame;
		stateLabel = new StyledLabel("");
		addComponentAtPositionAndWidth(stateLabel, 0, 0, 2);
		// Row 0 holds the state label, so the value rows start at row 1.
		for (int i = 0; i < 5; i++) {
			nameLabels[i] = new StyledLabel("");
			addComponentAtPositionAndWidth(nameLabels[i], 0, i + 1, 1);
			valueLabels[i] = new StyledLabel("");
			addComponentAtPositionAndWidth(valueLabels[i], 1, i + 1, 1);
		}
		refresh(false);
	}

	/**
	 * Re-reads the values from the session; refined tells whether they come from a finished
	 * optimization or are still the starting values.
	 */
	public final void refresh(boolean refined) {
		WaxsSession sqData = owner.getSqData();
		boolean waxs = sqData.isWaxsMode();
		Point2D center = sqData.settings.getDetectorCenter();
		// names and values must list the same five entries in the same order.
		String[] names = {"X Center", "Y Center", "Q-Range",
				waxs ? "Detector 2Theta" : "Tilt", waxs ? "2Theta Azimuth" : "Tilt Azimuth"};
		double[] values = {center.getX(), center.getY(), sqData.getQRange(),
				waxs ? sqData.getDetectorTwoTheta() : sqData.settings.getOrientationA(),
				waxs ? sqData.getDetectorAzimuth() : sqData.settings.getOrientationC()};
		NumberFormatter num = new NumberFormatter(5);
		stateLabel.setText(refined ? " Refined values" : " Starting values");
		for (int i = 0; i < 5; i++) {
			nameLabels[i].setText(" " + names[i]);
			valueLabels[i].setText(num.format(values[i]));
		}
	}
}

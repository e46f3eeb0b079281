import java.util.StringTokenizer;

/**
 * A stored plot preset (Powder, Pole, Porod, Guinier, Custom1, Custom2): log axes, sum or
 * average, both variables with their ranges, and the intensity exponent index. The custom presets
 * are kept in the preferences as the text of toString and read back by parse.
 */
final class AutoRange {
	boolean logX;
	boolean logY;
	boolean sum;
	String xName;
	double xMin;
	double xMax;
	double xStep;
	String yName;
	double yMin;
	double yMax;
	double yStep;
	int intensityIndex;
	/** Set when the preset differs from what the preferences hold. */
	boolean modified = false;

	AutoRange(boolean logX, boolean logY, boolean sum,
			  String xName, double xMin, double xMax, double xStep,
			  String yName, double yMin, double yMax, double yStep,
			  int intensityIndex) {
		this.logX = logX;
		this.logY = logY;
		this.sum = sum;
		this.xName = xName;
		this.xMin = xMin;
		this.xMax = xMax;
		this.xStep = xStep;
		this.yName = yName;
		this.yMin = yMin;
		this.yMax = yMax;
		this.yStep = yStep;
		this.intensityIndex = intensityIndex;
	}

	/**
	 * Reads the values back from the text of toString. Null, "none" (never stored) and text that
	 * does not hold all twelve values leave the preset unchanged.
	 */
	void parse(String text) {
		if (text == null) {
			return;
		}

		StringTokenizer tokens = new StringTokenizer(text);

		// StringTokenizer splits on whitespace, so "none", empty text, or a name holding a space
		// gives a count other than 12 and is ignored.
		if (tokens.countTokens() != 12) {
			return;
		}

		try {
			// Boolean.valueOf yields false for any word but "true" in any case, so only the
			// numbers can throw.
			boolean newLogX = Boolean.valueOf(tokens.nextToken()).booleanValue();
			boolean newLogY = Boolean.valueOf(tokens.nextToken()).booleanValue();
			boolean newSum = Boolean.valueOf(tokens.nextToken()).booleanValue();
			String newXName = tokens.nextToken();
			double newXMin = Double.parseDouble(tokens.nextToken());
			double newXMax = Double.parseDouble(tokens.nextToken());
			double newXStep = Double.parseDouble(tokens.nextToken());
			String newYName = tokens.nextToken();
			double newYMin = Double.parseDouble(tokens.nextToken());
			double newYMax = Double.parseDouble(tokens.nextToken());
			double newYStep = Double.parseDouble(tokens.nextToken());
			// Every value is parsed into a local first, so a bad number anywhere leaves all fields
			// unchanged.
			int newIndex = Integer.parseInt(tokens.nextToken());

			logX = newLogX;
			logY = newLogY;
			sum = newSum;
			xName = newXName;
			xMin = newXMin;
			xMax = newXMax;
			xStep = newXStep;
			yName = newYName;
			yMin = newYMin;
			yMax = newYMax;
			yStep = newYStep;
			intensityIndex = newIndex;
			// The preset now matches the stored text again.
			modified = false;
		} catch (NumberFormatException e) {
		}
	}

	/** The twelve values separated by spaces, in the order of the constructor. */
	@Override
	public String toString() {
		// Names must hold no whitespace, or parse will reject this text as the wrong count.
		return logX + " " + logY + " " + sum + " "
			+ xName + " " + xMin + " " + xMax + " " + xStep + " "
			+ yName + " " + yMin + " " + yMax + " " + yStep + " "
			+ intensityIndex;
	}
}

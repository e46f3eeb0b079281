/** Range, precision and last accepted value of one fit parameter */
final class ParameterField {
	private double lowerBound, upperBound;
	private String parameterName;
	private String message = "";
	private double value;
	private int precision;
	boolean held = false;

	/**
	 * Constructor for the ParameterField object
	 * 
	 * @param lo
	 *            a double
	 * @param hi
	 *            a double
	 * @param p
	 *            an int
	 * @param n
	 *            a String
	 * @param d
	 *            a double
	 */
	public ParameterField(
		double lo,
		double hi,
		int p,
		String n,
		double d) {
		lowerBound = lo;
		upperBound = hi;
		parameterName = n;
		value = d;
		precision = p;
	}

	/**
	 * Takes the fitted value from the model if it is within range,
	 * otherwise puts the stored value back, and builds the message
	 * 
	 * @param am
	 *            a fitModel
	 * @param index
	 *            an int
	 */
	public final void updateFrom(fitModel am, int index) {
		// The bounds check is inclusive. The message always ends with the stored value and a
		// newline.
		NumberFormatter formatter = new NumberFormatter(precision);
		double fitted = am.getParmValue(index);
		// A fixed parameter leaves the model untouched, and the message reports the stored value,
		// not the fitted one.
		if (held) {
			message = parameterName + " held fixed at ";
		} else if (!am.getParmVaried(index)) {
			message =
				"Could not optimize " + parameterName + " left it set to ";
			// An unvaried or out-of-range result puts the last accepted value back into the model.
			am.setParmValue(index, value);
		} else if (fitted < lowerBound || fitted > upperBound) {
			message =
				parameterName
					+ " fitted to unphysical value; left it set to ";
			am.setParmValue(index, value);
		} else {
			value = fitted;
			message = parameterName + " set to ";
		}
		message += formatter.format(value) + "\n";
	}

	/**
	 * Sets the stored value
	 * 
	 * @param prefix
	 *            a double
	 */
	public final void setValue(double prefix) {
		// The argument becomes the stored value.
		value = prefix;

	}

	/**
	 * Gets the message attribute of the ParameterField object
	 * 
	 * @return The message value
	 */
	public final String describe() {
		return message;
	}
}

/**
 * Writes the labels of a tick scale, with the scale's own number format, the way the plot axes
 * are labelled.
 */
final class TickMapper {
	private final TickScale scale;

	TickMapper(TickScale scale) {
		this.scale = scale;
	}

	/** @return the label text of a tick value */
	public final String getLabel(double value) {
		// Every label goes through the scale's own format, so changing that format changes all
		// labels.
		return scale.numberFormat.format(value);
	}
}

/**
 * One row read from a 1-D data file: x, intensity and its uncertainty. Rows sort by x.
 */
final class DataRow implements Comparable {
    double xValue;
    double yValue;
    double uncertainty;

    @Override
    public final int compareTo(Object other) {
        // Double.compare gives a total order: NaN sorts last and -0.0 before 0.0.
        return Double.compare(xValue, ((DataRow) other).xValue);
    }
}

/*
 * Base for ">=" filters: setIndex sets both the limit and its bound to the index, and updateValue
 * caps the limit at that bound, so 120 with bound 100 becomes 100.
 */
import java.awt.geom.Point2D;

abstract class GreaterEqualFilter extends ExcludePointsFilter { // Base class for >= filters.
  protected final void initializeGreaterEqual(final Point2D firstPoint, final Point2D secondPoint, final int orientation) {
    operator = " >= ";
    initialize(firstPoint, secondPoint, orientation);
  }

  @Override
  public final void setIndex(final int index) {
    // Resetting both values means the limit starts at the index, which is its cap.
    secondValue = index;
    value = index;
    this.index = index;
  }

  @Override
  public final void updateValue() {
    if (value > secondValue) value = secondValue;
  }
}

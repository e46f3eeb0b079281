import java.awt.geom.Point2D;

/**
 * Base for "<=" filters: updateValue raises the limit to at least secondValue, and setIndex
 * applies that floor again whenever the index changes.
 */
abstract class LessEqualFilter extends ExcludePointsFilter { //Base class for <= filters.
  protected final void initializeLessEqual(final Point2D firstPoint, final Point2D secondPoint, final int orientation) {
    operator = " <= ";
    initialize(firstPoint, secondPoint, orientation);
  }

  @Override
  public final void setIndex(final int index) {
    this.index = index;
    updateValue();
  }

  @Override
  public final void updateValue() {
    if (value < secondValue) value = secondValue;
  }
}

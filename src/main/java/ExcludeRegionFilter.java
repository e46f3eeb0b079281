/*
 * Variant of the point filter whose label names a region instead of an operator. It does no
 * clamping, and its initPoints only sets selection. copy builds its result through createNew2 with
 * a zero second point; createNew returns null.
 */
import java.awt.geom.Point2D;

abstract class ExcludeRegionFilter extends ExcludePointsFilter { //Base class for filters that exclude points in a named region.
  protected String regionName;

  @Override
  protected final void initialize(final Point2D firstPoint, final Point2D secondPoint, final int orientation) {
    super.initialize(firstPoint,secondPoint,orientation);
    // Replaces the operator label that the base class builds.
    components[0] = new StyledLabel("Exclude Points In " + prefix + " With " + regionName + " = ", "Sets value");
  }

  /**
   * Left empty, so a region value is never clamped.
   */
  @Override
  public final void updateValue() {}

  @Override
  public final void setIndex(final int index) {
    this.index = index;
  }

  @Override
  public final ImageOverlay copy() {
    final ExcludeRegionFilter f = createNew2();
    f.initPoints(new Point2D.Double(value,value),new Point2D.Double(0.0f,0.0f), selected,index);
    return f;
  }

  @Override
  public void initPoints(final Point2D p1, final Point2D p2, final boolean selected, final int index) {
    this.setSelection(selected,index);
  }

  @Override
  public final ExcludePointsFilter createNew() {  //Not used here; copy() uses createNew2.
    return null;
  }

  abstract ExcludeRegionFilter createNew2();
}

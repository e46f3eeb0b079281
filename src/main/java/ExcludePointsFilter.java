/*
 * Base for filters that exclude points on one side of a vertical or horizontal limit line.
 * Orientation 0 reads and edits the x coordinate; any other orientation uses y. initialize takes
 * the limit from the first point and an optional bound, secondValue, from the second point.
 * Subclasses clamp the limit in updateValue. Dragging, setValues and typed edits each clamp the
 * limit first and then write it to the single number field.
 */
import java.awt.Component;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

abstract class ExcludePointsFilter extends ImageOverlay { //Base class for filters that exclude points beyond a horizontal or vertical limit.
  protected String prefix; //names the limited quantity in the label
  protected String operator;
  /**
   * 0 selects x and a vertical line; any other value selects y and a horizontal line.
   */
  private int orientation;
  private FormattedNumberField valueField;
  protected double value = 0.0f;
  protected double secondValue = 0.0f;

  @Override
  public final double[] getValues() {
    final double values[] = new double[1];
    values[0] = value;
    return values;
  }

  @Override
  public final boolean setValues(final double[] values) {
    if (values == null) return false;
    // An empty array is rejected; only the first entry is used.
    if (values.length <= 0) return false;
    value = values[0];
    // The value is clamped before it is displayed, so the field never shows an out-of-range limit.
    updateValue();
    valueField.setValue(value);
    return true;
  }

  protected void initialize(final Point2D firstPoint, final Point2D secondPoint, final int orientation) {
    pointCount = 1;
    this.orientation = orientation;
    if (this.orientation == 0) value = firstPoint.getX();
    else value = firstPoint.getY();
    // With a null second point, secondValue keeps its earlier value, which starts at 0.
    if (secondPoint != null) {
      // secondValue comes from the second point and bounds the limit.
      if (this.orientation == 0) secondValue = secondPoint.getX();
      else secondValue = secondPoint.getY();
    }
    updateValue();
    components = new Component[3];
    components[0] = new StyledLabel("Exclude Points With " + prefix + operator, "Sets value");
    // The field is created here, so initialize must run before onAttached or any edit.
    valueField = new FormattedNumberField(value,0, "Type the value in here", "99999");
    components[1] = valueField;
    components[2] = new StyledLabel(" ");
    componentIndex = 2;
  }

  @Override
  protected final void onAttached() {
    valueField.addActionListener(this);
    valueField.addFocusListener(this);
  }

  @Override
  protected final void onDetached() {
    valueField.removeActionListener(this);
    valueField.removeFocusListener(this);
  }

  @Override
  public final Point2D getPoint(final int index) {
    // this.index/2 is integer division, so index 7 places the other coordinate at 3.
    if (orientation == 0) return new Point2D.Double(value, this.index/2);
    else return new Point2D.Double(this.index/2, value);
  }

  @Override
  public final void appendTo(final GeneralPath path, final ViewportTransform transform) {
    double x; double y;
    if (orientation == 0) { //vertical line at value
      // The line runs in data coordinates from -1 to index along the other axis.
      x=value; y=-1.0f;
      Point2D data = new Point2D.Double(x,y);
      Point2D pixel = transform.toView(data);
      path.moveTo((float)pixel.getX(), (float)pixel.getY());
      x=value; y=index;
      data = new Point2D.Double(x,y);
      pixel = transform.toView(data);
      path.lineTo((float)pixel.getX(), (float)pixel.getY());
    }
    else { //horizontal line at value
      x=-1.0f; y=value;
      Point2D data = new Point2D.Double(x,y);
      Point2D pixel = transform.toView(data);
      path.moveTo((float)pixel.getX(), (float)pixel.getY());
      x=index; y=value;
      data = new Point2D.Double(x,y);
      pixel = transform.toView(data);
      path.lineTo((float)pixel.getX(), (float)pixel.getY());
    }
  }

  @Override
  public final void insertPoint(final int index, final ViewportTransform transform, final Point2D pixel) {
    final Point2D data = transform.toData(pixel); // Find data coords for moved value
    if (orientation == 0) value = data.getX();
    else value = data.getY();
    updateValue();
    valueField.setValue(value);
  }


  @Override
  public final void reset() {
    // The typed value is rounded to the nearest whole number, so 12.6 becomes 13. An unchanged
    // value returns early and leaves the target unflagged.
    final double validValue = Math.round(valueField.getDoubleOr(0.0));
    if(validValue == value) return;
    value = validValue;
    updateValue();
    valueField.setValue(value);
    try {
      if(target == null) return;
      else target.changed = true;
    }
    catch (Exception e) { }
  }

  abstract void updateValue(); //Keeps value within its limit

  @Override
  public ImageOverlay copy() {
    final ExcludePointsFilter f = createNew();
    // Both coordinates carry the same number, so the copy finds it whichever axis its orientation
    // selects.
    f.initPoints(new Point2D.Double(value,value),new Point2D.Double(secondValue,secondValue), selected,index);
    return f;
  }

  abstract ExcludePointsFilter createNew(); //Creates a new ExcludePointsFilter for copy method
}

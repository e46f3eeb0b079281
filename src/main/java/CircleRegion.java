/*
 * Models a circular selection on an image: a center and radius, four edge points (top, right,
 * bottom, left), and three number fields that show and edit those values. initPoints must run
 * first, because it creates the fields, the vertex points and the label row that the other methods
 * use. Edits from dragging or from setValues go into the center and radius, and updateShape writes
 * them out to the fields. getPoint and reset read the fields back through updateFromFields, which
 * also moves the four edge points. appendTo draws the ring and a cross through the center as a
 * path in view coordinates.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

abstract class CircleRegion extends ImageOverlay { //Region is defined as the area enclosed by a circle. Used as the base class for Circle selection etc.
  private Point2D vertices[] = new Point2D.Double[4];	// top, right, bottom, left
  protected String label;
  protected Point2D center;
  /**
   * Kept equal to radius*radius by updateShape, updateFromFields and initPoints.
   */
  protected double radiusSquared;
  protected double radius;
  /**
   * These three fields hold the values that getPoint and reset read back, so they must show the
   * latest center and radius.
   */
  private FormattedNumberField radiusField;
  private FormattedNumberField centerXField;
  private FormattedNumberField centerYField;

  @Override
  public final void setIndex(final int index) {
    this.index = index;
  }

  /**
   * Values come out in the order x, y, radius, which is the order setValues reads them.
   */
  @Override
  public final double[] getValues() {
    final double values[] = new double[3];
    values[0] = center.getX();
    values[1] = center.getY();
    values[2] = radius;
    return values;
  }

  @Override
  public final boolean setValues(final double[] values) {
    if (values == null) return false;
    // Fewer than three entries are rejected and leave the shape unchanged; any entries after the
    // third are ignored.
    if (values.length < 3) return false;
    center.setLocation(values[0], values[1]);
    radius = values[2];
    updateShape();
    return true;
  }

  @Override
  public final void appendTo(final GeneralPath path, final ViewportTransform transform) {
    //Draw the circle
    double angle = 0.0; // in degrees, for plotting circle
    // The angle steps by 5.001 degrees while it is below 361, so points are taken at k*5.001 for k
    // = 0..72. That gives 73 points, and the last one, at 360.072 degrees, closes the ring just
    // past the start.
    for (angle = 0.0; angle < 361.0; angle += 5.001) { // plot points every 5 degrees
      double thisRadius = Math.toRadians(angle); //convert to radians
      double deltaX = radius*Math.cos(thisRadius); //x for this angle
      double deltaY = radius*Math.sin(thisRadius); //y for this angle
      Point2D data = new Point2D.Double(center.getX()+deltaX, center.getY()+deltaY);
      Point2D pixel = transform.toView(data);
      // Only the first point (angle 0) starts the subpath; every later point adds a line segment.
      if (angle < 5.001) path.moveTo((float)pixel.getX(), (float)pixel.getY());
      else path.lineTo((float)pixel.getX(), (float)pixel.getY());
    }
    //draw the lines
    Point2D data = new Point2D.Double(center.getX(), center.getY()+radius);
    Point2D pixel = transform.toView(data);
    // Each diameter begins with its own moveTo, so the vertical and horizontal lines form a cross
    // that is not joined to the ring.
    path.moveTo((float)pixel.getX(), (float)pixel.getY());
    data = new Point2D.Double(center.getX(), center.getY()-radius);
    pixel = transform.toView(data);
    path.lineTo((float)pixel.getX(), (float)pixel.getY());
    data = new Point2D.Double(center.getX()+radius, center.getY());
    pixel = transform.toView(data);
    path.moveTo((float)pixel.getX(), (float)pixel.getY());
    data = new Point2D.Double(center.getX()-radius, center.getY());
    pixel = transform.toView(data);
    path.lineTo((float)pixel.getX(), (float)pixel.getY());
  }

  @Override
  public final void insertPoint(final int index, final ViewportTransform transform, final Point2D pixel) {
    final Point2D data = transform.toData(pixel); // Find data coord's for moved value
    switch(index) {
    // Index 0 moves the center. Indexes 1 to 4 set the radius from the dragged top, right, bottom
    // or left point, matching getPoint, where index i returns vertices[i-1].
    case 0:center = new Point2D.Double(data.getX(), data.getY()); // Use as center
      break;
    // The int cast truncates toward zero, so the radius becomes a whole number. For example, 7.9
    // gives 7, and -3.6 gives -3, which updateShape then flips to 3.
    case 1: radius = (int)(data.getY()- center.getY()); //receive new top, set radius
      break;
    case 2: radius = (int)(data.getX()- center.getX()); //receive new right, set radius
      break;
    case 3: radius = (int)(center.getY()- data.getY()); //receive new bottom, set radius
      break;
    case 4: radius = (int)(center.getX()- data.getX()); //receive new left, set radius
      break;
    default: return;
    }
    updateShape();
  }

  private void updateShape() {
    // Dragging an edge past the center gives a negative difference; taking its absolute value
    // keeps the radius non-negative.
    if(radius < 0.0) radius = -radius;
    radiusSquared = radius*radius;
    centerXField.setValue(center.getX());
    centerYField.setValue(center.getY());
    radiusField.setValue(radius);
  }

  @Override
  public final Point2D getPoint(final int index) {
    // The fields are re-read first, so the returned point reflects any typed edit and the vertices
    // are current.
    updateFromFields();
    if (index == 0) return new Point2D.Double(center.getX(), center.getY());
    else return new Point2D.Double(vertices[index-1].getX(), vertices[index-1].getY());
  }

  /**
   * Returns the squared distance to avoid a square root. For example, a point at (3,4) with the
   * center at (0,0) gives 25.
   */
  protected final double distanceSquared(final Point testPoint) {
    final double deltaX = testPoint.getX() - center.getX();
    final double deltaY = testPoint.getY() - center.getY(); // (x - center)^2
    final double distance = deltaX*deltaX + deltaY*deltaY; //dx^2 + dy^2
    return distance;
  }

  //  === Implementation of abstract methods ===
  @Override
  public void initPoints(final Point2D centerPoint, final Point2D boundaryPoint, final boolean selected, final int index) {
    // Five draggable points: the center at index 0 and the four edge vertices at indexes 1 to 4.
    pointCount = 5;
    center = new Point2D.Double(centerPoint.getX(), centerPoint.getY()); //center
    //initialize vertex
    for (int i = 0; i < 4; i++) vertices[i] = new Point2D.Double(boundaryPoint.getX(), boundaryPoint.getY());
    radius = boundaryPoint.getX();
    radiusSquared = radius*radius;
    components = new Component[7];
    components[0] = new StyledLabel(label + " circle with center (x,y) = ", "Sets value");
    components[1] = centerXField = new FormattedNumberField(center.getX(),3, "Type the value in here", "99999");
    components[2] = new StyledLabel(",");
    components[3] = centerYField = new FormattedNumberField(center.getY(),3, "Type the value in here", "99999");
    components[4] = new StyledLabel(" and radius = ");
    components[5] = radiusField = new FormattedNumberField(radius,3, "Type the value in here", "99999");
    components[6] = new StyledLabel(" ");
    // Marks the last of the seven label-row components.
    componentIndex = 6;
    setSelection(selected,index);
  }

  @Override
  protected final void onAttached() {
    // Relies on initPoints having created the fields; otherwise these calls would hit null.
    centerXField.addActionListener(this);
    centerXField.addFocusListener(this);
    centerYField.addActionListener(this);
    centerYField.addFocusListener(this);
    radiusField.addActionListener(this);
    radiusField.addFocusListener(this);
  }

  @Override
  protected final void onDetached() {
    centerXField.removeActionListener(this);
    centerXField.removeFocusListener(this);
    centerYField.removeActionListener(this);
    centerYField.removeFocusListener(this);
    radiusField.removeActionListener(this);
    radiusField.removeFocusListener(this);
  }

  @Override
  public final void reset() {
    // Typed values are pulled into the geometry before the target is flagged as changed.
    updateFromFields();
    try {
      if(target == null) return;
      else target.changed = true;
    }
    catch (Exception e) { }
  }

  private void updateFromFields() {
    center.setLocation(centerXField.getDoubleOr(0.0), centerYField.getDoubleOr(0.0));
    radius = radiusField.getDoubleOr(0.0);
    // The normalized radius is written back so that the field never shows a negative value.
    if(radius < 0.0) radius = -radius;
    radiusField.setValue(radius);
    radiusSquared = radius*radius;
    vertices[0].setLocation(center.getX(), center.getY()+radius);
    vertices[1].setLocation(center.getX()+radius, center.getY());
    vertices[2].setLocation(center.getX(), center.getY()-radius);
    vertices[3].setLocation(center.getX()-radius, center.getY());
  }

}

/*
 * Rectangular mask overlay kept as two data-space corners, reordered after every change so the
 * first holds the smaller x and y. Four number fields mirror the corners; initPoints creates them
 * and must run before the corner or field methods. setValues, insertPoint and reset all pass
 * through normalizeCorners and then updateFields, which keeps fields and corners in step. appendTo
 * traces the box in view space through the supplied transform, and onAttached and onDetached add
 * or remove this overlay as listener on the fields.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

final class BoxMask extends ImageOverlay {
   private FormattedNumberField xMinField;
   private FormattedNumberField yMinField;
   private FormattedNumberField xMaxField;
   private FormattedNumberField yMaxField;
  
   /**
    * Data-space corners; after every update the min corner holds the smaller coordinate on both
    * axes.
    */
   private Point2D minCorner;
   private Point2D maxCorner;
   
   public final String getKind()
    {return "BOXMASK";}
   
   /**
    * Order is xMin, yMin, xMax, yMax, the same order setValues expects.
    */
   public final double[] getValues()
     {
       double[] newValues=new double[4];
       newValues[0]=minCorner.getX();
       newValues[1]=minCorner.getY();
       newValues[2]=maxCorner.getX();
       newValues[3]=maxCorner.getY();
       return newValues;
     }
   
    
    public final boolean setValues(double[] newValues)
     {
       // Null or fewer than four values leave the box unchanged and return false; entries past the
       // fourth are ignored.
       if (newValues==null) return false;
       if (newValues.length<4) return false;
       minCorner.setLocation(newValues[0],newValues[1]);
       maxCorner.setLocation(newValues[2],newValues[3]);
       // Swapped inputs are reordered here, so getValues may return them in a different order than
       // given.
       normalizeCorners();
       updateFields();
       return true;
     }
   
   
   public final void setIndex(int newIndex)
    { index=newIndex; }
   
  
   /**
    * Walks the min corner, (maxX,minY), the max corner, (minX,maxY) and back to the start with
    * lineTo, mapping each point to view space first.
    */
   public final void appendTo(GeneralPath plotPath, ViewportTransform LnP) {
    Point2D point=new Point2D.Double(minCorner.getX(), minCorner.getY());
    point=LnP.toView(point);
    Point2D start=point;
    plotPath.moveTo((float)point.getX(), (float)point.getY());
    point=new Point2D.Double(maxCorner.getX(), minCorner.getY());
    point=LnP.toView(point);
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    point=new Point2D.Double(maxCorner.getX(), maxCorner.getY());
    point=LnP.toView(point);
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    point=new Point2D.Double(minCorner.getX(), maxCorner.getY());
    point=LnP.toView(point);
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    plotPath.lineTo((float)start.getX(), (float)start.getY());
  }
   
   public final void insertPoint(int pIndex, ViewportTransform LnP, Point2D newCorner) {
    Point2D corner=LnP.toData(newCorner);
    // Index 0 replaces the min corner and any other index replaces the max corner.
    if (pIndex==0) minCorner=new Point2D.Double(corner.getX(), corner.getY());
    else maxCorner=new Point2D.Double(corner.getX(), corner.getY());
    // Example: box (0,0)-(10,10) with index 0 moved to (15,5) gives min (15,5); the swap on x then
    // yields min (10,5) and max (15,10).
    normalizeCorners();
    updateFields();
   }
   
   private void updateFields() {
    xMinField.setValue(minCorner.getX());
    yMinField.setValue(minCorner.getY());
    xMaxField.setValue(maxCorner.getX());
    yMaxField.setValue(maxCorner.getY());
   }
   
   public final Point2D getPoint(int pIndex) {
    if (pIndex==0) return new Point2D.Double(minCorner.getX(), minCorner.getY());
    return new Point2D.Double(maxCorner.getX(), maxCorner.getY());
  }
   
  public final boolean hitTest(Point viewPoint) {
    // Compares the given point's coordinates straight against the stored corners and returns true
    // when it lies outside the box on either axis.
    if (viewPoint.x<minCorner.getX() || viewPoint.y<minCorner.getY()) return true;
    if (viewPoint.x>maxCorner.getX() || viewPoint.y>maxCorner.getY()) return true;
    return false;
  }
  
  public final void initPoints(Point2D newCorner1, Point2D newCorner2, boolean isSelected,
                               int newIndex) {
        // Copies the corner coordinates into new points, so the caller's objects are not kept.
        pointCount=2;
        minCorner=new Point2D.Double(newCorner1.getX(), newCorner1.getY());
        maxCorner=new Point2D.Double(newCorner2.getX(), newCorner2.getY());
        normalizeCorners();
        // Nine components read as a sentence: label, xMin, comma, yMin, label, xMax, comma, yMax,
        // trailing space.
        components=new Component[9];
        components[0]=new StyledLabel("Inside box defined by (x,y) = ",
                                      "Sets value");
        xMinField=new FormattedNumberField(minCorner.getX(), 0, "Type the value in here",
                                                "99999");
        components[1]=xMinField;
        components[2]=new StyledLabel(",");
        yMinField=new FormattedNumberField(minCorner.getY(), 0, "Type the value in here",
                                                "99999");
        components[3]=yMinField;
        components[4]=new StyledLabel(" and  (x,y) = ");
        xMaxField=new FormattedNumberField(maxCorner.getX(), 0, "Type the value in here",
                                                "99999");
        components[5]=xMaxField;
        components[6]=new StyledLabel(",");
        yMaxField=new FormattedNumberField(maxCorner.getY(), 0, "Type the value in here",
                                                "99999");
        components[7]=yMaxField;
        components[8]=new StyledLabel(" ");
        componentIndex=8;
        setSelection(isSelected, newIndex);
    }
   
  protected final void onAttached() {
    xMinField.addActionListener(this); xMinField.addFocusListener(this);
    yMinField.addActionListener(this); yMinField.addFocusListener(this);
    xMaxField.addActionListener(this); xMaxField.addFocusListener(this);
    yMaxField.addActionListener(this); yMaxField.addFocusListener(this);
  }
  
  protected final void onDetached() {
    xMinField.removeActionListener(this); xMinField.removeFocusListener(this);
    yMinField.removeActionListener(this); yMinField.removeFocusListener(this);
    xMaxField.removeActionListener(this); xMaxField.removeFocusListener(this);
    yMaxField.removeActionListener(this); yMaxField.removeFocusListener(this);
  }
  
  private void normalizeCorners() {
    if (minCorner.getX()>maxCorner.getX()) {
      double tempX=minCorner.getX();
      minCorner.setLocation(maxCorner.getX(), minCorner.getY());
      maxCorner.setLocation(tempX, maxCorner.getY()); }
    if (minCorner.getY()>maxCorner.getY()) {
      double tempY=minCorner.getY();
      minCorner.setLocation(minCorner.getX(), maxCorner.getY());
      maxCorner.setLocation(maxCorner.getX(), tempY); }
  }
  
  public final ImageOverlay copy() {
    BoxMask overlay=new BoxMask();
    // initPoints copies the corners, so the new overlay shares no points with this one.
    overlay.initPoints(minCorner, maxCorner, selected, index);
    return overlay;
  }
  
  public final void reset() {
    // Rebuilds the corners from whatever the fields hold, with 0.0 passed as the fallback value.
    double minX=xMinField.getDoubleOr(0.0);
    double minY=yMinField.getDoubleOr(0.0);
    minCorner.setLocation(minX, minY);
    double maxX=xMaxField.getDoubleOr(0.0);
    double maxY=yMaxField.getDoubleOr(0.0);
    maxCorner.setLocation(maxX, maxY);
    normalizeCorners();
    updateFields();
    // Flags the owning editor as changed when one is set; any exception here is discarded.
    try {
      MaskEditor com = target;
      if (com == null) return;
      target.changed = true;
    } catch (Exception ex) { }
  }
}

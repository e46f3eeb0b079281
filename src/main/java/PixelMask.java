/*
 * Masks one data pixel: its centre is kept rounded to whole pixels, drawn as a one-pixel square in
 * view coordinates, and edited through two number fields. initPoints must run first, because it
 * creates the pixel and the fields that every other method uses. setValues, insertPoint and reset
 * each round the new position and then copy it into the fields through updateFields. onAttached
 * and onDetached register and unregister this overlay as the action and focus listener of both
 * fields.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Mask that excludes a single data pixel, kept in data coordinates.
 */
final class PixelMask extends ImageOverlay {
   private FormattedNumberField xField;
   private FormattedNumberField yField;

   /**
    * Centre of the masked pixel, always held as whole numbers because every setter rounds; it is
    * null until initPoints runs.
    */
   private Point2D pixel;

   public final String getKind()
    {return "PIXELMASK";}

   public final double[] getValues()
     {
       // Order is x, y, the same order setValues reads.
       double[] newValues=new double[2];
       newValues[0]=pixel.getX();
       newValues[1]=pixel.getY();
       return newValues;
     }

    public final boolean setValues(double[] newValues)
     {
       if (newValues==null) return false;
       if (newValues.length<2) return false;
       // Math.round turns 10.6 into 11 and 10.4 into 10; any entries past the second are ignored.
       pixel.setLocation(Math.round(newValues[0]), Math.round(newValues[1]));
       updateFields();
       return true;
     }

   public final void setIndex(int newIndex)
    { index=newIndex; }

   public final void appendTo(GeneralPath plotPath, ViewportTransform LnP) {
    // Outlines the pixel: the square from half a pixel before to half a pixel after its centre.
    Point2D point=LnP.toView(new Point2D.Double(pixel.getX()-0.5, pixel.getY()-0.5));
    // The first corner is kept so the path can close on it. For the pixel (10,20) the corners are
    // (9.5,19.5), (10.5,19.5), (10.5,20.5) and (9.5,20.5), each mapped to the view.
    Point2D start=point;
    plotPath.moveTo((float)point.getX(), (float)point.getY());
    point=LnP.toView(new Point2D.Double(pixel.getX()+0.5, pixel.getY()-0.5));
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    point=LnP.toView(new Point2D.Double(pixel.getX()+0.5, pixel.getY()+0.5));
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    point=LnP.toView(new Point2D.Double(pixel.getX()-0.5, pixel.getY()+0.5));
    plotPath.lineTo((float)point.getX(), (float)point.getY());
    plotPath.lineTo((float)start.getX(), (float)start.getY());
   }

   public final void insertPoint(int pIndex, ViewportTransform LnP, Point2D newPixel) {
    Point2D data=LnP.toData(newPixel);
    pixel.setLocation(Math.round(data.getX()), Math.round(data.getY()));
    updateFields();
   }

   private void updateFields() {
    xField.setValue(pixel.getX());
    yField.setValue(pixel.getY());
   }

   public final Point2D getPoint(int pIndex) {
    return new Point2D.Double(pixel.getX(), pixel.getY());
   }

  /** Every pixel but the masked one passes. */
  public final boolean hitTest(Point viewPoint) {
    // The int casts are exact because the pixel is already rounded, so the point (10,20) fails
    // against the pixel (10,20) and passes everywhere else.
    return !(viewPoint.x==(int) pixel.getX() && viewPoint.y==(int) pixel.getY());
  }

  /**
   * The first point gives the pixel, rounded to whole pixels; the second is not used.
   */
  public final void initPoints(Point2D newPixel, Point2D unused, boolean isSelected,
                               int newIndex) {
        pointCount=1;
        pixel=new Point2D.Double(Math.round(newPixel.getX()), Math.round(newPixel.getY()));
        components=new Component[5];
        components[0]=new StyledLabel("In one pixel at (x,y) = ", "Sets value");
        xField=new FormattedNumberField(pixel.getX(), 0, "Type the value in here", "99999");
        components[1]=xField;
        components[2]=new StyledLabel(",");
        yField=new FormattedNumberField(pixel.getY(), 0, "Type the value in here", "99999");
        components[3]=yField;
        components[4]=new StyledLabel(" ");
        componentIndex=4;
        setSelection(isSelected, newIndex);
    }

  protected final void onAttached() {
    xField.addActionListener(this); xField.addFocusListener(this);
    yField.addActionListener(this); yField.addFocusListener(this);
  }

  protected final void onDetached() {
    xField.removeActionListener(this); xField.removeFocusListener(this);
    yField.removeActionListener(this); yField.removeFocusListener(this);
  }

  public final ImageOverlay copy() {
    PixelMask overlay=new PixelMask();
    // initPoints builds a fresh Point2D from the rounded values, so the copy does not share this
    // overlay's pixel object.
    overlay.initPoints(pixel, pixel, selected, index);
    return overlay;
  }

  public final void reset() {
    // Field text that cannot be read as a number falls back to 0.
    pixel.setLocation(Math.round(xField.getDoubleOr(0.0)), Math.round(yField.getDoubleOr(0.0)));
    updateFields();
    try {
      // The editor is marked changed only when a target is set; an exception from this step is
      // caught and ignored.
      MaskEditor com = target;
      if (com == null) return;
      target.changed = true;
    } catch (Exception ex) { }
  }
}

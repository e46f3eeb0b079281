import java.awt.geom.Ellipse2D;

/**
 * Circle symbol; setRadius must be called before setPosition, which reuses the shape.
 */
class CircleShape extends SymbolShape { //Circle shapes

  protected Ellipse2D shape;
  private double radius;
  private double diameter;

  //construct the shape for drawing
  @Override
  public final void setRadius(final double radius) {
    this.radius = radius;
    shape = new Ellipse2D.Double();
    // Cached so setPosition only subtracts the radius.
    diameter = 2.0f*radius; //Calc diameter once for speed
  }

  @Override
  public final void setPosition(final double centerX, final double centerY) {
    shape.setFrame(centerX-radius, centerY-radius, diameter, diameter);
  }

}

import java.awt.geom.Rectangle2D;

/**
 * Square symbol whose half-side is the radius over 1.414, so its corners lie on the circle of that
 * radius.
 */
class SquareShape extends SymbolShape { //Square shapes

  protected Rectangle2D shape;
  private double radius;
  private double diameter;


  //construct the square for drawing
  @Override
  public final void setRadius(final double r)  {
    // Radius 10 gives a half-side of about 7.07.
    radius = (r/1.414);
    shape = new Rectangle2D.Double();
    diameter = 2*radius; //Calc diameter once for speed
  }

  @Override
  public final void setPosition(final double centerX, final double centerY) {
    shape.setFrame(centerX-radius, centerY-radius, diameter, diameter);

  }
}

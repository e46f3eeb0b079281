/*
 * Regular polygon marker: setRadius asks the subclass for its side count and start angle, then
 * stores each vertex as an offset from the center. setPosition rebuilds the closed path around a
 * given center, so setRadius must run first. For example, 4 sides, angle 0 and radius 10 give
 * (10,0), (0,10), (-10,0) and (0,-10).
 */
import java.awt.geom.GeneralPath;

abstract class RegularPolygonShape extends SymbolShape { //Regular Polygon shapes
  protected GeneralPath path;
  private double vertexX[];
  private double vertexY[];
  private double radius;
  protected double startAngle;
  protected int sides;

  //construct the shape for drawing
  @Override
  public final void setRadius(final double radius){
    this.radius = radius;
    //construct the path from the vertices
    path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,10);
    // Must come before the arrays are sized, because it sets sides and startAngle.
    initParameters();
    vertexX = new double[sides];
    vertexY = new double[sides];
    double angle = 0.0;
    double increment = 2.0*Math.PI/(double)sides;
    for (int i=0; i<sides; i++) {
      angle = startAngle + increment*(double)i;
      vertexX[i] = this.radius*Math.cos(angle);
      vertexY[i] = this.radius*Math.sin(angle);
    }
  }

  protected abstract void initParameters();

  @Override
  public final void setPosition(final double centerX, final double centerY) {
    // The path is cleared on every move, so old outlines don't pile up.
    path.reset();
    path.moveTo((float) (centerX + vertexX[0]), (float) (centerY + vertexY[0]));
    for (int i=1; i<sides; i++) {
      path.lineTo((float) (centerX + vertexX[i]), (float) (centerY + vertexY[i]));
    }
    // Returns to the first vertex to close the outline.
    path.lineTo((float) (centerX + vertexX[0]), (float) (centerY + vertexY[0]));
  }
}

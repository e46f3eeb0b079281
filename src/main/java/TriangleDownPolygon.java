/**
 * Three sides starting at minus 30 degrees, so vertices fall at -30, 90 and 210 degrees.
 */
class TriangleDownPolygon extends RegularPolygonShape { //Triangle pointing down shape
  @Override
  protected final void initParameters(){
    sides = 3;
    startAngle = -Math.PI/6.0;
  }
}

/**
 * Three sides from 30 degrees, so vertices fall at 30, 150 and 270 degrees.
 */
class TriangleUpPolygon extends RegularPolygonShape { //Triangle pointing up shape
  @Override
  protected final void initParameters(){
    sides = 3;
    startAngle = Math.PI/6.0;
  }
}

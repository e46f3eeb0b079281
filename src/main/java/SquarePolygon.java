/**
 * Four vertices at 0, 90, 180 and 270 degrees, so the square is drawn as a diamond.
 */
class SquarePolygon extends RegularPolygonShape { //Square shapes
  @Override
  protected final void initParameters() {
    sides = 4;
    startAngle = 0.0f;
  }

}

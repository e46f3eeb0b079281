/**
 * Five-sided regular polygon whose first vertex lies at angle zero.
 */
class PentagonPolygon extends RegularPolygonShape { //Pentagon shapes
  @Override
  protected final void initParameters() {
    sides = 5;
    startAngle = 0.0f;
  }

}

import java.awt.geom.GeneralPath;

/**
 * Draggable outline with exactly two perimeter markers.
 */
abstract class DraggableShape extends MarkerSet { // Specifies the minimal construcure for a user draggable shape
  //   --- Constructor ---
  public DraggableShape(){
    markers = new SelectablePoint[2]; //Exactly two markers on the perimeter for user manipulation
    initMarkers();
    // Even-odd path with room for 8 initial segments.
    path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,8);
  }
}

/** Path shape whose first and third points start out deselected. */
final class FlagInitializer extends PathShape {
   
   public FlagInitializer() {
      // Index 0 and index 2 must exist in the markers array inherited from the parent shape.
      this.markers[0].selected = false;
      this.markers[2].selected = false;
   }
}

/** Shape made of two short horizontal marks, with a handle at the
 *  centre of each mark. */
final class RulerHandles extends DraggableShape {
   
   public RulerHandles() {
   }
   
   @Override
   protected final void buildPath(ImagePanel panel) {
      this.path.reset();
      // Each mark is 30 units wide, centred on its point, with its handle at that centre.
      this.path.moveTo((float)(this.scale - 15.0D), (float)this.originY);
      this.path.lineTo((float)(this.scale + 15.0D), (float)this.originY);
      this.path.moveTo((float)(this.originX - 15.0D), (float)this.rotation);
      this.path.lineTo((float)(this.originX + 15.0D), (float)this.rotation);
      this.markers[0].setLocation(this.scale, this.originY);
      this.markers[1].setLocation(this.originX, this.rotation);
   }
   
}

/** Shape made of two short horizontal marks, with a handle at the
 *  centre of each mark. */
final class RulerHandles extends DraggableShape {
   
   public RulerHandles() {
   }
   
   @Override
   protected final void buildPath(ImagePanel panel) {
      this.path.reset();
      // Each mark is 30 units wide, centred on its point, with its handle at that centre.
      this.path.moveTo((float)(this.x0 - 15.0D), (float)this.y0);
      this.path.lineTo((float)(this.x0 + 15.0D), (float)this.y0);
      this.path.moveTo((float)(this.x1 - 15.0D), (float)this.y1);
      this.path.lineTo((float)(this.x1 + 15.0D), (float)this.y1);
      this.handles[0].setLocation(this.x0, this.y0);
      this.handles[1].setLocation(this.x1, this.y1);
   }
   
}

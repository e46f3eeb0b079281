/** Text with a position. */
public final class TextLabel {
   
   /** Text to display. */
   public String text;
   
   /** X location. */
   public float xPos;
   
   /** Y location. */
   public float yPos;
   
   /** Constructs a label at the given location with the given text. */
   public TextLabel(String s, float x, float y) {
      // The text is copied into a new String; a null s throws NullPointerException.
      this.text = new String(s);
      this.xPos = x;
      this.yPos = y;
   }
   
   /** Returns a fully independent copy of this label. */
   public final TextLabel copy() {
      return new TextLabel(this.text, this.xPos, this.yPos);
   }
}

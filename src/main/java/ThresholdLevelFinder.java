import java.awt.Point;

/**
Finds the contour level that crosses a block of data pixels.
*/
final class ThresholdLevelFinder
{
   /**Sqdata array with the data values.*/
   private WaxsSession sqData;
   /**Reference object to avoid repeated object creation.*/
   private Point point = new Point ();
   
   /**Constructor.
   * @param dataFrame  Owning image (not used).
   * @param i WaxsSession.
   */
   public ThresholdLevelFinder (AbstractRingImage dataFrame, WaxsSession i)
   {
      this.sqData = i;
   } //constructor
   
   /**Minimum value of any pixel in block.*/
   private int minValue = 0;
   /**Maximum value of any pixel in block.*/
   private int maxValue = 0;
   /**Set of contour level.*/
   private int[] levels;
   /**Count of defined contour levels.*/
   private int levelCount = 0;
   /**True if the block minimum is below the level being tested.*/   
   private boolean minBelow = true;
   
   /**Find the contour level.
   * @param startX Start of block.
   * @param stopX End of block.
   * @param startY Start of block.
   * @param stopY End of block.
   * @param levelsSupplied Number of contour levels.
   * @param levelSet The set of contour values.
   * @return Index of the level found, or 254 if none.
   */
   public final int findLevel(int startX, int stopX, int startY, int stopY,
                  int levelsSupplied, int[] levelSet)
   {
      // The minimum and maximum start at extremes so that the first pixel read replaces them.
      levels = levelSet;
      levelCount = levelsSupplied;
      minValue = 2000000000;
      maxValue = -2000000000;
      //completely within
      float n;
      for (point.y = startY; point.y <= stopY; ++point.y) {
         for (point.x = startX; point.x <= stopX; ++point.x) {
            n= sqData.getPointValue (point);
            if (n < minValue)
               minValue = (int) n;
            if (n > maxValue)
               maxValue = (int) n;            
         } //for x
      } //for y
      // A level that lies between the block's minimum and maximum crosses the block itself, and
      // the lowest such index is returned.
      for (int i = 0; i < levelCount; ++i) {
         if (minValue <= levels[i] &&
               maxValue >= levels[i])
            return i;
      } //for i
      //otherwise test the neighbouring columns, rows and corners
      for (int i = 0; i < levelCount; ++i) {
         // Records which side of the level the block lies on, so checkRange looks for a neighbour
         // on the other side.
         if (minValue < levels[i])
            minBelow = true;
         else
            minBelow = false;   
         // The four edge strips next to the block are tested first, then the four corner pixels.
         if (checkRange (startX - 1, startX - 1, startY, stopY, levels[i]))
            return i;
         if (checkRange (stopX + 1, stopX + 1, startY, stopY, levels[i]))
            return i;
         if (checkRange (startX, stopX, startY - 1, startY - 1, levels[i]))
            return i;
         if (checkRange (startX, stopX, stopY + 1, stopY + 1, levels[i]))
            return i;
         
         if (checkRange (startX - 1, startX - 1, startY - 1, startY - 1, levels[i]))
            return i;
         if (checkRange (stopX + 1, stopX + 1, startY - 1, startY - 1, levels[i]))
            return i;
         if (checkRange (startX - 1, startX - 1, stopY + 1, stopY + 1, levels[i]))
            return i;
         if (checkRange (stopX + 1, stopX + 1, stopY + 1, stopY + 1, levels[i]))
            return i;
      } //for levels
      // 254 means that no level crosses the block or its border.
      return 254; //none found
   } //findLevel
   
   /**Find if the contour level crosses a point or segment
   *in any one of the eight possible directions adjacent to
   *the block.
   * @param startX Start of block.
   * @param stopX End of block.
   * @param startY Start of block.
   * @param stopY End of block.
   * @param n Level to be tested.
   */
   private boolean checkRange (int startX, int stopX, int startY,
                int stopY, int n)
   {
      int min = 2000000000;
      int max = -2000000000;
      float m;
      for (point.y = startY; point.y <= stopY; ++point.y) {
         for (point.x = startX; point.x <= stopX; ++point.x) {
            
            //We DO NOT test for validity here, we test for crossings!!
            m = sqData.getPointValue (point);
            if (m < min)
               min = (int) m;
            if (m > max)
               max = (int) m;
         } //for x
      } //for y
      // A neighbour counts only if it reaches the level from the other side and the level lies
      // close enough to the neighbour, as judged by withinTolerance.
      if (minBelow && max >= n)
         return withinTolerance (minValue, max, n);
      if (minBelow == false && min <= n)
         return withinTolerance (maxValue, min, n);
      return false;
   } //checkRange
   
   /**
    * Returns true when the two values differ by less than 0.5, or when the level n3 is more than
    * half of that difference away from n2; for example n1 0, n2 10 and n3 4 give 6/10 > 0.5, which
    * is true.
    */
   private static boolean withinTolerance (int n1, int n2, int n3)
   {
      double diff1 = Math.abs (n1 - n2);
      double diff = Math.abs (n3 - n2);
      if (diff1 < 0.5)
         return true;
      if ((diff / diff1) > 0.5)
         return true;
      return false;
   } //withinTolerance
   
} //class ThresholdLevelFinder

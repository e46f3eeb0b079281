import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

/**
AbstractRingImage is a subclass of ColorMapImagePanel that adds brightness
scaling and a viewport transform from the display to the data matrix.

floatPixels[] hold the data values sampled for each display pixel.
They are mapped to indexedPixels[] in the range 0 to 127 between
minValue and maxValue; when invertColors is set, 128 is added to
pixels that are not valid.

Sub-class beware:
Data values may be negative and may remain undisplayed.
*/
public abstract class AbstractRingImage extends ColorMapImagePanel
{
   /**The renderer transforms from display rectangle to the data
      matrix.*/
   protected ViewportTransform renderer;
   
   /**Invert colors flag; marks invalid pixels when set.*/
   protected boolean invertColors = false;
   
   /**Preallocated point.*/
   protected Point2D lastPoint = new Point2D.Double();
      
   /**Main constructor.*/
   public AbstractRingImage (dataFrame d, JFrame parentFrame,
            int defaultSize)
   {
      super (d, parentFrame, defaultSize);
      renderer = new ViewportTransform (d, size);
   } // public AbstractRingImage (dataFrame d, JFrame parentFrame,
    //            int defaultSize)

   /**Set the limits of the display scale.  A negative minPlot shifts
   the whole scale so that minValue becomes minPlot.
   * @param  minPlot  Lowest plotted value.
   * @param  maxPlot  Highest plotted value.
   * @param  maxData  Highest map value.
   * @param  minhold  Smallest allowed range above minValue.
   */
   protected final void drawScale (double minPlot, double maxPlot, double maxData, double minhold)
   {
      double temp;
   
      // A negative minimum is handled by computing the scale for data shifted up by minus minPlot
      // and then shifting the result back down.
      if  (minPlot < 0.0) {
      
         temp = minPlot;
         // For example minPlot -10, maxPlot 50 and maxData 100 scale as 0, 60 and 110.
         drawScale (0.0, maxPlot - minPlot, maxData - minPlot, minhold);
         offset += temp;
         gamma += temp;
         maxValue += temp;
         // Assigned rather than added because the recursive call has already set minValue to 0.
         minValue = temp;      
      } else {
         offset = maxData;
         gamma = minPlot;
         minValue = minPlot;
         if  (scaleMode == 1) {
         	maxValue = maxPlot;
         } else {
            // Outside scale mode 1, the top of the scale is stretched to four times the plotted
            // span; for example minPlot 10 and maxPlot 20 give 40.
            maxValue = 4.0 * maxPlot - 3.0 * minPlot;
            
            // Falls back to maxPlot when the stretched top does not lie strictly between minPlot
            // and maxData.
            if  (maxValue <= minPlot || maxValue >= maxData)
               maxValue = maxPlot;
            if  (maxValue < minValue + minhold)
               maxValue = minValue + minhold;
            // The offset is capped at 25 times maxValue and kept at least 1 above gamma.
            temp = 25.0 * maxValue;
            if  (offset > temp)
               offset = temp;
            if  (offset <= gamma)
               offset = gamma + 1.0;
         } //else scaleMode != 1
      } //min < 0
   } //drawScale 
   
   /**@return the renderer*/
   public final ViewportTransform getViewportTransform ()
   { return renderer; }
   
   /**Set the magnification.  Invalid values become 1.
   * @param mag  Magnification.
   */
   public void setMagnification (int mag)
   {
      // Invalid magnifications fall back to 1 before they reach the zoom factor or the renderer.
      if  (! MagnificationTable.isMagnification (mag))
         mag = 1;
      zoomFactor = mag;
      renderer.setAngle (MagnificationTable.isMagnification ((int) mag)?
                    mag : 1);
   } //setMagnification
   
   /**Reset the magnification to 64.
   * @param zoom Not used.
   */
   public final void resetBinning (double zoom)
   {
      // The zoom argument is ignored; the magnification is always reset to 64.
      zoomFactor = 64.0;
      renderer.setAngle (zoomFactor);
   } //resetBinning
   
   /**@return the magnification*/
   public final int getMagnification ()
   {
      return (int) zoomFactor;
   } //getMagnification
      
   /**Map the data onto an s_ by s_ display grid.  Each display pixel
   either gets the mean of the data pixels under it, or, in contour
   mode, the index of the contour level found there.
   * @param s_ Size of the display grid.
   * @param centerp Center point in coordinates of data matrix.
   * @param translate Translation of the renderer.
   * @param mode If true, compute contour levels instead of means.
   * @param showprogress If true, update the progress bar.
   * @return boolean    True if a display pixel covers more than one
   data pixel.
   */
   protected final boolean runImageComputation (int s_, Point2D centerp,
                         Point2D translate, boolean mode, boolean showprogress)
   {
      if (!hasData) return false;

      //determine radius of cell in data scale for the mean
      int xn, yn;
      double windowSize;
      double sum;
      boolean fullInBounds = false;
      // Two display points one pixel apart diagonally, a quarter of the way into the grid, are
      // mapped to data coordinates to measure how many data pixels one display pixel covers.
      int border = s_ / 4;
      Point2D source = new Point2D.Double (border, border);
      Point2D.Double source2 = new Point2D.Double (border - 1, border - 1);
      renderer.setCenter (centerp);
      renderer.translate (translate);
      renderer.setAngle (zoomFactor);
      Point2D p1 = renderer.toData (source);  
      Point2D p2 = renderer.toData (source2);
      int dx, dy;
      //Half-width and half-height of the data window under one display pixel.
      dx = (int) ((p1.getX () - p2.getX ()) / 2.0);
      if (dx < 0) dx = -dx;
      dy = (int) ((p1.getY () - p2.getY ()) / 2.0);
      if (dy < 0) dy = -dy;
      // Number of data pixels in each window, used as the divisor for the mean.
      windowSize = (2 * dx + 1) * (2 * dy + 1);   
      if (dx > 0 || dy > 0)
         fullInBounds = true;
      ThresholdLevelFinder levelFinder = null;
      int count2 = 0;
      int[] intparamLevels = null;
      if (mode) {
        levelFinder = new ThresholdLevelFinder(
                   this, owner.getSqData());
        count2 = colorHelper.contourCount;
        intparamLevels = colorHelper.getContourValues ();
      }
      Point p3 = new Point ();
      WaxsSession sqData = owner.getSqData ();
      for (int y =0; y < s_; ++y) {
        for (int x = 0; x < s_; ++x) {
            // Checking the interrupt flag on every pixel lets a newer render stop this one
            // quickly; the method then returns false and leaves the buffers partly filled.
            if (Thread.interrupted()) return false;
            if (showprogress) {
               // Progress is updated only at the start of every 50th row to keep the updates
               // cheap.
               if (x == 0 && (y % 50 == 0)) {
                    updateProgress (0 + (y * 100 / s_));
               }
               }
            source.setLocation (x, y);
            p1 = renderer.transform (source, p1);
            // Adding 0.5 before truncating rounds to the nearest data pixel for non-negative
            // coordinates.
            xn = (int)(p1.getX () + 0.5);
            yn = (int)(p1.getY () + 0.5);
            //data window for this display pixel
            int ix1 = xn - dx;
            int ix2 = xn + dx;
            int iy1 = yn - dy;
            int iy2 = yn + dy;
             if  (mode == false) {
               // The display pixel starts valid and becomes invalid if any data pixel in its
               // window lies outside the data.
               validPixels[y * s_ + x] = true;
               sum = 0.0;
               for  (p3.y = iy1; p3.y <= iy2; ++p3.y) {
                  for  (p3.x = ix1; p3.x <= ix2; ++p3.x) {
                     //Accumulate the sum
                     sum += (double) sqData.getPointValue (p3);
                     //every point in window has to be in bounds to set point valid
                     if  (! sqData.isInBounds (p3))
                        validPixels[y * s_ + x] = false;
                  } //for ix2
               } //for iy2
               // Out-of-bounds points are still added to the sum, so the divisor is always the
               // full window size.
               floatPixels[y * s_ + x] = (float) (sum / windowSize);
            } else { //contour level image
               floatPixels[y * s_ + x] = levelFinder.findLevel(ix1, ix2,
                     iy1, iy2, count2, intparamLevels);
            } //level image
         } //for x
      } //for y
      // Marks the float pixels as recomputed so the next redraw rescales them.
      needsRecalc = true;
      updateProgress (100);
      return fullInBounds;
   } //runImageComputation
   
   public abstract void releaseResources2();

   /**Update a progress indicator.  Pct is percent*/
   private void updateProgress (int pct)
   {
	  // The progress bar is optional; without one, updates are skipped.
	  if(owner.getImageProgressBar() != null) {
		int progress = pct;
		owner.getImageProgressBar().setValue(progress);
	  }
   }

   /**
    * Save the image, with _image appended to the file name.
    * @param  saver     File dialog helper.
    * @param  pathname  Filename specified in advance, or null if the
    *                   filename has not been specified in advance.
    * @return Result of the save operation.
    */
   public String saveImage (FileDialogHelper saver, String pathname)
   {
     return saveImageWithDialog (saver, pathname, visible, "_image", "SAVEIMAGE");
   } //saveImage
  
   /**
    * Save the image to a file programmatically.
    * @param  pathname  Filename specified in advance.
    * @param  extension  extension to add, such as _mask
    * @return Result of the save operation.
    */
   public String saveImageToFile (String pathname, String extension)
   {
     return saveImage (pathname, extension, visible, "SAVEIMAGE");
   } //saveImageToFile

   /**Rescale the float pixels to bytes and rebuild the displayed
      raster.
   */
   @Override
   protected final void updateContours()
   {
   
      //Translate the float, unmapped pixel values.
      if  (! visible) return;
      scaleToBytes (floatPixels, false, true);
      if  (Thread.interrupted()) return;
   
      rasterBuffer = createRaster (
   		indexedPixels, size, size);
      if  (Thread.interrupted()) return;
      refreshImage();
   } //updateContours
   
   /**This method takes float data pixels and assigns values from
      0 to 127 to indexedPixels[] between minValue and maxValue.
      When mp is true, and also invertColors is true, then 128 is
      added to pixels that are not valid.
   * @param pixels Map data.
   * @param sp Not used.
   * @param mp If true then mark invalid pixels.
   */
   protected final void scaleToBytes (float[] pixels, boolean sp, boolean mp)
   {
      // Rescaling is skipped while the image is hidden, so indexedPixels can be out of date until
      // it is shown again.
      if  (visible == false) return;
      int total = size * size;
      double temp;
      // An empty or reversed range is widened so that the scale factor below never divides by zero
      // or goes negative.
      if  (maxValue - minValue <= 0.0) {
         //avoid an empty or negative range
         if  (minValue < 0.0) {
            setMaxValue (0.99 * minValue);
         } else if  (minValue == 0.0) {
            setMaxValue (1.0);
         } else {
            setMaxValue (1.01 * minValue);
         } //min <, ==, > 0
      } //max - min <= 0
      // For example minValue 0 and maxValue 254 give a scale of 0.5, so a data value of 100 maps
      // to index 50.
      double scale = 127.0 / (maxValue - minValue);
      // Invalid pixels are only marked when colors are inverted.
      if  (! invertColors) mp = false;
      for  (int i = 0; i < total; ++i) {
         temp = scale * (pixels[i] - minValue);
   
            if  (temp > 127.0)
               temp = 127.0;
            if  (temp < 0.0)
               temp = 0.0;
            indexedPixels[i] = (byte) temp;
         if  (mp) {
            if  (validPixels[i] == false) {
               //mark invalid pixel
               indexedPixels[i] = (byte) (indexedPixels[i] + 128);
            }
         } //invert color zones
      } //for I
   } //scaleToBytes
   
   /**Release the references held by this image.
   */
   @Override
   public void releaseResources ()
   {
      // Only the first call releases anything; later calls return at once.
      if (disposed) return;
      disposed = true;
	  // The subclass releases its own resources first, while the shared references are still set.
	  releaseResources2 ();
	  owner = null;
	  renderer = null;
	  lastPoint = null;
	  floatPixels = null;
	  indexedPixels = null;
	  cachedImage = null;
      rasterBuffer = null;
      colorModel = null;
      inverseColorModel = null;
      colorHelper = null;
	  scaleHelper = null;
	  logScaler = null;
	  redLut = null;
	  greenLut = null;
	  blueLut = null;
	  validPixels = null;
	  renderTask = null;
   } //releaseResources
   
} //public abstract class AbstractRingImage extends ColorMapImagePanel

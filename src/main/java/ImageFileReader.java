import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

/**
 * Superclass for reading 2-D detector images into memory
 */
public abstract class ImageFileReader
{
   /**
    * Stream from which the file is read
    */
   protected DataInputStream stream;

   /**
    * The last error message, kept so it can be passed back for display
    */
   protected String lastError = null;

   /**
    * The 2-D data
    */
   protected MappedData data;

   /**
    * The 2-D statistical data
    */
   protected MappedData statData;

   /**
    * Flags that data have been read in
    */
   protected boolean dataLoaded = false;

   /**
    * Length of one side of the data
    */
   protected int dataSize = 0;

   /**
    * Total number of points in the data
    */
   protected int pixelCount = 0;

   /**
    * Length of one side of the allocated data array
    */
   private int allocatedSize = 0;

   /**
    * Height of the data file, in points
    */
   protected int height = 0;

   /**
    * Width of the data file, in points
    */
   protected int width = 0;

   /**
    * Column count of padding on the right side of each line
    */
   protected int rowPadding = 0;

   /**
    * Offset in X direction to go from allocated to actual data
    */
   protected int offsetX = 0;

   /**
    * Offset in Y direction to go from allocated to actual data
    */
   protected int offsetY = 0;

   /**
    * The maximum X value in the image
    */
   protected int endX = 0;

   /**
    * The maximum Y value in the image
    */
   protected int endY = 0;

   /**
    * Padding, in points, on the end of each row
    */
   protected int extraPadding = 0;

   /**
    * Helper used when computing logarithms
    */
   private SafeLog logHelper = new SafeLog();

   /**
    * Determines whether data has already been allocated
    */
   private boolean allocated = false;

   /**
    * The name of the data file
    */
   protected String fileName = null;

   /**
    * The wavelength of the X-rays, set to -1.0 if not read in from file
    */
   protected double lambda = -1.0;

   /**
    * The X-coordinate of the center of the image
    */
   protected double centerX = -1.0;

   /**
    * The Y-coordinate of the center of the image
    */
   protected double centerY = -1.0;

   /**
    * The size of one pixel of the image, in microns
    */
   protected double detPixel = -1.0;

   /**
    * The distance from the sample to the detector, in centimeters.
    */
   protected double cameraLength = -1.0;

   /**
    * The maximum data value
    */
   protected double maxValue = 0.0;

   /**
    * The minimum data value
    */
   protected double minValue = 0.0;

   /**
    * The total number of counts in the (possibly condensed) image
    */
   private double totalCounts = 0.0;

   /**
    * The average data value
    */
   private double averageValue = 0.0;

   /**
    * The log of the average data value
    */
   private double logAverage = -1000.0;

   /**
    * Holds methods for extracting binary data from byte arrays
    */
   protected BinaryReader dataFormat = null;

   /**
    * File header offset for reading
    */
   protected int headerOffset = 0;

   /**
    * Number of bytes available in the file when it was opened
    */
   protected int availableBytes = 0;

   /**
    * Number of overflows in the binary data
    */
   protected int overflowCount = 0;

   /**
    * Line width, as used by the algorithm checking progress
    */
   protected int lineWidth = 80;

   /**
    * Indicates how much of a progress bar is filled by the time overflows are
    * processed, expressed as a percent.
    **/
   protected int progressEnd = 85;

   /**
    * Indicates whether all the data are to be summed from different images
    */
   protected boolean sumFrames = true;

   /**
    * Indicates the image number to be read in from the file, starting at zero
    */
   protected int frameIndex = 0;

   /**
    * Flags images to be read in floating point without allowing scaling to be
    * used
    */
   protected boolean floating = false;
   /**
    * Internal flag that data are stored internally as int's or float's
    */
   protected boolean floatData = false;

   /**
    * Contains information and summary about the data file.
    */
   private String infoBuffer;

   /**
    * Flags that large negative values in binary files are tolerable.
    * <code>true</code> if such values are accepted, <code>false</code> if the
    * reading process fails when they are found.
    */
   protected boolean tolerateOverflow = false;

   /**
    * Flags that the file reading was cancelled by the user.
    */
   protected boolean cancelled = false;

   /*
    * General routines
    */

   /*
    * Empty function to allow for timing of execution of code
    */
   public void addTimingProfiler(DataExporter timingProfiler)
   {

   }

   /**
    * Sets a flag so that the file reading gets cancelled at the next step.
    */
   protected final void setCancelled()
   {
      cancelled = true;
      return;
   }

   /**
    * Returns the current wavelength in the file
    * @return the wavelength, or -1 if not found in the file
    */
   public double getLambda()
   {
      return lambda;
   }
   
   /**
    * Returns the size of one detector pixel, in microns
    * 
    * @return the detector pixel size
    */
   public double getDetPixel()
   {
      return detPixel;
   }

   /**
    * Gets the current sample-to-detector distance
    * 
    * @return the camera length in centimeters, or -1 if the camera length was
    *         not read in.
    */
   public double getCameraLength()
   {
      return cameraLength;
   }

   // File-type specific data reading sections; need to be overridden
   // in subclass for specific file type

   /**
    * Checks the file header
    */
   abstract boolean checkHeader();

   /**
    * Reads the file header from the stream
    */
   abstract boolean readHeader(DataInputStream stream);

   /**
    * Makes sure the file size is consistent with the header information
    */
   abstract boolean checkFileSize();

   /**
    * Reads binary data
    */
   abstract boolean readBinary(DataInputStream stream);

   /**
    * Pass through overflow data for each pixel, and remove if tolerable
    * 
    */
   abstract boolean readOverflow(DataInputStream stream);

   /**
    * Compression method of the data in the file
    **/
   protected String compression = null;

   /**
    * Name of the file creator
    */
   protected String userName = null;

   /**
    * Name of the imaged sample
    */
   protected String sampleName = null;

   /**
    * Target material for the x-ray tube, i.e., copper
    */
   protected String target = null;

   /**
    * Accelerating voltage in kV
    **/
   protected String voltage = null;

   /**
    * Tube current in ma
    **/
   protected String amps = null;

   /**
    * Intensity-reducing filter used in the beam, if any
    */
   protected String filter = null;

   /**
    * Note on the overflow/underflow points
    */
   protected String overflowNote = null;

   /**
    * Saturation information from the header
    */
   protected String saturation = null;

   /**
    * Monochromator
    */
   protected String monochromator = null;

   /**
    * Date and time of file creation
    */
   protected String creationDate = null;

   /**
    * Program used to create the file
    */
   protected String createdBy = null;

   /**
    * Name of the detector
    */
   protected String detectorType = null;

   /**
    * Description of the file type
    */
   protected String fileType = null;

   /**
    * Image title before file conversion
    */
   protected String originalName = null;

   /**
    * Length of time x-rays struck the detector during imaging, in seconds
    */
   protected String countingTime = null;

   /**
    * Additional information drawn from the image header file that does not fit
    * in any other variable
    */
   protected String appendedInfo = null;

   /**
    * Flags that the data set has been condensed
    */
   private boolean condensed = false;

   /**
    * Additional parameter information, blank by default
    */
   private String extraInfo = null;

   /**
    * Progress bar used with large files.
    */
   private ProgressBar progressBar;

   /**
    * Number of images contained in the file, where images are normally data
    * from one detector read
    */
   protected int imageCount = 1;

   /**
    * Index of the current image being read in.
    */
   protected int currentImage = 0;

   /**
    * Number of frames already summed into the data
    */
   protected int summedFrame = 0;

   /**
    * Used to get access to individual binary data points
    */
   protected RandomAccessFile randomAccessFile;

   /**
    * Used in put...Point or get...Point methods to avoid internal creation of
    * Points
    */
   private Point scratchPoint = new Point();

   /**
    * Returns the last error message if one was generated.
    * 
    * @return the last error string, or a <code>null</code> if no error has
    *         occurred.
    */
   public String errorMsg()
   {
      if (lastError != null)
      {
         // Returns a copy, and null when no error has been recorded.
         return new String(lastError);
      }
      return null;
   }

   /**
    * Returns the date of file creation.
    * 
    * @return The date the data was created, as a text field, or
    *         <code>null</code> if it was not contained in the file.
    */
   public String getCreationDate()
   {
      return creationDate;
   }

   /**
    * Replaces the data in the reader with a new data set that has already been
    * read in. Sets the size of the reader (<code>dataSize</code>) to match the
    * new data set. Sets the <code>condensed</code> flag to true.
    * 
    * @param newData the new data set.
    * @param newStat the new statistical data set.
    * @param newDataSize the one-side dimension for both data sets.
    */
   public void replaceData(MappedData newData, MappedData newStat, int newDataSize)
   {
      // Get rid of old data
      releaseData();
      // Set the new images
      data = newData;
      statData = newStat;
      dataSize = newDataSize;
      // The new arrays must be square with side newDataSize.
      pixelCount = dataSize * dataSize;
      condensed = true;
      // Statistics are recomputed from the new arrays. dataLoaded is not changed here, so if it is
      // false every point reads as 0.
      resetMaxMin();
      return;
   }

   /*
    * data point routines
    */

   /**
    * Specifies which image in a multiple-image file to read in. Disables the
    * summing of frames.
    * 
    * @param frameIndex the index of the image to read in.
    */
   public void setImageNumber(int frameIndex)
   {
      // Ignore negative frameIndex values
      if (frameIndex >= 0)
      {
         // Choosing a frame turns off summing. A negative index changes nothing.
         this.sumFrames = false;
         this.frameIndex = frameIndex;
      }
      return;
   }

   /**
    * Make sure a point is in the range of the data and that the data has been
    * properly initialized
    */
   private boolean isValidPoint(Point points)
   {
      // The range is checked first so that an out-of-range index records an error message. An
      // unloaded array fails silently.
      if (!isInRange(points.x) || !isInRange(points.y))
      {
         lastError = "indices outside range";
         return false;
      }
      if (!dataLoaded)
      {
         return false;
      }
      return true;
   }

   /**
    * Makes sure x is inside the data range and that the data array exists;
    * part of isValidPoint
    */
   private boolean isInRange(int x)
   {
      // If the data array has not yet been allocated
      if (data == null)
      {
         return false;
      }
      // Valid indices are 0..dataSize-1 on both axes.
      if ((x < 0) || (x >= dataSize))
      {
         return false;
      }
      return true;
   }

   /**
    * Returns the data value of the <code>data</code> array at that point.
    * 
    * @param points an x,y point (Point2D) to read from
    * @return the value, or 0.0 if the point is outside the range of data
    */
   public float getPoint(Point2D points)
   {
      // Rounds to the nearest pixel for non-negative coordinates. The int cast truncates toward
      // zero, so -0.4 maps to 0 and -0.6 also maps to 0.
      scratchPoint.setLocation((int)(points.getX() + 0.5), (int)(points.getY() + 0.5));
      return getPoint(scratchPoint);
   }

   /**
    * Gets the desired point from the data, returning a 0.0 if the point is
    * outside the array
    * 
    * @param point the position to get the point from
    * @return the data value of the point
    */
   public float getPoint(Point point)
   {
      if (!isValidPoint(point))
      {
         return 0.0f;
      }
      return data.getPoint(point);
   }

   /**
    * Returns the data value in the statistic array at that location.
    * 
    * @param points an x,y point (Point2D) to read from
    * @return the value, or 0.0 if the point is outside the range of data
    */
   public float getStatPoint(Point2D points)
   {
      scratchPoint.setLocation((int)(points.getX() + 0.5), (int)(points.getY() + 0.5));
      return getStatPoint(scratchPoint);
   }

   /**
    * Returns the data value in the statistical array
    * 
    * @param points the x and y indices to find the value at
    * @return the value, or 0 if outside the allowed range
    */
   public float getStatPoint(Point points)
   {
      if (!isValidPoint(points))
      {
         return 0.0f;
      }
      return statData.getPoint(points);
   }

   /**
    * Return the Poisson error for counting statistics
    * 
    * @param points an x,y point (Point) to read from
    * @return the value of the point, or 0 if outside the allowed range
    */
   public float getPoissonError(Point points)
   {
      if (!isValidPoint(points))
      {
         return 0.0f;
      }
      double stat = 0.0f;
      // The stat array holds variances, so the error is its square root. A non-positive variance
      // gives 0.
      if ((stat = statData.getPoint(points)) <= 0)
      {
         return 0.0f;
      }
      else
      {
         return (float)Math.sqrt(stat);
      }
   }

   /**
    * Places a value into the <code>data</code> array at that point.
    * 
    * @param points the position to place the data point
    * @param value the value of the data point
    * @return <code>true</code> if the data was placed into the array,
    *         <code>false</code> if not (probably because the data has not been
    *         read in, or because the points are outside the bounds of the
    *         array).
    */
   public boolean putPoint(Point2D points, int value)
   {
      // Point.setLocation(double, double) rounds to the nearest integer. The shared scratchPoint
      // means these methods are not for concurrent use.
      scratchPoint.setLocation(points.getX(), points.getY());
      return putPoint(scratchPoint, value);
   }

   /**
    * Places a value into the <code>data</code> array at that point.
    * 
    * @param position the position to place the data point
    * @param value the value of the data point
    * @return <code>true</code> if the data was placed into the array,
    *         <code>false</code> if not (probably because the data has not been
    *         read in, or because the points are outside the bounds of the
    *         array).
    */
   public boolean putPoint(Point2D position, float value)
   {
      scratchPoint.setLocation(position.getX(), position.getY());
      return putPoint(scratchPoint, value);
   }

   /**
    * Puts the desired point into the data array
    * 
    * @param points the position to put the value
    * @param value the value to put into the array
    */
   public boolean putPoint(Point points, int value)
   {
      if (!isValidPoint(points))
      {
         return false;
      }
      data.putPoint(points, value);
      return true;
   }

   /**
    * Puts the desired point into the data array
    * 
    * @param points the position to put the value
    * @param value the value to put into the array
    */
   public boolean putPoint(Point points, float value)
   {
      if (!isValidPoint(points))
      {
         return false;
      }
      data.putPoint(points, value);
      return true;
   }

   /**
    * Places a value into the statistical array at that point.
    * 
    * @param points the position to place the data point
    * @param value the value to place in the array
    * @return <code>true</code> if the data was placed into the array,
    *         <code>false</code> if not (probably because the data has not been
    *         read in, or because the points are outside the bounds of the
    *         array).
    */
   public boolean putStatPoint(Point2D points, int value)
   {
      scratchPoint.setLocation(points.getX(), points.getY());
      return putStatPoint(scratchPoint, value);
   }

   /**
    * Places a value into the statistical array at that point.
    * 
    * @param points the position to place the data point
    * @param value the value to place in the array
    * @return <code>true</code> if the data was placed into the array,
    *         <code>false</code> if not (probably because the data has not been
    *         read in, or because the points are outside the bounds of the
    *         array).
    */
   public boolean putStatPoint(Point2D points, float value)
   {
      scratchPoint.setLocation(points.getX(), points.getY());
      return putStatPoint(scratchPoint, value);
   }

   /**
    * Puts the desired point into the statistical data array
    * 
    * @param points the position to put the value
    * @param value the value to put into the array
    */
   public boolean putStatPoint(Point points, int value)
   {
      if (!isValidPoint(points))
         return false;
      statData.putPoint(points, value);
      return true;
   }

   /**
    * Puts the desired point into the statistical data array
    * 
    * @param points the position to put the value
    * @param value the value to put into the array
    */
   public boolean putStatPoint(Point points, float value)
   {
      if (!isValidPoint(points))
         return false;
      statData.putPoint(points, value);
      return true;
   }

   /*
    * File opening and closing routines
    */

   /**
    * Attempts to close an open <code>randomAccessFile</code>.
    * 
    * @return <code>true</code> if the file was closed, or if the
    *         <code>randomAccessFile</code> is (still) <code>null</code>;
    *         <code>false</code> if a file was not closed because of an
    *         `IOException`.
    */
   private boolean closeRandomAccess()
   {
      if (randomAccessFile == null)
      {
         return true;
      }
      try
      {
         randomAccessFile.close();
      }
      catch (IOException e)
      {
         lastError = new StringBuilder("Could not close ").append(fileName).toString();
         return false;
      }
      // The reference is kept when close fails, so a later call retries the close.
      randomAccessFile = null;
      return true;
   }

   /**
    * Closes the <code>stream</code> DataInputStream.
    */
   protected final boolean closeStream()
   {
      return closeQuietly(stream, fileName);
   }

   /**
    * Close the current file, open the file pointed to by this object, and skip
    * to the appropriate spot.
    * 
    * @return <code>true</code> if the file was properly opened and skipped,
    *         <code>false</code> if either task failed.
    */
   protected final boolean openAndSkip(int byteOffset)
   {
      try
      {
         // Close the existing file
         if (!closeStream())
            return false;
         // Reopen the file
         if (!openFile())
            return false;
         // Make sure the skip succeeds
         if (byteOffset != 0)
         {
            stream.skipBytes(byteOffset);
         }
      }
      catch (IOException e)
      {
         return false;
      }
      return true;
   }

   /**
    * Closes an DataInputStream input stream.
    * 
    * @param stream the stream to close.
    * @param title the title of the stream, for error messages.
    * @return <code>true</code> if the attempt to close succeed; otherwise,
    *         <code>false</code>.
    */
   protected final boolean closeQuietly(DataInputStream stream, String title)
   {
      try
      {
         stream.close();
      }
      catch (IOException e)
      {
         lastError = new StringBuilder("Could not close ").append(title).toString();
         return false;
      }
      return true;
   }

   /**
    * Open the file pointed to by this object.
    */
   protected final boolean openFile()
   {
      return openStream(fileName);
   }

   /**
    * Opens a file as an input stream, and then as a DataInputStream.
    * 
    * @param name the path name of the file to open. If the file name is
    *           <code>null</code>, the method throws a NullPointerException.
    * @return <code>true</code> if the file was opened; otherwise,
    *         <code>false</code>.
    */
   protected final boolean openStream(String name)
   {
      InputStream fileStream;
      try
      {
         fileStream = new FileInputStream(name);
         // available() gives the bytes readable without blocking. For a plain file this is
         // normally the remaining size, capped at int range.
         availableBytes = fileStream.available();
         stream = new DataInputStream(fileStream);
      }
      catch (IOException e)
      {
         lastError = new StringBuilder("Could not open ").append(name).toString();
         return false;
      }
      catch (SecurityException e)
      {
         lastError = new StringBuilder("Could not open ").append(name).toString();
         return false;
      }
      return true;
   }

   /**
    * Opens the data file for random access, unless it is already open.
    */
   protected final boolean openRandomAccess()
   {
      // An already open file is reused rather than reopened.
      if (randomAccessFile != null)
      {
         return true;
      }
      try
      {
         // Set up for random access
         randomAccessFile = new RandomAccessFile(fileName, "r");
      }
      catch (FileNotFoundException e)
      {
         lastError = new StringBuilder("Cannot open ").append(fileName).append(" for random access").toString();
         return false;
      }
      return true;
   }

   /*
    * Data statistics routines
    */

   /**
    * Returns the value of the <code>dataSize</code> variable.
    * 
    * @return the size of the data array.
    */
   public int getSize()
   {
      return dataSize;
   }

   /**
    * Returns the value of the <code>maxValue</code> variable.
    * 
    * @return the maximum data value.
    */
   public double maxVal()
   {
      return maxValue;
   }

   /**
    * Returns the value of the <code>minValue</code> variable.
    * 
    * @return the minimum data value.
    */
   public double minVal()
   {
      return minValue;
   }

   /**
    * Returns the value of the <code>averageValue</code> variable.
    * 
    * @return the average data value.
    */
   public double averageVal()
   {
      return averageValue;
   }

   /**
    * Returns an estimate of the average log of the data
    * 
    * @return the average of log10 of the data
    */
   public double averageLog10()
   {
      // Avoid recalculating if the data value has already been set
      if (logAverage < -100.0)
      {
         this.calculateAverageLogTen();
      }
      return logAverage;
   }

   /**
    * Calls the method resetMaxMin(false,0,0,0,1), which sets the maximum, min,
    * and average values for the image, without progress indication
    * 
    */
   public void resetMaxMin()
   {
      this.resetMaxMin(false, 0, 0, 0.0, 1.0);
      return;
   }

   /**
    * Sets maximum, min, and average values for data. Can also optionally shift
    * and multiply each point by a scaling factor. Can also report progress on a
    * progress bar, placing this running in the indicated range.
    * 
    * @param reportProgress whether or not progress is reported.
    * @param taskStart the progress will be set to taskStart when this task is
    *           begun. Useful if this is part of a larger task.
    * @param taskEnd the progress will be set to taskEnd when this task
    *           ends. Useful if this is part of a larger task.
    * @param shift double to be added to each data value
    * @param multiplier factor to multiply each data value
    */
   public void resetMaxMin(boolean reportProgress, int taskStart, int taskEnd, double shift, double multiplier)
   {
      // These are starting bounds only. Every pixel, including border zeros, can replace them.
      double max = -10000000;
      double min = 10000000;
      // Do nothing if no data
      if (dataSize <= 0)
      {
         return;
      }
      totalCounts = 0;
      logAverage = -1000.0;
      Point points = new Point();
      // Exact identity values skip the write-back pass entirely.
      boolean rescaling = ((shift == 0.0) && (multiplier == 1.0)) ? false : true;
      // Rescaled values need floating point storage, or the short store cuts each value.
      if (rescaling)
      {
         convertToFloat();
      }
      for (points.y = 0; points.y < dataSize; points.y++)
      {
         for (points.x = 0; points.x < dataSize; points.x++)
         {
            float value = this.getPoint(points);
            if (rescaling)
            {
               value = (float)(multiplier * value + shift);
               this.putPoint(points, value);
               // Variance scales with the square of the multiplier, and the shift does not change
               // it.
               this.putStatPoint(points, (float)(multiplier * multiplier * this.getStatPoint(points)));
            }
            totalCounts += value;
            if (value > max)
            {
               max = value;
            }
            if (value < min)
            {
               min = value;
            }
            // Report progress if desired and appropriate
            if (reportProgress && (points.y % 200 == 0))
            {
               // Reports progress only on rows that are multiples of 200. A cancel there returns
               // before max, min and average are updated.
               this.reportProgress(taskStart + ((taskEnd - taskStart) * points.y) / dataSize);
               if (cancelled)
               {
                  return;
               }
            }
         }
      }
      maxValue = max;
      minValue = min;
      // The average divides by pixelCount, so the zeroed padding of a non-square image lowers it.
      averageValue = totalCounts;
      averageValue /= pixelCount;
      return;
   }

   /**
    * Calculate the average data log. Sets the private variable
    * <code>logAverage</code> to the average of the base ten logarithm of the
    * pixel values. Note, negative points are treated as if their absolute
    * values are the correct ones, and are included in the final totalling.
    */
   public void calculateAverageLogTen()
   {
      // Does nothing if there is no data
      if (dataSize <= 0)
      {
         return;
      }
      // Running product of the pixel values
      logAverage = 1.0;
      Point point;
      double multipliers = 0; // powers of ten divided out of the product
      point = new Point();
      for (point.y = 0; point.y < dataSize; point.y++)
      {
         for (point.x = 0; point.x < dataSize; point.x++)
         {
            double tempData;
            // Work with absolute value of data
            if ((tempData = Math.abs(this.getPoint(point))) > 1.0)
            {
               // Only magnitudes above 1 enter the product, so values of 1 or less count as log 0
               // while still counting in pixelCount.
               logAverage *= tempData;
            }
            // Keeps the product at or below 100 so it cannot overflow. The powers of ten removed
            // are tallied. Example: a product of 12345 becomes 1.2345 with multipliers raised by
            // 4.
            while (logAverage > 100.0)
            {
               logAverage /= 100.0;
               multipliers += 2.0;
            }
         }
      }
      // Adding back the removed powers gives the sum of log10 values, which is then averaged over
      // all pixels.
      logAverage = (logHelper.safeLog10(logAverage) + multipliers) / pixelCount;
      return;
   }

   /*
    * Data center determination and data formatting routines
    */

   /**
    * Gets the center of the diffraction pattern.
    * 
    * @return the x, y coordinates of the center as a Point2D
    */
   public Point2D getCen()
   {
      return new Point2D.Double(centerX + offsetX, centerY + offsetY);
   }

   /**
    * Adjusts the data to fit in the allotted space. Sets offsets so image will
    * fill the allocated space, and explicitly sets the border to zero so stray
    * data that was written on the border will not count towards the image.
    */
   protected final void clearBorder()
   {
      // Set offset values
      offsetX = 0;
      offsetY = 0;
      endX = dataSize;
      endY = dataSize;
      // Center the image in the square array
      if (height > width)
      {
         // Centres the narrower side in the square array. Example: dataSize 1024, width 1000 gives
         // offsetX 12, endX 1012.
         offsetX = (dataSize - width) / 2;
         endX = offsetX + width;
      }
      else
      {
         if (width > height)
         {
            offsetY = (dataSize - height) / 2;
            endY = offsetY + height;
         }
      }
      // Clear the areas outside the image
      Point points = new Point();
      // Left side of image
      for (points.y = 0; points.y < dataSize; points.y++)
      {
         // Zeroes the four margins so only the centred image region holds data.
         for (points.x = 0; points.x < offsetX; points.x++)
         {
            statData.putPoint(points, 0);
            data.putPoint(points, 0);
         }
      }
      // Right side of image
      for (points.y = 0; points.y < dataSize; points.y++)
      {
         for (points.x = endX; points.x < dataSize; points.x++)
         {
            statData.putPoint(points, 0);
            data.putPoint(points, 0);
         }
      }
      // Top of image
      for (points.y = 0; points.y < offsetY; points.y++)
      {
         for (points.x = 0; points.x < dataSize; points.x++)
         {
            statData.putPoint(points, 0);
            data.putPoint(points, 0);
         }
      }
      // Bottom of image
      for (points.y = endY; points.y < dataSize; points.y++)
      {
         for (points.x = 0; points.x < dataSize; points.x++)
         {
            statData.putPoint(points, 0);
            data.putPoint(points, 0);
         }
      }
      return;
   }

   /**
    * Adds a value to the point (x,y) in the data array <code>data</code> when
    * more than one image is collected. The statistics are stored in the
    * <code>statData</code> array.
    * 
    * @param points x, y location of the point to modify
    * @param value the value to add to the point
    */
   protected final void addPoint(Point points, int value)
   {
      this.addPoint(points, (float)value);
   }

   /**
    * Adds a value to the point (x,y) in the data array <code>data</code> when
    * more than one image is collected. The statistics are stored in the
    * <code>statData</code> array. Does nothing if there is no data array.
    * 
    * @param points x, y location of the point to modify
    * @param value the value to add to the point
    */
   protected final void addPoint(Point points, float value)
   {
      // If data array not yet allocated
      if (data == null)
         return;
      // Get statistics array value to calculate variance
      float stats = value;
      // If need to sum the frame
      if (summedFrame > 0)
      {
         // These reads happen only from the second frame on. For the first frame (summedFrame 0)
         // the value and its variance simply overwrite the array.
         float oldValue = data.getPoint(points);
         float oldStat = statData.getPoint(points);
         // If data has already been read
         if (summedFrame > 1)
         {
            // oldValue holds the sum of summedFrame frames, so this is the per-frame mean so far.
            float averageValue = oldValue / summedFrame;
            // Check if new data are outside 5 sigma of old
            if ((value > averageValue) && ((value - averageValue) > fiveSigma(value)))
            {
               // A value above the mean by more than five sigma is treated as a scale jump, not
               // real counts. The spike is discarded and the existing sum is extended as if this
               // frame equalled the mean. Example: after 2 frames the scale is 1.5, so a sum of
               // 200 becomes 300. The variance is scaled by the square of that factor.
               float newScale = (float)(summedFrame + 1) / summedFrame;
               value = oldValue * newScale;
               stats = oldStat * newScale * newScale;
            }
            // Otherwise assume just a random counting error,
            // doesn't generate a scale factor
            else
            {
               value += oldValue;
               stats += oldStat;
            }
         }
         // Only one frame read so far
         else
         {
            // Check for scale problem
            if ((value > oldValue) && (value - oldValue > fiveSigma(oldValue)))
            {
               // With only one earlier frame there is no mean to test against, so the earlier
               // value is doubled in place of the outlying one. Its variance is scaled by 2
               // squared.
               value = oldValue * 2;
               stats = oldStat * 4;
            }
            else if ((oldValue > value) && (oldValue - value) > fiveSigma(value))
            {
               stats = value * 4;
               value *= 2;
            }
            else
            {
               value += oldValue;
               stats += oldStat;
            }
         }
      }
      data.putPoint(points, value);
      statData.putPoint(points, stats);
      return;
   }

   /**
    * Computes the 5 sigma value for some data
    * 
    * @param average the data value
    * @return the 5 sigma equivalent
    */
   public double fiveSigma(float average)
   {
      // Low counts use a floor of 25 so small Poisson noise is not flagged as a jump. Example: 100
      // gives 5 * 10 = 50, and 16 gives 25.
      if (average <= 25.0f)
      {
         return 25.0;
      }
      else
      {
         return 5 * Math.sqrt(average);
      }
   }

   /**
    * Generates a little error message to report the error mesage about
    * frameIndex being too large.
    * 
    * @return the error message to display
    */
   private String imageCountError()
   {
      String errorString = new StringBuilder("Cannot read in image # ").append(frameIndex).append("; file only has ").append(imageCount).toString();
               // Chooses singular or plural from the frame count in the file.
               if (imageCount > 1)
      {
         errorString = new StringBuilder(errorString).append(" images").toString();
      }
      else
      {
         errorString = new StringBuilder(errorString).append(" image").toString();
      }
      return errorString;
   }

   /**
    * Reads multiple images and combines them, or reads only the selected
    * image.
    * 
    * @param stream the stream to read from
    */
   protected final boolean readImages(DataInputStream stream)
   {
      BinaryReader2 reader = new DataStreamReader(stream);
      // If need to sum the frames
      if (sumFrames)
      {
         for (currentImage = 0; currentImage < imageCount; currentImage++)
         {
            // Store # times image read in for simpler summing
            summedFrame = currentImage;
            if (cancelled)
            {
               reader.close();
               return false;
            }
            if (!readFrame(reader, true))
            {
               return false;
            }
         }
      }
      else
      {
         // Error out if selected frame is bigger than image count
         if (frameIndex >= imageCount)
         {
            lastError = imageCountError();
            return false;
         }
         // Skip frames up to the desired one
         for (currentImage = 0; currentImage < frameIndex; currentImage++)
         {
            if (cancelled)
            {
               reader.close();
               return false;
            }
            // Skipped frames are still read, with readData false, so the stream advances to the
            // selected frame without touching the arrays.
            if (!readFrame(reader, false))
            {
               return false;
            }
         }
         if (cancelled)
         {
            return false;
         }
         // Now read in the desired frame
         if (!readFrame(reader, true))
         {
            return false;
         }
      }
      reader.close();
      return true;
   }

   /**
    * Allocates space for the data and statistics arrays, sized to match the
    * adjusted image.
    */
   protected final boolean allocateData()
   {
      // Allocate data only when first needed
      if (!allocated)
      {
         // Records the size used for the first allocation. fileInfo compares it with the image
         // size to report padding.
         allocatedSize = dataSize;
         data = MappedData.getFileSwappedData(dataSize, dataSize, floating);
         statData = MappedData.getFileSwappedData(dataSize, dataSize, floating);
         // Check if real memory problems cropped up
         if ((data == null) || (statData == null))
         {
            // The partial allocation is released before throwing, so no half-built arrays remain.
            releaseData();
            lastError = "Could not allocate space for data";
            throw new OutOfMemoryError(lastError);
         }
         // Once set, later calls reuse the arrays until they are released, even if dataSize changes.
         allocated = true;
      }
      return true;
   }

   /**
    * Reads one frame of binary data, reporting progress as it goes.
    * 
    * @param reader the data reader to read from
    * @param readData flag to indicate that the frame data are to be read into
    *           the <code>data</code> array.
    */
   protected final boolean readFrame(BinaryReader2 reader, boolean readData)
   {
      // Allocation happens only on the first frame. Later frames reuse the arrays, so sizes fixed
      // by the first call stay in force.
      allocateData();
      clearBorder();
      Point points = new Point();
      BinaryReader binaryReader = dataFormat;
      // Pixels are read one at a time, byteSize bytes each, from the current format.
      int byteSize = binaryReader.byteSize;
      // Bytes per stored row, including the padding columns. Example: width 1000, rowPadding 24,
      // 2-byte pixels gives 2048.
      int lineSize = (width + rowPadding) * byteSize;
      int lineBytesLeft = lineSize * height;
      // Only reporting progress within this algorithm for 5- 100%
      int updateLimit = lineBytesLeft * imageCount / (lineWidth - 5);
      // Small images give 0 here, and the reported progress divides by this value.
      if (updateLimit <= 0)
         updateLimit = 1;
      // Padding is counted in bytes, the same unit as line.
      int paddingCount = dataFormat.byteSize * rowPadding;
      points.x = offsetX;
      points.y = offsetY;
      int bufferBytesLeft = lineBytesLeft;
      // Bytes already consumed by earlier frames, so progress keeps rising across frames.
      int totalBytesRead = currentImage * lineBytesLeft;
      int line = 0;
      int endRow = offsetY + height;
      try
      {
         // Store each pixel's data in turn
         while (bufferBytesLeft > 0)
         {
            // Here line counts bytes of the frame, not rows, so progress and cancellation are
            // checked every 20000 bytes.
            if ((line % 20000) == 0)
            {
               reportProgress(5 + (totalBytesRead + line) / updateLimit);
               if (cancelled)
               {
                  return false;
               }
            }
            // At the end of a row, the padding bytes are counted and skipped and the column
            // returns to the left edge.
            if (points.x >= endX)
            {
               points.y++;
               line += paddingCount;
               if ((points.y >= endRow) || (line >= lineBytesLeft))
               {
                  break;
               }
               reader.skip(paddingCount);
               points.x = offsetX;
            }
            if (points.y >= endRow || line >= lineBytesLeft)
            {
               break;
            }
            else
            {
               byte[] pixelData = reader.readBytes(byteSize);
               float thisPixel;
               // If floating-point data we need to pull the data from the
               // buffer as a float.
               if (floatData)
               {
                  thisPixel = dataFormat.readFloat(pixelData, 0);
               }
               else
               {
                  thisPixel = this.mapInt(pixelData, 0);
               }
               // Negative values of a signed format are stored as their magnitude.
               if ((thisPixel < 0.0f) && (dataFormat.signed))
               {
                  thisPixel *= -1.0;
               }
               else if ((thisPixel < -32000.0f) && !tolerateOverflow)
               {
                  lastError = "Cannot read binary data, possibly corrupted";
                  releaseData();
                  return false;
               }
               if (readData)
               {
                  addPoint(points, thisPixel);
               }
               // Shift the pixel to the next column of the data array
               line += byteSize;
               // The loop ends once the counted bytes reach the frame size.
               bufferBytesLeft = lineBytesLeft - line;
               points.x++;
            }
         }
      }
      catch (EOFException e)
      {
         return failRead(reader, "File smaller than expected");
      }
      catch (IOException e)
      {
         return failRead(reader, "Cannot read binary data, possibly corrupted");
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
         return failRead(reader, "Cannot read binary data, possibly corrupted");
      }
      return true;
   }

   /**
    * For use when a read must be finished after discovering an error; closes
    * the reader, releases the data, sets a message, and returns false.
    * 
    * @param reader the reader to close
    * @param msg the error message to set
    * @return <code>false</code>, for use by a <code>return</code> command.
    * 
    */
   protected final boolean failRead(BinaryReader2 reader, String msg)
   {
      // The reader is closed before the arrays are released, and the message is set last.
      reader.close();
      releaseData();
      return fail(msg);
   }

   protected final boolean fail(String msg)
   {
      lastError = msg;
      // Drops references without calling cleanup, unlike failRead, which releases first.
      data = null;
      statData = null;
      return false;
   }

   /**
    * Processes compressed image files.
    * 
    * @param stream File to read from.
    */
   protected final boolean readCompressed(DataInputStream stream)
   {
      // First, a little error checking
      if (!sumFrames && frameIndex >= imageCount)
      {
         lastError = imageCountError();
         return false;
      }
      BinaryReader2 reader = new DataStreamReader(stream);
      allocateData();
      clearBorder();
      // Get data for each image in turn
      for (currentImage = 0; currentImage < imageCount; currentImage++)
      {
         try
         {
            // Stop if cancelled
            if (cancelled)
            {
               return false;
            }
            // A fresh two-row buffer per image, so neighbours never come from a previous image.
            ShortRingBuffer buffer = new ShortRingBuffer(width);
            // Record the number of frames already summed
            if (sumFrames)
            {
               summedFrame = currentImage;
            }
            // Starting to go past the desired frame, so finished
            else if (currentImage > frameIndex)
            {
               // When reading a single frame, decoding stops after it. Earlier frames are still
               // decoded, but store is false for them.
               break;
            }
            // Flag that this should be read into the real data set
            boolean store = sumFrames || (currentImage == frameIndex);
            // Skip out the first 2-line \n--Image--\n title
            for (int i = 0; i < 2; i++)
            {
               // Allow at most 50 bytes before each newline
               int continue50 = 0;
               byte next;
               for (; continue50 < 50; continue50++)
               {
                  // Each of the two title lines may be at most 50 bytes, including its newline.
                  next = reader.readByte();
                  if (next == '\n')
                  {
                     break;
                  }
               }
               if (continue50 >= 50)
               {
                  lastError = "not a properly packed file";
                  return false;
               }
            }
            // Number of bits currently held in checkBits
            int residualBits = 0;
            // Number of bits left in checkBytes
            int residualBytes = 0;
            // Decoding walks the image in row-major order up to height * width pixels.
            int limit = height * width;
            // Set to zero the residual bits and bytes from before
            int checkBits = 0;
            int checkBytes = 0;
            // Start from zero in the data array
            for (int location = 0; location < limit;)
            {
               // Be certain at least six bits are available to work with
               if (residualBits < 6)
               {
                  if (residualBytes > 0)
                  {
                     // Shift in contents of checkBytes to what is left
                     checkBits |= shiftLeftMask(checkBytes, residualBits);
                     // Increase the number of bits read
                     residualBits += residualBytes;
                     residualBytes = 0;
                  }
                  else
                  {
                     // Bits are taken from the least significant end of each byte first.
                     checkBytes = reader.readByte() & 0xff;
                     // Can get all eight from a byte
                     residualBytes = 8;
                  }
               }
               else
               {
                  // The lowest 3 bits give the log2 of the number of pixels
                  // in this block
                  int defaultBit = 1 << (checkBits & bitMasks[3]);
                  // Shift off the first 3 bits
                  int savedCheck = shiftRightMask(checkBits, 3);
                  // The next 3 bits select the bit width of each pixel
                  int pixelBits = bitWidths[savedCheck & bitMasks[3]];
                  // Shift off the next 3 bits
                  checkBits = shiftRightMask(savedCheck, 3);
                  // Each block header takes 6 bits. The low 3 bits give n for a run of 1 << n
                  // pixels (1 to 128), and the next 3 bits pick the width from bitWidths.
                  residualBits -= 6;
                  // Stops at limit even if the block claims more pixels, so a block that runs past
                  // the image end cannot write beyond height * width.
                  while (defaultBit > 0 && location < limit)
                  {
                     // If need to get another byte of pixelBits
                     if (residualBits < pixelBits)
                     {
                        // Refills checkBits from the pending byte first and reads a new byte only
                        // when none is pending. The loop comes back here until enough bits are
                        // buffered for one pixel.
                        if (residualBytes > 0)
                        {
                           // Shift in this byte's worth of bits at the start
                           // of checkBits
                           checkBits |= shiftLeftMask(checkBytes, residualBits);
                           // If all remaining bits fit into checkBits
                           if ((32 - residualBits) > residualBytes)
                           {
                              // The whole pending byte fits above the residualBits already held.
                              residualBits += residualBytes;
                              residualBytes = 0;
                           }
                           else
                           {
                              // Get the number of bits already read in bits
                              int bitsRead = 32 - residualBits;
                              // Shift off bits already read
                              checkBytes = shiftRightMask(checkBytes, bitsRead);
                              // Only part of the pending byte fit into the 32-bit register. The
                              // rest stays in checkBytes for the next refill.
                              residualBytes -= bitsRead;
                              residualBits = 32;
                           }
                        }
                        else
                        {
                           checkBytes = reader.readByte() & 0xff;
                           residualBytes = 8;
                        }
                     }
                     else
                     {
                        defaultBit--;
                        int value = 0;
                        if (pixelBits == 0)
                        {
                           value = 0;
                        }
                        else
                        {
                           // Takes the low pixelBits bits as the encoded difference.
                           value = checkBits & bitMasks[pixelBits];
                           residualBits -= pixelBits;
                           savedCheck = checkBits;
                           // Shift off pixelBits
                           checkBits = shiftRightMask(savedCheck, pixelBits);
                           // If the leading bit of the value is 1,
                           // sign-extend it
                           if ((value & (1 << (pixelBits - 1))) != 0)
                           {
                              // Sign-extends the difference. Example: with 4 bits, 0xE has its top
                              // bit set and becomes -2.
                              value |= (~bitMasks[pixelBits]);
                           }
                        }
                        short neighborSum;
                        // Past the first row, average the neighbors
                        if (location > width)
                        {
                           // Average 4 nearest pixels, biased up
                           neighborSum = (short)(value + (buffer.getValue(location - 1) + buffer.getValue(location - width + 1) + buffer.getValue(location - width) + buffer
                                 .getValue(location - width - 1) + 2) / 4);
                           // Adds the difference to the rounded mean of left, upper-right, upper
                           // and upper-left neighbours. The +2 rounds the division to nearest.
                           // Example: neighbours 10, 11, 12, 13 give (46 + 2) / 4 = 12. This
                           // branch needs location > width, so every neighbour index falls in the
                           // previous or current row held by the ring buffer.
                           setValue(store, location++, buffer, neighborSum);
                        }
                        else
                        {
                           // Else if a preceding pixel is available
                           if (location != 0)
                           {
                              // Add value to preceding pixel
                              neighborSum = (short)(value + buffer.getValue(location -1));
                              // Up to and including location == width, only the left neighbour is
                              // used as the prediction.
                              setValue(store, location++, buffer, neighborSum);
                           }
                           else
                           {
                              // The very first pixel has no neighbour, so its difference is taken
                              // as the value itself.
                              setValue(store, location++, buffer, (short)value);
                           }
                        }
                        // Check if entering a new line
                        if ((location % width) == 0)
                           // Progress update every 200 lines
                           if (((location / width) % 200) == 0)
                           {
                              int taskId;
                              // Maps the overall position across all images into the range 5..5 +
                              // lineWidth. The expression multiplies before dividing to keep
                              // integer precision.
                              taskId = 5 + (lineWidth * (currentImage * pixelCount + location)) / (pixelCount * imageCount);
                              reportProgress(taskId);
                           }
                     }
                  }
               }
            }
         }
         catch (IndexOutOfBoundsException e)
         {
            return failCorrupt(reader);
         }
         catch (IOException e)
         {
            return failCorrupt(reader);
         }
      }
      reader.close();
      return true;
   }

   /**
    * Sets the corrupted-data error, releases the data and closes the reader.
    * 
    * @param reader the reader to close
    * @return <code>false</code>
    */
   private boolean failCorrupt(BinaryReader2 reader)
   {
      lastError = "Cannot read binary data, possibly corrupted";
      releaseData();
      reader.close();
      return false;
   }

   private Point pixelPoint = new Point();

   /**
    * Indexed by a 3-bit field of the packed stream, so there are exactly eight entries. Width 0
    * means every pixel in the block has a difference of zero and takes no bits.
    */
   private static final int[] bitWidths =
   {
         0, 4, 5, 6, 7, 8, 16, 32
   };

   // The mask at index n has its lowest n bits set
   private static final int[] bitMasks =
   {
         0x0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff, 0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff, 0xffff, 0x1ffff, 0x3ffff, 0x7ffff,
         0xfffff, 0x1fffff, 0x3fffff, 0x7fffff, 0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff, 0x1fffffff, 0x3fffffff, 0x7fffffff, 0xffffffff,
   };

   /**
    * Sets the location element to contents of buffer, and then using clipping
    * information, put the pixel in the proper data element
    */
   private void setValue(boolean store, int location, ShortRingBuffer buffer, short value)
   {
      // row containing location, and col # of the location
      int row = location / buffer.size;
      // buffer.size is the image width, so this splits the linear index into row and column.
      // Example: width 1000, location 2503 gives row 2, col 503.
      int col = location - row * buffer.size;
      // If location is in a new row, shift all lines, so
      // current=next, and next=current
      if (row > buffer.head)
      {
         // On entering a new row the two row arrays swap roles, so only two rows are ever held.
         // Locations must therefore arrive in increasing order.
         short temp[] = buffer.currentB;
         buffer.currentB = buffer.currentA;
         buffer.currentA = temp;
         buffer.head++;
      }
      // A row that has already left the buffer signals corrupt data
      if (row < (buffer.head - 1))
      {
         buffer.currentA[-1] = value;
      }
      // If location belongs to the first row in the buffer
      if (row == buffer.head)
      {
         buffer.currentA[col] = value;
      }
      // Belongs to the next row
      else
      {
         buffer.currentB[col] = value;
      }
      // If the point is to be stored in the data
      if (store)
      {
         // Buffer coordinates are relative to the image, so the centring offsets from clearBorder
         // place the pixel in the square array.
         pixelPoint.x = col + this.offsetX;
         pixelPoint.y = row + this.offsetY;
         // Convert bits to number, add 65536
         if (value < 0)
         {
            // Reinterprets the 16-bit value as unsigned. Example: -1 becomes 65535.
            value += 65536;
         }
         // Keep only the meaningful bits
         int pixelValue = value & 0xffff;
         // Send point as a float to go into data and possibly be summed
         addPoint(pixelPoint, (float)pixelValue);
      }
      return;
   }

   /**
    * Shifts left, masking off the bits that would be shifted out
    */
   private static int shiftLeftMask(int value, int amount)
   {
      // Masks off the top amount bits before shifting so they cannot wrap into the sign bit. The
      // amount must lie in 0..32. With amount 0 the mask is bitMasks[32], all ones, and the value
      // is unchanged. With amount 32 the mask is 0, so the result is 0 even though Java would
      // treat a shift of 32 as a shift of 0.
      return (value & bitMasks[32 - amount]) << amount;
   }

   /**
    * Shifts right, masking off the sign extension of negative values
    */
   private static int shiftRightMask(int value, int amount)
   {
      // The >> operator copies the sign bit into the vacated high bits, and the mask clears those
      // copies, giving a logical shift. Example: 0xFFFFFFF8 >> 3 is 0xFFFFFFFF, and masking with
      // bitMasks[29] (0x1FFFFFFF) leaves 0x1FFFFFFF.
      return ((value >> amount) & bitMasks[32 - amount]);
   }

   /**
    * General validation of header data. All dimensions must be non-negative
    * numbers of no more than 10000 pixels.
    * 
    * @return true if the dimensions seem OK, false otherwise
    */
   protected final boolean validDimensions()
   {
      // Each side is limited to 0..10000. A side of 0 passes here but is caught by the dataSize
      // check.
      if ((width > 10000) || (width < 0) || (height > 10000) || (height < 0))
      {
         return false;
      }
      return true;
   }

   /**
    * Validates that the header data is acceptable. Common to all file types.
    * 
    * @return true if file appears OK, false if a serious error occured.
    */
   protected final boolean validateHeader()
   {
      // makes sure the file is the same size advertised by
      // the header
      if (!checkFileSize())
      {
         lastError = "Wrong file size";
         return false;
      }
      if (!this.validDimensions())
      {
         lastError = "Bad array size";
         return false;
      }
      // Initialize dataSize, the appropriate square size
      // to put the data into
      if (height >= width)
      {
         // The square array side is the larger of height and width.
         dataSize = height;
      }
      else
      {
         dataSize = width;
      }
      if (dataSize <= 0)
      {
         lastError = "Zero data length";
         return false;
      }
      pixelCount = dataSize * dataSize;
      // Center the center if not read in
      // Zero or negative centres are treated as missing and set to the middle of the image.
      if (centerX <= 0.0)
      {
         centerX = width / 2.0;
      }
      if (centerY <= 0.0)
      {
         centerY = height / 2.0;
      }
      // Make sure point size if an allowed option
      switch (dataFormat.byteSize)
      {
      // Only 1, 2, 3, 4 or 8 bytes per pixel are accepted.
      case 1:
      case 2:
      case 3:
      case 4:
      case 8:
         // allowed values
         break;
      default:
         lastError = "Cannot handle " + dataFormat.byteSize + " bytes/pixel";
         return false;
      }
      return true;
   }

   /**
    * General routine to read file. Basically opens the file, reads the header,
    * loads the data into the array, and closes the file, reporting progress
    * along the way.
    * 
    * @param fileName full path name of the file
    * @param shift value to be added to each data value
    * @param multiplier factor to multiply each data value
    * @param printErrors if true, the header check is skipped
    */
   public boolean readFile(String fileName, double shift, double multiplier, boolean printErrors)
   {
      cancelled = false;
      boolean readOK = true;
      // The cancelled flag and progress are reset at the start of each read, so a reader can be
      // reused.
      reportProgress(0);
      // Create a new BinaryReader if there isn't yet one
      if (dataFormat == null)
      {
         dataFormat = new BinaryReader();
      }
      this.fileName = fileName;
      if (!openFile())
      {
         return false;
      }
      if (cancelled)
      {
         // Each later step runs only while readOK holds. The cancellation checks between steps
         // stop the sequence early.
         readOK = false;
      }
      // Needs a stream open to check header
      if (readOK && !printErrors && !checkHeader())
      {
         readOK = false;
      }
      reportProgress(5);
      // Read the header
      if (readOK && !readHeader(stream))
      {
         readOK = false;
      }
      if (cancelled)
      {
         readOK = false;
      }
      if (readOK && !validateHeader())
      {
         readOK = false;
      }
      // Now into second half of loading process
      if (readOK && !readBinary(stream))
      {
         readOK = false;
      }
      if (cancelled)
      {
         readOK = false;
      }
      if (readOK && !readOverflow(stream))
      {
         readOK = false;
      }
      // Both closes run even after a failure, so the file is never left open. A close failure
      // alone fails the read.
      if (!closeStream())
      {
         readOK = false;
      }
      if (!closeRandomAccess())
      {
         readOK = false;
      }
      reportProgress(progressEnd);
      // The closed stream is dropped, and readFile opens a fresh one on the next call.
      stream = null;
      if (readOK)
      {
         // dataLoaded must be set before resetMaxMin, because getPoint returns 0 for every point
         // until it is true.
         dataLoaded = true;
      }
      // A cancelled read returns false even when every step succeeded.
      if (cancelled)
      {
         return false;
      }
      if (readOK)
      {
         // Rescaling and statistics use the last part of the progress range, from progressEnd to
         // 100.
         resetMaxMin(true, progressEnd, 100, shift, multiplier);
      }
      reportProgress(100);
      return readOK;
   }

   /**
    * Wrapper routine to read a 4-byte integer at the current header location
    * without knowing what number format is intended.
    * 
    * @return the integer extracted from the buffer starting at the current
    *         header location
    */
   protected final int readInt(byte stream[], int defaultValue)
   {
      // Always reads 4 bytes at headerOffset.
      return readIntAt(stream, 4, headerOffset);
   }

   protected final int readIntAt(byte stream[], int size, int index)
   {
      // Advance current position by size after a read
      headerOffset = index;
      // headerOffset always ends just past the bytes read, so consecutive reads walk through the
      // header.
      int readValue = dataFormat.readInt(stream, index, size);
      headerOffset += size;
      return readValue;
   }

   /**
    * Wrapper routine to read a string from a buffer at the given offset
    * 
    * @param b the byte array buffer to read from
    * @param byteCount the number of bytes to read
    * @param headerOffset the position to start reading at
    * @return the string extracted from the buffer
    */
   protected final String readStringAt(byte b[], int byteCount, int headerOffset)
   {
      this.headerOffset = headerOffset;
      return readString(b, byteCount);
   }

   protected final String readString(byte theBytes[], int byteCount)
   {
      String theString = null;
      try
      {
         // Advance current position byteCount after a read
         theString = new String(theBytes, headerOffset, byteCount, "UTF8");
      }
      catch (UnsupportedEncodingException e)
      {
         lastError = "Error reading file header, possibly corrupted";
      }
      // The offset advances even when decoding fails, so later fields stay aligned.
      headerOffset += byteCount;
      return theString;
   }

   /**
    * Verifies that number of data lines and points per line are acceptable.
    */
   protected final boolean checkDataCount(int dataCount)
   {
      if (dataCount < 0)
      {
         lastError = " Bad header indicates negative number of data points";
         return false;
      }
      // Counts above 7000 or below 0 are rejected as a bad header.
      if (dataCount > 7000)
      {
         lastError = " Bad header indicates impossibly large number of data points";
         return false;
      }
      return true;
   }

   /**
    * @return the fileName containing the data
    */
   public String fileName()
   {
      if (fileName == null)
      {
         return null;
      }
      else
      {
         // Returns a copy, and null if no file was read.
         return new String(fileName);
      }
   }

   /**
    * Adds additional information to the standard information contained in the
    * header file.
    * 
    * @param label a description of the appended information.
    * @param data the information to be appended onto a string, if not null.
    */
   protected void appendInfo(String label, String data)
   {
      appendedInfo = appendIfPresent(appendedInfo, label, data, "\n");
      return;
   }

   /**
    * Append a string to another string, defaulting to the second
    * 
    * @param label insert before the second string
    * @param data either the actual string to append, or <code>null</code>
    * @param postText text to append, e.g. "," "." or "\n"
    * @return First string, with label and data appended if hasText(data) ==
    *         true, and with postText appended after the appended string.
    */
   protected final String appendIfPresent(String mainText, String label, String data, String postText)
   {
      String returnStr = mainText;
      if (hasText(data))
      {
         // mainText must not be null when data has text. A null label is written as "null".
         returnStr = returnStr.concat(new StringBuilder(String.valueOf(label)).append(data.trim()).append(postText).toString());
      }
      return returnStr;
   }

   /**
    * Adds a new string to the information string, unless the string is null or
    * empty.
    * 
    * @param label the description of the information.
    * @param data the information itself; if <code>null</code>, it is not
    *           appended.
    */
   private void appendInfoText(String label, String data)
   {
      infoBuffer = appendIfPresent(infoBuffer, label, data, "\n");
      return;
   }

   protected static boolean hasText(String str)
   {
      // Null, empty or all-whitespace strings count as having no text.
      if (str == null)
      {
         return false;
      }
      if (str.trim().length() <= 0)
      {
         return false;
      }
      return true;
   }

   /**
    * Returns a String containing information about the data file.
    * 
    * @param session provides the current WAXS session state.
    * @param fullReport whether to include the full set of details.
    * @return a String containing the file information; a message saying that
    *         no file is open if <code>dataLoaded</code> is false.
    */
   public String fileInfo(WaxsSession session, boolean fullReport)
   {
      if (!this.dataLoaded)
      {
         return new String("No data file is currently open");
      }
      // Rebuilt from empty on every call, so repeated calls do not accumulate text.
      this.infoBuffer = "";
      if (fullReport)
      {
         infoBuffer = infoBuffer.concat(new StringBuilder("File name: ").append(fileName).append("\n").toString());
      }
      if (hasText(originalName))
      {
         appendInfoText("Original name was ", originalName);
      }
      if (hasText(this.creationDate))
      {
         appendInfoText("Created on: ", creationDate);
      }
      if (fullReport)
      {
         if (hasText(this.createdBy))
         {
            appendInfoText("Created by: ", createdBy);
         }
         if (hasText(this.detectorType))
         {
            appendInfoText("Detector Type: ", detectorType);
         }
         if (hasText(this.fileType))
         {
            appendInfoText("File type: ", fileType);
         }
         if (hasText(this.compression))
         {
            appendInfoText("Compression: ", compression);
         }
      }

      String qualifier;
      if (floatData)
      {
         qualifier = "floating point ";
      }
      else if (dataFormat.signed)
      {
         qualifier = "unsigned integer ";
      }
      else
      {
         qualifier = "signed integer ";
      }
      infoBuffer = infoBuffer.concat(new StringBuilder("Data consist of a ").append(formatInt(width)).append(" X ").append(formatInt(height)).append(" array of ")
            .append(qualifier).append(formatInt(dataFormat.bitSize)).append("-bit points\n").toString());
      if (!floatData)
      {
         infoBuffer = infoBuffer.concat("   (Converted internally to floating point)\n");
      }
      String bufferSize = formatInt(allocatedSize);
      // Reports padding whenever either side differs from the first allocated size.
      if ((height != allocatedSize) || (width != allocatedSize))
      {
         infoBuffer = infoBuffer.concat(new StringBuilder("    Padded to ").append(bufferSize).append(" X ").append(bufferSize).append("\n").toString());
      }
      if (overflowCount != 0)
      {
         infoBuffer = infoBuffer.concat(new StringBuilder("  plus ").append(formatInt(overflowCount)).append(" overflow/underflow points\n").toString());
         if (hasText(overflowNote))
         {
            infoBuffer = infoBuffer.concat(new StringBuilder("   (").append(overflowNote).append(")\n").toString());
         }
      }
      String dataSizeString = formatInt(dataSize);
      if (condensed)
      {
         infoBuffer = infoBuffer.concat(new StringBuilder("Data have been condensed by user to ").append(dataSizeString).append(" X ").append(dataSizeString)
               .append("\n").toString());
      }
      if (hasText(this.countingTime))
      {
         appendInfoText("Counting Time = ", countingTime);
      }
      infoBuffer = infoBuffer.concat(new StringBuilder("Maximum value = ").append(formatDouble(maxValue, 3)).append(", minimum value = ")
            .append(formatDouble(minValue, 3)).append("\nTotal counts = ").append(formatDouble(totalCounts, 3)).append(" Average Value = ")
            .append(formatDouble(averageValue, 3)).append("\n").toString());
      // Summarize the image reading approach - summed frames or
      // one image read in
      if (imageCount == 1)
      {
         infoBuffer = infoBuffer.concat("File contains one image.\n");
      }
      else
      {
         infoBuffer = infoBuffer.concat(new StringBuilder("File contains ").append(formatInt(imageCount)).append(" images ").toString());
         if (sumFrames)
         {
            infoBuffer = infoBuffer.concat("which were summed.\n");
         }
         else
         {
            infoBuffer = infoBuffer.concat(new StringBuilder("of which only frame ").append(formatInt(frameIndex)).append(" was read in.\n").toString());
         }
      }
      double assignedLambda = session.getLambda();
      String theUnit = " Angstrom ";
      if (fullReport)
      {
         if (lambda > 0)
         {
            infoBuffer = infoBuffer.concat(new StringBuilder("Wavelength = ").append(formatDouble(lambda, 5)).append(theUnit).toString());
            // If the user reset the wavelength, need to print both them
            if (assignedLambda != lambda)
            {
               infoBuffer = infoBuffer.concat(new StringBuilder(" reset by user to ").append(formatDouble(assignedLambda, 5)).append(theUnit).append("\n").toString());
            }
            else
            {
               infoBuffer = infoBuffer.concat("\n");
            }
         }
         else
         {
            // If file did not have the wavelength, the user's value is
            // reported
            infoBuffer = infoBuffer.concat(new StringBuilder("Wavelength not found in file, set by user to ").append(formatDouble(assignedLambda, 5))
                  .append(theUnit).append("\n").toString());
         }
         if (cameraLength > 0)
         {
            infoBuffer = infoBuffer.concat(new StringBuilder("Camera Length = ").append(formatDouble(cameraLength, 3)).append(" cm\n").toString());
         }
         if (detPixel > 0)
         {
            infoBuffer = infoBuffer.concat(new StringBuilder("Pixel Size = ").append(formatDouble(detPixel, 3)).append(" um\n").toString());
         }
         // Print additional information from the file that doesn't fit with
         // the standard information
         if (hasText(userName))
            appendInfoText("User Name: ", userName);
         if (hasText(sampleName))
            appendInfoText("Sample: ", sampleName);
         if (hasText(target))
            appendInfoText("Target: ", target);
         if (hasText(voltage))
            appendInfoText("Voltage: ", voltage);
         if (hasText(amps))
            appendInfoText("Amps: ", amps);
         if (hasText(monochromator))
            appendInfoText("Monochromator: ", monochromator);
         if (hasText(filter))
            appendInfoText("Filter: ", filter);
         if (hasText(saturation))
            appendInfoText("Saturation: ", saturation);
         if (hasText((String)null))
            appendInfoText("Data Binning = ", null);
         if (hasText(this.appendedInfo))
         {
            infoBuffer = infoBuffer.concat(this.appendedInfo);
         }
      }
      return new String(infoBuffer);
   }

   /**
    * Returns the tube current, or a <code>null</code> if no value was found.
    * 
    * @return the tube current as a string, or a <code>null</code> if this
    *         value was not found for the file.
    */
   public String getAmps()
   {
      return amps;
   }

   /**
    * Returns the accelerating voltage, or a <code>null</code> if no value was
    * found.
    * 
    * @return the voltage as a string, or a <code>null</code> if this value was
    *         not found for the file.
    */
   public String getVoltage()
   {
      return voltage;
   }

   /**
    * Returns the counting time, or a <code>null</code> if no value was found.
    * 
    * @return the counting time as a string, or a <code>null</code> if this
    *         value was not found for the file.
    */
   public String getCountingTime()
   {
      return countingTime;
   }

   /**
    * Returns the user name set in the header file, or a <code>null</code> if no
    * name was contained in the file.
    * 
    * @return the user name, if any.
    */
   public String getUserName()
   {
      return userName;
   }

   /**
    * Returns the sample name set in the header file, or a <code>null</code> if
    * no name was contained in the file.
    * 
    * @return the name of the sample imaged, if any.
    */
   public String getSampleName()
   {
      return sampleName;
   }

   /**
    * Returns the wavelength monochromator., i.e., Ge(111)
    * 
    * @return the monochromator; <code>null</code> if not found.
    */
   public String getMonochromator()
   {
      return monochromator;
   }

   /**
    * Returns the name of the filter used on the incident beam.
    * 
    * @return the name of the filter; <code>null</code> if not found.
    */
   public String getFilter()
   {
      return filter;
   }

   /**
    * Formats an integer into a string, ignoring any fractional component.
    * 
    * @param value the integer to format.
    * @return the String containing the formated integer.
    */
   protected final String formatInt(int value)
   {
      // Set to take only integers; ignore any fraction
      NumberFormatter format = new NumberFormatter(0);
      return format.format(value);
   }

   /**
    * Formats a double into a string, with certain number of decimal places.
    * 
    * @param value the value to format.
    * @param places the number of places to display right of the decimal point.
    * @return a String containing the formatted value
    */
   protected static String formatDouble(double value, int places)
   {
      NumberFormatter format = new NumberFormatter(places);
      return format.format(value);
   }

   /** Converts raw bytes to an integer pixel value */
   abstract int mapInt(byte the_byte[], int defaultValue);

   // Reads an integer from the buffer using the current data format
   protected final int readPixel(byte[] buffer, int byteCount)
   {
      return dataFormat.readInt(buffer, byteCount);
   }

   /**
    * Specifies a progress bar if the file is large enough that reading in the
    * data may take awhile.
    * 
    * @param newProgressBar the progress bar used to mark how long the task is.
    */
   public void setProgressBar(ProgressBar newProgressBar)
   {
      progressBar = newProgressBar;
      return;
   }

   /**
    * Immediately places a running progress based on the indicated value, if a
    * progress bar is set.
    * 
    * @param percent the percent completed of the job being done, between 0 and
    *          100.
    */
   protected final void reportProgress(int percent)
   {
      if (progressBar != null)
      {
         progressBar.setValue(percent);
      }
      return;
   }

   /**
    * Converts the integer data to floating point.
    * 
    * @return <code>false</code> if the conversion cannot be done, or if the
    *         data cannot be allocated; otherwise returns <code>true</code>.
    */
   public boolean convertToFloat()
   {
      // No conversion necessary if already floating
      if (floating)
         return true;
      // Or if there isn't even any data to convert
      if (data == null)
         return false;
      // Convert data and return if the data cannot be converted
      if (!data.convertToFloat())
      {
         return false;
      }
      // Convert the statistical data
      if (!this.statData.convertToFloat())
      {
         return false;
      }
      // The flag is set only after both arrays converted.
      floating = true;
      return true;
   }

   /**
    * Generates a quick summary of the file information in a string.
    * 
    * @return a string containing the information in a formatted string form.
    */
   abstract String formatInfoFile();

   /**
    * Checks to see if the data array has been converted to a floating point
    * array.
    * 
    * @return <code>true</code> if the data has been converted to floating
    *         point; otherwise, <code>false</code> if there is no data available
    *         or the data is not floating.
    */
   public boolean isFloating()
   {
      if (data == null)
         return false;
      // Re-syncs the flag from the array, since convertToFloat is not the only way it can change.
      floating = data.isFloating();
      return floating;
   }

   /**
    * Deassigns the large data arrays for garbage collection.
    */
   private void releaseData()
   {
      // Remove files only if there is a file to be be removed
      if (data != null)
      {
         data.cleanup();
         data = null;
      }
      if (statData != null)
      {
         statData.cleanup();
         statData = null;
      }
      allocated = false;
   }

   public void cleanup()
   {
      releaseData();
      dataLoaded = false;
      progressBar = null;
      stream = null;
      lastError = null;
      // Clears helpers and format, so the reader cannot read another file afterwards.
      logHelper = null;
      dataFormat = null;
      randomAccessFile = null;
   }
}

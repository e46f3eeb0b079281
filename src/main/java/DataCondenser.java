/*
 * Reduces a square image and its statistics plane by summing each cFactor-by-cFactor block into
 * one pixel, then divides the session's beam, sample and detector centres by the same factor so
 * they keep pointing at the same features. It also offers a radix-2 FFT, a padded-size rule, row
 * extraction and progress reporting. Its linear and bilinear interpolation read rows below
 * splitRow from the live source and later rows from backups made by backupData. hasValidData must
 * run first because it sets size. Every return path of condense calls releaseData, so afterwards
 * hasValidData returns false.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Source data container and resampling toolkit.
 *
 * <p>Holds the source image/statistics data plus backup copies, exposing
 * integer-factor condensation, padding, interpolation and FFT helpers.
 */
public final class DataCondenser
	{
		static String HAMMING = "Hamming";
		static String PSEUDO_LORENTZIAN = "Pseudo-Lorentzian";
		static String GAUSSIAN = "Gaussian";
		private static String NONE = "None";
		/**
		 * Display order of the filter choices; the last entry means no filter.
		 */
		public static String[] FILTER_NAMES = {HAMMING, PSEUDO_LORENTZIAN, GAUSSIAN, NONE};
		ImageFileReader sourceData;

		/**
		 * Backups filled by backupData; getRealValue and getStatValue read them for rows at or
		 * beyond splitRow.
		 */
		private MappedData copyData;
		private MappedData copyStatData;
		private boolean fileOpen;
		private ProgressBar progressListener;
		WaxsSession sqData;
		/**
		 * Starts as the no-file text; hasValidData switches it once the file checks pass, so
		 * buildErrorMessage names the first check that failed.
		 */
		private String errorSuffix = ": No file open";

		String abortMessage = "Action aborted";
		/**
		 * Side length of the square image, cached by hasValidData.
		 */
		int size;
		double spare = 0.0;
		/**
		 * Rows with y below this value are read from sourceData, and the rest from the backup
		 * copies.
		 */
		double splitRow = 0.0;

		/**
		 * Polled once per output row in condense; when set, the loop releases everything and
		 * returns abortMessage.
		 */
		boolean aborted = false;

		public DataCondenser(ImageFileReader src, boolean open, ProgressBar listener, WaxsSession data)
		{
			sourceData = src;
			fileOpen = open;
			progressListener = listener;
			sqData = data;
		}

		/**
		 * Fails in order: no reader, no open file, then non-positive size. A success leaves size
		 * set for the other methods.
		 */
		boolean hasValidData()
		{
			if(sourceData == null)
				return false;
			if(!fileOpen)
				return false;
			errorSuffix = ": Invalid file size";
			size = sourceData.getSize();
			if(size <= 0)
				return false;
			return true;
		}

		/**
		 * The "]]]" prefix marks an error result. With no file open, condense yields "]]]Cannot
		 * Condense: No file open", with two spaces because the operation text has a leading space.
		 */
		String buildErrorMessage(String operation)
		{ return "]]]Cannot " + operation + errorSuffix; }

      public final String condense(int cFactor)
      {
		  if (!hasValidData())
         {
            releaseData();
            return buildErrorMessage(" Condense");
         }
         // Accepts factors from 1 up to below half the size, e.g. 1 to 499 for size 1000.
         if(cFactor <= 0 || cFactor >= size / 2)
         {
            releaseData();
            return "]]]Invalid condense parameter " + cFactor;
         }
         sqData.logNumber("CONDENSE", cFactor, 0);
         reportProgress(1);
         // Integer division drops the remainder: size 1001 with factor 2 gives 500, so the last
         // source row and column are not used.
         int newSize = size / cFactor;
		 SwappedDataFactory factory = new SwappedDataFactory(newSize, sourceData.isFloating());
		 MappedData copyData = factory.createSwappedData();
		 MappedData copySD = factory.createSwappedData();
		 
         // A null grid from the factory is reported as a memory failure.
         if(copyData == null)
         {
            releaseData();
            return "Insufficient memory to complete operation";
         }
         reportProgress(5);
         Point oldPt = new Point();
         Point newPt = new Point();
         // Stores sums, not averages. With factor 2, output pixel (3,1) adds source x 6..7 and y
         // 2..3, and the stat plane is summed the same way.
         for(oldPt.y = 0; oldPt.y < newSize; oldPt.y++)
         {
            if(aborted)
            {
               releaseData();
               return abortMessage;
            }
            reportStep(oldPt.y, newSize);
            for(oldPt.x = 0; oldPt.x < newSize; oldPt.x++)
            {
               float value = 0.0F;
               float sum = 0.0F;
               for(int binx = 0; binx < cFactor; binx++)
               {
                  for(int biny = 0; biny < cFactor; biny++)
                  {
                     newPt.setLocation(oldPt.x * cFactor + binx, oldPt.y * cFactor + biny);
                     float realValue = sourceData.getPoint(newPt);
                     float statValue = sourceData.getStatPoint(newPt);
                     value += realValue;
                     sum += statValue;
                  }
               }
               copyData.putPoint(oldPt, value);
               copySD.putPoint(oldPt, sum);
            }
         }
         // From here on sourceData holds the reduced grid of side newSize.
         sourceData.replaceData(copyData, copySD, newSize);

         // Each centre is divided by the factor to stay on the same pixel feature, e.g. a centre
         // at 512.0 with factor 4 becomes 128.0.
         Point2D newBeam = new Point2D.Double(sqData.settings.getBeamCenter().getX(), sqData.settings.getBeamCenter().getY());
         sqData.setCentre(newBeam.getX() / cFactor, newBeam.getY() / cFactor);

         Point2D newZoom = new Point2D.Double(sqData.settings.getSampleCenter().getX(), sqData.settings.getSampleCenter().getY());
         sqData.setZoomCentre(newZoom.getX() / cFactor, newZoom.getY() / cFactor);

         Point2D newBeamTest = new Point2D.Double(sqData.settings.getDetectorCenter().getX(), sqData.settings.getDetectorCenter().getY());
         sqData.setBeamCentre(newBeamTest.getX() / cFactor, newBeamTest.getY() / cFactor);

         reportProgress(100);
         // Runs on success too, so this instance cannot condense again.
         releaseData();

         return "Data condensed";
      }

      // In-place radix-2 FFT of re/im; the transform length is 2^power.
      static void fft(int row, int power, float[] re, float[] im)
      {
         // Here size is 2^power, e.g. power 3 gives 8.
         int size = 1;
         for(int cnt = 0; cnt < power; cnt++)
            size <<= 1;
         int size2 = size >> 1;
         int j = 0;
         int limit = size - 1;
         // Bit-reversal reordering: with 8 points index 1 (001) swaps with 4 (100) and 3 (011)
         // with 6 (110). The i < j test swaps each pair only once, and the last index reverses to
         // itself, so the loop stops before it.
         for(int i = 0; i < limit; i++)
         {
            if(i < j)
            {
               float t = re[i];
               float ti = im[i];
               re[i] = re[j];
               im[i] = im[j];
               re[j] = t;
               im[j] = ti;
            }
            // Adds one to j in bit-reversed order, clearing high bits that are set and carrying
            // downward.
            int k = size2;
            while(k <= j)
            {
               j -= k;
               k >>= 1;
            }
            j += k;
         }
         // c0 and s0 start at the cosine and sine of pi, the first stage's angle. u0 and v0 hold
         // the running twiddle factor.
         float c0 = -1;
         float s0 = 0;
         float u0 = 1;
         float v0 = 0;
         int L0 = 1;
         // Compute the rotations.
         for(int l = 0; l < power; l++)
         {
            int t = L0;
            L0 <<= 1;
            u0 = 1;
            v0 = 0;
            for(j = 0; j < t; j++)
            {
               for(int i = j; i < size; i += L0)
               {
                  // The butterfly partner lies half a block (t) further on; k receives the
                  // difference and i the sum.
                  int k = i + t;
                  float u1 = u0 * re[k] - v0 * im[k];
                  float v1 = u0 * im[k] + v0 * re[k];
                  re[k] = re[i] - u1;
                  im[k] = im[i] - v1;
                  re[i] += u1;
                  im[i] += v1;
               }
               float t0 = u0;
               u0 = u0 * c0 - v0 * s0;
               v0 = t0 * s0 + v0 * c0;
            }
            // Half-angle formulas halve the rotation for the next stage. The negative sine fixes
            // the transform's direction.
            s0 = -(float)Math.sqrt((1.0 - c0) / 2.0);
            c0 = (float)Math.sqrt((1.0 + c0) / 2.0);
         }
         // Normalize by the transform length
         for(int i = 0; i < size; i++)
         {
            // Scales the result by 1/N, e.g. divides by 8 when power is 3.
            re[i] /= size;
            im[i] /= size;
         }
      }

      /**
       * True when current exceeds the mean of the next two values by more than tolerance, e.g. 10
       * against 4 and 6 with tolerance 4 gives 10 - 5 = 5 > 4.
       */
      static boolean exceedsBaseline(float current, float next, float next2, float tolerance)
      {
         if(current - (next + next2) / 2 > tolerance)
            return true;
         return false;
      }

      /**
       * Needs size from hasValidData. It copies every pixel of both planes so the interpolation
       * helpers can read rows at or past splitRow.
       */
      void backupData()
      {
         copyData = MappedData.getFileSwappedData(size, size, sourceData.isFloating());
         copyStatData = MappedData.getFileSwappedData(size, size, sourceData.isFloating());
         Point pt = new Point();
         for(pt.y = 0; pt.y < size; pt.y++)
            for(pt.x = 0; pt.x < size; pt.x++)
            {
               copyData.putPoint(pt, sourceData.getPoint(pt));
               copyStatData.putPoint(pt, sourceData.getStatPoint(pt));
            }
      }

      /**
       * Drops every reference. Afterwards hasValidData fails and reportProgress does nothing.
       */
      void releaseData()
      {
         sourceData = null;
         progressListener = null;
         sqData = null;
         copyData = null;
         copyStatData = null;
      }

      /**
       * Doubles the distance from cf to the farther edge, with size as the lower bound. For size
       * 512, cf 100 gives 412 * 2 = 824, cf 400 gives (512 - 112) * 2 = 800, and cf 0 gives 1024.
       */
      int paddedSize(double cf)
      {
         int s = size - (int)cf;
         if(s < size / 2)
            s = size - s;
         s *= 2;
         if(s < size)
            s = size;
         return s;
      }

      /**
       * Linear blend along a row. For x = 3.25 the result is 0.75 * v(3,y) + 0.25 * v(4,y).
       */
      float interpolateX(float x, int y, boolean isStat)
      {
         int left = (int)Math.floor(x);
         // Uses left + 1, so right is always above left; for an integer x it is x+1.
         int right = left + 1;
         return interpolateLine(left, y, right, y, x, left, right, isStat);
      }

      float interpolateY(float y, int x, boolean isStat)
      {
         int bottom = (int)Math.floor(y);
         int top = bottom + 1;
         return interpolateLine(x, bottom, x, top, y, bottom, top, isStat);
      }

      float interpolateBilinear(float x, float y, boolean isStat)
      {
         int left = (int)Math.floor(x);
         int right = left + 1;
         int bottom = (int)Math.floor(y);
         int top = bottom + 1;
         // True only when left + 1 overflows at the int limit; that case returns 0.
         if(right <= left || top <= bottom)
            return 0.0F;

         // For x = 2.5 and y = 7.25 the weights are 0.375 for (left,bottom), 0.125 for (left,top),
         // 0.375 for (right,bottom) and 0.125 for (right,top). They always sum to 1.
         float xT = (x - left) / (right - left);
         float xTDash = (float)(1.0 - xT);
         float yT = (y - bottom) / (top - bottom);
         float yTDash = (float)(1.0 - yT);
         float value = 0.0F;

         if(isStat)
         {
            value += xTDash * yTDash * getStatValue(new Point(left, bottom));
            value += xTDash * yT * getStatValue(new Point(left, top));
            value += xT * yTDash * getStatValue(new Point(right, bottom));
            value += xT * yT * getStatValue(new Point(right, top));
         }
         else
         {
            value += xTDash * yTDash * getRealValue(new Point(left, bottom));
            value += xTDash * yT * getRealValue(new Point(left, top));
            value += xT * yTDash * getRealValue(new Point(right, bottom));
            value += xT * yT * getRealValue(new Point(right, top));
         }

         return value;
      }

      /**
       * Scales qRange by cf0/size, e.g. qRange 2.0 with cf0 256 and size 512 becomes 1.0.
       * Non-positive inputs leave it unchanged.
       */
      void updateScale(int cf0)
      {
         if(cf0 <= 0 || size <= 0)
            return;
         sqData.setQRange(sqData.settings.qRange * cf0 / (double)size);
      }

      private float interpolateLine(int startX, int startY, final int endX,
                                    final int endY, float pos, int min, int max, boolean isStat)
      {
         if(max <= min) return 0.0F;
         float t = (pos - min) / (max - min);
         float tDash = (float)(1.0 - t);

         float value = 0.0F;
         if(isStat)
         {
            value += tDash * getStatValue(new Point(startX, startY));
            value += t * getStatValue(new Point(endX, endY));
         }
         else
         {
            value += tDash * getRealValue(new Point(startX, startY));
            value += t * getRealValue(new Point(endX, endY));
         }
         return value;
      }

      /**
       * Rows at or past splitRow need backupData to have run first.
       */
      private float getRealValue(Point pt)
      {
         if(pt.y < splitRow)
            return sourceData.getPoint(pt);
         return copyData.getPoint(pt);
      }

      private float getStatValue(Point pt)
      {
         if(pt.y < splitRow)
            return sourceData.getStatPoint(pt);
         return copyStatData.getPoint(pt);
      }

      /**
       * The size argument hides the field. It always reads the live source and ignores splitRow.
       */
      float[] getLine(int y, int size, boolean stat)
      {
         Point pt = new Point();
         float[] line = new float[size];
         pt.y = y;
         if(stat)
         {
            for(pt.x = 0; pt.x < size; pt.x++)
               line[pt.x] = sourceData.getStatPoint(pt);
         }
         else
         {
            for(pt.x = 0; pt.x < size; pt.x++)
               line[pt.x] = sourceData.getPoint(pt);
         }
         return line;
      }

      /**
       * Updates every 50th row only. For example, row 250 of 500 gives 5 + 22500 / 500 = 50, so
       * rows map into 5..95.
       */
      void reportStep(int cnt, int total)
      {
         if(cnt % 50 == 0)
            reportProgress(5 + cnt * 90 / total);
      }

      /**
       * Does nothing once releaseData has cleared the listener.
       */
      void reportProgress(int progress)
      {
         if(progressListener != null)
            progressListener.setValue(progress);
      }
   }

import java.awt.Button;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

/** This class implements reading for SQUASH data
 * stored in a graphic image file (likely GIF but also JPEG or other).
 */
public class SqImageData extends ImageFileReader implements ImageObserver {

	/** Returns true (no need to check for file size)
	 * since the image header information can vary.
	 */
	public boolean checkFileSize() {
		return true;
	}

	/** Image files carry no overflow data. */
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}
	
	/** Not used; the image is read in readFile. */
	public boolean readBinary(DataInputStream dataIn) {
		return false;
	}

	/**
	 * Image pixels are read directly in readFile, so this simply defers to readPixel.
	 */
	int mapInt(byte[] data, int ii) {
		return readPixel(data, ii);
	}

	/** Returns true if the file loads as an image with a positive size. */
	protected final boolean checkHeader() {
		Image image = null;
		try {
			image = Toolkit.getDefaultToolkit().getImage(fileName);
			// MediaTracker needs a Component; a Button that is never shown serves that role.
			MediaTracker tracker = new MediaTracker(new Button());
			tracker.addImage(image,0);
			// An interrupted wait is swallowed, and then the size check below decides whether the
			// load succeeded.
			tracker.waitForAll();
		} catch (InterruptedException e) {
		} catch (NullPointerException e) {
			image = null;
		}
		if (image == null)
			return false;
		// A width or height of -1 means it is not yet known or the file did not decode, so both
		// must be positive.
		return (image.getHeight(this) > 0) && (image.getWidth(this) > 0);
	}
	
	/** Nothing to read; the header is handled in readFile. */
	protected final boolean readHeader(DataInputStream dataIn) {
		return true;
	}


	/** Returns the name of the format information file. */
	public String formatInfoFile() {
		return "ds_fm_image.html";
	}
	
	/** Opens and parses the given image file. */
	public boolean readFile(String fname, double min, double max,
								boolean forceRead) {
		// Clears any cancel left over from an earlier read, since the checks below return early on
		// it.
		cancelled = false;
		fileName = fname;
		// forceRead skips the trial load, leaving only the size check after the second load to
		// reject non-images.
		if ( (!forceRead) && (!checkHeader()) )
			return false;
		
		reportProgress(0);
			
		Image image = Toolkit.getDefaultToolkit().getImage(fileName);
		MediaTracker tracker = new MediaTracker(new Button());
		tracker.addImage(image,0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		} catch (NullPointerException e) {
		}
		if (cancelled) {return false;}
		reportProgress(5);		
    if (dataFormat == null)
    	dataFormat = new BinaryReader();
    // Each output value is a sum of three 8-bit channels, up to 765, so one byte is too small and
    // two bytes are used.
    dataFormat.setByteSize(2);
		height = image.getHeight(this);
		width = image.getWidth(this);
		if ( (height <= 0) || (width <= 0) ) {
			lastError = "Open failed--probably not a GIF, JPEG, or PNG file";
			return(false);
		}		
		// PixelGrabber fills pixels row by row with scan width equal to width, so pixel (x, y) is
		// at x + y*width.
		int pixels[] = new int[height * width];
		PixelGrabber pg = new PixelGrabber(image, 0,0, width,height,
										   pixels, 0, width);
		if (cancelled) {return(false);}
		boolean grabOK = false;
		try{grabOK = (pg.grabPixels());} catch (InterruptedException e) {}
		if (!grabOK) {
			lastError = "Could not convert graphics file to pixels";
			return(false);
		}
		if (cancelled) {return(false);}
		fileType = "Graphics File (GIF, JPEG, or PNG)--probably not raw data from detector";
		reportProgress(10);
		// The data grid is square and sized to the longer side; a 300x200 image gives dataSize 300
		// and pixelCount 90000.
		if (height > width)
			dataSize = height;
		else
			dataSize = width;
		pixelCount = dataSize * dataSize;
		allocateData();
		centerX = width/2;
		centerY = height/2;
		clearBorder();
		Point hp = new Point();
    int ii, jj, intVal, rRaw, gRaw, bRaw;
    boolean colors = false;
    // Progress advances per column, reported every 50 columns, and scales from 10 up to lineWidth.
    for (ii = 0; ii < width; ii++) {
    	for (jj = 0; jj < height; jj++) {
    		hp.x = offsetX + ii;
    		hp.y = offsetY + jj;
    		if ( (ii % 50) == 0)
    			reportProgress(10 + ( (lineWidth - 10) * ii) / width);
    		intVal = pixels[ii + (jj * width)];
    		// The grabbed ints are default-model ARGB, so red, green and blue are bits 16-23, 8-15
    		// and 0-7, and alpha is dropped.
    		rRaw = 0xff & (intVal >> 16);
    		gRaw = 0xff & (intVal >> 8);
    		bRaw = 0xff & intVal;
       	// Gray is r+g+b, so white (255,255,255) becomes 765 rather than 255.
       	intVal = rRaw + bRaw + gRaw;
       	// This is only tested until the first non-gray pixel is found, which sets the appendedInfo
       	// text below.
       	if (!colors && ( (rRaw != gRaw) || (gRaw != bRaw) ||
       									 (bRaw != rRaw) ) )
       		colors = true;
    		data.putPoint(hp, intVal);
    		statData.putPoint(hp, intVal);
    	}
    }
    reportProgress(lineWidth);
    if (colors)
    	appendedInfo = "Colored image \"naively\" converted to grayscale by adding "
    				+ "red+green+blue components.";
    else
    	appendedInfo = "Grayscale image converted to integers.";
    // dataLoaded is set before the cancel check, so a late cancel still leaves the data in place.
    dataLoaded = true;
    if (cancelled) {return false;}
    resetMaxMin(true, lineWidth, 100, min, max);
    reportProgress(100);
    return true;
  }
	
  public boolean imageUpdate(Image img, int infoFlags, int xx, int yy,
  													 int width, int height) {
      // Returning true asks for more updates; once ALLBITS is set, the image is complete and no
      // more are needed.
      if ( (infoFlags & ImageObserver.ALLBITS) == 0)
      	return(true);
      else 
      	return(false);
  }

  /** Called at GC; releases resources and cleans up. */
  protected void finalize() {
  	cleanup();
  }

}

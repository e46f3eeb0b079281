/*
 * Reads uncompressed Mar 300 images: readPlainHeader supplies the header, readImages the pixels
 * after a size check, and applyOverflow the overflow values read from the end of the file.
 */
import java.io.DataInputStream;

/** Class implementing SQUASH data class for Mar 300 image files.
 */
public class SqMar300 extends ImageFileReader2 {

	public String formatInfoFile() {
		return "ds_fm_mar300.html";
	}

	protected final boolean readHeader(DataInputStream fin) {
		fileType = "Mar 300 (Image) Format";
		compression = "None";
		return readPlainHeader(fin);
	}

	public boolean readBinary(DataInputStream dataIn) {
		// Two bytes per pixel, so a 1200 by 1200 image needs at least 2,880,000 bytes.
		if (availableBytes < ( (height * width) << 1) ) {
			lastError = "File is too small to hold the data";
			return(false);
		}
		if (!readImages(dataIn))
			return(false);
		return(true);
	}
	
	public boolean readOverflow(DataInputStream dataIn) {
		if (!openAndSkip(availableBytes - overflowSize))
			return(false);
		if (!closeRandomAccess())
			return(false);
		return applyOverflow();
	}

}

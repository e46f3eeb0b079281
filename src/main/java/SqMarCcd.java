/*
 * Reads MAR CCD frames. checkHeader recognises the file by an "MMX" or "MARCCD" tag near the start
 * of the header. readHeader takes the byte order, size, pixel depth and experiment values from
 * fixed places in the 4096-byte header, and readBinary loads the frames with readImages. Header
 * reads go through the shared headerOffset cursor, so each readInt depends on where the previous
 * read left it.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** This class implements SQUASH data storage for the
 * MAR CCD camera.
 */
public class SqMarCcd extends ImageFileReader {

  public boolean readBinary(DataInputStream dataIn) {
  	if (!readImages(dataIn))
  		return(false);
		return(true);
	}

  public boolean readOverflow(DataInputStream dataIn) {
  	return true;
  }
  
	protected final boolean checkHeader() {
		boolean isPCK = false;
		InputStream fInStream = null;
		DataInputStream dataIn = null;
		int fsize = 0;
		try {
			fInStream = new FileInputStream(fileName);
			fsize = fInStream.available();
			// Files under 512 bytes are rejected at once; files under 1536 bytes fail in
			// readFully, and that exception is swallowed so the result stays false.
			if (fsize >= 512) {
				dataIn = new DataInputStream(fInStream);
				byte buff[] = new byte[1536];
				dataIn.readFully(buff);
				readIntAt(buff, 4, 1024);
				String headerStr = readString(buff, 16);
				// A tag shorter than the six characters compared throws
				// StringIndexOutOfBoundsException unless it starts with MMX; the exception is
				// caught and leaves isPCK false.
				if (headerStr != null)
					if (headerStr.substring(0,3).equals("MMX") ||
									headerStr.substring(0,6).equals("MARCCD"))
						isPCK = true;
				}
			} catch (IOException e) {
			} catch (SecurityException e) {
			} catch (StringIndexOutOfBoundsException e) {
			} catch (ArrayIndexOutOfBoundsException e) {
			}
			try {
				if (fInStream != null)
					fInStream.close();
				if (dataIn != null)
					dataIn.close();
			} catch (IOException e) {}
		return isPCK;
	}
	
	protected final boolean readHeader(DataInputStream dataIn) {
		byte buff[] = new byte[4096];
		appendedInfo = "";
		try {dataIn.readFully(buff);} catch (IOException e) {
			lastError = "Error reading file header, possibly corrupted";
			return(false);
		}
		try {
			readIntAt(buff, 4, 1024);
			String headerStr = readString(buff, 16);
			if (headerStr == null)
				return(false);
			if (!headerStr.substring(0,3).equals("MMX") &&
							!headerStr.substring(0,6).equals("MARCCD"))
				return(false);
			headerOffset += 8;
			// The marker must read as 1234; if it does not, the cursor steps back four bytes and
			// the same value is read again after switching to little-endian order.
			int byteOrd = readInt(buff, 4);
			if (byteOrd == 1234)
				dataFormat.bigEndian = true;
			else {
				dataFormat.bigEndian = false;
				headerOffset -= 4;
				byteOrd = readInt(buff, 4);
				if (byteOrd != 1234) {
					lastError = "Error reading file header, possibly corrupted";
					return(false);
					}
				}
			headerOffset += 44;
			int headerRevision = readInt(buff, 4);
			if (headerRevision != 1) {
					lastError = "Error reading file header, possibly corrupted";
					return(false);
				}
			width = readInt(buff, 4);
			if (!checkDataCount(width))
				return(false);
			height = readInt(buff, 4);
			if (!checkDataCount(height))
				return(false);
			int bytesPerPixel = readInt(buff, 4);
			dataFormat.setByteSize(bytesPerPixel);
			headerOffset += 12;
			int ifillChar = readInt(buff, 4);
			saturation = formatInt(ifillChar);
			headerOffset += 24;
			int pixVarHi = readInt(buff, 4);
			int pixVarLow = readInt(buff, 4);
			// Nonzero values in either of these two fields reject the file with the overflow
			// message.
			if ( (pixVarHi != 0) || (pixVarLow != 0) ) {
				lastError = "Overflow for MAR detector not currently supported";
				return(false);
			}
			int detectorDist = readIntAt(buff, 4, 1664);
			// Raw integers are scaled: distance by 10000, beam centre and exposure by 1000, so
			// 150000 becomes 15 and 1500 becomes 1.5.
			cameraLength = detectorDist / 10000.;
			int beamX = readInt(buff, 4);
			centerX = beamX / 1000.;
			int beamY = readInt(buff, 4);
			centerY = beamY / 1000.;
			readInt(buff, 4);
			int expSeconds = readInt(buff, 4);
			countingTime = formatDouble(expSeconds / 1000., 3);
			readIntAt(buff, 4, 1792);
				int detPixRaw = readInt(buff, 4);
				// A zero or negative raw pixel size leaves detPixel as it was.
				if (detPixRaw > 0)
					detPixel = detPixRaw / 1000.;
			headerOffset += 8;
			int gainBlocks = readInt(buff, 4);
			if (gainBlocks > 0)
				appendedInfo = appendedInfo.concat("Gain = " +
									formatInt(gainBlocks) + " photons/100 ADU\n");
			int lambdaRaw = readIntAt(buff, 4, 1932);
			// Wavelength is stored times 100000, so 154180 gives 1.5418; zero or less leaves
			// lambda unchanged.
			if (lambdaRaw > 0)
				lambda = lambdaRaw / 100000.;
			originalName = readStringAt(buff, 64, 2304).trim();
			headerOffset += 96;
			String appendedString = readString(buff, 512).trim();
			appendedInfo = appendedInfo.concat(appendedString);
		} catch (StringIndexOutOfBoundsException e) {
			lastError = "Error reading file header, possibly corrupted";
			return(false);
		}
		fileType = "MAR-CCD Format";
		compression = "None";
		return(true);
	}

	int mapInt(byte[] data, int ii) {
		return readPixel(data, ii);
	}

	public boolean checkFileSize() {
		return true;
	}

	public String formatInfoFile() {
		return "ds_fm_marccd.html";
	}

	protected void finalize() {
		cleanup();
	}

}

/*
 * Reads a Kcd CCD image. readHeader parses the 4100-byte text header of "key = value" lines into
 * the shared ImageFileReader fields: size, pixel format, frame count, source and wavelength
 * details. readBinary then loads the pixels either as plain frames or, when the header marked them
 * as packed, through readCompressed. checkHeader, checkFileSize and readOverflow accept every
 * file, so a bad file is caught only while its header is parsed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/** Class to encapsulate the SQUASH data structure for a Bruker-Nonius Kcd file.
 */
public class SqKcd  extends ImageFileReader {

	/**
	 * Stays at -1 unless the header supplies it; the wavelength is computed only when all three of
	 * these values are positive.
	 */
	private double alpha1 = -1;	//! alpha1 wavelength from an Nonius KappaCCD image file
	private double alpha2 = -1;	//! alpha2 wavelength from an Nonius KappaCCD image file
	private double alphaRatio = -1;	//! alpha1/alpha2 ratio from an Nonius KappaCCD image file

	int mapInt(byte[] data, int ii) {
		return readPixel(data, ii);
	}

  /**
   * Chooses the path by extraPadding, which readHeader sets to the bytes after the 4100-byte
   * header when the data type names packed data.
   */
  public boolean readBinary(DataInputStream dataIn) {
  	if (extraPadding > 0) {
  			if (!readCompressed(dataIn))
  				return(false);
  	} else {
  		if (!readImages(dataIn))
  			return(false);
  	}
		return(true);
	}

  public boolean readOverflow(DataInputStream dataIn) {
  	return true;
  }
  
	protected final boolean checkHeader() {
		return true;
	}
	
	protected final boolean readHeader(DataInputStream dataIn) {
		// readFully fails with an error if the file is shorter than these 4100 bytes.
		byte buff[] = new byte[4100];
		int numRepeats = 0;
		imageCount = 0;
		try {dataIn.readFully(buff);} catch (IOException e) {
			lastError = "Error reading file header, possibly corrupted";
			return(false);
		}
		String headerString;
		try {
			headerString = new String(buff, "UTF8");
		} catch (UnsupportedEncodingException e) {
			lastError = "Error reading file header, possibly corrupted";
			return(false);
		}
		appendedInfo = "";
		StringTokenizer headerTokens = new StringTokenizer(headerString, "\n");
		String aLine, tVal;
		StringTokenizer oneToken;
		int ii;
		compression = "None";
		while (headerTokens.hasMoreTokens()) {
			aLine = headerTokens.nextToken();
			oneToken = new StringTokenizer(aLine, "=");
			// Lines without an '=' or with nothing on one side of it are skipped; a value that
			// itself holds '=' keeps only the part before the next '='.
			if (oneToken.countTokens() < 2)
				continue;
			String atokStr = oneToken.nextToken();
			try {
				atokStr = atokStr.trim();
				tVal = oneToken.nextToken().trim();
				if (atokStr.equals("Date"))
					creationDate = tVal;
				else if (atokStr.equals("Data type")) {
						// A 'u' marks plain pixels whose bit count follows it, e.g. "u16" parses
						// to 16 and gives 16/8 = 2 bytes per pixel; otherwise a 'w' marks packed
						// data read as 2-byte values.
						ii = tVal.indexOf('u');
						int iss = tVal.indexOf('w');
					if (ii >= 0) {
						tVal = tVal.substring(ii+1).trim();
						ii = Integer.parseInt(tVal) / 8;
						dataFormat.setByteSize(ii);
						dataFormat.signed = true; // unsigned pixels, as SqEsrf marks them
					}
					else if (iss >= 0) {
						extraPadding = availableBytes - 4100;
						compression = "Packed in CCP4 Format";
						dataFormat.setByteSize(2);
						}
					} else if (atokStr.equals("X dimension")) {
						width = Integer.parseInt(tVal.trim());
					} else if (atokStr.equals("Y dimension")) {
						height = Integer.parseInt(tVal.trim());
					} else if (atokStr.equals("Number of repeats")) {
						int aintVal = Integer.parseInt(tVal.trim());
						numRepeats = aintVal;
						// The frame count is the repeats plus one, so 3 repeats give 4 frames;
						// without this line it stays 0 and the header is rejected below.
						imageCount = aintVal + 1;
					} else if (atokStr.equals("Number of readouts")) {
						int aintVal = Integer.parseInt(tVal.trim());
						// Uses the repeat and frame counts already seen, so they are reported as 0
						// if this line comes before the repeats line.
						appendedInfo = appendedInfo.concat(numRepeats + " repeats and " + aintVal + " readouts gives " + imageCount + " total saved frames\n");
					} else if (atokStr.equals("pixel X-size (um)"))
						detPixel = Double.parseDouble(tVal.trim());
					else if (atokStr.equals("pixel Y-size (um)"))
						detPixel = Double.parseDouble(tVal.trim());
					else if (atokStr.equals("Exposure time"))
						countingTime = tVal.trim() + " seconds";
					else if (atokStr.equals("Alpha1"))
						alpha1 = Double.parseDouble(tVal.trim());
					else if (atokStr.equals("Alpha2"))
						alpha2 = Double.parseDouble(tVal.trim());
					else if (atokStr.equals("Alpha1/Alpha2 ratio"))
						alphaRatio = Double.parseDouble(tVal.trim());
					else if (atokStr.equals("Dx start"))
						cameraLength = Double.parseDouble(tVal.trim())/10.0;
					else if (atokStr.equals("Target material"))
						target = tVal.trim();
					else if (atokStr.equals("HV voltage"))
						voltage = tVal.trim() + " kV";
					else if (atokStr.equals("MA current"))
						amps = tVal.trim() + " mA";
					else if (atokStr.equals("ID"))
						userName = tVal.trim();
					else if (atokStr.equals("Detector ID"))
						detectorType = atokStr + " " + tVal.trim();
					else if (atokStr.equals("Integration time")) {
						appendedInfo = appendedInfo.concat(aLine + "\n");
					} else if (atokStr.equals("Beam catcher diameter")) {
						appendedInfo = appendedInfo.concat(aLine + "\n");
					} else if (atokStr.equals("Detector gain (ADU/count)")) {
						appendedInfo = appendedInfo.concat(aLine + "\n");
					} else if (atokStr.equals("Beam catcher distance")) {
						appendedInfo = appendedInfo.concat(aLine + "\n");
					} else if (atokStr.equals("Polarisation direction")) {
						appendedInfo = appendedInfo.concat(aLine + "\n");
					}
				}
			catch (IndexOutOfBoundsException e) {
					// Any malformed number or substring aborts the whole header, not just that
					// line.
					lastError = "Error reading file header, possibly corrupted";
					return(false);
				} catch (NumberFormatException e) {
					lastError = "Error reading file header, possibly corrupted";
					return(false);
				}

		}
		if ( (alpha1 > 0) && (alpha2 > 0) && (alphaRatio > 0) )
			lambda = (alpha2 + (alphaRatio * alpha1)) / (1 + alphaRatio);
    int kk = height;
    kk = width;

		if (imageCount <= 0 ) {
			lastError = "Error reading file header, possibly corrupted";
					return(false);
		}
		fileType = "Bruker-Nonius Kcd CCD file";
		return true;
	}

	public boolean checkFileSize() {
		return true;
	}

	public String formatInfoFile() {
		return "ds_fm_kcd.html";
	}

	/** Called at GC; calls ImageFileReader.cleanup to release resources. */
	protected void finalize() {
		cleanup();
	}

}

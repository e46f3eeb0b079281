/*
 * Reads image files whose header is text in 512-byte blocks, starting with "{" and holding
 * key=value pairs separated by ';' or newlines. checkHeader only tests whether the first byte of a
 * 512-byte block is "{". readHeader parses the keys into inherited fields such as image size, byte
 * order, pixel type, wavelength, pixel size, distance and beam centre, then converts the beam
 * centre to pixel coordinates. Pixel data is read by the inherited readImages.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class SqAdsc extends ImageFileReader {

  /**
   * The number of header blocks to read. It starts at 1, and a HEADER_BYTES key changes it while
   * the loop is running. HEADER_BYTES=1024 gives 2 blocks, and integer division turns 1000 into 1.
   */
  private int headerBlocks = 1;
  private int detectorSerial = 0;

  public boolean readBinary(DataInputStream stream) {
    return readImages(stream);
  }

  public boolean readOverflow(DataInputStream stream) {
    return true;
  }

  /**
   * Returns false if fewer than 512 bytes are available, if the first character is not "{", or if
   * any of the listed exceptions occurs.
   */
  protected final boolean checkHeader() {
    // check the start of the header
    InputStream fin = null;
    boolean success = false;
    DataInputStream stream = null;
    try {
      fin = new FileInputStream(fileName);
      if (fin.available() >= 512) {
        byte[] bit = new byte[512];
        stream = new DataInputStream(fin);
        stream.readFully(bit);
        // The whole block is decoded and only its first character is compared.
        String s = new String(bit, "UTF8");
        s = s.substring(0,1);
        if (s.equals("{")) {
          success = true;
        }
      }
    }
      catch (SecurityException ex1) {}
      catch (IOException ex2) {} // not readable file
      catch (StringIndexOutOfBoundsException ex3) {}
      catch (ArrayIndexOutOfBoundsException ex4) {}
    // The streams are closed outside the first try, so they are closed whether or not the check
    // succeeded.
    try {
      if (fin != null) {
        fin.close();
      }
      if (stream != null) {
        stream.close();
      }
    }
    catch (IOException e) {}
    return success;
  }

  protected final boolean readHeader(DataInputStream stream) {
    byte[] bit = new byte[512];
    double beamX = -1, beamY = -1;
    // The loop bound is read again on every pass, so a HEADER_BYTES key in block 0 decides how
    // many more blocks are read.
    for (int count=0; count<headerBlocks; count++) {
      try {
        stream.readFully(bit);
      }
      catch (IOException e) {// not readable file
        lastError = "Error reading file header, possibly corrupted";
        return false;
      }
      String text = null;
      try {
        text = new String(bit, "UTF8");
        boolean likelySAXS = text.substring(0,1).equals("{");
        // Only the first block has to start with "{".
        if (count == 0 && (!likelySAXS)) {
          lastError = "Error reading file header, possibly corrupted";
          return false;
        }
        if (count == 0) {
          // Everything before the first newline is dropped. A block 0 with no newline makes
          // indexOf return -1, substring throws, and the header is rejected.
          text = text.substring( text.indexOf("\n") ); // skip the opening line
        }
      }
      catch (UnsupportedEncodingException ex0) {
        lastError = "Error reading file header, possibly corrupted";
        return false;
      }
      catch (StringIndexOutOfBoundsException ex1) {
        lastError = "Error reading file header, possibly corrupted";
        return false;
      }
      StringTokenizer tokened = null;
      // Splits on ';' and newline. Each piece is split on '='. Pieces with fewer than two parts
      // are skipped, and only the first two parts are used.
      tokened = new StringTokenizer(text, ";\n");
      appendedInfo = "";
      while (tokened.hasMoreTokens()) {
        String token = tokened.nextToken();
        StringTokenizer token2 = new StringTokenizer(token, "=");
        if (token2.countTokens() >= 2) {
          try {
            String key = token2.nextToken().trim();
            String value = token2.nextToken().trim();
            if (key == null || value == null) {
              continue;
            }
            if (key.equals("HEADER_BYTES")) {
              headerBlocks = Integer.parseInt(value)/512;
            }
            else if (key.equals("BYTE_ORDER")) {
              if (value.equals("little_endian")) {
                dataFormat.bigEndian = true;
              }
              else {
                dataFormat.bigEndian = false;
              }
            }
            else if (key.equals("TYPE")) {
              if (value.equals("unsigned_short")) {
                dataFormat.setByteSize(2);
                dataFormat.signed = true; // unsigned pixels, as SqEsrf and SqSbig mark them
              }
              else {
                lastError = "Unrecognized data type " + value;
                return false;
              }
            }
            else if (key.equals("SIZE2")) {
              // SIZE2 gives the height and SIZE1 the width. Each sets the centre to the middle of
              // the image until a beam centre replaces it.
              this.height = Integer.parseInt(value);
              if (!checkDataCount(height)) return false;
              centerY = height/2.0;
            }
            else if (key.equals("SIZE1")) {
              this.width = Integer.parseInt(value);
              if (!checkDataCount(width)) return false;
              centerX = width/2.0;
            }
            else if (key.equals("DETECTOR_SN")) {
              detectorSerial = Integer.parseInt(value);
            }
            else if (key.equals("DATE")) {
              creationDate = value;
            }
            else if (key.equals("TIME")) {
              // The time is kept as text, such as "1.5 seconds".
              float seconds = Float.parseFloat(value);
              countingTime = seconds + " seconds";
            }
            else if (key.equals("OSC_RANGE")) {
              appendedInfo = appendedInfo.concat("Oscillation Range = " + value);
              appendedInfo += "\n";
            }
            else if (key.equals("PHI")) {
              appendedInfo = appendedInfo.concat("Phi = " + value +"\n");
            }
            else if (key.equals("OSC_START")) {
              appendedInfo = appendedInfo.concat("Oscillation Start = " + value +"\n");
            }
            else if (key.equals("AXIS")) {
              appendedInfo = appendedInfo.concat("Axis = " + value +"\n");
            }
            else if (key.equals("WAVELENGTH")) {
              lambda = Float.parseFloat(value);
            }
            else if (key.equals("CCD_IMAGE_SATURATION")) {
              saturation = value;
            }
            else if (key.equals("BEAM_CENTER_X")) {
              beamX = Double.parseDouble(value);
            }
            else if (key.equals("BEAM_CENTER_Y")) {
              beamY = Double.parseDouble(value);
            }
            else if (key.equals("PIXEL_SIZE")) {
              String[] bits = value.split(" ");
              // Only the first space-separated word of the value is parsed.
              detPixel = Double.parseDouble(bits[0]);
            }
            else if (key.equals("DISTANCE")) {
              // The distance value is stored divided by ten.
              cameraLength = Double.parseDouble(value)/10;
            }
          }
          catch (IndexOutOfBoundsException ex) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
          }
          catch (NumberFormatException ex2) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
          }
        }
      }
    }
    if (detPixel > 0) {
      // The beam centre is used only when the pixel size and both coordinates are positive. Y is
      // counted from the opposite edge. For example, beamX=50, beamY=30, detPixel=0.1 and
      // height=1024 give centerX=500 and centerY=1024-300=724.
      if (beamX > 0 && beamY > 0) {
        // beam centre converted to pixels
        centerX = beamX/detPixel;
        centerY = height - beamY/detPixel;
      }
    }
    if (detPixel > 0) {
      // The scaling happens after the centre conversion, which needs the unscaled value; 0.1
      // becomes 100.
      detPixel *= 1000.0;
    }
    fileType = "SMV format (ADSC, Brandeis detectors)";
    compression = "None";
    detectorType = "Detector number " + detectorSerial;
    return true;
  }

  public double getLambda() {
    return lambda;
  }
  int mapInt(byte[] bit, int a) {
    // Pixel decoding is left to the inherited readPixel.
    return readPixel(bit, a);
  }
  public String formatInfoFile() {
    return "ds_fm_adsc.html";
  }
  public boolean checkFileSize() {
    // File size is never checked for this format.
    return true; // no file size checks
  }
  protected void finalize() {
    cleanup();
  }
}

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Reader for uncompressed SBIG camera images. A 2048-byte text header of "key = value" lines,
 * whose first line names the camera and ends with "Image" and whose last line is "End", is
 * followed by width * height unsigned 16-bit pixels, low byte first.
 */
public class SqSbig extends ImageFileReader {

  private static final int HEADER_BYTES = 2048;

  public boolean readBinary(DataInputStream stream) {
    return readImages(stream);
  }

  public boolean readOverflow(DataInputStream stream) {
    return true;
  }

  /**
   * Accepts a file whose first header line ends with "Image".
   */
  protected final boolean checkHeader() {
    InputStream fin = null;
    boolean success = false;
    try {
      fin = new FileInputStream(fileName);
      // A file shorter than the 2048-byte header is rejected without being read.
      if (fin.available() >= HEADER_BYTES) {
        byte[] bit = new byte[HEADER_BYTES];
        new DataInputStream(fin).readFully(bit);
        // Splitting on both \n and \r handles either line ending; empty lines give no token.
        StringTokenizer lines = new StringTokenizer(new String(bit, "UTF8"), "\n\r");
        if (lines.hasMoreTokens() && lines.nextToken().trim().endsWith("Image")) {
          success = true;
        }
      }
    }
    catch (SecurityException ex1) {}
    catch (IOException ex2) {} // not readable file
    // The stream is closed on every path, including after an exception.
    try {
      if (fin != null) {
        fin.close();
      }
    }
    catch (IOException e) {}
    return success;
  }

  protected final boolean readHeader(DataInputStream stream) {
    byte[] bit = new byte[HEADER_BYTES];
    String text;
    try {
      stream.readFully(bit);
      text = new String(bit, "UTF8");
    }
    catch (UnsupportedEncodingException e) {
      lastError = "Error reading file header, possibly corrupted";
      return false;
    }
    catch (IOException e) {// not readable file
      lastError = "Error reading file header, possibly corrupted";
      return false;
    }
    StringTokenizer lines = new StringTokenizer(text, "\n\r");
    if (!lines.hasMoreTokens()) {
      lastError = "Error reading file header, possibly corrupted";
      return false;
    }
    // The first line names the camera, e.g. "ST-7 Image"
    String camera = lines.nextToken().trim();
    if (!camera.endsWith("Image")) {
      lastError = "Error reading file header, possibly corrupted";
      return false;
    }
    // Checked after the Image suffix, so a compressed file gets its own message.
    if (camera.indexOf("Compressed") >= 0) {
      lastError = "Compressed SBIG images cannot be read";
      return false;
    }
    // Header fields are reset first, so nothing is kept from an earlier file.
    appendedInfo = "";
    String date = null, time = null;
    boolean ended = false;
    width = 0;
    height = 0;
    while (lines.hasMoreTokens()) {
      String line = lines.nextToken().trim();
      // Lines after End are not read.
      if (line.equals("End")) {
        ended = true;
        break;
      }
      int equals = line.indexOf('=');
      // Lines without '=' are skipped, and keys not listed below are ignored.
      if (equals < 0) {
        continue;
      }
      String key = line.substring(0, equals).trim();
      // Only the first '=' splits the line, so a value may itself contain '='.
      String value = line.substring(equals + 1).trim();
      // A number that does not parse fails the whole header. Examples: Exposure 250 gives "2.5
      // seconds", and X_pixel_size 0.009 gives 9 microns.
      try {
        if (key.equals("Width")) {
          width = Integer.parseInt(value);
          if (!checkDataCount(width)) return false;
        }
        else if (key.equals("Height")) {
          height = Integer.parseInt(value);
          if (!checkDataCount(height)) return false;
        }
        else if (key.equals("Date")) {
          date = value;
        }
        else if (key.equals("Time")) {
          time = value;
        }
        else if (key.equals("Exposure")) {
          // The exposure is given in hundredths of a second
          countingTime = (Integer.parseInt(value) / 100.0) + " seconds";
        }
        else if (key.equals("X_pixel_size")) {
          // Millimetres in the header, microns here
          detPixel = Double.parseDouble(value) * 1000.0;
        }
        else if (key.equals("Observer")) {
          userName = value;
        }
        else if (key.equals("Filter")) {
          filter = value;
        }
        else if (key.equals("Sat_level")) {
          saturation = value;
        }
        else if (key.equals("Note")) {
          appendInfo("Note = ", value);
        }
        else if (key.equals("Temperature")) {
          appendInfo("Temperature = ", value);
        }
        else if (key.equals("Readout_mode")) {
          appendInfo("Readout Mode = ", value);
        }
      }
      catch (NumberFormatException ex) {
        lastError = "Error reading file header, possibly corrupted";
        return false;
      }
    }
    // A missing End, Width or Height fails the header, and so does a zero size.
    if (!ended || width <= 0 || height <= 0) {
      lastError = "Error reading file header, possibly corrupted";
      return false;
    }
    if (date != null) {
      // Time is used only together with a date.
      creationDate = (time != null) ? date + " " + time : date;
    }
    dataFormat.setByteSize(2);
    dataFormat.bigEndian = true; // low byte first
    dataFormat.signed = true; // unsigned pixels, as SqEsrf marks them
    // The header gives no beam centre: the middle of the image, which getCen shifts with it
    centerX = width / 2.0;
    centerY = height / 2.0;
    detectorType = camera;
    fileType = "SBIG camera image";
    compression = "None";
    return true;
  }

  int mapInt(byte[] bit, int a) {
    return readPixel(bit, a);
  }

  public String formatInfoFile() {
    return "ds_fm_sbig.html";
  }

  /**
   * The file must hold at least the header and width * height 2-byte pixels.
   */
  public boolean checkFileSize() {
    // 2L makes the product long, so large sizes do not overflow int. Example: 1024 by 1024 needs
    // 2048 + 2097152 = 2099200 bytes.
    return availableBytes >= HEADER_BYTES + 2L * width * height;
  }
}

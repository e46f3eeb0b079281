import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Read Nonius format files. <P>
*
* Nonius imaging plates of 3000x3000 or 2500x2500 pixels
* are handled. A 1024-byte header block follows the
* 2-byte pixel data.<P>
*/

public class SqNonius extends ImageFileReader {

	private int version;
	private int scanCount;



    // check the file size and the header block at the end of the file
    @Override
	protected final boolean checkHeader() {

        // Only two file lengths are accepted: 3000*3000*2 + 1024 = 18,001,024 and 2500*2500*2 +
        // 1024 = 12,501,024.
        if (availableBytes != 18001024 && availableBytes != 12501024)
            return false;

        boolean okay = false;

        InputStream iStream = null;
        DataInputStream iData = null;

        try {
            iStream = new FileInputStream (fileName);
            if (iStream.available() >= 512) {
                iData = new DataInputStream (iStream);
                // This jumps to the trailing 1024-byte block; only its first 512 bytes are needed
                // to reach the version at offset 12.
                iData.skipBytes (availableBytes - 1024);
                byte [] b = new byte [512];
                iData.readFully (b);
                int version = readIntAt (b, 4, 12);

                if (version >= 0)
                	okay = true;
            }
        }

        catch (IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
            okay = false;
        }

        try {
            if (iStream != null)
                iStream.close();
            if (iData != null)
                iData.close();
        }
        catch (IOException e) { }

        return okay;
    }




    @Override
	protected final boolean readHeader (DataInputStream f) {

        // read the 1024-byte header block at the end of the file
        byte b [] = new byte [1024];

        fileType = "Nonius DIP 2000 Format";
        compression = "None";

        // Indicate that the image uses 2-byte MSB ("motorola") data
        dataFormat.setByteSize (2);
        dataFormat.bigEndian = false;

        // the file may only be 3000x3000 or 2500x2500 pixels
        if (availableBytes == 18001024)
            dataSize = 3000;
        else if (availableBytes == 12501024)
            dataSize = 2500;
        else {
            lastError = "Unrecognized data size";
            return false;
        }
        height = dataSize;
        width = dataSize;

        // For a 3000x3000 file, the skip is 18,000,000 bytes of pixel data.
        int skip = availableBytes - 1024; // the header follows the pixel data

        int skipped;
        try {
            // skipBytes may skip fewer bytes than asked, and a short skip is treated as a corrupt
            // file.
            if ((skipped = f.skipBytes (skip)) != skip) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }
            f.readFully (b);
        }
        catch (IOException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        // version at +12, must not be negative
        version = readIntAt (b, 4, 12);
        if (version < 0) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        scanCount = readIntAt (b, 4, 16);

        // lambda real*4 at +120 bytes into header block
        lambda = dataFormat.readFloat (b, 4, 120);

        // camera length real*4 at +124 bytes into header block
        cameraLength = (double) dataFormat.readFloat (b, 4, 124) / 10.0;

        // counting time at +172
        double sec = (double) dataFormat.readFloat (b, 4, 172);
        countingTime = "" + sec + " sec";

        detectorType = "Nonius Imaging Plate Number " + readIntAt (b, 4, 36);
        cameraLength = 0.1 * (double) dataFormat.readFloat (b, 4, 124);

        // voltage at +176
        voltage = formatDouble ((double) dataFormat.readFloat (b, 4, 176), 3);

        // current at +180
        amps = formatDouble ((double) dataFormat.readFloat (b, 4, 180), 3);


        // text at +80, then the collimator diameter at +184
        appendedInfo = "";
        String sTemp = readStringAt (b, 80, 40);
        sTemp = sTemp.trim();
        if (hasText (sTemp))
            appendedInfo += sTemp + "\n";
        appendedInfo += "Collimator Diameter = "
                    + formatDouble ((double) dataFormat.readFloat (b, 4, 184), 3) + " mm";

        monochromator = readStringAt (b, 32, 128);
        monochromator = monochromator.trim ();


        // move back to beginning of file and prepare to read data
        if (!openAndSkip (0)) {
            lastError = "File seek/reopen failed";
            return false;
        }

        return true;
    }


    @Override
	int mapInt (byte [] buf, int k) {
        // The high byte comes first. Non-negative values are returned as they are; negative ones
        // are expanded from ~i. For example, i=-2 gives ~i=1, which maps to 32 when version is
        // over 100, and to 32768+256=33024 otherwise.
        short i = (short) ((buf[ k]&0xff) <<8 | (buf[ k+1]&0xff));
        if (i >= 0) return i;
        if (version > 100) {
        	return ~i << 5;
        }
        else {
            return 32768 + (~i << 8);
        }
    }

    @Override
	public boolean readBinary (DataInputStream f) {

        return readImages (f);
    }

    @Override
	public boolean readOverflow (DataInputStream f) {

        return true;
    }

    @Override
	public boolean checkFileSize() {
        if (availableBytes != 18001024 && availableBytes != 12501024)
            return false;
        return true;
    }

    @Override
	public String formatInfoFile() {
        return "ds_fm_nonius.html";
    }

    @Override
	protected void finalize() {
        cleanup();
    }

}

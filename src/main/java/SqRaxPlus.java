/*
 * Reads an image whose ASCII header starts with "{" and holds key = value entries, which fill the
 * shared fields of the ImageFileReader base before the 2-byte pixels are read. checkHeader only
 * tests that the file has at least 512 bytes and that the first decoded character is "{".
 * readHeader then reads 512-byte blocks from the same stream, and a HEADER_BYTES entry sets how
 * many blocks it reads. readBinary passes that stream on to readImages, so pixel reading starts
 * right after the last header block consumed.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/** Reads file written by Rigaku RAXIS++.
*
* The file format starts with an ASCII header that is
* padded to a multiple of 512 bytes, but use of multiples
* of 512 is not guaranteed.<P>
*
* The header has a line for <CODE>HEADER_BYTES</CODE>,
* so that is the guaranteed size of the header.<P>
*
* The ASCII header starts like this:<P>
*
* {<BR>
* HEADER_BYTES = 1536;<BR>
* <BR>
* FILETYPE = SMV ;<BR>
* SIZE1 = 3000 ;<BR>
* SIZE2 = 3000 ;<BR>
* PIXEL_SIZE = 0.100000 ;<BR>
* BYTE_ORDER = little_endian ;<BR>
* TYPE = Q ;<BR>
* BIN = 1x1 ;<BR>
* HISTORY = Q RXPIUP V.1.0 ;<BR>
* RESCAN_EFF_PCT = 85.0 RESCAN_COND = 0x008000 ;<BR>
* SCAN_BETA = 0.00 ;<BR>
* SCAN_KAPPA = 0.00 ;<BR>
* SCAN_OMEGA = 0.00 ;<BR>
* SCAN_SLIT = 0 ;<BR>
* GENERATOR = RA-FRD MFG & SERIAL #: MM07 127 ;<BR>
* VOLTAGE = 50 AMPERAGE = 27 DCHV = 44.200000 ;<BR>
* FOCUS = SHARP TARGET = CU ;<BR>
* OPTICS = VAXIS++ DWARF:0023 ;<BR>
* OPTICS_TYPE = SAXS ;<BR>
* ...<p>
*
******************************************************************************/

public class SqRaxPlus extends ImageFileReader {

	/**
	 * Number of 512-byte blocks readHeader reads; starting at one makes sure the first block is
	 * read, and HEADER_BYTES replaces it by integer division, e.g. 1536 / 512 = 3 blocks.
	 */
	private int headerBlocks = 1;

    @Override
	public boolean readBinary (DataInputStream f) {

        // No seek is done here: the stream is already past the header blocks that readHeader read.
        return readImages (f);
    }

    // not needed for Rigaku
    @Override
	public boolean readOverflow (DataInputStream f) {

        return true;
    }

    @Override
	protected final boolean checkHeader() {

        boolean okay = false;


        InputStream iStream = null;
        DataInputStream iData = null;

        try {
            iStream = new FileInputStream (fileName);
            // Files shorter than 512 bytes leave okay false and are rejected.
            if (iStream.available() >= 512) {
                iData = new DataInputStream (iStream);
                byte [] b = new byte [512];
                iData.readFully (b);
                String headText = new String (b, "UTF8");
                // An empty or short decode throws StringIndexOutOfBoundsException, which is caught
                // below and also rejects the file.
                String firstToken = headText.substring (0, 1);
                okay = firstToken.equals ("{");
            }
        }
        catch (IOException | SecurityException | StringIndexOutOfBoundsException |
        ArrayIndexOutOfBoundsException e) {
            okay = false;
        }

        // Both streams are closed whatever the outcome; a failure while closing does not change
        // the result.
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

        // the header is read in 512-byte blocks
        byte b [] = new byte [512];
        int i;


        // 2-byte pixel data
        dataFormat.setByteSize (2);

        String kw, value;
        StringTokenizer stFields;
        boolean beamSet = false;
        appendedInfo = "";

        // The bound is read again on each pass, so a HEADER_BYTES entry found in block 0 makes the
        // loop go on to the later blocks.
        for (int bk=0; bk<headerBlocks; ++bk) {

            try { f.readFully (b); }
            catch (IOException e2) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }

            String headText;
            try {
                headText = new String (b, "UTF8");
                if (bk == 0) {
                    if (!headText.substring (0, 1).equals ("{")) {
                        lastError = "Error reading file header, possibly corrupted";
                        return false;
                    }
                    // Drops the opening "{" line; substring(i) keeps the newline, which the
                    // tokenizer below treats as a delimiter. With no newline, i is -1 and
                    // substring throws, which is caught below.
                    i = headText.indexOf ("\n");
                    headText = headText.substring (i);
                }
            }
            catch (UnsupportedEncodingException e3) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }
            catch (StringIndexOutOfBoundsException e4) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }

            // Each block is split on its own at ';' and newline, so an entry that crosses a
            // 512-byte boundary is seen as two fragments.
            StringTokenizer stLines = new StringTokenizer (headText, ";\n");
            while (stLines.hasMoreTokens()) {

                String line = stLines.nextToken();
                stFields = new StringTokenizer (line, "=");
                // Lines with no '=' are skipped, such as the closing "}" or the padding.
                if (stFields.countTokens() < 2) {
                    continue;
                }

                // parse the keywords and values
                try {
                    // Only the first two '='-separated fields are used, e.g. "VOLTAGE = 50
                    // AMPERAGE = 27 DCHV = 44.2" gives the key VOLTAGE and the value "50
                    // AMPERAGE".
                    kw = stFields.nextToken().trim();
                    value = stFields.nextToken().trim();
                    if (kw == null || value == null)
                        continue;


                    // Only the exact key WAVELENGTH rejects the file; SCAN_WAVELENGTH is a
                    // different key and supplies lambda below.
                    if (kw.equals ("WAVELENGTH")) {
                        lastError = "Error reading file header, possibly corrupted";
                        return false;
                    }

                    else if (kw.equals ("HEADER_BYTES")) {
                        headerBlocks = Integer.parseInt (value);
                        headerBlocks /= 512;
                    }

                    else if (kw.equals ("BYTE_ORDER")) {
                        if (value.equals ("little_endian"))
                            dataFormat.bigEndian = true;
                        else
                            dataFormat.bigEndian = false;
                    }

                    else if (kw.equals ("SIZE2")) {
                        // SIZE2 gives the height; the centre defaults to half of it, e.g. 3000
                        // gives 1500.0, unless a beam position was already read.
                        height = Integer.parseInt (value);
                        if (!checkDataCount (height))	// check bounds
                            return false;
                        if (!beamSet)
                            centerY = (double) height / 2.0;
                    }

                    else if (kw.equals ("SIZE1")) {
                        // SIZE1 gives the width, with the same default centre and the same bounds
                        // check as the height.
                        width = Integer.parseInt (value);
                        if (!checkDataCount (width))	// check bounds
                            return false;
                        if (!beamSet)
                            centerX = (double) width / 2.0;
                    }

                    else if (kw.equals ("RX_CREATE_DATE")) {
                        creationDate = value;
                    }


                    else if (kw.equals ("RX_SPATIAL_BEAM_POSITION")) {
                        StringTokenizer st;
                        // The first two space-separated numbers are taken as the x and y of the
                        // centre, and they override any default set from the sizes. beamSet stops
                        // a later SIZE entry from replacing them.
                        st = new StringTokenizer (value, " ");
                        if (st.countTokens() < 2)
                            continue;
                        String sx = st.nextToken ().trim();
                        String sy = st.nextToken ().trim();
                        beamSet = true;
                        centerX = Float.parseFloat (sx.trim());
                        centerY = Float.parseFloat (sy.trim());
                    }

                    else if (kw.equals ("PIXEL_SIZE")) {
                        // The header value is multiplied by 1000, e.g. PIXEL_SIZE = 0.100000 gives
                        // detPixel 100.0.
                        detPixel = Double.parseDouble (value) * 1000.0;
                    }

                    else if (kw.equals ("SCAN_WAVELENGTH")) {
                        lambda = Float.parseFloat (value);
                    }

                    else if (kw.equals ("RX_GONIO_VALUES")) {
                        StringTokenizer st;
                        st = new StringTokenizer (value, " ");
                        // At least six values are needed; the sixth is divided by ten, e.g. 150.0
                        // gives a cameraLength of 15.0.
                        if (st.countTokens() < 6)
                            continue;
                        // the sixth value is the camera length
                        for (int h=0; h<5; ++h)
                            st.nextToken ();
                        String s = st.nextToken ().trim();
                        cameraLength = (double) Float.parseFloat (s.trim()) / 10.0;
                    }

                    else if (kw.equals ("COMPRESSION")) {
                        // Any COMPRESSION value other than "None" ends the read with an error.
                        if (value.trim().equals ("None"))
                            continue;
                        else {
                            lastError = "Error reading file header, possibly corrupted";
                            return false;
                        }
                    }

                    else if (kw.equals ("DTREK_DATE_TIME"))
                        creationDate= value.trim();
                    else if (kw.equals ("DTREK_VERSION"))
                        createdBy = value.trim();
                    else if (kw.equals ("FILENAME"))
                        originalName = value.trim();

                    else if (kw.equals ("OPTICS_COLLIMATOR"))
                        appendedInfo += "Collimator: " + value.trim();
                    else if (kw.equals ("OPTICS_FILTER"))
                        appendedInfo += "Filter: " + value.trim();
                    else if (kw.equals ("OPTICS_TYPE"))
                        appendedInfo += "Optics Type: " + value.trim();

                    else if (kw.equals ("SOURCE_AMPERAGE"))
                        amps = value.trim() + " mA";
                    else if (kw.equals ("SOURCE_VOLTAGE")) {
                        voltage = value.trim() + " kV";
                    }
                }


                catch (IndexOutOfBoundsException e2) {
                    // Any slicing or number-parse failure in an entry fails the whole header.
                    lastError = "Error reading file header, possibly corrupted";
                    return false;
                }
                catch (NumberFormatException e3) {
                    lastError = "Error reading file header, possibly corrupted";
                    return false;
                }
            }
        }


        // These are set only after every block has parsed without error.
        fileType = "RaxisIV++ Format";
        compression = "None";

        return true;
    }


    @Override
	int mapInt (byte [] buf, int k) {
        // Each pixel is decoded by the base readPixel, with no mapping of its own.
        return readPixel (buf, k);
    }


    @Override
	public String formatInfoFile() {
        return "ds_fm_raxpl.html";
    }

    @Override
	public boolean checkFileSize() {
        // The file length is not checked here; the image size comes from SIZE1 and SIZE2 in the
        // header.
        return true;
    }

    @Override
	protected void finalize() {
        // Leaves the release of resources to the base cleanup.
        cleanup();
    }

}

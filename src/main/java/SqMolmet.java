import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/** Molecular Metrology format (CSV, ASC or binary).<P>
*
* The header is made of text lines of the form key=value and
* section tags in brackets.<BR>
* <code>mpafmt</code> selects the data format (csv, asc or dat),
* <code>[CDAT0]</code> starts the text data and
* <code>[DATA0 size]</code> gives the image size.<P>
*
* CSV data lines hold x, y and the value, separated by tabs;
* ASC data lines hold one value each.<P>
*/

public class SqMolmet extends ImageFileReader {

    /**
     * Exactly one of these three is set by the mpafmt key, and the parsing of data lines branches
     * on it.
     */
    private boolean csvFormat = false;
    private boolean asciiFormat = false;
    private boolean binaryFormat = false;

    /**
     * Set at the [CDAT0] tag; after that, lines are treated as data rather than key=value pairs.
     */
    private boolean dataSectionStarted = false;
	/**
	 * parseLines runs once per chunk, so this flag limits the first-line check to the first chunk.
	 */
	private boolean headerParsed = false;

    /**
     * The cursor is a field so that the data position carries over from one header chunk to the
     * next.
     */
    private Point cursor = new Point (0,0);
	/**
	 * On a second readHeader call, the format flags are cleared so that a reused reader starts
	 * fresh.
	 */
	private boolean initialized = false;



    // Read the binary image
    @Override
	public boolean readBinary (DataInputStream f) {

        // text formats are loaded while the header is parsed
        if (!binaryFormat)
            return true;

        // skip the text header that precedes the 4-byte pixel data
        int skip = availableBytes - (4 * dataSize * dataSize);
        // The pixel data is the last 4*dataSize*dataSize bytes. For example, a 256x256 image uses
        // 262144 bytes, so a 263000-byte file skips 856 header bytes. A skip of zero or less means
        // there is no room for a header.
        if (skip <= 0) {
            lastError = "Error reading file";
            return false;
        }

        if (!openAndSkip (skip)) {
            lastError = "Error reading file";
            return false;
        }

        if (!readImages (stream))
            return false;

        // The image is square, so height also serves as the row length d.
        Point p = new Point();
        Point q = new Point();
        int d = height;
        // Row y swaps with row height-1-y, so only the first half of the rows is visited. With an
        // odd height, the middle row stays in place.
        int rows = height/2;
        dataLoaded = true;


        // the image is always turned upside down (data reversed in Y-direction)

        // double flip to get vertical reflection (turn upside down)
        // swap in 2D
        // vertical reflection: put (x,y) in (x,max-y)
        for (p.y=0; p.y<rows; p.y++) {
            for (p.x=0; p.x<d; p.x++) {
                float v1 = getPoint (p);
                q.setLocation (p.x, height-1-p.y);
                putPoint (p, getPoint (q));
                putPoint (q, v1);
                // same if stats are loaded
                float s1 = getStatPoint (p);
                putStatPoint (p, getStatPoint (q));
                putStatPoint (q, s1);
            }

        }

        return true;
    }

    // not needed for Molmet
    @Override
	public boolean readOverflow (DataInputStream f) {

        return true;
    }

    @Override
	protected final boolean checkHeader() {

        // The file is accepted only if it holds at least 512 bytes and its first line, up to the
        // newline or 512 bytes, decodes as UTF-8.
        boolean okay = false;

        InputStream fInput = null;
        DataInputStream dInput = null;

        // the first line of the text header must be valid UTF8
        try {
            fInput = new FileInputStream (fileName);
            if (fInput.available() >= 512) {
                dInput = new DataInputStream (fInput);
                byte [] b = new byte [512];
                dInput.readFully (b);
                int n = 0;
                while (n < b.length && b[n] != '\n')
                    n++;
                // With endOfInput false, a multi-byte sequence cut off at the end is not an error;
                // only malformed bytes fail. The 512-byte input can never need more than 512 chars
                // of output.
                okay = !StandardCharsets.UTF_8.newDecoder().decode (ByteBuffer.wrap (b, 0, n),
                    CharBuffer.allocate (512), false).isError();
            }
        }

        catch (IOException | SecurityException | StringIndexOutOfBoundsException |
        ArrayIndexOutOfBoundsException e) {
            okay = false;
        }

        try {
            if (fInput != null)
                fInput.close();
            if (dInput != null)
                dInput.close();
        }
        catch (IOException e) { }

        return okay;
    }


    // read the file header, which is text
    @Override
	protected final boolean readHeader (DataInputStream f) {

        int i;
        String text1 = null;

        if (initialized) {
        	csvFormat = false;
        	asciiFormat = false;
        	binaryFormat = false;
        	dataSectionStarted = false;
    		headerParsed = false;
        }
        initialized = true;

        // read the header into a string
        int availBytes = availableBytes;
        int kMax=0;
        // This records the row reversal applied by readBinary and by the Y handling in parseLines.
        appendedInfo = "Y-pixel numbering reversed from original data--y increases going DOWN";

        // data is 4-byte floats
        dataFormat.setByteSize (4);
        compression = "None";		// no compression


        boolean okay;
        // The header is read in chunks of at most 1,000,000 bytes. For example, 2,500,000 bytes
        // are read as 1,000,000, then 1,000,000, then 500,000. Text formats are read to the end of
        // the file, because their data follows the header as text.
        while (availBytes > 0) {

            boolean needMore = false;
            String headText = null;
            byte [] b;
            if (availBytes > 1000000) {
                kMax = 1000000;
                b = new byte [kMax];
                availBytes -= kMax;
                needMore = true;
            }

            else {
                kMax = availBytes;
                b = new byte [kMax];
                availBytes = 0;
            }

            try { f.readFully (b); }
            catch (IOException e) {
                lastError = "Error reading file";
                return false;
            }

            try { headText = new String (b, 0, kMax, "UTF8"); }
            catch (UnsupportedEncodingException e) {
                lastError = "Error reading file";
                return false;
            }

            if (text1 != null)
                headText = text1.concat (headText);

            // The text after the last newline is held back and prepended to the next chunk, so no
            // line is parsed in two pieces.
            if (needMore) {
                // save the last line for later because may be split
                i = headText.lastIndexOf ("\n");
                if (i > 0) {
                    text1 = headText.substring (i+1);
                    headText = headText.substring (0, i);
                }
                else
                    text1 = null;
            }


            okay = parseLines (headText);
            if (!okay)
                return false;

            // For binary files, the pixel data starts after the header, so reading stops once the
            // chunk that set the format has been parsed.
            if (binaryFormat)
            	break;

        }

        return true;
    }


    private boolean parseLines (String data) {

        // Empty lines yield no token; a trailing carriage return is removed by trim.
        StringTokenizer stLines = new StringTokenizer (data, "\n");
        if (!stLines.hasMoreTokens()) {
            lastError = "Error reading file";
            return false;
        }

        String s;

        if (!headerParsed) {
            StringTokenizer stFields;
            s = stLines.nextToken().trim();
            stFields = new StringTokenizer (s, "=");
            // The tokenizer drops empty tokens, so a first line like "key=" or "=value" is
            // rejected.
            if (stFields.countTokens() < 2) {
                lastError = "Error reading file";
                return false;
            }
            headerParsed = true;
        }

        // it is assumed that the ASC format always has data as the last tag
        while (stLines.hasMoreTokens()) {

            try {
                // record the next line
                s = stLines.nextToken().trim();

                if (dataSectionStarted) {

                    if (binaryFormat) {
                    	return true;
                    }

                    // AsciiFormat can be much faster
                    if (asciiFormat) {
                    	// The cursor is advanced before storing. It starts at x=-1, so the first
                    	// value lands at x=0. After the row is full, the cursor moves one row up,
                    	// because rows fill from dataSize-1 downward.
                    	++cursor.x;
                    	if (cursor.x >= width) {
                    		cursor.x = 0;
                    		--cursor.y;
                    	}
                        int value = Integer.parseInt (s.trim());
                        storePixel (cursor, value);
                        continue;
                    }

                    // process the data records
                    boolean startsWithInt = s != null && s.length() > 0 &&
                    		Character.isDigit((int)s.getBytes()[0]);

                    // CSV records hold x, y and the value
                    if (startsWithInt && csvFormat) {
                    	StringTokenizer stCPV = new StringTokenizer (s, "\t");
                    	// Records with fewer than three tab-separated fields are ignored.
                    	if (stCPV.countTokens() >= 3) {
                    		cursor.x = Integer.parseInt(stCPV.nextToken().trim());
                    		// Y is reversed. For example, with dataSize 512, a file y of 0 is
                    		// stored at row 511.
                    		cursor.y = dataSize - 1 - Integer.parseInt(stCPV.nextToken().trim());
                    		int pixel = Integer.parseInt(stCPV.nextToken().trim());
                    		storePixel (cursor, pixel);
                    	}
                    	continue;
                    }

                    continue;
                }


                // search for start of data, looking for "[CDAT0]"
                if (!hasText(s)) // skip blank lines
                    continue;

                StringTokenizer stFields = new StringTokenizer (s, "=");
                int tokens = stFields.countTokens();

                // Only the first two '='-separated fields are used; any further ones are ignored.
                if (tokens >= 2) {

                    // parse lines with fields
                    String key = stFields.nextToken().trim();
                    String mValue = stFields.nextToken().trim();

                    String prefix = "Molecular Metrology ";
                    if (key.equals ("cmline0"))
                        creationDate = new String (mValue);

                    else if (key.equals ("realtime"))
                        countingTime = new String (mValue);

                    else if (key.equals ("mpafmt")) {		// MPA format
                        if (mValue.equals ("csv")) {
                        	csvFormat = true;
                        	fileType = prefix + "CSV File";
                        }
                        else if (mValue.equals ("asc")) {
                        	asciiFormat = true;
                        	fileType = prefix + "Ascii File";
                        }
                        else if (mValue.equals ("dat")) {
                        	binaryFormat = true;
                        	fileType = prefix + "Binary Data File";
                        }
                        else {
                            lastError = "Unknown MPA format: " + mValue;
                            return false;
                        }
                    }
                }

                // look for section tags-watch for section with data
                else if (s.substring (0, 1).equals ("[")) {
                    String section = s.substring (1, 6);  // section name, e.g. CDAT0 or DATA0
                    if (section.equals ("CDAT0")) {
                    	dataSectionStarted = true;		// text data begins
                    	// The ASC and CSV cursor setup below uses dataSize, so [DATA0] must come
                    	// before [CDAT0].
                    	allocateData ();

                    	// ASC values fill the rows starting with the last row
                    	if (asciiFormat) {
                        	cursor.y = dataSize - 1;
                        	cursor.x = -1;
                    	}

                    	// for CSV format, end of header may be end-of-file
                    	// so any excess zeroes may be missed
                    	// so put a safety net of zeroes now
                    	else if (csvFormat) {
                        	// The full dataSize x dataSize grid is pre-filled with zeroes, so
                        	// pixels that no CSV record names read as zero.
                        	cursor.x = 0;
                    		while (cursor.x < dataSize) {
                            	cursor.y = 0;
                    			while (cursor.y < dataSize) {
                    				addPoint (cursor, 0);
                            		++cursor.y;
                            	}
                            	++cursor.x;
                            }
                    	}

                    }
                    else if (section.equals ("DATA0")) {
                        // 93 is the character code of ']'. For "[DATA0 256]", the size text is
                        // substring(7, j), which is "256". Without a ']', j is -1 and the
                        // substring throws.
                        int j = s.indexOf (93);      // bracket after length
                        int value = Integer.parseInt (s.substring (7, j).trim());
                        if (!checkDataCount (value))	// check bounds
                            return false;

                        height = value;
                        width = value;
                        dataSize = value;

                        // This uses integer division, so a width of 513 gives a center of 256.
                        centerX = width/2;
                        centerY = width/2;
                        // For binary data, header parsing ends here; readHeader then stops reading
                        // chunks.
                        if (binaryFormat)
                        	return true;
                    }
                }
            }
            catch (IndexOutOfBoundsException e) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }
            catch (NumberFormatException e) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }
        }


        return true;
    }

    private void storePixel (Point p, int value) {
        // calculate percent of file read
        if (p.x == 0 && (p.y % 50) == 0)
            reportProgress (5 + (this.lineWidth-5)*(width-p.y)/width);
        addPoint (p, value);
        return;
    }

    @Override
	int mapInt (byte [] buf, int k) {

        return readPixel (buf, k);

    }

    @Override
	public boolean checkFileSize() {
        // The size is taken from the [DATA0] tag, so the file length is not checked here.
        return true;
    }

    @Override
	public String formatInfoFile() {
        return "ds_fm_molmet.html";
    }

    @Override
	protected void finalize() {
        cursor = null;
        cleanup();
    }

}

/*
 * Reads Ditabis image plate files whose header is plain text. readHeader first labels the data
 * channel from the file extension, then reads the header in 2048-byte pages. It splits each page
 * into KEY=VALUE lines that fill the image size, byte size, creation date, pixel size and an info
 * text kept in appendedInfo. readBinary then passes its stream to readImages, and mapInt returns
 * each pixel unchanged from readPixel. readHeader must run before readBinary, because the pixel
 * read depends on the width, height and byte size it sets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class SqDitabis extends ImageFileReader {
    @Override
    public boolean readBinary(DataInputStream stream) {
        boolean result = readImages(stream);
        if (!result) return false;

        return true;
    }

    @Override
    public boolean readOverflow(DataInputStream stream) {
        return true;
    }

    @Override
    protected final boolean checkHeader() {
        // No signature is checked, so any file is accepted here; a bad file is rejected only when
        // readHeader fails.
        return true;
    }

//  And read its header
    @Override
    protected final boolean readHeader(DataInputStream stream) {
        String ext = null;
        // appendedInfo is rebuilt on every header read; an unknown or missing extension leaves it
        // empty before header lines are appended.
        appendedInfo = "";

        if ((ext = DataExporter.fileExtension(fileName)) != null) {
            ext = ext.toLowerCase();
            String txt = "Image Data";
            if (ext.equals("ipl")) {
                appendedInfo = txt + " First Channel\n";
            } else if (ext.equals("iph")) {
                appendedInfo = txt + " Second Channel\n";
            } else if (ext.equals("ipr")) {
                appendedInfo = "Reflected Light Data\n";
            } else if (ext.equals("ipc")) {
                appendedInfo = txt + ", Both Channels Combined\n";
            }
        }

        byte[] bArray = new byte[2048];
        boolean error = false;
        // headerLength and npg grow together when a HEADER field announces a header longer than
        // one page.
        int headerLength = 2048;
        int npg = 1;    // Number of header pages
        // npg is re-read on each pass, so raising it inside the loop makes the loop read further
        // pages.
        for (int i = 0; i < npg; i++) {
            String s = null;
            try {	// Read the Header into a String
                // readFully needs the whole 2048-byte page; a file that ends sooner throws, and
                // the header is reported as unreadable.
                stream.readFully(bArray);
            } catch (IOException e) {
                error = true;
            }
            if (!error) {
                try {
                    s = new String(bArray, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    error = true;
                }
            }

            if(!error) {
// Parse header for information
                StringTokenizer st = new StringTokenizer(s, "\n");
                String s2;
                // Lines are split on newlines only, so a carriage return stays on the line, and
                // the trim() calls below strip it from field names and values.
                while (st.hasMoreTokens() && (s2 = st.nextToken()) != null) {
// See if this line is a comment line, if so, record it

                    if (s2.length() >= 8 && s2.substring(0,7).equals("COMMENT") )
                        appendedInfo = appendedInfo + "\n" + s2.substring(7);

// See if this line contains a field, if so see get its value
                    StringTokenizer st2 = new StringTokenizer(s2, "=");
                    // Only the first two '='-separated tokens are used, so 'A=B=C' gives field A
                    // with value B; a line without '=' is skipped once any COMMENT text has been
                    // recorded.
                    int nTokens2 = st2.countTokens();
                    if (nTokens2 < 2) continue;

                    String fn = st2.nextToken().trim();
                    String fs = st2.nextToken().trim();

                    try {
                        if (fn.equals("CREATED"))
                            creationDate = fs;
                        else if (fn.equals("HEADER")) {
                            // An empty or non-numeric value throws NumberFormatException, which
                            // marks the whole header as corrupt.
                            int dx = Integer.parseInt(fs.trim());

// A header longer than the current page needs further pages to be read
                            if (dx > headerLength) {
                                // Ceiling division: HEADER = 5000 gives npg = (5000 + 2047) / 2048
                                // = 3, so two more pages are read after the first.
                                npg = (dx + bArray.length - 1) / bArray.length;
                                headerLength = dx;
                            }
                        } else if (fn.equals("YPIXEL"))
                            height = Integer.parseInt(fs.trim());
                        else if (fn.equals("XPIXEL"))
                            width = Integer.parseInt(fs.trim());
                        else if (fn.equals("BYTE PER PIXEL"))
                            dataFormat.setByteSize(Integer.parseInt(fs.trim()));
                        else if (fn.equals("XRESOLUTION") || fn.equals("YRESOLUTION")) {

// Only the number before the first space is the resolution value
                            String[] res = fs.split(" ");
                            // Both resolution fields write detPixel, so whichever comes later in
                            // the header wins; a value of '100 um' gives 100.0.
                            detPixel = Double.parseDouble(res[0]);
                            if(fn.equals("XRESOLUTION"))
                                appendInfoText("X-Resolution", fs);
                            else if(fn.equals("YRESOLUTION"))
                                appendInfoText("Y-Resolution", fs);

                        } else if (fn.equals("MAGNIFICATION"))
                            appendInfoText("Magnification", fs);
                        else if (fn.equals("FORMAT"))
                            appendInfoText("Format", fs);
                        else if (fn.equals("LASER"))
                            appendInfoText("Laser", fs);
                        else if (fn.equals("GAIN"))
                            appendInfoText("Gain", fs);

                    } catch(IndexOutOfBoundsException e) {
// Got an error TRYing to parse header
                        error = true;
                        break;
                    } catch (NumberFormatException e) {
// Probably got an error parsing a number
                        error = true;
                        break;
                    }
                } // while we still have tokens
            } // if we have no error
            if (error) {
                break;
            }

            // A page is accepted only once creationDate is non-null, so a header without a CREATED
            // field is reported as corrupt.
            if(creationDate == null) {
                error = true;
                break;
            } // if info is not found in string
        } // for too many pages

        if (error) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        fileType = "Ditabis Image Plate";
        compression = "None";
        return true;
    }

    private void appendInfoText(String prefix, String value) {
        // Each entry is written as 'Prefix =  value', with two spaces after the equals sign and a
        // trailing newline.
        this.appendedInfo = this.appendedInfo.concat(prefix + " =  " + value + "\n");
    }

    @Override
    int mapInt(byte[] buffer, int pos) {
        // No sign extension or remapping is applied; the value from readPixel is returned
        // unchanged.
        return readPixel(buffer, pos);
    }

// File length check always succeeds
    @Override
    public boolean checkFileSize() {return true;}

    @Override
    public String formatInfoFile() {
        return "ds_fm_ditabis.html";
    }

    @Override
    protected void finalize() {
        // Releases the reader's resources through cleanup when the object is garbage collected.
        cleanup();
    }
}

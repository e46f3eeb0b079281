/*
 * Reads Oxford Diffraction Crysalis images: a 256-byte text header, five binary header sections
 * and padding, then one byte per pixel followed by tables of 2-byte and 4-byte overflow values.
 * checkHeader only tests for "OD" at the start. readHeader parses the text lines in fixed order
 * and then reads the binary sections, filling the size, overflow counts and section lengths in the
 * fields. readBinary then relies on those fields to size its reads and to decode the differential
 * pixel stream.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
*  Import an Oxford Diffraction "Crysalis" format image file
*/
public class SqCrysalis extends ImageFileReader {

    //Compression factors
    private int compressionType = 0;
    /**
     * Number of 2-byte overflow values stored after the pixel bytes, from the OI field.
     */
    private int twoByteOverflowCount = 0;
    /**
     * Number of 4-byte overflow values stored after the 2-byte table, from the OL field.
     */
    private int fourByteOverflowCount = 0;

    //Packing info
    private int pixelCountX = 0;
    /**
     * Header length from the fourth text line; the 256 text bytes, the five sections and the
     * padding must add up to it.
     */
    private int byteCountA = 0;
    private int byteCountB = 0;
    private int byteCountC = 0;
    private int byteCountD = 0;
    private int byteCountE = 0;
    /**
     * Bytes between the last binary section and the pixel data, skipped so the stream lands on the
     * first pixel byte.
     */
    private int paddingByteCount = 0;

    /**
     * Read the binary data into the existing pixel array.
     */
    @Override
    public boolean readBinary(DataInputStream f) {
        // Placeholder one-byte tables keep the array references non-null when no overflow values
        // exist.
        byte[] bytes;
        byte[] bytes2byte = new byte[1];
        byte[] bytes4byte = new byte[1];
        Point pt;
        int mode = 0;

        allocateData();
        clearBorder();

        dataFormat.setByteSize(1);
        // One byte per pixel, so the pixel block is width × height bytes before the overflow
        // tables.
        int byteSize = width * height;

        if (byteSize <= 0) {
            return false;
        }

        bytes = new byte[byteSize];

        //Diff values betwen 0x7f (127) and 0xfe - 0xfd
        int i = 0;
        int byteOffset = 0;
        int longOffset = 0;
        pt = new Point();
        pt.x = offsetX;
        pt.y = offsetY;

        long current = 0;
        long d = 0;
        int checkPointFreq = 0;

        try {
            f.readFully(bytes);
            if (twoByteOverflowCount > 0) {
                bytes2byte = new byte[2 * twoByteOverflowCount];
                f.readFully(bytes2byte);
            }
            if (fourByteOverflowCount > 0) {
                bytes4byte = new byte[4 * fourByteOverflowCount];
                f.readFully(bytes4byte);
            }

            int twoByteOffset = 0;
            int fourByteOffset = 0;

            BinaryReader d16 = new BinaryReader();
            d16.setByteSize(2);
            BinaryReader d32 = new BinaryReader();
            d32.setByteSize(4);

            current = 0;
            // Progress steps across the progress line width, raised to 1 below so small images
            // avoid division by zero.
            checkPointFreq = byteSize / (lineWidth - 5);
            mode = 0;
            // Mode 1 means only 2-byte overflows, 2 only 4-byte overflows and 3 both; mode 0
            // decodes every byte as a plain delta.
            if (twoByteOverflowCount > 0) {
                mode++;
            }
            if (fourByteOverflowCount > 0) {
                mode += 2;
            }
            if (checkPointFreq <= 0) {
                checkPointFreq = 1;
            }

            while (byteSize > 0) {
                if (pt.x >= endX) {
                    pt.y++;
                    pt.x = offsetX;
                }//if pt.x>=endX

                if (i % 10000 == 0) {
                    reportProgress(5 + (int) (i / checkPointFreq));
                }

                // Each byte is unsigned 0–255, biased by 127, so with the previous value 1000 the
                // byte 0x85 (133) gives 1000 + 133 - 127 = 1006.
                d = (long) (bytes[i++] & 0xff);

                switch (mode) {
                    case 1:
                        // 0xFE is the escape for the next 2-byte table entry, which is added to
                        // the previous value instead of the biased byte; table entry 300 after
                        // 1000 gives 1300.
                        if (d == 0xfe) {
                            if (twoByteOffset < twoByteOverflowCount) {
                                d = current
                                        + (long) BinaryReader.readShort(bytes2byte,
                                                byteOffset, 2);
                                byteOffset += 2;
                                twoByteOffset++;
                            }
                        } else {
                            d = current + d - 127;
                        }
                        break;

                    case 2:
                        // 0xFF is the escape for the next 4-byte table entry, added to the
                        // previous value.
                        if (d == 0xff) {
                            if (fourByteOffset < fourByteOverflowCount) {
                                d = current
                                        + (long) d32.readInt(bytes4byte,
                                                longOffset, 4);
                                longOffset += 4;
                                fourByteOffset++;
                            }
                        } else {
                            d = current + d - 127;
                        }
                        break;

                    case 3:
                        if (d == 0xff) {
                            d = current
                                    + (long) d32.readInt(bytes4byte,
                                            longOffset, 4);
                            longOffset += 4;
                        } else if (d == 0xfe) {
                            d = current
                                    + (long) BinaryReader.readShort(bytes2byte,
                                            byteOffset, 2);
                            byteOffset += 2;
                        } else {
                            d = current + d - 127;
                        }
                        break;

                    case 0:
                        d = current + d - 127;
                        break;
                    default:
                        return false;
                }//switch (mode)

                // The decoded value becomes the base for the next pixel's delta.
                current = d;
                byteSize--;

                // Values go in as long when 4-byte overflows exist; otherwise they are narrowed to
                // int first.
                if (fourByteOverflowCount > 0) {
                    addPoint(pt, d);
                } else {
                    addPoint(pt, (int) d);
                }
                pt.x++;
            }//while(byteSize > 0)

            return true;

        } catch (IOException e) {
            return false;
        } catch (ArrayIndexOutOfBoundsException e1) {
            return false;
        }
    }

    /**
     * The overflow tables are read together with the pixel bytes in readBinary.
     */
    @Override
    public boolean readOverflow(DataInputStream f) {
        /** Handled by readBinary
         */
        return true;
    }

    /**
     * Needs at least 512 bytes available and "OD" as the first two characters; read or index
     * exceptions just yield false.
     */
    @Override
    protected final boolean checkHeader() {
        InputStream fv = null;
        DataInputStream f = null;
        byte[] data;
        String lineStr = "";
        boolean crysalisFile = false;
        try {
            fv = new FileInputStream(fileName);
            if (fv.available() >= 512) {
                f = new DataInputStream(fv);
                data = new byte[512];
                f.readFully(data);
                lineStr = new String(data, "UTF8");
                if (lineStr.substring(0, 2).equals("OD")) {
                    crysalisFile = true;
                }
            }//header ok
        } catch (IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
        }

        try {
            if (fv != null) {
                fv.close();
            }
            if (f != null) {
                f.close();
            }
        } catch (IOException e) {
        }

        return crysalisFile;
    }

    /**
     * Splits the 256-byte header into newline-separated lines and reads them in fixed order:
     * format, compression, sizes and overflow counts, section lengths, one skipped line, and the
     * time. Missing or malformed numbers fail with a corrupt-header message. Then it reads the
     * five binary sections and padding and picks binning, detector model, pixel size and
     * wavelength from fixed offsets in them.
     */
    @Override
    protected final boolean readHeader(DataInputStream f) {
        byte[] data;
        String lineStr;
        byte[] dataA;
        byte[] dataB;
        byte[] dataC;
        byte[] dataD;
        byte[] dataE;

        appendedInfo = "";
        data = new byte[256];

        try {
            f.readFully(data);
        } catch (IOException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        try {
            lineStr = new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        try {
            StringTokenizer s = new StringTokenizer(lineStr, "\n");
            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
                if (!lineStr.substring(0, 2).equals("OD")) {
                    lastError = "Error reading file header, possibly corrupted";
                    return false;
                }
                fileType = new String("Oxford Diffraction Crysalis "
                        + lineStr.substring(2));
            }

            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
                if (!lineStr.substring(0, 11).equals("COMPRESSION")) {
                    lastError = "Error reading file header, possibly corrupted";
                    return false;
                }
                // Characters 12–13 must read "TY" for the digit after them to be the compression
                // type; only 0 and 1 are accepted, and a line without "TY" means no compression.
                if (lineStr.substring(12, 14).equals("TY")) {
                    compressionType =
                            Integer.parseInt(lineStr.substring(14, 15));
                    if (compressionType == 0) {
                        compression = "None";
                    } else if (compressionType == 1) {
                        compression = "Differential Compression";
                    } else {
                        return false;
                    }
                } else {
                    compressionType = 0;
                    compression = "None";
                }
            }
            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
                // Each value runs from three characters after its key, past the two letters and
                // one separator, to the next key, so a line such as "NX=1024 NY=1024 OI=5 OL=0"
                // gives 1024, 1024, 5 and 0.
                final int ny_pos = lineStr.indexOf("NY");
                final int oi_pos = lineStr.indexOf("OI");
                final int ol_pos = lineStr.indexOf("OL");
                (width) = Integer.parseInt(lineStr.substring(3, ny_pos)
                        .trim());
                (height) = Integer.parseInt(
                        lineStr.substring(ny_pos + 3, oi_pos).trim()
                );
                String overflowPoints2 =
                        lineStr.substring(oi_pos + 3, ol_pos).trim();
                twoByteOverflowCount = Integer.parseInt(overflowPoints2);
                String overflowPoints4 =
                        lineStr.substring(ol_pos + 3).trim();
                fourByteOverflowCount = Integer.parseInt(overflowPoints4);
                if (!checkDataCount(height) || !checkDataCount(width)) {
                    return false;
                }
                // The overflow counts must be non-negative and together no more than the pixel
                // count; the sum is taken in long so it cannot overflow.
                if ((twoByteOverflowCount < 0) || (fourByteOverflowCount < 0)
                        || ((long) twoByteOverflowCount + (long) fourByteOverflowCount
                        > (long) width * (long) height)) {
                    return false;
                }
                if ((twoByteOverflowCount != 0) || (fourByteOverflowCount != 0)) {
                    overflowCount = twoByteOverflowCount + fourByteOverflowCount;
                    overflowNote =
                            overflowPoints2 + " 2-byte overflow points and "
                            + overflowPoints4 + " 4-byte overflow points";
                }
            }
            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
                int ng_pos = lineStr.indexOf("NG");
                int ns_pos = lineStr.indexOf("NS");
                int nk_pos = lineStr.indexOf("NK");
                // NS appears twice on this line, so the second one and NH are searched only from
                // the NK position onward.
                int ns2_pos = nk_pos + lineStr.substring(nk_pos).indexOf("NS");
                int nh_pos = nk_pos + lineStr.substring(nk_pos).indexOf("NH");
                pixelCountX = Integer.parseInt(lineStr.substring(8, ng_pos).trim());
                byteCountA = Integer.parseInt(lineStr.substring(ng_pos + 3, ns_pos).trim());
                byteCountB = Integer.parseInt(lineStr.substring(ns_pos + 3, nk_pos).trim());
                byteCountC = Integer.parseInt(lineStr.substring(nk_pos + 3, ns2_pos).trim());
                byteCountD = Integer.parseInt(lineStr.substring(ns2_pos + 3, nh_pos).trim());
                byteCountE = Integer.parseInt(lineStr.substring(nh_pos + 3).trim());

                if ((pixelCountX <= 0) || (byteCountA <= 0) || (byteCountB <= 0)
                        || (byteCountC < 0) || (byteCountD < 0) || (byteCountE < 0)) {
                    return false;
                }

                //Total number of bytes in all arrays
                long checkingBytes = (long) byteCountA + byteCountB + byteCountC + byteCountE + byteCountD + 256;

                if (checkingBytes > pixelCountX) {
                    return false;
                }

                paddingByteCount = (int) (pixelCountX - (checkingBytes));

                if (paddingByteCount < 0) {
                    return false;
                }
            }

            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
            }

            // The sixth line must exist; it holds the creation time when it begins with "TIME".
            if (s.hasMoreTokens()) {
                lineStr = s.nextToken().trim();
                if (lineStr.substring(0, 4).equals("TIME")) {
                    creationDate = (lineStr.substring(5)).trim();
                }
            } else {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }
        } catch (IndexOutOfBoundsException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        } catch (NumberFormatException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        dataA = new byte[byteCountA];
        dataB = new byte[byteCountB];
        dataC = new byte[byteCountC];
        dataD = new byte[byteCountD];
        dataE = new byte[byteCountE];

        try {
            f.readFully(dataA);
            f.readFully(dataB);
            f.readFully(dataC);
            f.readFully(dataD);
            f.readFully(dataE);
            if (paddingByteCount > 0) {
                f.readFully(new byte[paddingByteCount]);
            }

            // The two binning factors are read with the current data format from offsets 0 and 2
            // of the first section.
            Integer bx = (dataFormat.readValue(dataA, 0));
            Integer by = (dataFormat.readValue(dataA, 2));
            appendInfo("Binning = ", bx.toString() + " x "
                    + by.toString());

            // The detector model code is an unsigned int 564 - 16 = 548 bytes into the second
            // section; unknown codes get a generic label.
            switch ((int) (BinaryReader.readUnsignedInt(dataB, 564 - 16))) {
                case 0:
                    detectorType = "Sapphire/KM4CCD (1x1: 0.06mm, "
                            + "2x2: 0.12mm)";
                    break;
                case 1:
                    detectorType = "Sapphire2-Kodak (1x1: 0.06mm, "
                            + "2x2: 0.12mm)";
                    break;
                case 2:
                    detectorType = "Sapphire3-Kodak (1x1: 0.03mm, "
                            + "2x2: 0.06mm, 4x4: 0.12mm)";
                    break;
                case 3:
                    detectorType = "Onyx-Kodak (1x1: 0.06mm, "
                            + "2x2: 0.12mm, 4x4: 0.24mm)";
                    break;
                default:
                    detectorType = "Oxford Instruments, Unknown Model";
            }

            // Pixel size is a double at offset 568 in the second section, multiplied by 1000 when
            // stored.
            detPixel = 1000.0 * BinaryReader.readDouble(dataB, 568);

            lambda = BinaryReader.readDouble(dataC, 568);

        } catch (IOException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }
        return true;
    }

    /**
     * Appends an info item with the given prefix to the existing
     * appendedInfo string.
     */
    @Override
    protected final void appendInfo(String prefix, String item) {
        appendedInfo = appendIfPresent(appendedInfo, prefix, item, "\n");
    }

    /**
     * Pixels are already decoded in readBinary, so this only forwards to readPixel.
     */
    @Override
    int mapInt(byte[] bytes, int offset32) {
        return readPixel(bytes,offset32);
    }

    /**
     * No separate file-size check is made, since the pixel block length follows from the header
     * dimensions.
     */
    @Override
    public boolean checkFileSize() {
        return true;
    }

    /**
     * Names the help page shown for this format.
     */
    @Override
    public String formatInfoFile() {
        return "ds_fm_crysalis.html";
    }
    
    /**
     * Releases reader resources through the shared cleanup when the object is collected.
     */
    @Override
    protected void finalize() {
        super.cleanup();
    }

}

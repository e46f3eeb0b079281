/*
 * Reads CBF diffraction images whose sections use byte-offset packing, with the whole file loaded
 * into memory or into a temporary byte source. checkHeader and readHeader each read the first text
 * line through failCorrupt and accept only lines starting with "###CBF" or "#####CBF". readHeader
 * then scans every line for binary-section markers, parses each section's header with
 * parseSectionHeader, and decodes pixels with readBinaryImage for the requested frame, or for
 * every frame when frames are summed. The fields currentOffset, byteOffsetMode, binaryDataStart
 * and binaryByteCount are shared state: the header parsing sets them and the later decoding reads
 * them.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
*  Import an "Crystallographic Binary Format (CBF)" file
*
*/
public class SqCBF extends ImageFileReader {

    /**
     * Byte position of the next line to read; failCorrupt advances it past each line terminator,
     * and parseSectionHeader resets it to a section start.
     */
    private int currentOffset = 0;
    /**
     * Index of the CR or LF byte that ended the last line found by failCorrupt.
     */
    private int lineEnd = 0;

    /**
     * Set to 1 when a section declares x-CBF_BYTE_OFFSET conversion; readHeader only decodes data
     * when it is 1, and it is not reset between sections.
     */
    private int byteOffsetMode = 0;
    /**
     * Offset of the first packed data byte, one past the 0xD5 byte found after the padding header
     * line.
     */
    private int binaryDataStart = 0;
    /**
     * Packed byte count from the X-Binary-Size line; -1 until one is parsed, and readBinaryImage
     * refuses a count of zero or less.
     */
    private int binaryByteCount = -1;

    /**
     * Nothing is read here; pixel data is decoded inside readHeader through readBinaryImage.
     */
    @Override
    public boolean readBinary(DataInputStream f) {
        return true;
    }

    /**
     * Decodes byte-offset packed pixels starting at ptr, filling the image row by row from
     * (offsetX, offsetY). Each value is the previous value plus a delta, so 05 then 80 2C 01 gives
     * 5 and then 5 + 300 = 305. Returns false on a missing byte count, seek failure, read errors,
     * or when data runs past the last row.
     */
    private boolean readBinaryImage(BinaryReader2 f, int ptr) {
        Point pt;
        int value;
        int diffValue;
        byte[] data;

        allocateData();
        clearBorder();

        pt = new Point();
        pt.x = offsetX;
        pt.y = offsetY;

        // The loop length comes from the header's byte count, so a section without X-Binary-Size
        // cannot be decoded.
        if (binaryByteCount <= 0) {
            return false;
        }
        int byteSize = binaryByteCount;

        int dataOffset = 0;
        value = 0;
        try {
            f.seek(ptr);
        } catch (IOException e1) {
            return false;
        }

        // Divides the packed byte count into progress steps across the progress line width, used
        // to scale the reported percentage below.
        int checkPointFreq = (int) (binaryByteCount / (lineWidth - 5));

        try {
            while (byteSize > 0) {
                if (dataOffset % 10000 == 0) {
                    reportProgress(5 + (int) (dataOffset / checkPointFreq));
                }
                // Wraps to the next row at endX; reaching endY with bytes still left means the
                // header dimensions and byte count disagree.
                if (pt.x >= endX) {
                    pt.y++;
                    pt.x = offsetX;
                    if (pt.y >= endY) {
                        return failRead(f, "File smaller than expected");
                    }
                }

                // One signed byte holds the delta for most pixels; the byte 0x80 (-128) is an
                // escape meaning a wider delta follows.
                data = f.readBytes(1);
                diffValue = data[0];
                dataOffset++;
                byteSize--;

                if (diffValue == -128) {
                    // Assembles a little-endian 16-bit value from the next two bytes, so 2C 01
                    // gives 0x012C = 300.
                    data = f.readBytes(2);
                    diffValue = (int) (data[0] & 0xff)
                            | ((int) (data[1] & 0xff)) << 8;
                    if ((data[1] & 0x100) != 0) {
                        diffValue |= 0xffff0000;
                    }

                    dataOffset += 2;
                    byteSize -= 2;

                    // When the 16-bit field equals -32768, four more bytes are read as a
                    // little-endian 32-bit delta.
                    if (diffValue == -32768) {
                        data = f.readBytes(4);
                        diffValue = (int) ((int) (data[0] & 0xff)
                                | ((int) (data[1] & 0xff)) << 8
                                | ((int) (data[2] & 0xff)) << 16
                                | ((int) (data[3] & 0xff)) << 24);

                        dataOffset += 4;
                        byteSize -= 4;

                        value += diffValue;
                    } else {
                        value += diffValue;
                    }

                } else {
                    value += diffValue;
                }
                // With the format's signed flag set, a negative running value is stored as its
                // magnitude; the running total itself is replaced too.
                if (value < 0 && dataFormat.signed) {
                    value = -value;
                }
                addPoint(pt, (float) value);
                pt.x++;
            }//while byteSize>0

        } catch (EOFException e1) {
            return failRead(f, "File smaller than expected");
        } catch (IOException e1) {
            return failRead(f, "Cannot read binary data, possibly corrupted");
        } catch (ArrayIndexOutOfBoundsException e1) {
            return failRead(f, "Cannot read binary data, possibly corrupted");
        }
        return true;
    }

    /**
     * Overflow values are carried inline in the packed stream, so there is nothing separate to
     * read.
     */
    @Override
    public boolean readOverflow(DataInputStream f) {
        return true;
    }

    /**
     * Despite its name, reads the next text line: it scans from currentOffset + 1 to the first CR
     * or LF, returns the bytes from currentOffset up to that terminator decoded as UTF-8 and
     * trimmed, and moves currentOffset one past the terminator. For "AB\r\nCD\r\n" from offset 0
     * it returns "AB" and stops at 3; the next call reads "\nCD", trimmed to "CD", and stops at 7.
     * Returns null at the end of the data, or when no terminator appears within 512 bytes.
     */
    private String failCorrupt(BinaryReader2 f) {
        lineEnd = currentOffset;
        byte c;
        try {
            f.seek(currentOffset + 1);
            for (int i = currentOffset + 1; ; i++) {
                // Hitting the end of available data before a terminator means a final unterminated
                // line, which is dropped by returning null.
                if (i >= availableBytes) {
                    return null;
                }
                if (i > currentOffset + 512) {
                    return null;
                }
                c = f.readByte();
                if (c == 13 || c == 10) {
                    lineEnd = i;
                    break;
                }
            }
            int dataLength = lineEnd - currentOffset;
            if (dataLength < 0) {
                return null;
            }
            if (dataLength > 512) {
                dataLength = 512;
            }

            // Because the scan is limited to 512 bytes, this leaves the line start at
            // currentOffset, so the returned text includes the byte at currentOffset.
            currentOffset = lineEnd - (int) dataLength;

            byte[] line = new byte[dataLength];
            f.seek(currentOffset);
            for (int j = 0; j < dataLength; j++) {
                line[j] = f.readByte();
            }
            String lineStr;
            // Resuming one past the terminator means the LF of a CRLF pair begins the next line;
            // trim removes it.
            currentOffset = lineEnd + 1;
            try {
                lineStr = new String(line, "UTF8");
                return lineStr.trim();
            } catch (UnsupportedEncodingException e) {
                lastError = "Could not open file";
                return null;
            }
        }// try
        catch (IOException e) {
            lastError = "Could not open file";
            return null;
        }
    }

    /**
     * Only the first 512 bytes are read, and files shorter than that are rejected; any I/O,
     * security or index exception simply yields false.
     */
    @Override
    protected final boolean checkHeader() {
        InputStream fv = null;
        DataInputStream f = null;
        BinaryReader2 r = null;
        String lineStr = "";
        byte[] data;
        boolean cbfFile = false;

        try {
            fv = new FileInputStream(fileName);
            if (fv.available() >= 512) {
                f = new DataInputStream(fv);
                data = new byte[512];
                f.readFully(data);
                r = new ByteArrayReader(data, 0);
                // The magic string sits on the first line, read from a reader over the 512-byte
                // sample.
                lineStr = failCorrupt(r);
                if (startsWith(lineStr, "#####CBF")) {
                    cbfFile = true;
                }
                if (startsWith(lineStr, "###CBF")) {
                    cbfFile = true;
                }
            }//f.available() >= 512
        } catch (IOException | SecurityException
                | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {
        }

        try {
            if (fv != null) {
                fv.close();
            }
            if (f != null) {
                f.close();
            }
            if (r != null) {
                r.close();
            }
        } catch (IOException e) {
        }

        return cbfFile;
    }

    /**
     * Loads the data, confirms the CBF magic, locates all binary sections, then parses each
     * section header in file order. Data is decoded only for frameIndex, or for every section when
     * sumFrames is set; in that case all sections must share one width and height. The listed
     * runtime exceptions come from malformed numbers or short header lines and end the read with
     * an error message.
     */
    @Override
    protected final boolean readHeader(DataInputStream f) {
        byte[] data;
        BinaryReader2 r;
        // The whole file is copied to a byte array only when free heap exceeds its size; otherwise
        // a temporary-file byte source is used, which keeps memory use bounded.
        if (Runtime.getRuntime().freeMemory() > availableBytes) {
            data = new byte[availableBytes];
            try {
                f.readFully(data);
            } catch (IOException e) {
                lastError = "Could not open file";
                return false;
            }
            closeStream();
            r = new ByteArrayReader(data, 0);
        } else {
            r = new TempFileByteSource(f, 0);
        }

        appendedInfo = "";
        String lineStr;

        currentOffset = 0;

        try {
            boolean cbfFile = false;
            lineStr = failCorrupt(r);
            if (startsWith(lineStr, "#####CBF")) {
                cbfFile = true;
            }
            if (startsWith(lineStr, "###CBF")) {
                cbfFile = true;
            }
            if (!cbfFile) {
                lastError = "Not a CBF file";
                r.close();
                return false;
            }
            // Skips the first three characters of the magic line, so "###CBF: VERSION" is shown as
            // "CBF: VERSION".
            fileType = new String("File format " + lineStr.substring(3));
            // Slots hold section offsets. Slot 0 defaults to offset 0 so a file with no section
            // marker is still parsed as one image. The array grows when more markers are found.
            int[] binStart = new int[50];

            imageCount = 0;
            binStart[0] = 0;

            // Find out how many binary section are in the file
            while ((lineStr = failCorrupt(r)) != null) {
                if (startsWith(lineStr,
                        "--CIF-BINARY-FORMAT-SECTION----")) {
                    // Pre-increment, so the first marker goes to slot 1. The stored offset is just
                    // past the closing marker line, where the next section's header starts.
                    if (imageCount + 1 >= binStart.length) {
                        binStart = Arrays.copyOf(binStart, binStart.length * 2);
                    }
                    binStart[++imageCount] = currentOffset;
                }
            }
            // A file without any section marker is still treated as holding one image starting at
            // offset 0.
            if (imageCount == 0) {
                imageCount++;
            }

            //Size of the previous slice
            int oldw = -1;
            int oldh = -1;

            // frameIndex is zero-based, so it must be below the section count.
            if (frameIndex >= imageCount) {
                lastError = "Image " + frameIndex + " not present";
                r.close();
                return false; //File does not contain the required slice
            }

            //Parse each section header, reading the binary data where required
            for (int i = 0; i < imageCount; i++) {

                // Sections not needed for display or summing are still parsed, so their headers
                // can be validated and sizes compared.
                boolean readData = ((sumFrames) || (i == frameIndex));
                try {
                    if (!parseSectionHeader(r, binStart[i], readData)) {
                        return false;
                    }
                } catch (IOException ioe) {
                    r.close();
                    return false;
                }
                if (!validateHeader()) {
                    r.close();
                    return false;
                }

                //Abort if the slice sizes are not equal
                if ((i != 0) && (sumFrames)) {
                    if ((oldw != width) || (oldh != height)) {
                        r.close();
                        return false;
                    }
                }
                oldw = width;
                oldh = height;

                if (readData) {
                    boolean readOK = false;
                    // Only byte-offset packing is decoded; any other conversion fails the whole
                    // read.
                    if (byteOffsetMode == 1) {
                        compression = "Byte offset packing";
                        readOK = readBinaryImage(r, binaryDataStart);
                    } else {
                        lastError = "Error reading file header, "
                                + "possibly corrupted";
                        readOK = false;
                    }
                    if (!readOK) {
                        r.close();
                        return false;
                    }
                }//if(readData)
                // Records how many frames have been added so far.
                if (sumFrames) {
                    summedFrame = i + 1;
                }
            }//int i=0;i<imageCount;i++
            r.close();
            return true;
        } catch (NullPointerException e) {
            lastError = "Could not open file";
            r.close();
            return false;
        } catch (NumberFormatException e) {
            lastError = "Could not open file";
            r.close();
            return false;
        } catch (StringIndexOutOfBoundsException e) {
            lastError = "Could not open file";
            r.close();
            return false;
        }

    }

    /**
     * Reads header lines from binStart, setting the image geometry, element format, calibration
     * values and info text. It returns true once the X-Binary-Size-Padding line is followed within
     * 30 bytes by a 0xD5 byte, and false when the lines run out, a dimension fails checkDataCount,
     * a 3D section is to be read or the element type is unknown.
     */
    private boolean parseSectionHeader(
            BinaryReader2 r,
            int binStart, boolean readData)
            throws IOException {
        String lineStr;
        r.seek(binStart);
        currentOffset = binStart;

        while (true) {
            lineStr = failCorrupt(r);
            if (lineStr == null) {
                lastError = "Error parsing file";
                return false;
            }
            lineStr = lineStr.trim();
            if (startsWith(lineStr, "# Pixel_size")) {
                // Cuts the value at the first 'm', which is the metre unit since the key has none;
                // "# Pixel_size 172e-6 m x 172e-6 m" gives 172e-6 m, stored as 172 after scaling
                // by a million.
                int idx = lineStr.indexOf("m");
                if (idx > 0) {
                    detPixel = 1000000.0 * Double.parseDouble(
                            (lineStr.substring(12, idx)).trim());
                }
            } else if (startsWith(lineStr, "# Detector:")) {
                detectorType = (lineStr.substring(11)).trim();
            } else if (startsWith(lineStr, "# Detector_Voffset")) {
                appendedInfo = appendedInfo.concat((
                        lineStr.substring(1)).trim() + "\n");
            } else if (startsWith(lineStr, "# Flux")) {
                appendedInfo = appendedInfo.concat((
                        lineStr.substring(1)).trim() + "\n");
            } else if (startsWith(lineStr, "# 20")) {
                // Any header line starting with "# 20" is taken as the creation date.
                creationDate = (lineStr.substring(1)).trim();
            } else if (startsWith(lineStr, "# Exposure_time")) {
                // Keeps the exposure text with its unit as written, not parsed as a number.
                countingTime = (lineStr.substring(15)).trim();
            } else if (startsWith(lineStr, "# N_excluded_pixels")) {
                // Skips two characters after the keyword before taking the count.
                appendedInfo = appendedInfo.concat("The "
                        + (lineStr.substring(
                                "# N_excluded_pixels".length() + 2)).trim()
                        + " bad pixels were NOT excluded\n");
            } else if (startsWith(lineStr, "# Wavelength")) {
                // Cuts the number at the first 'A', so "# Wavelength 1.0 A" gives 1.0.
                int idx = lineStr.indexOf("A");
                if (idx > 0) {
                    lambda = Double.parseDouble(
                            (lineStr.substring(12, idx)).trim());
                }
            } else if (startsWith(lineStr, "# Detector_distance")) {
                int idx = lineStr.indexOf("m");
                if (idx > 0) {
                    // The distance in metres is scaled by 100, so "# Detector_distance 0.25 m"
                    // gives 25.
                    cameraLength = 100.0 * Double.parseDouble(
                            (lineStr.substring(19, idx)).trim());
                }
            } else if (startsWith(lineStr, "# Beam_xy")) {
                // Reads x between "(" and "," and y between "," and ")", so "(1231.5, 1263.5)"
                // gives 1231.5 and 1263.5. Without a comma the second step starts at 0 and is
                // skipped.
                int idx0 = 1 + lineStr.indexOf("(");
                int idx1 = lineStr.indexOf(",");
                if ((idx0 > 0) && (idx1 > 0)) {
                    centerX = Double.parseDouble(
                            (lineStr.substring(idx0, idx1)).trim());
                }
                idx0 = idx1 + 1;
                idx1 = lineStr.indexOf(")");
                if ((idx0 > 0) && (idx1 > 0)) {
                    centerY = Double.parseDouble(
                            (lineStr.substring(idx0, idx1)).trim());
                }
            } else if (startsWith(lineStr,
                    "X-Binary-Size-Fastest-Dimension:")) {
                (width) = Integer.parseInt(lineStr.substring(32).trim());
                if (!checkDataCount(width)) {
                    return false;
                }
            } else if (startsWith(lineStr,
                    "X-Binary-Size-Second-Dimension:")) {
                (height) = Integer.parseInt(lineStr.substring(31).trim());
                if (!checkDataCount(height)) {
                    return false;
                }
            } else if (startsWith(lineStr,
                    "X-Binary-Size-Third-Dimension:")) {
                int imd = Integer.parseInt(lineStr.substring(30).trim());
                // A third dimension other than 1 is only rejected for sections whose data will be
                // read.
                if (readData && (imd != 1)) {
                    lastError = "3D arrays not currently supported";
                    return false;
                }
            } else if (startsWith(lineStr,
                    "conversions=\"x-CBF_BYTE_OFFSET\"")) {
                byteOffsetMode = 1;
            } else if (startsWith(lineStr,
                    "X-Binary-Element-Type:")) {
                lineStr = lineStr.substring(22).trim();
                // Each accepted element type sets both the byte size and the signed flag that
                // readBinaryImage checks.
                if (startsWith(lineStr, "\"signed 32-bit integer\"")) {
                    dataFormat.signed = false;
                    dataFormat.setByteSize(4);
                } else if (startsWith(lineStr,
                        "\"unsigned 32-bit integer\"")) {
                    dataFormat.setByteSize(4);
                    dataFormat.signed = true;
                } else if (startsWith(lineStr, "\"signed 16-bit integer\"")) {
                    dataFormat.signed = false;
                    dataFormat.setByteSize(2);
                } else if (startsWith(lineStr,
                        "\"unsigned 16-bit integer\"")) {
                    dataFormat.setByteSize(2);
                    dataFormat.signed = true;
                } else {
                    lastError = "Unsupported element type "
                            + lineStr;
                    return false;
                }
            } else if (startsWith(lineStr, "X-Binary-Size:")) {
                binaryByteCount = Integer.parseInt(lineStr.substring(14).trim());
            } else if (startsWith(lineStr, "X-Binary-Size-Padding")) {
                // Scans up to 30 bytes after the padding line for the 0xD5 byte; if none is found,
                // parsing continues with the next line.
                r.seek(currentOffset);
                for (int py = currentOffset; py < currentOffset + 30; py++) {
                    if ((r.readByte()&0xff) == 0xd5) {
                        binaryDataStart = py + 1;
                        return true;
                    }
                }
            } else if (startsWith(lineStr, "# CBF file")) {
                    createdBy = new String(lineStr.substring(1).trim());
            }
        }
    }

    /**
     * Null-safe prefix test; an empty prefix never matches, so a null or short line simply fails
     * every keyword check.
     */
    private static boolean startsWith(String s, String t) {
        if (s == null) {
            return false;
        }
        int n = t.length();
        if (n <= 0) {
            return false;
        }
        if (s.length() < n) {
            return false;
        }
        if (s.substring(0, n).equals(t)) {
            return true;
        }
        return false;
    }

    /**
     * Pixels are decoded during header reading, so this only forwards to readPixel.
     */
    @Override
    int mapInt(byte[] bytes, int offset32) {
        return readPixel(bytes, offset32);
    }

    /**
     * No size check is made against the header, since the packed length varies.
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
        return "ds_fm_cbf.html";
    }
    
    /**
     * Releases reader resources through the shared cleanup when the object is collected.
     */
    @Override
    protected void finalize() {
        super.cleanup();
    }
    
}

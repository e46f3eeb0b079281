/*
 * Reads binary detector images with one of two header layouts, a fixed 2400-byte plain header or a
 * 4096-byte extended header with keyword lines, and fills the inherited image metadata fields.
 * Each header reader detects byte order, checks the counts, works out overflowSize and sets
 * extraPadding from availableBytes. The extended path then loads the overflow table through
 * closeRandomAccess, and applyOverflow later decodes its 8-byte records into pixel values in data
 * and statData and then frees the table. headerRead makes a second header read clear the state
 * left by the first.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * abstract Class ImageFileReader2 extends class ImageFileReader.
 */
public abstract class ImageFileReader2 extends ImageFileReader {

    // Internal fields
    private int acquisitionSeconds = 0;
    /**
     * Header-declared record length; in the plain layout, any part of it beyond 2400 bytes is
     * skipped after the header.
     */
    private int pixelBytes = 0;
    /**
     * Raw overflow table, filled by closeRandomAccess and set to null once applyOverflow has used
     * it, so it can be applied only once per header read.
     */
    private byte[] overflowData = null;
    protected int overflowSize = 0;
    /**
     * Stays -1 unless the extended header's format word is 1, in which case it holds the validated
     * value 0 or 1.
     */
    private int spiralMode = -1;
    private int columnCount = 0;
    /**
     * Tells both header readers to call releaseData before parsing again, so values from an
     * earlier file do not carry over.
     */
    private boolean headerRead = false;

    /**
     * Method readBinary
     */
    @Override
    public boolean readBinary(DataInputStream strm) {

        return readImages(strm);

    }  // end readBinary

    /**
     * Method releaseData
     */
    private void releaseData() {

        acquisitionSeconds = 0;
        pixelBytes = 0;
        overflowData = null;
        overflowSize = 0;
        spiralMode = -1;
        columnCount = 0;

    }  // end releaseData

    /**
     * Method checkHeader
     *
     * @return (boolean)
     */
    @Override
    final protected boolean checkHeader() {

        return true;

    }  // end checkHeader

    /**
     * Method readPlainHeader
     *
     * @param strm
     * @return (boolean)
     */
    final protected boolean readPlainHeader(DataInputStream strm) {

        // A repeated read first resets the fields that the previous header set.
        if (headerRead == true) {

            releaseData();

        }

        headerRead = true;

        byte[] bytebuff = new byte[2400];
        try {

            strm.readFully(bytebuff);

        } catch (IOException e) {

            lastError = "Error reading file header, possibly corrupted";
            return false;

        }

        dataFormat.setByteSize(2);
        // Tries big-endian first; the dimensions read that way decide whether the bytes must be
        // reread as little-endian.
        dataFormat.bigEndian = true;

        width = readIntAt(bytebuff, 4, 0);
        height = readInt(bytebuff, 4);

        if (!validDimensions()) {

            // Only the little-endian retry also runs checkDataCount on each dimension.
            dataFormat.bigEndian = false;
            width = readIntAt(bytebuff, 4, 0);
            height = readInt(bytebuff, 4);
            if (!validDimensions()) {

                lastError = "Error reading file header, possibly corrupted";
                return false;

            }

            if (!checkDataCount(height)) {

                return false;

            }

            if (!checkDataCount(width)) {

                return false;

            }

        }  // end if 

        pixelBytes = readIntAt(bytebuff, 4, 8);
        overflowCount = readIntAt(bytebuff, 4, 16);
        columnCount = readInt(bytebuff, 4);

        // Both counts are capped at 10000 so that a corrupt header cannot lead to a huge
        // overflowSize.
        if (overflowCount < 0 || overflowCount > 10000 || columnCount < 0 || columnCount > 10000) {

            lastError = "Error reading file header, possibly corrupted";
            return false;

        }
        // For example, 3 columns with pixelBytes 4096 give an overflowSize of 12288 bytes.
        overflowSize = columnCount * pixelBytes;

        acquisitionSeconds = readIntAt(bytebuff, 4, 32);
        countingTime = new Integer(acquisitionSeconds).toString() + " sec";

        // Zero or negative header values leave the inherited detPixel and cameraLength unchanged.
        double temp = dataFormat.readFloat(bytebuff, 4, 60) * 1000.0;

        if (temp > 0.0) {

            detPixel = temp;
        }

        centerX = dataFormat.readFloat(bytebuff, 4, 68);
        centerY = dataFormat.readFloat(bytebuff, 4, 72);
        lambda = dataFormat.readFloat(bytebuff, 4, 76);

        temp = dataFormat.readFloat(bytebuff, 4, 80) / 10.0;
        if (temp > 0.0) {

            cameraLength = temp;
        }

        creationDate = readStringAt(bytebuff, 24, 100);
        // This 16-byte field is read but its result is not kept.
        readStringAt(bytebuff, 16, 124);

        // With pixelBytes 4096, 1696 bytes past the 2400-byte header are read and discarded; a
        // record of 2400 bytes or fewer skips nothing.
        int vaxLength = pixelBytes - 2400;
        if (vaxLength > 0) {

            byte[] temp2 = new byte[vaxLength];
            try {

                strm.readFully(temp2);

            } catch (IOException e) {

                lastError = "Error reading file header, possibly corrupted";
                return false;

            }

        } else {

            vaxLength = 0;

        }

        // Whatever the header, the skipped bytes and the overflow area do not account for is
        // counted as padding.
        extraPadding = availableBytes - overflowSize - 2400 - vaxLength;

        return true;

    }  // end readPlainHeader

    /**
     * Method readExtendedHeader
     *
     * @param stream
     * @return (boolean)
     */
    final protected boolean readExtendedHeader(DataInputStream stream) {

        if (headerRead == true) {
            releaseData();
        }

        headerRead = true;

        byte[] bytebuff = new byte[4096];
        try {

            stream.readFully(bytebuff);

        } catch (IOException e) {

            lastError = "Error reading file header, possibly corrupted";
            return false;

        }

        dataFormat.setByteSize(2);

        int byteOrder = readIntAt(bytebuff, 4, 0);

        // The first word must be the marker 1234 in one of the two byte orders; anything else
        // rejects the file.
        if (byteOrder == 1234) {

            dataFormat.bigEndian = true;

        } else {

            dataFormat.bigEndian = false;
            // Moves the read position back so that readInt reads the same marker word again as
            // little-endian.
            headerOffset -= 4;
            int temp = readInt(bytebuff, 4);

            if (temp != 1234) {

                lastError = "Error reading file header, possibly corrupted";
                return false;

            }

        }

        height = readInt(bytebuff, 4);

        if (!checkDataCount(height)) {

            return false;

        }

        // This layout stores only one dimension, so the image is treated as square.
        width = height;
        overflowCount = readInt(bytebuff, 4);

        if (overflowCount < 0) {

            lastError = "Error reading file header, possibly corrupted";
            return false;

        }

        // Rounds up to whole 64-byte blocks of eight records: 9 overflows give (long)(1.125 +
        // 0.875) = 2 blocks, or 128 bytes, 8 give 1 block, and 0 give none.
        long overflowBytes = (long) (overflowCount / 8.0 + 0.875) * 64;
        if (overflowBytes > availableBytes - 4096) {

            lastError = "Error reading file header, possibly corrupted";
            return false;

        }

        overflowSize = (int) overflowBytes;

        // Format word 1 is accepted with spiral mode 0 or 1, format word 2 is refused as a spiral
        // image, and any other value fails.
        switch (readInt(bytebuff, 4)) {

            case 1:

                spiralMode = readInt(bytebuff, 4);
                switch (spiralMode) {
                    case 0:

                    case 1:
                        break;
                    default:
                        lastError = "Error reading file header, possibly corrupted";
                        return false;
                }
                break;

            case 2:

                lastError = "Spiral images not currently supported";
                return false;

            default:

                lastError = "Error reading file header, possibly corrupted";
                return false;
        }

        // unused header field
        readInt(bytebuff, 4);

        detPixel = readInt(bytebuff, 4);
        // unused header field
        readInt(bytebuff, 4);

        // Stored as scaled integers: lambda in millionths and cameraLength in ten-thousandths.
        lambda = readInt(bytebuff, 4) / 1.0e6;
        cameraLength = readInt(bytebuff, 4) / 10000.0;

        appendedInfo = "";
        headerOffset = 128;
        String textLine;

        // Keyword lines of 64 characters follow until END OF HEADER
        while (headerOffset < 4032 && (textLine = readStringAt(bytebuff, 64, headerOffset)) != null) {

            // Columns 0 to 13 hold the key and the value starts at column 15; scanning stops at
            // offset 4032, at a null line or at END OF HEADER.
            String key = textLine.substring(0, 14).trim();
            String value = textLine.substring(15).trim();

            if (key.equals("DATE")) {

                creationDate = value;

            } else if (key.equals("RESOLUTION")) {

                appendedInfo += "Resolution = " + value;

            } else if (key.equals("CENTER")) {

                int iX = value.indexOf('X');
                int iY = value.indexOf('Y');
                // The X value is taken from after 'X' to just before 'Y'; a CENTER line without
                // both letters makes these substring calls throw.
                centerX = Float.parseFloat(value.substring(iX + 1, iY - 1).trim());
                centerY = Float.parseFloat(value.substring(iY + 1).trim());

            } else if (key.equals("TIME")) {

                countingTime = value;
                countingTime += " sec";

            } else if (key.equals("PROGRAM")) {

                createdBy = value;

            } else if (key.equals("DETECTOR")) {

                detectorType = value;

            } else if (key.equals("GENERATOR")) {

                appendedInfo += "Generator:  " + value;

            } else if (key.equals("END OF HEADER")) {

                break;

            }

        }

        // The overflow table follows the 4096-byte header, so it is read here before the pixel
        // data.
        if (!closeRandomAccess()) {

            return false;

        }  // end if
        extraPadding = availableBytes - overflowSize - 4096;

        return true;

    }  // end readExtendedHeader

    /**
     * Method closeRandomAccess
     *
     * @return (boolean)
     */
    final protected boolean closeRandomAccess() {

        // Reads exactly overflowSize bytes from the reader's own stream field, not from the stream
        // passed to the header method.
        if (overflowSize > 0) {

            overflowData = new byte[overflowSize];
            try {

                stream.readFully(overflowData);

            } catch (IOException e) {

                lastError = "Cannot read overflow data, possibly corrupted";
                return false;

            }

        } else {

            overflowData = null;

        }  // end if

        return true;
    }

    /**
     * Method applyOverflow
     *
     * @return (boolean)
     */
    public boolean applyOverflow() {

        int value, address, row, col;

        if (overflowCount <= 0) {

            return true;

        }

        Point dataPoint = new Point();
        for (int i = 0; i < overflowCount; i++) {

            try {

                // Each record takes 8 bytes, a linear pixel address and then its value; with width
                // 1000, address 2503 becomes row 2, column 503.
                address = readIntAt(overflowData, 4, i << 3);
                row = address / width;
                col = address - row * width;

                value = readIntAt(overflowData, 4, 4 + (i << 3));
                // Values are clamped at 250000 before being written to both the display data and
                // the statistics data.
                if (value > 250000) {

                    value = 250000;
                }
                dataPoint.setLocation(col, row);
                data.putPoint(dataPoint, value);
                statData.putPoint(dataPoint, value);
            } catch (IndexOutOfBoundsException e) {

                lastError = "Cannot read overflow data, possibly corrupted";
                // The table is dropped on failure as well, so a failed apply cannot be retried
                // without reading the header again.
                overflowData = null;
                return false;

            }

        } // end for

        overflowData = null;
        return true;

    }  // end applyOverflow

    /**
     * Method mapInt
     *
     * @param data
     * @param offset
     * @return (int)
     */
    @Override
    int mapInt(byte[] data, int offset) {

        return readPixel(data, offset);

    }  // end mapInt

    /**
     * Method checkFileSize
     *
     * @return (boolean)
     */
    @Override
    public boolean checkFileSize() {

        return true;

    }  //end checkFileSize

    /**
     * Method finalize
     */
    @Override
    protected void finalize() {

        cleanup();

    }  //  end finalize


}  // end class ImageFileReader2

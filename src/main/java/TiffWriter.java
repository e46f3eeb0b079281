import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

// Minimal big-endian TIFF writer for RGB images and 16-bit data grids.

public final class TiffWriter {

    /**
     * Writes an image as an 8-bit RGB TIFF with a very small
     * metadata block.  The streams are closed after a successful write.
     *
     * @param fo     FileOutputStream opened for writing
     * @param image  BufferedImage containing pixel data
     * @return true on success, false on any failure
     */
    public final boolean writeTiff(FileOutputStream fo,
                                    BufferedImage image) {
        // Returns false before any byte is written when the image or the stream is missing, so no
        // partial file results.
        if (image == null) return false;

        if (fo == null) return false;
        BufferedOutputStream bo = new BufferedOutputStream(fo);

        int imgW = image.getWidth();
        int imgH = image.getHeight();
        // A zero or negative dimension would give an empty strip and a bad IFD offset, so it is
        // rejected.
        if (imgW <= 0 || imgH <= 0) return false;

        int[]      imgData;

        // getRGB returns packed ARGB ints, one per pixel, row by row; the alpha byte is dropped
        // below.
        imgData = image.getRGB(0, 0, imgW, imgH, null, 0, imgW);

        String cmd;
        try {
            cmd = "4d4d002a"; // II=little endian, MM=moto
            writeHex(bo, cmd);

            // offset of the first IFD; the image data starts right
            // after this 8-byte header and the IFD follows it
            int imgStart = imgW * imgH * 3 + 8;
            // The IFD offset is 3 bytes per pixel plus the 8-byte header, e.g. a 10x10 image gives
            // 308.
            writeInt32(bo, imgStart);

            // write the data now
            int offset = 0;
            for (int row = 0; row < imgH; row++) {
                for (int col = 0; col < imgW; col++) {
                    int v = imgData[offset];
                    // Red, green, then blue, matching the RGB photometric tag and three samples
                    // per pixel.
                    bo.write((v >> 16) & 0xff);
                    bo.write((v >> 8) & 0xff);
                    bo.write(v & 0xff);
                    offset++;
                }
            }

            // write TIFF tag count
            cmd = "000e"; // count of what follows
            // Fourteen entries follow; this count must change whenever a tag is added or removed.
            writeHex(bo, cmd);

            // TIFF tag fields: tag, type and count, then the value
            // or the offset of the values.
            // The values that do not fit in a field are written after
            // the tag list and the next-IFD offset.

            // tiff image width
            writeTagEntry(bo, "0100000300000001", imgW);

            // tiff image height
            writeTagEntry(bo, "0101000300000001", imgH);

            // tiff bits per sample ; values are stored at the given offset
            cmd = "0102000300000003";
            writeHex(bo, cmd);
            // The IFD is 2 count bytes, 14 entries of 12 bytes and a 4-byte next-IFD link, 174
            // bytes after the data start offset, so the extra values begin at data size + 8 + 174
            // = data size + 182.
            writeInt32(bo, imgW * imgH * 3 + 182);

            // tiff compression (none =1)
            cmd = "010300030000000100010000";
            writeHex(bo, cmd);

            // tiff photometric interpretation (RGB=2)
            cmd = "010600030000000100020000";
            writeHex(bo, cmd);

            // tiff strip offsets
            cmd = "011100040000000100000008"; // stipoff always="8"
            writeHex(bo, cmd);

            // tiff orientation
            cmd = "011200030000000100010000"; // orient 1=TLhorizontal
            writeHex(bo, cmd);

            // tiff samples per pixel
            cmd = "011500030000000100030000"; // spp
            writeHex(bo, cmd);

            // tiff rows per strip
            writeTagEntry(bo, "0116000300000001", imgH); // rps

            // tiff strip byte counts
            cmd = "0117000400000001";
            // The strip byte count is the whole image, since rows per strip equals the height and
            // there is a single strip.
            writeHex(bo, cmd);
            writeInt32(bo, imgW * imgH * 3); // sbc=allimage

            // tiff min sample value
            cmd = "0118000300000003";
            writeHex(bo, cmd);
            // Each extra value block is three 16-bit shorts, 6 bytes, so the offsets step 182,
            // 188, 194, 200.
            writeInt32(bo, imgW * imgH * 3 + 188);

            // tiff max sample value
            cmd = "0119000300000003";
            writeHex(bo, cmd);
            writeInt32(bo, imgW * imgH * 3 + 194);

            // tiff planar configuration
            cmd = "011c00030000000100010000";
            writeHex(bo, cmd);

            // tiff sample format
            cmd = "0153000300000003";
            writeHex(bo, cmd);
            writeInt32(bo, imgW * imgH * 3 + 200);

            // place to put the next IFD (Use zero to indicate no more)
            cmd = "00000000";
            // The next-IFD link must come before the extra values so their offsets stay as
            // computed.
            writeHex(bo, cmd);

            // now write the values where we promised they would be
            // bits per sample
            cmd = "000800080008";
            // These four blocks must be written in the same order as the offsets given in their
            // tags.
            writeHex(bo, cmd);

            // min sample value
            cmd = "000000000000";
            writeHex(bo, cmd);

            // max sample value
            cmd = "00ff00ff00ff";
            writeHex(bo, cmd);

            // sample format (unsigned integer = 1)
            cmd = "000100010001";
            writeHex(bo, cmd);

            // The streams are closed only on success; after an exception they stay open.
            bo.flush();
            bo.close();
            fo.close();

            // data written; return success
            return true;
        } catch (Exception e) {
            // Any failure, including an IO error mid-write, yields false and may leave a partial
            // file.
            return false; // unsuccessful return punts
        }
    }

    /**
     * Saves the session's data grid as a 16-bit TIFF.
     *   - checks that a file is open and has a valid size
     *   - scales the data down to stay in the 16-bit integer range
     *   - writes the data grid to a TIFF image
     *
     * @param fname      output file name
     * @param s          session holding the data
     * @return  status message for the caller to show/log
     */
    public final String saveData(String fname, WaxsSession s) {
        if (!s.isDataReady()) return "No file open";

        int siz = s.getSize();
        // Messages starting with "]]]" mark failures or warnings for the caller.
        if (siz <= 0) return "]]]Invalid file size";

        FileOutputStream       fo = null;
        BufferedOutputStream   bo;
        Point                  p  = new Point();

        String transStr = "]]]Bad output file name";

        if (fname != null) {
            transStr = "Data saved in " + fname;

            double maxval = s.getMaxValue();

            //  it's perfectly OK to save a file with
            //  values larger than 32767.  Scale down
            //  by 2 as many times as needed to get below
            //  the 32768 limit.
            int scaler = 1;
            // Halves until the maximum fits in a signed 16-bit range; e.g. 100000 needs scaler 4
            // (max becomes 25000).
            while (maxval >= 32768.0) {
                scaler = (scaler << 1);
                maxval = maxval / 2.0;
            }

            if (scaler != 1) {
                transStr = "]]]Warning:  data divided by " + scaler
                        + " to remain in integer range";
            }
            // The stream is not closed if writing fails partway.
            try {
                fo = new FileOutputStream(fname);
                bo = new BufferedOutputStream(fo, 8192);
                String cmd;
                cmd = "4d4d002a"; // II=little endian, MM=moto
                writeHex(bo, cmd);

                // offset of the first IFD; the image data starts right
                // after this 8-byte header and the IFD follows it
                int imgEnd = siz * siz << 1;
                int imgStart = imgEnd + 8;
                writeInt32(bo, imgStart);

                // write the data now
                // the point object is used while transferring
                // grid to array
                for (p.y = 0; p.y < siz; p.y++) {
                    for (p.x = 0; p.x < siz; p.x++) {
                        int v = (int) s.getPointValue(p);
                        // Integer division truncates after the scaling, then clamps to 0 to 32767.
                        v = v / scaler;
                        if (v < 0) v = 0;
                        if (v > 32767) v = 32767;
                        // High byte first, matching the big-endian "MM" header.
                        bo.write((v >> 8) & 0xff);
                        bo.write(v & 0xff);
                    }
                }
                // write TIFF tag count
                cmd = "000e"; // count of what follows
                // Fourteen IFD entries follow here too; all values fit in their fields, so no
                // extra block follows the IFD.
                writeHex(bo, cmd);

                // TIFF tag fields: tag, type and count, then the value

                // tiff image width
                writeTagEntry(bo, "0100000300000001", siz);

                // tiff image height
                writeTagEntry(bo, "0101000300000001", siz);

                // tiff bits per sample
                writeTagEntry(bo, "0102000300000001", 16); // 16 bits per sample

                // tiff compression (none =1)
                cmd = "010300030000000100010000";
                writeHex(bo, cmd);

                // tiff photometric interpretation (black is zero =1)
                cmd = "010600030000000100010000";
                writeHex(bo, cmd);

                // tiff strip offsets
                cmd = "011100040000000100000008"; // stipoff always="8"
                writeHex(bo, cmd);

                // tiff orientation
                cmd = "011200030000000100010000";
                writeHex(bo, cmd);

                // tiff samples per pixel
                cmd = "011500030000000100010000"; // one sample (16 bits) per pixel
                writeHex(bo, cmd);

                // tiff rows per strip
                writeTagEntry(bo, "0116000300000001", siz);

                // tiff strip byte counts
                cmd = "0117000400000001"; // sbc
                writeHex(bo, cmd);
                writeInt32(bo, imgEnd); // sbc=allimage

                // tiff min sample value
                writeTagEntry(bo, "0118000300000001", 0);

                // tiff max sample value
                writeTagEntry(bo, "0119000300000001", 65535);

                // tiff planar configuration
                cmd = "011c00030000000100010000";
                writeHex(bo, cmd);

                // tiff sample format
                writeTagEntry(bo, "0153000300000001", 1);

                // place to put the next IFD (Use zero to indicate no more)
                cmd = "00000000";
                writeHex(bo, cmd);

                bo.flush();
                fo.flush();
                bo.close();
                fo.close();
            } catch (SecurityException se) {
                // A SecurityException is reported separately from write errors.
                transStr = "No permission to open " + (fname);
            } catch (IOException ie) {
                transStr = "Error writing data to " + (fname);
            }
        }
        return transStr;
    }

    // *************************************************************
    // Support methods
    // *************************************************************

    // converts a hex string into byte values and writes them to the stream
    private static void writeHex(BufferedOutputStream bo, String dat) throws IOException {
        // Each pair of hex digits yields one byte; an odd trailing digit is ignored.
        int len = dat.length() / 2; // number of bytes in data
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each digit is parsed alone and combined as high and low nibble, so digits above 7
            // still parse.
            b[i] = (byte) (((int) Byte.parseByte(dat.substring(2 * i, 2 * i + 1),
                    16) << 4)
                    | (int) Byte.parseByte(dat.substring(2 * i + 1, 2 * i + 2), 16));
        }
        bo.write(b); // write out the data to the stream
    }

    // write a binary integer to the file (big-endian byte ordering)
    private static void writeInt32(BufferedOutputStream bo, int v) throws IOException {
        // Division after masking the top byte gives a negative result when bit 31 is set, and
        // write keeps only its low 8 bits.
        bo.write((v & 0xff000000) / 0x1000000);
        bo.write((v & 0x00ff0000) / 0x10000);
        bo.write((v & 0x0000ff00) / 0x100);
        bo.write(v & 0x000000ff);
    }

    // --- tag entry ----------------------------------
    // writes tag, type and count given in hex, then a 16-bit value
    // padded with two zero bytes

    private void writeTagEntry(BufferedOutputStream bo, String tag, int data) throws IOException {
        writeHex(bo, tag);
        // Only the low 16 bits of data are written, so values above 65535 wrap; the two zero bytes
        // left-justify a SHORT in the 4-byte field.
        bo.write((data & 0x0000ff00) / 0x100);
        bo.write(data & 0x000000ff);
        writeHex(bo, "0000");
    }
}

/*
 * Writes small detector image files, one per reader case, and records the values the program
 * should show for each. all() lists Case objects, each pairing a format name and file name with a
 * Writer lambda and the expected size, marker, header and centre values. Case.write builds the
 * test pattern with image() and hands it to that case's writer. Writers assemble bytes from the
 * helpers: pixels for raw samples, byteOffset and ccp4 for compressed streams, and tiff, edf, kcd
 * and dm3 for whole layouts. write(File, ...) joins the parts into the file in order.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import javax.imageio.ImageIO;

/**
 * Small detector image files of every format the File tab offers, written from the layout each
 * reader parses: a made-up header and the pixels img[y][x] = 1 + (7x + 13y) % 250 with one marker
 * pixel at (5, 3). Each case knows the pixel values, size and header values the program must show.
 */
final class ReadersFiles {
  static final ByteOrder LE = ByteOrder.LITTLE_ENDIAN, BE = ByteOrder.BIG_ENDIAN;
  /**
   * NaN marks a header value a case does not set; Case fields hold it until header or center
   * replaces it.
   */
  static final double NONE = Double.NaN;

  /**
   * A writer gets the target file, its case (for w and h) and the pattern. It may overwrite img,
   * because image() builds a new array on each write.
   */
  interface Writer {
    void write(File file, Case c, int[][] img) throws Exception;
  }

  static final class Case {
    final String format, file;
    /**
     * w is columns and h is rows. marker is the value expected at column 5, row 3; 0 means there
     * is no marker, and image() then leaves the pattern there.
     */
    final int w, h, marker;
    final Writer writer;
    DoubleUnaryOperator value = v -> v; // raw pixel -> value the program stores
    double lambda = NONE, distance = NONE, pixel = NONE, centerX = NONE, centerY = NONE;

    Case(String format, String file, int w, int h, int marker, Writer writer) {
      this.format = format;
      this.file = file;
      this.w = w;
      this.h = h;
      this.marker = marker;
      this.writer = writer;
    }

    /**
     * These are values in the units the program shows, not the file's: a.img writes DISTANCE=150.0
     * and PIXEL_SIZE=0.1 but expects 15 and 100. Returns this so calls chain after the
     * constructor.
     */
    Case header(double lambda, double distance, double pixel) {
      this.lambda = lambda;
      this.distance = distance;
      this.pixel = pixel;
      return this;
    }

    Case center(double x, double y) {
      centerX = x;
      centerY = y;
      return this;
    }

    Case values(DoubleUnaryOperator f) {
      value = f;
      return this;
    }

    /**
     * Worked values: img[0][0] = 1, and img[3][5] before the marker is 1 + (35 + 39) % 250 = 75.
     * Pattern values stay within 1..250, so only the marker needs samples wider than a byte.
     */
    int[][] image() {
      int[][] img = new int[h][w];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          img[y][x] = 1 + (7 * x + 13 * y) % 250;
      if (marker != 0)
        img[3][5] = marker;
      return img;
    }

    /**
     * A fresh pattern per call keeps writers that overwrite img[3][5] (255 in the .gfrm files,
     * 65535 in the MAR-style files) from touching later writes or the expected marker.
     */
    File write(File dir) throws Exception {
      File f = new File(dir, file);
      writer.write(f, this, image());
      return f;
    }

    @Override
    public String toString() {
      // For example "Tiff a.tif".
      return format + " " + file;
    }
  }

  // ---- byte helpers ----
  static byte[] ascii(String s) {
    // ISO-8859-1 turns each char below 256 into one byte, so string lengths equal byte counts; the
    // fixed-width paddings rely on this.
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Only pads and never truncates: a string already n or longer comes back unchanged, so callers
   * must keep their text within n.
   */
  static byte[] pad(String s, int n, char fill) {
    StringBuilder b = new StringBuilder(s);
    while (b.length() < n)
      b.append(fill);
    return ascii(b.toString());
  }

  static String pad(String s, int n) {
    return new String(pad(s, n, ' '), StandardCharsets.ISO_8859_1);
  }

  static ByteBuffer buf(int n, ByteOrder o) {
    return ByteBuffer.allocate(n).order(o);
  }

  /**
   * Uses absolute puts, so the buffer position does not move and these calls mix freely with the
   * absolute putInt/putFloat chains.
   */
  static ByteBuffer put(ByteBuffer b, int at, String s) {
    byte[] a = ascii(s);
    for (int i = 0; i < a.length; i++)
      b.put(at + i, a[i]);
    return b;
  }

  /** The pixels row by row, bytes 1, 2, 3 or 4 (int) each, or 'f' for float32 times 0.25. */
  static byte[] pixels(int[][] img, int bytes, ByteOrder o) {
    // The buffer is sized exactly: 64×64 at 2 bytes is 8192. 'f' (char code 102) counts as 4
    // bytes. A 24-bit sample is a short plus a byte: 0x012345 gives 01 23 45 big-endian and 45 23
    // 01 little-endian.
    ByteBuffer b = buf(img.length * img[0].length * (bytes == 'f' ? 4 : bytes), o);
    for (int[] row : img)
      for (int v : row) {
        // Narrow casts keep the low bits. 60000 in 2 bytes is 0xEA60, read back unsigned as 60000;
        // 255 in 1 byte is 0xFF.
        if (bytes == 1)
          b.put((byte) v);
        else if (bytes == 2)
          b.putShort((short) v);
        else if (bytes == 3)
          b.putShort((short) (o == BE ? v >> 8 : v)).put((byte) (o == BE ? v : v >> 16));
        else if (bytes == 4)
          b.putInt(v);
        else
          b.putFloat(v * 0.25f);
      }
    // The backing array is returned whole, since the buffer was allocated at exactly the data
    // size.
    return b.array();
  }

  /**
   * Parts are joined in argument order and the file is written once.
   */
  static void write(File f, byte[]... parts) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts)
      out.write(p);
    Files.write(f.toPath(), out.toByteArray());
  }

  /**
   * Reverses the row order so the bottom row comes first. Rows are shared, not copied, so changing
   * the result changes img.
   */
  static int[][] flip(int[][] img) {
    int[][] r = new int[img.length][];
    for (int y = 0; y < img.length; y++)
      r[y] = img[img.length - 1 - y];
    return r;
  }

  // ---- compressions ----
  /** CBF byte-offset: each pixel as the difference from the previous one, in 1, 2 or 4 bytes. */
  static byte[] byteOffset(int[][] img) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // prev starts at 0, so the first pixel is written as its own value (1, one byte).
    int prev = 0;
    for (int[] row : img)
      for (int v : row) {
        int d = v - prev;
        prev = v;
        // -128 is left out of the one-byte range because its byte, 0x80, is the escape.
        if (d >= -127 && d <= 127)
          out.write(d);
        else {
          out.write(0x80);
          // A difference outside ±32767 gets 0x80, then the 16-bit value -32768, then 32 bits. In
          // a.cbf the marker 1000000 follows 68, so d = 999932 takes seven bytes; the next pixel,
          // 82, gives -999918, which also takes the 32-bit form.
          boolean big = d < -32767 || d > 32767;
          out.writeBytes(buf(2, LE).putShort((short) (big ? -32768 : d)).array());
          if (big)
            out.writeBytes(buf(4, LE).putInt(d).array());
        }
      }
    return out.toByteArray();
  }

  /** CCP4 packing (MAR345, MAR PCK): differences from the predicted value, in bit fields. */
  static byte[] ccp4(int[][] img) {
    // Pixels are flattened row by row and cast to short, so 65535 becomes -1 and the rest of the
    // arithmetic stays 16-bit.
    int w = img[0].length, n = w * img.length;
    int[] flat = new int[n], diff = new int[n];
    for (int i = 0; i < n; i++)
      flat[i] = (short) img[i / w][i % w];
    for (int i = 0; i < n; i++) {
      // Pixel 0 predicts 0, pixels 1..w predict their left neighbour, and later pixels use the
      // rounded mean of left, upper-right, upper and upper-left. Index w itself still uses the
      // left rule because the test is i > w.
      int pred = i > w ? (flat[i - 1] + flat[i - w + 1] + flat[i - w] + flat[i - w - 1] + 2) / 4 : i != 0 ? flat[i - 1] : 0;
      diff[i] = (short) (flat[i] - pred);
    }
    // Index 0 stands for an all-zero block whose values take no bits.
    int[] widths = {0, 4, 5, 6, 7, 8, 16, 32};
    List<long[]> bits = new ArrayList<>();
    for (int i = 0; i < n;) {
      // Blocks hold eight pixels while eight remain, then one each; 64×64 = 4096 gives only blocks
      // of eight.
      int count = i + 8 <= n ? 8 : 1, idx = 0;
      for (int k = i; k < i + count; k++) {
        // need falls back to 7 (32 bits). It takes the smallest j whose signed range holds the
        // difference: 0 gives j=0, 5 gives j=1 (4 bits, -8..7), -9 gives j=2 (5 bits, -16..15).
        // The block then uses the largest need among its pixels.
        int need = 7;
        for (int j = 0; j < 8; j++)
          if (j == 0 ? diff[k] == 0 : diff[k] >= -(1 << (widths[j] - 1)) && diff[k] < (1 << (widths[j] - 1))) {
            need = j;
            break;
          }
        idx = Math.max(idx, need);
      }
      // Each block starts with a 3-bit count code (3 for eight pixels, 0 for one) and a 3-bit
      // width index.
      bits.add(new long[] {count == 8 ? 3 : 0, 3});
      bits.add(new long[] {idx, 3});
      // Each difference follows in widths[idx] bits as its low two's-complement bits; nothing is
      // written when idx is 0.
      for (int k = i; k < i + count && widths[idx] > 0; k++)
        bits.add(new long[] {diff[k] & ((1L << widths[idx]) - 1), widths[idx]});
      i += count;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Bits are packed least-significant first. acc holds at most 7 pending bits plus up to 32 new
    // ones, which fits in a long, and each whole byte is flushed as it fills.
    long acc = 0;
    int nb = 0;
    for (long[] b : bits) {
      acc |= b[0] << nb;
      nb += b[1];
      for (; nb >= 8; nb -= 8, acc >>>= 8)
        out.write((int) (acc & 0xff));
    }
    // The last partial byte goes out with its high bits zero.
    if (nb > 0)
      out.write((int) acc);
    out.writeBytes(new byte[16]);
    return out.toByteArray();
  }

  static byte[] ccp4Title(int w, int h) {
    // For 64×64 this gives "CCP4 packed image, X: 0064, Y: 0064" between newlines.
    return ascii(String.format("\nCCP4 packed image, X: %04d, Y: %04d\n", w, h));
  }

  /** MAR image plate 2400-byte header (MAR 300 and PCK): sizes, overflow count, geometry. */
  static byte[] marPlain(int n, int overflows) {
    // A 2400-byte little-endian header: n at offsets 0 and 4, the overflow count at 16, everything
    // unset left zero.
    ByteBuffer b = buf(2400, LE).putInt(0, n).putInt(4, n).putInt(8, 16).putInt(16, overflows).putInt(20, 1).putInt(32, 30);
    b.putFloat(60, 0.15f).putFloat(68, 30.5f).putFloat(72, 31.5f).putFloat(76, 1.5418f).putFloat(80, 150f);
    return put(b, 100, "01-JAN-2001 10:00:00").array();
  }

  /** One overflow record (address, value), in a 16-byte block: the plain header's record length. */
  static byte[] marOverflow(int n, int value) {
    // 3n + 5 is the row-major index of (5, 3), which is 197 for n = 64. The record fills 8 of the
    // 16 bytes; the rest stay zero.
    return buf(16, LE).putInt(3 * n + 5).putInt(value).array();
  }

  // ---- the formats ----
  static List<Case> all() {
    List<Case> cases = new ArrayList<>();
    // The text header is padded with spaces to 512 bytes, matching its HEADER_BYTES, and 16-bit
    // little-endian pixels follow.
    Writer adsc = (f, c, img) -> write(f, pad("{\nHEADER_BYTES=  512;\nDIM=2;\n"
        + "BYTE_ORDER=little_endian;\nTYPE=unsigned_short;\nSIZE1=" + c.w + ";\nSIZE2=" + c.h + ";\nPIXEL_SIZE=0.1;\nWAVELENGTH=1.0332;\n"
        + "DISTANCE=150.0;\nBEAM_CENTER_X=5.0;\nBEAM_CENTER_Y=4.0;\nDATE=Mon Jan 1 2001;\n}\n", 512, ' '), pixels(img, 2, LE));
    cases.add(new Case("ADSC_Quantum", "a.img", 64, 64, 60000, adsc).header(1.0332, 15, 100).center(50, 24));
    // Same header as a.img, but the expected centre y is 16 instead of 24.
    cases.add(new Case("ADSC_Quantum", "wide.img", 64, 48, 60000, adsc).header(1.0332, 15, 100).center(50, 16));
    // Headerless raw files, so no header values are expected.
    cases.add(new Case("Binary-big-endian", "a.binb", 64, 64, 60000, (f, c, img) -> write(f, pixels(img, 2, BE))));
    cases.add(new Case("Binary-little-endian", "a.binl", 64, 64, 60000, (f, c, img) -> write(f, pixels(img, 2, LE))));
    // The wavelength is the mean weighted by the header's ratio of 2.0: (2×0.70930 + 0.71359)/3 ≈
    // 0.71073. Distance 3.5 comes from Dx start = 35.0 and pixel 110 from the um field.
    cases.add(new Case("Bruker-Nonius KCD", "a.kcd", 64, 64, 60000, kcd(1)).header((2 * 0.70930 + 0.71359) / 3, 3.5, 110));
    // Two identical frames, and each stored value is expected to be twice the raw one: 75 becomes
    // 150 and the marker 60000 becomes 120000.
    cases.add(new Case("Bruker-Nonius KCD", "frames.kcd", 64, 48, 60000, kcd(2)).center(32, 32).values(v -> 2 * v));
    Writer bruker = (f, c, img) -> {
      StringBuilder h = new StringBuilder();
      String[] keys = {"FORMAT:86", "VERSION:11", "HDRBLKS:5", "TITLE:test", "NOVERFL:1", "NPIXELB:1", "NROWS:" + c.h, "NCOLS:" + c.w,
          "WAVELEN:1.5418 1.54 1.54", "DISTANC:12.5 13.0", "CENTER:30.5 31.5", "CREATED:01-Jan-2000 10:00:00", "NEXP:1 0 0 0 0"};
      // The key name is padded to 7, then the colon and value, then the whole record to 80 chars:
      // "FORMAT :86" plus 70 spaces.
      for (String k : keys)
        h.append(pad(pad(k.substring(0, k.indexOf(':')), 7) + k.substring(k.indexOf(':')), 80));
      img[3][5] = 255; // the 1-byte pixel that sends the reader to the overflow table
      // The header is padded to 2560 bytes (5 × 512, matching HDRBLKS:5). One-byte pixels follow,
      // then a 16-char overflow record: "    70000    197" for w = 64.
      write(f, pad(h.toString(), 2560, ' '), pixels(img, 1, LE), ascii(String.format("%9d%7d", 70000, 3 * c.w + 5)));
    };
    // The marker 70000 appears only in the overflow record; the header gives no pixel size.
    cases.add(new Case("Bruker-Siemens", "a.gfrm", 64, 64, 70000, bruker).header(1.5418, 12.5, NONE).center(30.5, 31.5));
    cases.add(new Case("Bruker-Siemens", "wide.gfrm", 64, 48, 70000, bruker).header(1.5418, 12.5, NONE).center(30.5, 39.5));
    cases.add(new Case("CBF", "a.cbf", 64, 48, 1000000, (f, c, img) -> {
      // The data is compressed first so that its length can go into X-Binary-Size.
      byte[] data = byteOffset(img);
      String text = "data_image_1\n\n_array_data.header_convention \"PILATUS_1.2\"\n_array_data.header_contents\n;\n"
          + "# Detector: PILATUS 100K, S/N 1-0000\n# Pixel_size 172e-6 m x 172e-6 m\n# Exposure_time 1.0 s\n"
          + "# Wavelength 1.0332 A\n# Detector_distance 0.25 m\n# Beam_xy (30.50, 20.50) pixels\n;\n\n_array_data.data\n;\n"
          + "--CIF-BINARY-FORMAT-SECTION--\nContent-Type: application/octet-stream;\n     conversions=\"x-CBF_BYTE_OFFSET\"\n"
          + "Content-Transfer-Encoding: BINARY\nX-Binary-Size: " + data.length + "\nX-Binary-ID: 1\n"
          + "X-Binary-Element-Type: \"signed 32-bit integer\"\nX-Binary-Element-Byte-Order: LITTLE_ENDIAN\n"
          + "X-Binary-Number-of-Elements: 3072\nX-Binary-Size-Fastest-Dimension: 64\nX-Binary-Size-Second-Dimension: 48\n"
          + "X-Binary-Size-Padding: 4095\n\n";
      // The text is switched to CRLF line ends. Four fixed bytes separate it from the binary data,
      // and the closing boundary comes after the data.
      write(f, ascii("###CBF: VERSION 1.5\r\n# CBF file written by test\r\n\r\n" + text.replace("\n", "\r\n")),
          new byte[] {0x0c, 0x1a, 0x04, (byte) 0xd5}, data, ascii("\r\n--CIF-BINARY-FORMAT-SECTION----\r\n;\r\n\r\n"));
    }).header(1.0332, 25, 172).center(30.5, 28.5));
    cases.add(new Case("CrysAlis", "a.crys", 64, 64, 200000, (f, c, img) -> {
      ByteArrayOutputStream codes = new ByteArrayOutputStream(), o2 = new ByteArrayOutputStream(), o4 = new ByteArrayOutputStream();
      int prev = 0;
      for (int[] row : img)
        for (int v : row) {
          int d = v - prev;
          prev = v;
          // Small differences become one code byte, d + 127 (0..253). 0xfe and 0xff mark 2-byte
          // and 4-byte values, which go to the o2 and o4 streams; those are written after all the
          // codes.
          if (d >= -127 && d <= 126)
            codes.write(d + 127);
          else if (d >= -32768 && d <= 32767) {
            codes.write(0xfe);
            o2.writeBytes(buf(2, LE).putShort((short) d).array());
          } else {
            codes.write(0xff);
            o4.writeBytes(buf(4, LE).putInt(d).array());
          }
        }
      // OI and OL count the entries in o2 and o4. NHEADER 5184 = 256 + 512 + 768 + 1024 + 512 +
      // 2048 + 64, the offset where the codes begin.
      String head = String.join("\r\n", "OD SAPPHIRE  3.0", "COMPRESSION=TY1-DV--10",
          String.format("NX=%4d NY=%4d OI=%5d OL=%5d", 64, 64, o2.size() / 2, o4.size() / 4),
          String.format("NHEADER=%5d NG=%5d NS=%5d NK=%5d NS=%5d NH=%5d", 5184, 512, 768, 1024, 512, 2048),
          "NSUPPLEMENT=     0", "TIME=Mon Jan 01 10:00:00 2001") + "\r\n";
      // The block sizes match NG, NS, NK, NS, NH. The expected pixel size 60 comes from the double
      // 0.06, and the wavelength from the 0.71073 double.
      write(f, pad(head, 256, ' '), buf(512, LE).putShort(0, (short) 2).putShort(2, (short) 2).array(),
          buf(768, LE).putInt(548, 2).putDouble(568, 0.06).array(), buf(1024, LE).putDouble(568, 0.71073).array(),
          new byte[512 + 2048 + 64], codes.toByteArray(), o2.toByteArray(), o4.toByteArray());
    }).header(0.71073, NONE, 60));
    // The header is NUL-padded to 2048, as its HEADER line states; pixel 50 comes from "50 um".
    cases.add(new Case("Ditabis IPC", "a.ipl", 60, 50, 40000, (f, c, img) -> write(f, pad("CREATED = 2004-01-01\nHEADER = 2048\n"
        + "XPIXEL = 60\nYPIXEL = 50\nBYTE PER PIXEL = 2\nXRESOLUTION = 50 um\nGAIN = 1000\n", 2048, '\0'), pixels(img, 2, LE)))
        .header(NONE, NONE, 50));
    // The expected wavelength is the third WAVELENGTH value, and pixel 75 comes from 0.075.
    cases.add(new Case("Esperanto", "a.esperanto", 64, 64, 1000000, (f, c, img) -> {
      StringBuilder h = new StringBuilder();
      // Each record is padded to 254 chars plus CRLF, so it is 256 bytes.
      for (String r : new String[] {"ESPERANTO FORMAT 1 CONSISTING OF 25 LINES OF 256 BYTES ORDER LITTLE ENDIAN",
          "IMAGE 64 64 1 1 \"4BYTE_LONG\"", "SPECIAL_CCD_1 1.5 0 0", "PIXELSIZE 0.075 0.075", "TIMESTAMP \"2001-01-01 10:00\"",
          "WAVELENGTH 0.70930 0.71359 0.71073 0.63229", "MONOCHROMATOR 0.99 SYNCHROTRON", "TIME 10.0 0"})
        h.append(pad(r, 254)).append("\r\n");
      // The header is padded to 6400 = 25 × 256, as its first line states; 4-byte pixels follow.
      write(f, pad(h.toString(), 6400, ' '), pixels(img, 4, LE));
    }).header(0.71073, NONE, 75));
    cases.add(new Case("ESRF", "a.edf", 50, 40, 30000, (f, c, img) -> write(f, edf(img, 1)))
        .header(1.0, 25, 100).center(20.5, 23));
    // The .inf text goes to f and the big-endian pixels to fuji.img beside it. Expected values are
    // logarithmic: raw 0 gives 1000/10^2.5 ≈ 3.162, and the marker 65535 gives about 316228, each
    // cast to float.
    cases.add(new Case("Fuji_IP", "fuji.inf", 64, 64, 65535, (f, c, img) -> {
      Files.write(f.toPath(), ascii("BAS_IMAGE_FILE\r\nfuji\r\nIP-25\r\n100\r\n100\r\n16\r\n64\r\n64\r\n4000\r\n5\r\nMon Jan 1 2001\r\n"));
      write(new File(f.getParentFile(), "fuji.img"), pixels(img, 2, BE));
    }).header(NONE, NONE, 100).values(v -> (float) (1000 / Math.pow(10, 2.5) * Math.pow(10, 5 * v / 65535))));
    cases.add(new Case("Gatan DM3", "a.dm3", 64, 64, 60000, dm3(10, 4, 2)));
    cases.add(new Case("Gatan DM3", "real4.dm3", 40, 30, 60000, dm3(2, 6, 'f')).values(v -> v * 0.25));
    cases.add(new Case("Gatan DM3", "uint32.dm3", 40, 30, 100004, dm3(11, 5, 4)));
    // Each pixel is grey, with R=G=B=v through v × 0x010101; marker 0 keeps every value within
    // 250. The expected value is 3v, so 75 becomes 225.
    cases.add(new Case("GrayScale Image", "a.png", 32, 32, 0, (f, c, img) -> {
      BufferedImage b = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 32; y++)
        for (int x = 0; x < 32; x++)
          b.setRGB(x, y, img[y][x] * 0x010101);
      ImageIO.write(b, "png", f);
    }).values(v -> 3 * v));
    // A 4096-byte little-endian header that starts with "II*\0", has ints at fixed offsets and two
    // text fields; 16-bit pixels follow.
    Writer marCcd = (f, c, img) -> {
      ByteBuffer b = put(buf(4096, LE), 0, "II*\0").putInt(1052, 1234).putInt(1100, 1).putInt(1104, c.w).putInt(1108, c.h);
      b.putInt(1112, 2).putInt(1128, 65535).putInt(1664, 150000).putInt(1668, 31500).putInt(1672, 30500).putInt(1680, 5000);
      b.putInt(1796, 79000).putInt(1932, 154180);
      write(f, put(put(b, 1028, "MMX"), 2304, "orig.image").array(), pixels(img, 2, LE));
    };
    cases.add(new Case("MAR_CCD", "a.mccd", 64, 64, 60000, marCcd).header(1.5418, 15, 79).center(31.5, 30.5));
    // The expected centre y is 8 more than for a.mccd.
    cases.add(new Case("MAR_CCD", "wide.mccd", 64, 48, 60000, marCcd).header(1.5418, 15, 79).center(31.5, 38.5));
    // The pixel at the marker holds 65535, and the overflow record after the pixels carries
    // 150000.
    cases.add(new Case("MAR_IP (300)", "a.mar300", 64, 64, 150000, (f, c, img) -> {
      img[3][5] = 65535;
      write(f, marPlain(64, 1), pixels(img, 2, LE), marOverflow(64, 150000));
    }).header(1.5418, 15, 150).center(30.5, 31.5));
    cases.add(new Case("MAR_IP (345)", "a.mar3450", 64, 64, 150000, (f, c, img) -> {
      ByteBuffer b = buf(4096, LE);
      // The ints fill consecutive 4-byte slots from offset 0.
      int[] ints = {1234, 64, 1, 1, 0, 64 * 64, 150, 150, 1541800, 1000000};
      for (int i = 0; i < ints.length; i++)
        b.putInt(4 * i, ints[i]);
      String[] lines = {"PROGRAM", "test", "DATE", "Mon Jan 1 2001", "CENTER", "X 31.500 Y 30.500", "TIME", "60", "END OF HEADER", ""};
      // Label padded to 14, a space, then the value, all padded to 64 bytes; since i steps by 2,
      // the records sit at 128, 192, 256 and onward.
      for (int i = 0; i < lines.length; i += 2)
        put(b, 128 + 32 * i, pad(pad(lines[i], 14) + " " + lines[i + 1], 64));
      img[3][5] = 65535;
      // Order: header, overflow record (8 bytes padded to 64), title line, packed data.
      write(f, b.array(), java.util.Arrays.copyOf(buf(8, LE).putInt(3 * 64 + 5).putInt(150000).array(), 64), ccp4Title(64, 64), ccp4(img));
    }).header(1.5418, 100, 150).center(31.5, 30.5));
    cases.add(new Case("MAR_IP (PCK)", "a.pck", 64, 64, 150000, (f, c, img) -> {
      img[3][5] = 65535;
      // Unlike a.mar300, the overflow record comes straight after the header and before the packed
      // data.
      write(f, marPlain(64, 1), marOverflow(64, 150000), ccp4Title(64, 64), ccp4(img));
    }).header(1.5418, 15, 150).center(30.5, 31.5));
    // Rows are written bottom-first as 4-byte little-endian ints after the text header.
    cases.add(new Case("Molecular Metrology", "a.mpa", 32, 32, 40000, (f, c, img) -> write(f, ascii("range=512\nrealtime=60.0\n"
        + "cmline0=01/01/2001 10:00\nmpafmt=dat\n[ADC1]\nrange=512\n[DATA0 32]\n"), pixels(flip(img), 4, LE))));
    // 2500 × 2500 × 2 = 12,500,000 bytes of pixels come before a 1024-byte big-endian trailer.
    cases.add(new Case("Nonius DIP", "a.nonius", 2500, 2500, 30000, (f, c, img) -> {
      ByteBuffer t = buf(1024, BE).putInt(12, 50).putInt(16, 1).putFloat(120, 0.7107f).putFloat(124, 150f).putFloat(172, 60f);
      write(f, pixels(img, 2, BE), put(t, 128, "graphite").array());
    }).header(0.7107, 15, NONE));
    cases.add(new Case("Rigaku_Raxis", "a.osc", 600, 20, 30000, (f, c, img) -> {
      ByteBuffer b = put(put(buf(1200, BE), 0, "R-AXIS4   1.0"), 256, "2001-01-01  user");
      // The record length at 784 is 1200 = 600 × 2, exactly one row.
      b.putInt(768, 600).putInt(772, 20).putFloat(776, 0.1f).putInt(784, 1200).putInt(788, 20).putFloat(344, 250f).putFloat(348, 40f);
      write(f, b.array(), pixels(img, 2, BE));
    }).header(NONE, 25, 100));
    cases.add(new Case("Rigaku_Raxis", "padded.osc", 560, 20, 30000, (f, c, img) -> {
      ByteBuffer b = put(put(buf(1200, BE), 0, "R-AXIS4   1.0"), 256, "2001-01-01  user");
      b.putInt(768, 560).putInt(772, 20).putFloat(776, 0.1f).putInt(784, 1200).putInt(788, 20).putFloat(344, 250f).putFloat(348, 40f);
      // 560 × 2 = 1120 bytes of row plus 40 padding pixels of 9999 make each 1200-byte record.
      int[][] records = new int[20][600]; // each 1200-byte record: the row, then 40 pixels of padding
      for (int y = 0; y < 20; y++) {
        java.util.Arrays.fill(records[y], 9999);
        System.arraycopy(img[y], 0, records[y], 0, 560);
      }
      write(f, b.array(), pixels(records, 2, BE));
    }).header(NONE, 25, 100));
    // The text header is padded with spaces to 1024, matching HEADER_BYTES, and 16-bit
    // little-endian pixels follow.
    Writer raxPlus = (f, c, img) -> write(f, pad("{\nHEADER_BYTES=1024;\nFILETYPE = SMV ;\n"
        + "SIZE1 = " + c.w + " ;\nSIZE2 = " + c.h + " ;\nPIXEL_SIZE = 0.100000 ;\nBYTE_ORDER = little_endian ;\nTYPE = Q ;\n"
        + "SCAN_WAVELENGTH = 1.5418 ;\nRX_SPATIAL_BEAM_POSITION = 45.5 55.5 ;\nRX_GONIO_VALUES = 0 0 0 0 0 200.0 ;\n"
        + "OPTICS_TYPE = SAXS ;\nCOMPRESSION = None ;\nSOURCE_VOLTAGE = 40 ;\n}\n", 1024, ' '), pixels(img, 2, LE));
    cases.add(new Case("RaxisIV++", "a.rax", 64, 64, 40000, raxPlus).header(1.5418, 20, 100).center(45.5, 55.5));
    cases.add(new Case("RaxisIV++", "wide.rax", 64, 48, 40000, raxPlus).header(1.5418, 20, 100).center(45.5, 63.5));
    cases.add(new Case("Roper-Princeton", "a.spe", 64, 48, 50000, (f, c, img) -> {
      // A 4100-byte little-endian header; this file sets the short at 108 to 2 and stores 16-bit
      // pixels.
      ByteBuffer b = put(buf(4100, LE), 20, "01Jan2001").putShort(42, (short) 64).putShort(656, (short) 48).putInt(1446, 1);
      write(f, b.putShort(108, (short) 2).putFloat(10, 2.5f).putFloat(120, 1.2345f).array(), pixels(img, 2, LE));
    }).header(1.2345, NONE, NONE));
    // This file leaves the short at 108 at 0 and stores float32 samples, so the expected value is
    // v × 0.25.
    cases.add(new Case("Roper-Princeton", "float.spe", 64, 48, 50000, (f, c, img) -> write(f, put(buf(4100, LE), 20, "01Jan2001")
        .putShort(42, (short) 64).putShort(656, (short) 48).putInt(1446, 1).array(), pixels(img, 'f', LE))).values(v -> v * 0.25));
    // Lines are joined with "\n\r" and NUL-padded to 2048; pixel 9 comes from 0.0090.
    cases.add(new Case("SBIG", "a.sbig", 80, 60, 40000, (f, c, img) -> write(f, pad(String.join("\n\r", "ST-7 Image", "File_version = 3",
        "Data_version = 1", "Exposure = 250", "Width = 80", "Height = 60", "Date = 06/28/00", "Time = 00:20:44",
        "X_pixel_size = 0.0090", "Y_pixel_size = 0.0090", "Observer = Bob", "Filter = None", "Sat_level = 65535",
        "Temperature = -10.00", "Note = test image", "End", ""), 2048, '\0'), pixels(img, 2, LE))).header(NONE, NONE, 9).center(40, 40));
    // One strip of all 30 rows, with LONG fields.
    cases.add(new Case("Tiff", "a.tif", 40, 30, 50000, (f, c, img) -> write(f, tiff(pixels(img, 2, LE), 40, 30, 30, 16, LE, 4))));
    // Six strips of 5 rows, big-endian float32.
    cases.add(new Case("Tiff", "float-strips.tif", 40, 30, 50000, (f, c, img) -> write(f, tiff(pixels(img, 'f', BE), 40, 30, 5, 32, BE, 4)))
        .values(v -> v * 0.25));
    cases.add(new Case("Tiff", "short-strips.tif", 40, 30, 50000, (f, c, img) -> write(f, tiff(pixels(img, 2, LE), 40, 30, 5, 16, LE, 3))));
    // 0x012345 = 74565 needs more than 16 bits, which exercises the 24-bit samples.
    cases.add(new Case("Tiff", "int24-strips.tif", 40, 30, 0x012345, (f, c, img) -> write(f, tiff(pixels(img, 3, BE), 40, 30, 5, 24, BE, 4))));
    // Headerless big-endian float32.
    cases.add(new Case("XDR", "a.xdr", 64, 64, 60000, (f, c, img) -> write(f, pixels(img, 'f', BE))).values(v -> v * 0.25));
    return cases;
  }

  /** A KCD file of this many frames of the case's image, with no beam centre in its header. */
  static Writer kcd(int frames) {
    return (f, c, img) -> {
      byte[][] parts = new byte[frames + 1][];
      // The header is NUL-padded to 4100; it reports frames - 1 repeats.
      parts[0] = pad("Date = 2001-01-01\nData type = u16\nX dimension = " + c.w + "\nY dimension = " + c.h + "\nNumber of repeats = "
          + (frames - 1) + "\nNumber of readouts = 1\npixel X-size (um) = 110\nDx start = 35.0\nAlpha1 = 0.70930\nAlpha2 = 0.71359\n"
          + "Alpha1/Alpha2 ratio = 2.0\n", 4100, '\0');
      for (int k = 1; k <= frames; k++)
        parts[k] = pixels(img, 2, LE);
      write(f, parts);
    };
  }

  /**
   * A DM3 file: one image of this DataType, its pixels an array of this tag type (4 u16, 5 u32, 6
   * real4) written by pixels(img, bytes, LE), and Dimensions width then height.
   */
  static Writer dm3(int dataType, int arrayType, int bytes) {
    return (f, c, img) -> {
      byte[] image = tagGroup("ImageData", arrayTag("Data", pixels(img, bytes, LE), arrayType, c.w * c.h), intTag("DataType", dataType),
          tagGroup("Dimensions", intTag("", c.w), intTag("", c.h)));
      // The root is two zero bytes, the int 1, then ImageList with one unnamed group holding the
      // image.
      byte[] root = join(new byte[2], buf(4, BE).putInt(1).array(), tagGroup("ImageList", tagGroup("", image)));
      // A 12-byte header whose middle int is root's length plus 12, then the root and 8 zero
      // bytes.
      write(f, buf(12, BE).putInt(3).putInt(root.length + 12).putInt(1).array(), root, new byte[8]);
    };
  }

  /** An EDF file: per frame a 1024-byte "{ key = value ; }" header, then 16-bit pixels. */
  static byte[] edf(int[][] img, int frames) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int w = img[0].length, h = img.length;
    for (int k = 1; k <= frames; k++) {
      // Size = 2 × w × h, which is 4000 for 50 × 40.
      String s = "{\nHeaderID = EH:00000" + k + ":000000:000000 ;\nImage = " + k + " ;\nByteOrder = LowByteFirst ;\n"
          + "DataType = UnsignedShort ;\nDim_1 = " + w + " ;\nDim_2 = " + h + " ;\nSize = " + 2 * w * h + " ;\n"
          + "WaveLength = 1.0e-10 ;\nSampleDistance = 0.25 ;\nPSize_1 = 100e-6 ;\nCenter_1 = 20.5 ;\nCenter_2 = 18.0 ;\ntitle = hello ;\n";
      // 1022 chars plus "}\n" make each header exactly 1024 bytes, so the key text must stay
      // within 1022.
      out.writeBytes(pad(s, 1022, ' '));
      out.writeBytes(ascii("}\n"));
      int[][] frame = new int[h][w];
      for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
          frame[y][x] = img[y][x] + k - 1; // frame k adds k - 1
      out.writeBytes(pixels(frame, 2, LE));
    }
    return out.toByteArray();
  }

  /**
   * A TIFF file: one IFD, strips of rowsPerStrip rows, float samples (SampleFormat 3) at 32 bits; the
   * strip offset and byte count tables of field type 4 (LONG) or 3 (SHORT).
   */
  static byte[] tiff(byte[] data, int w, int h, int rowsPerStrip, int bits, ByteOrder o, int tableType) {
    // strips rounds up. For float-strips.tif: 30/5 = 6 strips, stripBytes = 5 × 40 × 32/8 = 800,
    // entry 4.
    int strips = (h + rowsPerStrip - 1) / rowsPerStrip, stripBytes = rowsPerStrip * w * bits / 8, entry = tableType == 3 ? 2 : 4;
    int[][] tags = {{256, 4, 1, w}, {257, 4, 1, h}, {258, 3, 1, bits}, {259, 3, 1, 1}, {262, 3, 1, 1},
        {273, tableType, strips, 0}, {278, 4, 1, rowsPerStrip}, {279, tableType, strips, 0}, {339, 3, 1, bits == 32 ? 3 : 1}};
    // The IFD at 8 has a 2-byte count, 12 bytes per entry and a zero next-IFD offset: 8 + 2 + 108
    // + 4 = 122. The offset and count tables follow, then the data, starting at 122 + 48 = 170 for
    // six LONG strips.
    int ifd = 8, tables = ifd + 2 + 12 * tags.length + 4, first = tables + 2 * entry * strips;
    ByteBuffer b = buf(first + data.length, o);
    // "II" or "MM" sets the TIFF byte order, 42 is the TIFF magic number, and the IFD offset is 8.
    put(b, 0, o == LE ? "II" : "MM").putShort(2, (short) 42).putInt(4, ifd).putShort(ifd, (short) tags.length);
    for (int i = 0; i < tags.length; i++) {
      int[] t = tags[i];
      // With one strip, StripOffsets (273) and StripByteCounts (279) hold the value itself;
      // otherwise they point to their table.
      int at = ifd + 2 + 12 * i, value = t[0] == 273 ? (strips == 1 ? first : tables) : t[0] == 279 ? (strips == 1 ? data.length : tables + entry * strips) : t[3];
      b.putShort(at, (short) t[0]).putShort(at + 2, (short) t[1]).putInt(at + 4, t[2]);
      // A single SHORT value sits in the first two bytes of the entry's value field.
      if (t[1] == 3 && t[2] == 1)
        b.putShort(at + 8, (short) value);
      else
        b.putInt(at + 8, value);
    }
    // Tables are only filled for several strips. The last strip's count is trimmed to the bytes
    // left when h is not a multiple of rowsPerStrip.
    for (int s = 0; s < strips && strips > 1; s++)
      if (entry == 2)
        b.putShort(tables + 2 * s, (short) (first + s * stripBytes))
            .putShort(tables + 2 * strips + 2 * s, (short) Math.min(stripBytes, data.length - s * stripBytes));
      else
        b.putInt(tables + 4 * s, first + s * stripBytes).putInt(tables + 4 * strips + 4 * s, Math.min(stripBytes, data.length - s * stripBytes));
    b.position(first);
    b.put(data);
    return b.array();
  }

  // ---- DM3 tag tree ----
  static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts)
      out.writeBytes(p);
    return out.toByteArray();
  }

  /**
   * A 2-byte big-endian length, then the name bytes.
   */
  static byte[] label(String s) {
    return join(buf(2, BE).putShort((short) s.length()).array(), ascii(s));
  }

  /**
   * Tag 0x14, label, two zero bytes, a big-endian child count, then the children in order.
   */
  static byte[] tagGroup(String name, byte[]... tags) {
    return join(new byte[] {0x14}, label(name), new byte[2], buf(4, BE).putInt(tags.length).array(), join(tags));
  }

  /**
   * The descriptor ints are big-endian while the value itself is little-endian.
   */
  static byte[] intTag(String name, int v) {
    return join(new byte[] {0x15}, label(name), ascii("%%%%"), buf(8, BE).putInt(1).putInt(3).array(), buf(4, LE).putInt(v).array());
  }

  /**
   * The descriptor holds 3, 20, the element type and the count, then the raw element bytes follow.
   */
  static byte[] arrayTag(String name, byte[] data, int type, int n) {
    return join(new byte[] {0x15}, label(name), ascii("%%%%"), buf(16, BE).putInt(3).putInt(20).putInt(type).putInt(n).array(), data);
  }

  private ReadersFiles() {
  }
}

/*
 * Reads single-sample TIFF images, in either byte order, into the ImageFileReader pipeline.
 * checkHeader tests only the two-byte marker. readHeader walks every IFD through a
 * RandomAccessFile and fills in size, bit depth, compression, strip tables and detector metadata,
 * taking the metadata from standard tags, CHESS tags and XML or text descriptions. readBinary then
 * either passes a single uncompressed strip to readImages through the stream, or uses readStrips
 * to seek to each strip and plot its decoded samples with addPoint. The fields that readHeader
 * sets (compression2, hasStrips, strip arrays, rowsPerStrip) steer every strip reader, so
 * readHeader must run before readBinary.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

/**
This class opens and processes tiff files. The images
can be in intel (little endian) or Motorola (big endian)
byte order.
*/
public class SqTiff extends ImageFileReader {
	/**
	 * Byte offset of the pixel data when the StripOffsets tag has one value; -1 means the tag was
	 * never seen, which fails the later check that the offset is positive.
	 */
	private int stripOffset = -1;

	/**
	 * Internal mode for LZW plus horizontal differencing; it is also the value stored when the
	 * Compression tag itself is 3.
	 */
	public static final int LZW_WITH_DIFFERENCING = 3;
	public static final int PREDICTOR = 317;
	/**
	 * Compression code that drives decoding: 0 when none or type 1, else 3, 5 or 32773; readBinary
	 * accepts the stream path only when it stays 0.
	 */
	private int compression2 = 0;
	private boolean chessEnhanced = false;
	private boolean ganeshaEnhanced = false;
	private int[] stripOffsets;
	private int[] stripByteCounts;
	private boolean hasStrips = false;
	/**
	 * Used only to size the PackBits output buffer; it stays 1 when the RowsPerStrip tag is
	 * absent.
	 */
	private int rowsPerStrip = 1;

	@Override
	public boolean readBinary(DataInputStream f) {
		// Files with a multi-valued strip table are read by offset; a single uncompressed strip is
		// read from the stream that readHeader already advanced.
		if (hasStrips)
			return readStrips();
		else if (compression2 == 0) {
			if (readImages(f))
				return true;
			else
				return false;
		} else {
			lastError = "Cannot decompress file";
			return false;
		}
	} 
	
	/**
	 * Decodes each strip in turn and lays its samples out in rows of width pixels starting at
	 * (offsetX, offsetY). A new row starts whenever width samples have been placed, and the end of
	 * every strip also moves to the next row. So a strip of 2*width samples fills exactly two rows
	 * and leaves pt.y at the first row of the next strip.
	 */
	private boolean readStrips() {
		allocateData();
		clearBorder();
		Point pt = new Point();
		int bits = dataFormat.bitSize;
		// Only these depths have a strip decoder; a 24-bit depth falls through to readIntArray,
		// which reads 3-byte values.
		if (bits == 8 || bits == 12 || bits == 16
			|| bits == 24 || floatData) {
		} else {
			lastError = "Invalid number of bits per point";
			return false;
		}

		pt.y = offsetY;

		int nRound;
		// Scales the progress value so that the strip count maps onto the progress range. With 10
		// strips and nRound 1, the values run from 5 up to 5 + i.
		nRound = stripOffsets.length / (lineWidth - 5);
		if (nRound <= 0)
			nRound = 1;
		int[] b = null;
		float[] f = null;
		String ioError = "IO Error";
		try {
			for (int i = 0; i < stripOffsets.length; i++) {
				if (i % 10 == 0)
					reportProgress(5 + i/nRound);
				if (floatData)
					f = readFloatStrip(stripByteCounts[i], stripOffsets[i]);
				else if (bits == 8)
					b = read8BitStrip(stripByteCounts[i], stripOffsets[i]);
				else if (bits == 12)
					b = read12BitStrip(stripByteCounts[i], stripOffsets[i]);
				else if (bits == 16)
					b = read16BitStrip(stripByteCounts[i], stripOffsets[i]);
				else
					b = readIntArray(stripByteCounts[i], dataFormat.byteSize, stripOffsets[i], dataFormat.byteSize);
				pt.x = offsetX;
				int n = 0;
				int len = floatData ? f.length : b.length;
				for (int j=0; j<len; j++) {
					if (n>=width) {
						pt.y++;
						pt.x = offsetX;
						n = 0;
					}
					if (floatData)
						addPoint(pt, f[j]);
					else
						addPoint(pt, b[j]);
					pt.x++;
					n++;
				}
				// Moves past the last row of this strip so the next strip starts on a fresh row.
				pt.y++;
			}
		} catch (EOFException e) {
			return fail(ioError);
		} catch (IOException e) {
				return fail(ioError);
		} catch (ArrayIndexOutOfBoundsException e) {
				return fail(" readStripsArrayIndexOutOfBoundsException");
		}
		return true;
	}

	@Override
	public boolean readOverflow(DataInputStream f) {
		// The data carries no overflow table, so there is nothing to read.
		return true;
	}

	@Override
	protected final boolean checkHeader() {
		RandomAccessFile fi;
		boolean isTiff = false;
		try {
			fi = new RandomAccessFile(fileName, "r");
			short id = fi.readShort();
			// The markers "II" and "MM" have two equal bytes, so readShort gives the same value
			// whatever the file's byte order.
			isTiff =  id == 0x4d4d  || id == 0x4949;
			fi.close();
		} catch (IOException e) { }
		return isTiff;
	}

	@Override
	protected final  boolean readHeader(DataInputStream f) {
		appendedInfo = "";
		if (!openRandomAccess())
			return false;
		try {
			// Chooses the byte order that readUnsigned uses for every later header and pixel read.
			short id = randomAccessFile.readShort();
			if (id == 0x4949)
				dataFormat.bigEndian = true;
			else if (id == 0x4d4d)
				dataFormat.bigEndian = false;
			else {
				lastError = "Error reading file header, possibly corrupted";
				return false;
			}
			int magic = readUInt16();
			int offset = readUInt32();
			if (magic != 42 || offset < 0) {
				lastError = "Error reading file header, possibly corrupted";
				return false;
			}

			long saveOffset;
			// Follows the IFD chain. Each directory holds a 2-byte entry count, then 12-byte
			// entries, then the 4-byte offset of the next directory, which this loop's update
			// reads. An offset of 0 ends the chain. Later directories overwrite values from
			// earlier ones.
			for (; offset > 0; offset = readUInt32()) {
				randomAccessFile.seek(offset);
				int tags = readUInt16();
				if (tags <= 0) continue;
				try {
					for (int i=0; i<tags; i++) {
						int tag = readUInt16();
						int fieldType = readUInt16(); // 1=byte, 2=string, 3=short, 4=long, 5=rational as 2 longs
						int count = readUInt32();

						boolean lengthIsOne = true;
						int value;
						// Each entry's 4-byte value field must be used up so that the pointer
						// lands on the next entry. A single short fills only 2 bytes, so 2 bytes
						// of padding are skipped after it.
						if (fieldType == 3 && count==1) {
							value = readUInt16();
							readUInt16();
						} else if (count>1) {
							value = readUInt32();
							lengthIsOne = false;
						} else
							value = readUInt32();

						switch(tag) {
							case 256:
								width = value;
								break;
							case 257:
								height = value;
								break;
							case 258:  // Bits Per Sample
								int bitsPerSample = 1;
								if (count==1)
									bitsPerSample = value;
								else if (count==3) {
									saveOffset = randomAccessFile.getFilePointer();
									randomAccessFile.seek(value);
									bitsPerSample = readUInt16();
									randomAccessFile.seek(saveOffset);
								}
								dataFormat.byteSize = bitsPerSample/8;
								dataFormat.bitSize = bitsPerSample;
								// Depths above 16 bits, such as 24 or 32, are marked signed.
								if (bitsPerSample > 16)
									dataFormat.signed = true;
								break;
							case 259:  // Compression
								switch (value) {
									case 1:
											compression = "None";
											break;
									case 3:
											compression2 = value;
											compression = "LZW Compression with Differencing";
											break;
									case 5:
											compression2 = 5;
											compression = "LZW Compression";
											break;
									case 32773:
											compression2 = value;
											compression = "Pack Bits Compression";
											break;
									default:
										lastError = "Cannot read tiff files with this compression type";
										// Any other compression type aborts the header. The outer
										// handler then replaces this message with the generic
										// header error.
										throw new IOException(lastError);
								}
								break;
							case 270:
								String s = readText(count, value);
								if (s!=null)
									parseTextTags(s);
								break;
							case 271:  // Make
								s = readText(count, value);
								if (s!=null)
									appendedInfo += s + "\r\n";
								break;
							case 272:
								detectorType = readText(count, value);
								break;
							case 273:
								if (lengthIsOne)
									stripOffset = value;
								else {
									// StripOffsets can be stored as shorts or longs, so the
									// element width follows the field type.
									stripOffsets = readIntArray(count, 1, value, fieldType == 3 ? 2 : 4);
									hasStrips = true;
								}
								break;
							case 277:  // Samples Per Pixel
								if (value!=1) {
									lastError = "Unsupported Number of Samples Per Pixel";
									throw new IOException(lastError);
								}
								break;
							case 278:
								rowsPerStrip = value;
								break;
							case 279:
								if (!lengthIsOne) {
									stripByteCounts = readIntArray(count, 1, value, fieldType == 3 ? 2 : 4);
									hasStrips = true;
								}
								break;
							case 305:
								s = readText(count, value);
								if (s!=null)
									createdBy = " Created by " + s;
								break;
							case 306:  // DateTime
								creationDate = readText(count, value) + "\r\n";
								break;
							case 315:
								 s = readText(count, value);
								 // If the text is not parsable XML metadata, the whole string is
								 // kept as the user name. This includes XML that parseXmlHeader
								 // rejects part-way through.
								 if (!parseXmlHeader(s)) // Ganesha header?
									userName = s;
								 break;
							// TIFF keeps entries in ascending tag order, so the Compression tag
							// (259) has already set compression2 by the time the Predictor is
							// seen. A predictor of 2 with LZW then selects differencing.
							case PREDICTOR:
								 if (value==2 && compression2==5)
									compression2 = LZW_WITH_DIFFERENCING;
								break;
							case 339:  // SampleFormat
								if (value==3) {
									floating = true;
									floatData = true;
								}
								break;

							case 36865:  // CHESS added tags
							case 36866:
							case 36867:
							case 36868:
							case 36873:
							case 36874:
							case 36875:
							case 36876:
							case 36877:
							case 36878:
							case 36879:
							case 36880:
								chessEnhanced = true;
								break;

							case 36870:  // CHESS comments
								chessEnhanced = true;
								s = readText(count, value);
								if (s!=null)
								{
									s = s.replaceAll("\n","\r\n");
									appendedInfo += s + "\r\n";
								}
								break;
							case 37120: // CHESS intensities
							{
								chessEnhanced = true;
								// Needs at least eight values; they are printed in pairs I0/I4
								// through I3/I7.
								int[] I = readIntArray(count, 1, value);
								if (I != null && I.length >= 8)
								for(int j = 0; j<4; j++)
									appendedInfo += "I" + j + " = " + I[j]
											+ "           I" + (j+4) + " = " + I[j+4] + "\r\n";
								break;
							}
						}
					}
				} catch (IOException e) {
					throw e;
				}
				// Sets the final compression text after each directory, overriding the label set
				// in the Compression case.
				switch (compression2) {
					case LZW_WITH_DIFFERENCING:
						compression = "LZW Compression with differencing\r\n";
						break;
					case 5:
						compression = "LZW Compression\r\n";
						break;
					case 32773:
						compression = "Pack bits compression\r\n";
						break;
				}
			}

			if (height<=0 || width<=0) {
				lastError = "Error reading file header, possibly corrupted";
				return false;
			}

			// A single strip must start inside the available bytes; stripOffset stays -1 when the
			// tag is missing, so this check rejects it.
			if (!hasStrips && (stripOffset<=0||stripOffset>=availableBytes)) {
				lastError = "Error reading file header, possibly corrupted";
				return false;
			}

			// Each strip offset needs a matching byte count, because readStrips indexes both
			// arrays with the same i.
			if (hasStrips && (stripOffsets==null||stripByteCounts==null
				||stripOffsets.length<=0||stripByteCounts.length<=0
				||stripOffsets.length!=stripByteCounts.length)) {
					lastError = "Bad rastering data";
					return false;
			}


			// Skip to image data
			if (!hasStrips)
				f.readFully(new byte[stripOffset]);

		} catch (IOException e) {
			lastError = "Error reading file header, possibly corrupted";
			return false;
		}
		fileType = "TIFF format";
		if (chessEnhanced)
			fileType = fileType + " with CHESS enhancements";
		if (ganeshaEnhanced)
			fileType = fileType + " with Ganesha enhancements";
		return true;
	}

	/**
	 * Reads nBytes at the current file position and decodes them in the byte order that readHeader
	 * chose.
	 */
	private int readUnsigned(int nBytes) throws IOException {
		try {
			byte[] b = new byte[nBytes];
			randomAccessFile.readFully(b);
			return dataFormat.readInt(b, 0, nBytes);
		} catch (IOException e) { throw e; }
	}

	private int readUInt16() throws IOException {
		try {
			return readUnsigned(2);
		} catch (IOException e) { throw e; }
	}

	private int readUInt32() throws IOException {
		try {
			return readUnsigned(4);
		} catch (IOException e) { throw e; }
	}

	private int readUInt8() throws IOException {
		try {
			return readUnsigned(1);
		} catch (IOException e) { throw e; }
	}

	/**
	 * Reads four bytes and converts them to a float in the file's byte order.
	 */
	private float readFloat32() throws IOException {
		try {
			byte[] b = new byte[4];
			randomAccessFile.readFully(b);
			return dataFormat.readFloat(b, 0);
		} catch (IOException e) { throw e; }
	}

	/**
	 * Uses long arithmetic so that a large offset plus length cannot wrap past the file size
	 * check. Negative values are also rejected.
	 */
	private void checkRange(long length, long offset) throws IOException {
		if (length < 0 || offset < 0 || offset + length > randomAccessFile.length())
			throw new EOFException("Data extends beyond end of file");
	}

	/**
	 * A TIFF ASCII count includes the trailing NUL, so one byte is dropped. A count of 1, holding
	 * only the NUL, gives null. The file pointer is restored so the IFD walk is not disturbed.
	 */
	private String readText(int size, int offset) throws IOException {
		if (--size<=0)
			return null;
		checkRange(size, offset);
		try {
			byte[] b = new byte[size];
			long saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			randomAccessFile.readFully(b);
			randomAccessFile.seek(saveLoc);
			return new String(b).trim();
		} catch (IOException e) { throw e; }
	}

	private int[] readIntArray(int size, int bsize, int offset) throws IOException {
		return readIntArray(size, bsize, offset, 4);
	}

	/**
	 * Reads size/bsize values of typeSize bytes each, starting at offset, then restores the file
	 * pointer. For example, size 12, bsize 1 and typeSize 4 read 12 longs needing 48 bytes. A
	 * result of zero elements gives null.
	 */
	private int[] readIntArray(int size, int bsize, int offset, int typeSize) throws IOException {
			size = size/bsize;
			if (size<=0)
				return null;
			checkRange((long) size * typeSize, offset);
			try {
				int[] ints = new int[size];
				long saveLoc = randomAccessFile.getFilePointer();
				randomAccessFile.seek(offset);
				for (int i=0; i<size;i++) {
					ints[i] = readUnsigned(typeSize);
				}
			randomAccessFile.seek(saveLoc);
				return ints;
			} catch (IOException e) { throw e; }
	}

	/**
	 * Reads count/byteSize 4-byte floats from an uncompressed strip; any compressed mode is
	 * refused.
	 */
	private float[] readFloatStrip(int size, int offset) throws IOException {
		if (compression2==5||compression2==LZW_WITH_DIFFERENCING||compression2==32773) {
				lastError = "Compressed floating point files not currently supported";
				throw new IOException(lastError);
		}
		size = size/dataFormat.byteSize;
		if (size<=0)
			return null;
		checkRange((long) size * 4, offset);
		try {
			float[] ints = new float[size];
			long saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			for (int i=0; i<size;i++)
				ints[i] = readFloat32();
			randomAccessFile.seek(saveLoc);
			return ints;
		} catch (IOException e) { throw e; }
	}

	/**
	 * Unpacks two 12-bit pixels from every three bytes. For example, AB CD EF gives 0xABC and
	 * 0xDEF. When a row ends after the first pixel of a triple, k advances by only 2, so the next
	 * row starts on a whole byte. The output length is 2/3 of the byte count, cut down to a whole
	 * number of rows.
	 */
	private int[] read12BitStrip(int size, int offset) throws IOException {
		checkRange(size, offset);
		try {
			byte[] bytes;
			bytes = new byte[size];
			long saveLoc;

			saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			randomAccessFile.readFully(bytes);

			if (compression2 == 5 || compression2 == LZW_WITH_DIFFERENCING || compression2 == 32773) {
				bytes = decompressStrip(bytes);
			}
			int len = bytes.length;
			len = (2*len/3);
			len -= (len%width);
			int[] out = new int[len];
			int j = 0;
			int k = 0;
			for (int i=0; i<bytes.length/3 && j<out.length-1; i++) {
				out[j++] = ((bytes[k] & 0xff)<<4) + ((bytes[k+1]>>4) & 0xf);
				if (j%width==0)
					k += 2;
				else {
					if (j>=out.length-1) break;
					out[j++] = ((bytes[k+1] & 0xf)<<8) + (bytes[k+2] & 0xff);
					k += 3;
				}
			}

			// Undoes horizontal differencing: each value is added to the previous decoded value in
			// its row, and the sum restarts at each row. With width 3, the deltas 5,1,2 become
			// 5,6,8.
			if (compression2==LZW_WITH_DIFFERENCING) {
				int sum = 0;
				for (int i=0; i<out.length; i++) {
					out[i] = out[i] + sum;
					if (i%width==width-1)
						sum = 0;
					else
						sum = out[i];
				}
			}

			randomAccessFile.seek(saveLoc);
			return out;
		} catch (IOException e) { throw e; }
	}


	/**
	 * Reads count/byteSize unsigned shorts from an uncompressed strip in the file's byte order.
	 */
	private int[] read16BitStrip(int size, int offset) throws IOException {
		if (compression2==5||compression2==LZW_WITH_DIFFERENCING||compression2==32773) {
				lastError = "Compressed 16-bit files not currently supported";
				throw new IOException(lastError);
		}
		size = size/dataFormat.byteSize;
		if (size<=0)
			return null;
		checkRange((long) size * 2, offset);
		try {
			int[] ints = new int[size];
			long saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			for (int i=0; i<size;i++) {
				ints[i] = readUInt16();
			}
			randomAccessFile.seek(saveLoc);
			return ints;
		} catch (IOException e) { throw e; }
	}

	/**
	 * Every compressed 8-bit strip goes through readPredictedStrip, which also handles the cases
	 * without a predictor.
	 */
	private int[] read8BitStrip(int size, int offset) throws IOException {
		if (compression2==5||compression2==LZW_WITH_DIFFERENCING||compression2==32773)
			return readPredictedStrip(size,offset);
		if (size<=0)
			return null;
		checkRange(size, offset);
		try {
			int[] ints = new int[size];
			long saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			for (int i=0; i<size;i++) {
				ints[i] = readUInt8();
			}
			randomAccessFile.seek(saveLoc);
			return ints;
		} catch (IOException e) { throw e; }
	}

	/**
	 * Decompresses one 8-bit strip and drops any partial trailing row. With differencing, the sums
	 * wrap modulo 256 because of the 0xff mask; for example, 250 plus a delta of 10 gives 4.
	 */
	private int[] readPredictedStrip(int size, int offset) throws IOException {
		if (size<=0)
			return null;
		checkRange(size, offset);
		try {
			byte[] bytes = new byte[size];
			long saveLoc = randomAccessFile.getFilePointer();
			randomAccessFile.seek(offset);
			randomAccessFile.readFully(bytes);
			byte[] out = decompressStrip(bytes);
			int len = out.length;
			len -= (len%width);
			int[] ints = new int[len];
			if (compression2==LZW_WITH_DIFFERENCING) {
				int sum = 0;
				for (int i=0; i<len; i++) {
					ints[i] = (out[i] + sum) & 0xff;
					if (i%width==width-1)
						sum = 0;
					else
						sum = ints[i];
				}
			} else {
				for (int i=0; i<len; i++)
					ints[i] = out[i] & 0xff;
			}
			randomAccessFile.seek(saveLoc);
			return ints;
		} catch (IOException e) { throw e; }
	}

	/**
	 * PackBits has no end code, so it is given the expected size: rowsPerStrip*width*byteSize. For
	 * example, 16 rows of 1024 one-byte pixels give 16384. LZW ends at its own end code.
	 */
	private byte[] decompressStrip(byte[] bytes) {
		if (compression2==32773)  {
			int size = rowsPerStrip*width*dataFormat.byteSize;
			return packBitsUncompress(bytes, size);
		} else {
			return lzwUncompress(bytes);
		}
	}

	/**
	 * Decodes TIFF LZW codes. Code 256 resets the dictionary to single bytes and restarts 9-bit
	 * codes, and code 257 ends the data. A known code outputs its string and adds the previous
	 * string plus its first byte. An unknown code, the next one about to be defined, outputs and
	 * adds the previous string plus the previous string's first byte.
	 */
	public byte[] lzwUncompress(byte[] input) {
		if (input == null || input.length == 0)
			return input;

		// table to store the dictionary entries.
		byte[][] table = new byte[4096][1];

		int codelen = 9;

		int tp = 258;

		int oc = -1;
		int c;

		ByteOutputBuffer out = new ByteOutputBuffer(8192);

		BitInputReader breader = new BitInputReader(input);
		byte[] temp = new byte[16];
		byte[] temp2 = new byte[16];
		// Stops at the end code or when the bit reader returns -1 for exhausted input.
		while ((c = breader.readBits(codelen)) != 257 && c != -1) {
			if (c == 256) {
				for ( int i = 0; i < 256; i++ ) {    // initialize the first 256 entries in table
					table[i][0] = (byte)i;
				}
				tp = 258;
				codelen = 9;
				c = breader.readBits(codelen);
				if (c == 257 || c == -1)
					break;
				out.write(table[c]);
				oc = c;

			} else {
				if ( c < tp ) {
					out.write(table[c]);
					ByteOutputBuffer ou = new ByteOutputBuffer(temp);
					ou.write(table[oc]);
					ou.write(table[c][0]);
					byte[] ttt = ou.toByteArray();
					table[tp] = ttt;
					oc = c;
					tp += 1;

				} else {
					ByteOutputBuffer ou = new ByteOutputBuffer(temp2);
					ou.write(table[oc]);
					ou.write(table[oc][0]);
					byte[] ottt = ou.toByteArray();
					out.write(ottt);
					table[tp] = ottt;
					oc = c;
					tp += 1;
				}
				// Code width grows one entry before the table fills the current width (511, 1023,
				// 2047), the early change that TIFF LZW uses.
				if (tp == 511) {
					codelen = 10;
				}
				if ( tp == 1023 ) {
					codelen = 11;
				}
				if ( tp == 2047 ) {
					codelen = 12;
				}
			}
		}
		return out.toByteArray();
	}


	/**
	 * Each signed control byte n works as follows: 0..127 copies the next n+1 bytes, -1..-127
	 * repeats the next byte 1-n times, and -128 does nothing. For example, FE AA gives AA AA AA.
	 * The target length is checked only before each run, so the output can overshoot it by part of
	 * a run.
	 */
	public byte[] packBitsUncompress(byte[] packBuf, int unpackedlen) {
		ByteOutputBuffer unpackBuf;
		int c;

		unpackBuf = new ByteOutputBuffer(1024);
		int i = 0;

		while (unpackBuf.size < unpackedlen && i < packBuf.length) {
			c = packBuf[i++];
			if (c >= 0) {
				byte[] output = new byte[c + 1];
				for (int j = 0; j < c + 1; j++)
					output[j] = packBuf[i++];

				unpackBuf.write(output);

			} else if (c == -128) { // NOP
			} else {
				int len = -c + 1;
				byte val = packBuf[i++];
				for (int j = 0; j < len; j++)
					unpackBuf.write(val);
			}

		}

		return unpackBuf.toByteArray();
	}

	/**
	 * Accepts a description that starts with "<?xml" and splits it on angle brackets. Each tag
	 * starting with "param name" gives a key between its first and last quotes, and the next token
	 * is its value. For example, wavelength 1.5418 sets lambda. Any number or index error stops
	 * parsing and returns false, though the Ganesha flag stays set.
	 */
	private boolean parseXmlHeader(String imageDescription) {
		if (imageDescription==null)
			return false;

		if (imageDescription.length()<5)
			return false;
		if (!imageDescription.substring(0,5).equals("<?xml"))
			return false;

		// ganesha
		StringTokenizer st = new StringTokenizer(imageDescription,"><");
		// Fewer than three bracketed tokens cannot hold a parameter, so the text is not treated as
		// XML metadata.
		if (st.countTokens()<3) return false;

		ganeshaEnhanced = true;
		String s;
		while (st.hasMoreTokens()) {
			s = st.nextToken();
			if (s.length()<10 || !s.substring(0,10).equals("param name"))
				continue;
			int startIndex = s.indexOf("\"");
			int endIndex = s.lastIndexOf("\"");
			if (startIndex<0 || endIndex<=startIndex)
				continue;
			String key = s.substring(startIndex+1, endIndex);
			if (!st.hasMoreTokens())
				continue;
			s = st.nextToken();
			try {
				// An empty parameter yields its own closing tag as the value, and that is skipped.
				if (key==null || s==null || s.equals("/param")) {
					continue;
				} else if (key.equals("det_pixel_size")) {
					StringTokenizer values = new StringTokenizer(s, " ");
					if (values.countTokens()>=2)
					detPixel = Float.parseFloat(values.nextToken().trim()) * 1E06;
				} else if (key.equals("det_thickness")) {
					appendedInfo += "Detector thickness = " + s + "\n";
				} else if (key.equals("det_exposure_time")) {
					countingTime = new String(s);
				} else if (key.equals("det_tau")) {
					appendedInfo += "Detector tau = "  + s + "\n";
				} else if (key.equals("det_count_cutoff")) {
					appendedInfo += "Detector count cutoff = "  + s + "\n";
				} else if (key.equals("det_threshold_setting")) {
					appendedInfo += "Detector threshold setting = " + s + "\n";
				} else if (key.equals("det_n_excluded_pixels")) {
					appendedInfo += "Detector # excluded pixels = " + s + "\n";
				} else if (key.equals("det_excluded_pixels")) {
					appendedInfo += "Detector excluded pixels = " + s + "\n";
				} else if (key.equals("det_flat_field")) {
					appendedInfo += "Detector flat field = " + s + "\n";
				} else if (key.equals("det_trim_directory")) {
					appendedInfo += "Detector trim directory = " + s + "\n";
				} else if (key.equals("detectortype")) {
					detectorType = new String(s);
				} else if (key.equals("start_timestamp")) {
					creationDate = new String(s);
				} else if (key.equals("beamcenter_actual")) {
					StringTokenizer values = new StringTokenizer(s, " ");
					// The first number is the Y centre and the second the X centre.
					centerY = Float.parseFloat(values.nextToken().trim());
					centerX = Float.parseFloat(values.nextToken().trim());
				} else if (key.equals("calibrationtype")) {
					appendedInfo += "Calibration type = " + s + "\n";
				} else if (key.equals("wavelength")) {
					lambda = Float.parseFloat(s.trim());
				} else if (key.equals("detector_dist")) {
					// The distance is divided by 10; for example, 1500 becomes 150.
					cameraLength = Float.parseFloat(s.trim())/10.0;
				} else if (key.equals("saxsconf_det_offx")) {
					appendedInfo += "Detector X Offset = "+s+"\n";
				} else if (key.equals("saxsconf_det_offy")) {
					appendedInfo += "Detector Y Offset = "+s+"\n";
				} else if (key.equals("sample_transfact")) {
					appendedInfo += "Sample Transmission Factor = "+s+"\n";
				} else if (key.equals("sample_ypos")) {
					appendedInfo += "Sample Y Position = "+s+"\n";
				} else if (key.equals("sample_zpos")) {
					appendedInfo += "Sample Z Position = "+s+"\n";
				} else if (key.equals("sample_angle1")) {
					appendedInfo += "Sample Angle 1 = "+s+"\n";
				} else if (key.equals("sample_angle2")) {
					appendedInfo += "Sample Angle 2 = "+s+"\n";
				} else if (key.equals("sample_angle3")) {
					appendedInfo += "Sample Angle 3 = "+s+"\n";
				} else if (key.equals("sample_temp")) {
					appendedInfo += "Sample Temperature = "+s+"\n";
				} else if (key.equals("sample_pressure")) {
					appendedInfo += "Sample Pressure = "+s+"\n";
				} else if (key.equals("sample_strain")) {
					appendedInfo += "Sample Strain = "+s+"\n";
				} else if (key.equals("sample_stress")) {
					appendedInfo += "Sample Stress = "+s+"\n";
				} else if (key.equals("sample_shear_rate")) {
					appendedInfo += "Sample Shear Rate = "+s+"\n";
				} else if (key.equals("sample_concentation")) {
					appendedInfo += "Sample Concentration = "+s+"\n";
				} else if (key.equals("source_type")) {
					target = new String(s);
				} else if (key.equals("source_kV")) {
					voltage = new String(s);
				} else if (key.equals("source_ma")) {
					amps = new String(s);
				} else if (key.equals("zinger_removal")) {
					appendedInfo += "Zinger removal = "+s+"\n";
				} else if (key.equals("data_added_constant")) {
					appendedInfo += "Data added constant = "+s+"\n";
				} else if (key.equals("data_multiplied_constant")) {
					appendedInfo += "Data multiplied constant = "+s+"\n";
				} else if (key.equals("Meas.Description")) {
					appendedInfo += "Measurement Description = "+s+"\n";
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


	/**
	 * Reads description lines as a two-character prefix followed by a key and a value separated by
	 * spaces. Pixel_size keeps the integer part before the exponent, so "172e-6 m" gives 172.
	 * Exposure keys set the counting time. Any other line is appended to the info text. Bad
	 * numbers are skipped silently.
	 */
	private void parseTextTags(String imageDescription) {
			StringTokenizer st = new StringTokenizer(imageDescription,"\n");

			String s;
			while (st.hasMoreTokens()) {
				s = st.nextToken();
				// a line shorter than 3 characters ends the tag list
				if (s==null || s.length()<3)
					break;
				// Drops the two-character line prefix before splitting into key and value.
				s = s.substring(2);

				StringTokenizer kv = new StringTokenizer(s," ");
				if (kv.countTokens()<2)
					continue;
				try {
					String key = kv.nextToken().trim();
					String val = kv.nextToken().trim();
					if (key.equals("Pixel_size")) {
						int i = val.indexOf('e');
						if (i>0)
							detPixel = Integer.parseInt(val.substring(0,i));
					} else if (key.equals("Exposure_time") || key.equals("Exposure_period")) {
						countingTime = new String(val);
					} else
						appendedInfo += s + "\n";
				} catch (IndexOutOfBoundsException e) { }
				catch (NumberFormatException e) { }
			}
		}

	@Override
	int mapInt(byte[] buffer, int offset) {
		// Pixel decoding is left to the inherited readPixel.
		return readPixel(buffer, offset);
	}

	@Override
	public boolean checkFileSize() {return true;}

	@Override
	public String formatInfoFile() {return "ds_fm_tiff.html";}

	@Override
	protected void finalize() {
		// Releases reader resources when the object is collected.
		cleanup();
	}

}

/*
 * Reads Gatan DM3 images by walking the file's tag tree instead of a fixed header. readHeader
 * opens randomAccessFile and checks the version and byte-order words. releaseData then recurses
 * through tag groups, building dotted paths such as root.ImageList.0.ImageData.DataType from
 * pathNames and storing each value in tagValues. From those entries readHeader picks the largest
 * image and sets its pixel type, width, height and the file offset of its pixel array. readBinary
 * later skips to that offset and calls readImages, and mapInt sign-extends signed pixel types, so
 * readHeader must run first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

public class SqDm3 extends ImageFileReader {
    /**
     * Current nesting level. Starting at -1 makes the first releaseData call, for the root group,
     * run at depth 0, and each call restores the level on return.
     */
    private int depth = -1;
    private int[] tagCounts = new int[64];
    /**
     * Index of the item being read at each depth; it becomes the label of unnamed items and is
     * reset to -1 when a group is entered.
     */
    private int[] tagIndexes = new int[64];
    private String currentTagPath = "";
    /**
     * Name of the group open at each depth, with slot 0 fixed to root; the 64 slots bound the
     * nesting depth.
     */
    private String[] pathNames = new String[64];
    /**
     * Set from the byte-order word in readHeader. It controls only how tag values and strings are
     * decoded, because the tag structure words are read with RandomAccessFile.readInt, which is
     * big-endian.
     */
    private boolean littleEndian = true;
    /**
     * Maps each full dotted tag path to its decoded value: Short, Integer, Float, Double, Boolean,
     * Character, Byte or String, or a Long for an array's Size and Offset.
     */
    private Hashtable tagValues = new Hashtable();
    private int largestImageIndex = 1;
    /**
     * File position of the chosen image's pixel array, taken from its Data.Offset tag.
     */
    private int dataOffset = 0;
    private boolean signExtend = false;
    /**
     * signMask selects the pixel's sign bit, and signBits are ORed in when that bit is set; mapInt
     * uses both only when signExtend is true.
     */
    private int signMask = 1;
    private int signBits = 0;
    /**
     * Set after the first header read, so later reads reset the tag state before parsing.
     */
    private boolean initialized = false;

// Read the pixels from the stream
    @Override
    public boolean readBinary(DataInputStream stream) {
        try {
            // this.stream is advanced by dataOffset bytes, the position recorded for the chosen
            // image's pixel array, before readImages reads the pixels.
            this.stream.skipBytes(dataOffset);
        } catch (IOException e) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        boolean result = readImages(this.stream);
        if (!result) return false;

        return true;
    }

    @Override
    public boolean readOverflow(DataInputStream stream) {
        return true;
    }

    @Override
    protected final boolean checkHeader() {
        boolean foundHeader = false;

        try {
            RandomAccessFile rf = new RandomAccessFile(fileName, "r");
            // The first big-endian int must be 3, the DM3 version. Any I/O failure, including a
            // file shorter than four bytes, leaves foundHeader false.
            if (rf.readInt() == 3) foundHeader = true;
            rf.close();
        } catch (IOException e) {
        }

        return foundHeader;
    }

//  And read its header
    @Override
    protected final boolean readHeader(DataInputStream stream) {
// Reset the tag state left over from a previous read
        if (initialized) {
            tagCounts = new int[64];
            tagIndexes = new int[64];
            pathNames = new String[64];
            tagValues = new Hashtable();
            signExtend = false;
            signMask = 1;
            signBits = 0;
            floatData = false;
            floating = false;
            dataFormat.signed = false;
        }

        initialized = true;
        boolean error = false;
        appendedInfo = "";

        // Every tag reader below reads through randomAccessFile, so it must be open first.
        if (!openRandomAccess()) return false;

        try {

// Check the version of the DM3 file
            int version = randomAccessFile.readInt();
            if (version != 3) {
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }

            // The file size word is read only to move past it.
            int filesize = randomAccessFile.readInt();
            int byteOrder = randomAccessFile.readInt(); //0=big-endian, 1=little-endian

            // Any byte-order word other than 0 or 1 ends the read as corrupt.
            switch(byteOrder) {
            case 0:
                dataFormat.bigEndian = false;
                littleEndian = false;
                break;
            case 1:
                dataFormat.bigEndian = true;
                littleEndian = true;
                break;
            default:
                lastError = "Error reading file header, possibly corrupted";
                return false;
            }

// Name the root tag so that actual names start at level 1
            pathNames[0] = "root";
            // Tag parsing starts at byte 12, right after the three header words, with the root tag
            // group.
            releaseData();

// Find the largest image
            long largest = 0;
            largestImageIndex = 0;
            // Images are numbered from 0 until the first missing Size entry. The strict
            // greater-than keeps the earlier image on a tie, and with no sized image the index
            // stays 0. For sizes 4096 then 1048576, image 1 is chosen.
            for (int i = 0; tagValues.containsKey("root.ImageList." + i + ".ImageData.Data.Size"); i++) {
                long thissize = ((Long)tagValues.get("root.ImageList." + i + ".ImageData.Data.Size")).longValue();
                if (thissize > largest) {
                    largest = thissize;
                    largestImageIndex = i;
                }
            }

// The type of the data
            int datatype = ((Integer)tagValues.get("root.ImageList." + largestImageIndex + ".ImageData.DataType")).intValue();
            // Each DataType code fixes the pixel byte size and how mapInt interprets pixels; any
            // other code aborts the header read.
            switch(datatype) {
            case 7:
                dataFormat.setByteSize(4);
                signExtend = true;
                signMask <<= 31;
                signBits = 0x80000000;
                break;
            case 6:
                dataFormat.setByteSize(1);
                dataFormat.signed = true; // unsigned pixels, as SqEsrf marks them
                break;
            case 10:
                dataFormat.setByteSize(2);
                dataFormat.signed = true;
                break;
            case 2:
                dataFormat.setByteSize(4);
                floatData = true;
                floating = true;
                break;
            case 1:
                dataFormat.setByteSize(2);
                signExtend = true;
                // For 2-byte signed pixels signMask becomes 0x8000, so a raw 0xFFFE gets its upper
                // bits filled by signBits and reads as -2.
                signMask <<= 15;
                signBits = 0xffff8000;
                break;
            case 11:
                dataFormat.setByteSize(4);
                dataFormat.signed = true;
                break;
            default:
                lastError = "Data type " + datatype + " not currently supported";
                throw new IOException("Unimplemented ImageData dataType=" );
            }

            width = ((Integer)tagValues.get("root.ImageList." + largestImageIndex + ".ImageData.Dimensions.0")).intValue();
            height = ((Integer)tagValues.get("root.ImageList." + largestImageIndex + ".ImageData.Dimensions.1")).intValue();
            // The Offset is an absolute file position captured by readArrayData and narrowed to
            // int here.
            dataOffset = (int)((Long)tagValues.get("root.ImageList." + largestImageIndex + ".ImageData.Data.Offset")).longValue();

        } catch (IOException e) {
            error = true;
        } // catch
        if (error) {
            lastError = "Error reading file header, possibly corrupted";
            return false;
        }

        fileType = "Gatan DM3 format";
        compression = "None";
        return true;
    }

// Recursive function, looking for data fields, called from readHeader
    private void releaseData() throws IOException {
        // Entering a group raises depth; the matching decrement at the end returns depth to the
        // caller's level.
        depth++;
        tagCounts[depth]++;
        tagIndexes[depth]=-1;

// Read whether this is a group of items
        byte isGroup; isGroup = randomAccessFile.readByte();
        // Both flags are read only to advance past them.
        byte ordered;  ordered = randomAccessFile.readByte();

// Read the number of entries at this depth
        int numITems = randomAccessFile.readInt();

        for (int i = 0; i < numITems; ++i) {
// Read the item
            byte groupType = randomAccessFile.readByte();
            tagIndexes[depth]++;
            String tagLabel;

// Read the label length, or zero
            short labelLength = randomAccessFile.readShort();
            if (labelLength != 0) {
                if (labelLength < 0 || labelLength > 2000) {
                    lastError = "Error reading file header, possibly corrupted";
                    throw new IOException("String too long");
                }
                byte[] labelChars = new byte[labelLength];
                // Label bytes are decoded with the platform default charset.
                randomAccessFile.read(labelChars, 0, labelLength);
                tagLabel = new String(labelChars);
            } else {
                tagLabel = new String("" + tagIndexes[depth]);
            }

            // Type 21 marks a data tag whose value is read here; every other type is treated as a
            // nested group and read recursively.
            if(groupType == 21) {
                currentTagPath = new String(imageCountError() + "." + tagLabel);
                // A wrong delimiter means the reader is out of step with the tag structure, so the
                // whole header read fails.
                int ty = randomAccessFile.readInt();
// Magic numbers check it is the right sort of tag in the file
                if (ty != 623191333) throw new IOException ("Tag Type delimiter not %%%%");

// Now the number of types is read, and ignored
                int junk = randomAccessFile.readInt();

// Get the number of bytes in this data type
                int encodedType = randomAccessFile.readInt();
                // A positive size marks a simple value. Other types go below: 18 is read as a
                // string, 15 as a struct and 20 as an array, and anything else, including size 0,
                // throws.
                int nbytes = encodedTypeSize(encodedType);

                if (nbytes > 0) { //Simple data type
                    Object tagData = readValueOfType(encodedType);
                    storeTag(currentTagPath, tagData);
                } else {
                    if (encodedType == 18)
                        readString(randomAccessFile.readInt());
                    else if (encodedType == 15) {
                        Vector fieldTypes = readStructTypes();
                        // Struct field values are read only to advance the file position; they are
                        // not stored in tagValues.
                        readFieldValues(fieldTypes);
                    } else if (encodedType == 20) {
                        Vector fieldTypes = readTypeList();
                        readArrayData(fieldTypes);
                    } else throw new IOException("Can't understand encoded type");
                }
            } else {
                // For example, groups ImageList, then an unnamed entry 0, then ImageData give data
                // tags inside them the prefix root.ImageList.0.ImageData.
                pathNames[depth + 1] = tagLabel; //We are not in a field, so the pathName grows
                releaseData();
            }
        }

        depth--;
    }

// Builds the dotted tag path for the current depth
    private String imageCountError() {
        // Joins pathNames from root to the current depth with dots, giving
        // root.ImageList.0.ImageData at depth 3.
        String errorCount = new String(pathNames[0]);
        for (int c = 1; c <= depth; c++) errorCount += "." + pathNames[c];
        return errorCount;
    }

    private String readString(int length) throws IOException {
        String s = "";
        // The length must fit in the bytes left in the file, so a corrupt length cannot allocate a
        // huge buffer.
        if (length < 0 || length > randomAccessFile.length() - randomAccessFile.getFilePointer()) {
            lastError = "Error reading file header, possibly corrupted";
            throw new IOException("String too long");
        }
        byte[] bytes = new byte[length];
        randomAccessFile.read(bytes, 0, length);
        // Strings take two bytes per character in the file's byte order; the fallback loop builds
        // the same characters by hand if the charset is unavailable.
        if (littleEndian) {
            try {
                s = new String(bytes,"UTF-16LE");
            } catch (Exception e) {
                s = "";
                for (int ii = 0; ii < length; ii += 2) s = s + new Character( (char)(((int)(bytes[ii + 1]) & 0xff) << 8 | ((int)(bytes[ii]) & 0xff)));
            }
        } else {
            try {
                s = new String(bytes,"UTF-16BE");
            } catch (UnsupportedEncodingException e) {
                s = "";
                for (int ii = 0; ii < length; ii += 2) s = s + new Character((char)(((int)(bytes[ii]) & 0xff) << 8 | ((int)(bytes[ii+1]) & 0xff)));
            }
        }
        storeTag(currentTagPath, s);
        return s;
    }

    private void storeTag(String tagpath, Object tagData) {
        tagValues.put(tagpath, tagData);

        // Only the label that DataExporter.fileExtension extracts from the path is compared, so
        // these fields are recognised at any depth in the tree.
        String label = DataExporter.fileExtension(tagpath).trim();
        String strData = tagData.toString().trim();
        // Empty or blank values never overwrite the metadata fields.
        if (strData.equals("") || strData.length() <= 0) return;

        if (label.equals("Acquisition Date"))
            creationDate = strData;
        else if (label.equals("Acquisition Time"))
            countingTime = strData;
        else if (label.equals("Source") )
            detectorType = strData;
        else if (label.equals("Physical Pixel Size")) {
            // A non-numeric pixel size is ignored and leaves detPixel unchanged.
            try {
                detPixel = Double.parseDouble(strData);
            } catch (NumberFormatException ne) {}
        }
    }

    private void readFieldValues(Vector fieldTypes) throws IOException {
        Integer typeItem;
        for (int ii = 0; ii < fieldTypes.size(); ii++) {
            typeItem = (Integer)fieldTypes.elementAt(ii);
            readValueOfType(typeItem.intValue());
        }
    }

    private void readArrayData(Vector fieldTypes) throws IOException {

// Array can be made up from more than one type, so add up all the type sizes
        int arrayType = randomAccessFile.readInt();
        long totalSize = 0;
        int lastType = 0;
        for (int ii = 0; ii < fieldTypes.size(); ii++) {
            lastType = ((Integer)fieldTypes.elementAt(ii)).intValue();
            totalSize += encodedTypeSize(lastType);
        }
        // Example: a struct of a 4-byte and a 2-byte field repeated 10 times gives (4 + 2) * 10 =
        // 60 bytes.
        totalSize *= (long)arrayType;

        // Arrays with fewer than 256 elements of the 2-byte type 4, outside image data, are
        // decoded as text. All other arrays are skipped, keeping only their size and absolute
        // start offset, which is how readHeader finds the pixel data.
        if (!currentTagPath.endsWith("ImageData.Data") && fieldTypes.size() == 1 &&
            lastType == 4 && arrayType < 256) { //We will optimise for short character arrays
            readString((int)totalSize);
        } else {
            storeTag(currentTagPath + ".Size", new Long(totalSize));
            storeTag(currentTagPath + ".Offset", new Long(randomAccessFile.getFilePointer()));
            randomAccessFile.seek(randomAccessFile.getFilePointer() + totalSize);
        }
    }

    /**
     * Returns the byte size of a simple encoded type, 0 for type 0 and -1 for any other code,
     * which releaseData treats as compound.
     */
    private static int encodedTypeSize(int encodedType) {
        int typeSize = -1;
        switch (encodedType) {
            case 2:  // 2-byte signed integer
            case 4: // 2-byte unsigned integer
                typeSize = 2; break;
            case 3:  // 4-byte signed integer
            case 5:  // 4-byte integer
            case 6: typeSize = 4; break; // 4-byte real
            case 7: typeSize = 8; break; // 8-byte real
            case 8:  // byte-boolean
            case 9:  // byte-character
            case 10: // byte-octet
                typeSize = 1; break;
            case 0: typeSize = 0; break;
        }
        return typeSize;
    }

    private Object readValueOfType(int encodedType) throws IOException {
        Object value;

        if (encodedType == 2)
            if(!littleEndian) value = new Short(randomAccessFile.readShort());
            else {
                // In little-endian files the low byte comes first, so bytes 0x34 then 0x12 combine
                // to 0x1234.
                byte low = randomAccessFile.readByte();
                byte high = randomAccessFile.readByte();
                value = new Short(
                    (short)(((int)(high) & 0xff) << 8 |
                            ((int)(low) & 0xff)));
            }

        else if(encodedType == 3)
            value = new Integer(readIntValue());
        else if(encodedType == 4)
            if (!littleEndian) value = new Short( (short)randomAccessFile.readUnsignedShort());
            else {
                byte low = randomAccessFile.readByte();
                byte high = randomAccessFile.readByte();
                value = new Short((short)(((int)(high) & 0xff) << 8 |
                                  ((int)(low) & 0xff)));
            }
        else if(encodedType == 5)
            value = new Integer(readIntValue());

        else if(encodedType == 6)
            if (!littleEndian) value = new Float(randomAccessFile.readFloat()); else value = new Float(Float.intBitsToFloat(readIntValue()));
        else if(encodedType == 7)
            if (!littleEndian) value = new Double(randomAccessFile.readDouble());
            else {
                // The low 32 bits come first in little-endian files; masking low with 0xffffffffL
                // keeps its sign bit out of the high half.
                int low = readIntValue();
                int high = readIntValue();
                value = new Double( Double.longBitsToDouble( (((long)high) << 32 | (low & 0xffffffffL))));
            }
        else if(encodedType == 8)
            if(randomAccessFile.readByte() == 0) value = new Boolean(false);
            else value = new Boolean(true);
        else if(encodedType == 9)
            value = new Character((char)randomAccessFile.readByte());
        else if(encodedType == 10)
            value = new Byte(randomAccessFile.readByte());
        else throw new IOException( " Unknown data type "+encodedType);

        return value;
    }

    private int readIntValue() throws IOException {
        int intValue;

        if (!littleEndian)
            intValue = randomAccessFile.readInt();
        else {
            // Example: bytes 01 00 00 00 give 1 in a little-endian file, where a big-endian
            // readInt would give 16777216.
            byte b0 = randomAccessFile.readByte();
            byte b1 = randomAccessFile.readByte();
            byte b2 = randomAccessFile.readByte();
            byte b3 = randomAccessFile.readByte();
            intValue = (((int)(b3) & 0xff) << 24 |
                        ((int)(b2) & 0xff) << 16 |
                        ((int)(b1) & 0xff) << 8 |
                        ((int)(b0) & 0xff));
        }

        return intValue;
    }

    private Vector readStructTypes() throws IOException {
        // The leading int and each field's first int are skipped, and only the fields' encoded
        // types are kept, in order. More than 100 fields counts as corruption, and a negative
        // count yields an empty list.
        randomAccessFile.readInt();
        int numFields = randomAccessFile.readInt();
        if (numFields > 100) throw new IOException("Too many fields");
        Vector fieldTypes = new Vector();
        for (int jj = 0; jj < numFields; jj++) {
            randomAccessFile.readInt();
            int encodedType = randomAccessFile.readInt();
            fieldTypes.addElement(new Integer(encodedType));
        } //Fields loop
        return fieldTypes;
    }

    private Vector readTypeList() throws IOException {
        // Nested array and struct element types are flattened into one list of simple encoded
        // types, which readArrayData sums.
        int encodedType = randomAccessFile.readInt();
        Vector fieldnametypes = new Vector();
        if (encodedType == 15)
            fieldnametypes = readStructTypes();
        else if (encodedType == 20)
            fieldnametypes = readTypeList();
        else
            fieldnametypes.addElement(new Integer(encodedType));
        return fieldnametypes;
    }

    @Override
    int mapInt(byte[] buffer, int pos) {
        // With signExtend off, pixels are returned exactly as readPixel produced them.
        int k = readPixel(buffer,pos);
        // Sign-extend signed pixel types
        if (signExtend && (k & signMask) != 0) k |= signBits;
        return k;
    }

// File length check always succeeds
    @Override
    public boolean checkFileSize() {return true;}

    @Override
    public String formatInfoFile() {
        return "ds_fm_dm3.html";
    }

    @Override
    protected void finalize() {
        cleanup();
    }
}

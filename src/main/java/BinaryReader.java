/**
 * Reads unsigned integers, floats and doubles out of byte arrays. The instance methods go through
 * readScalar, which splits a run of bytes in two, reads each part recursively and joins them with
 * a shift and mask; byteSize sets the default width and bigEndian decides which part lands in the
 * high bits. The static readers ignore both fields and put the byte at the lowest index into the
 * lowest bits.
 */
final class BinaryReader
{
  int byteSize;
  int bitSize;

  boolean bigEndian;
  boolean signed;

  /**
   * The constructor
   */
  public BinaryReader()
  {
    byteSize = 1;
    bitSize = 1;
    bigEndian = true;
    signed = false;
  }

  public final void setByteOrder(int order)
  {
    if(order == 0) bigEndian = true;
    else bigEndian = false;
  }

  public final void setByteSize(int size)
  {
    byteSize = size;
    bitSize = byteSize << 3;
  }

  public static short readShort(byte[] bytes, int index, int size)
  {
    short val = (short)((int)bytes[index + 0] & 0xFF);
    // The result is a short, so a second byte of 0x80 or more makes the value negative once
    // readValue widens it to int.
    val |= (short)(((int)bytes[index + 1] & 0xFF) << 8);
    return val;
  }

  /**
   * Reads a two-byte value, low byte first.
   */
  public final int readValue(byte[] bytes, int index)
  {
    return readShort(bytes, index, 2);
  }


  public final int readInt(byte[] bytes, int index)
  {
    return readInt(bytes, index, byteSize);
  }

  public final int readInt(byte[] bytes, int index, int size)
  {
    return (int)readScalar(bytes, index, size);
  }

  static long readUnsignedInt(byte[] bytes, int x)
  {
    byte[] buf = new byte[4];
    for(int i = 0, j = x; j < x+4 ; j++, i++) buf[i] = (byte)bytes[j];

    long val = 0L;
    // Byte i is shifted left by 8*i, so {0x01, 0x02, 0, 0} gives 0x0201 = 513; the long holds
    // results up to 2^32-1 without sign.
    for(int i=0, j=0; j < 32; ++i, j+= 8)
    {
      long byt = 0xFF & buf[i];
      val |= byt << j;
    }
    return val;
  }

  private long readScalar(byte[] bytes, int index, int size)
  {
    long mask;
    int byteShift, byteStride;
    int  highOffset, lowOffset;
  
    switch(size)
    {
      case 3:
      if(bigEndian) 
      {
        byteStride = 1; highOffset = 2; lowOffset = 1;       
        byteShift = 16; mask = 0xFFFF;
      }
      else 
      {
        byteStride = 1; highOffset = 1; lowOffset = 2;       
        byteShift = 16; mask = 0xFFFF;
      }
      break;

      case 4:
      byteStride = 1; highOffset = 2; lowOffset = 2;       
      byteShift = 16;
      mask = 0xFFFF;
      break;

      default: 
      byteStride = 1; highOffset = size / 2; lowOffset = size / 2;       
      byteShift = 8;
      mask = 0xFF;
      break;
    }

    if(size == 1) return (long)((int)bytes[index] & mask);
    // With bigEndian set, the first part ends up in the low bits: for size 2, bytes {0x12, 0x34}
    // give 0x3412, and size 4 gives b0 | b1<<8 | b2<<16 | b3<<24; with it cleared the same two
    // bytes give 0x1234.
    if(bigEndian)
    {
      long highByte = readScalar(bytes, index, byteStride * highOffset);
      long  lowByte = readScalar(bytes, index + byteStride * highOffset, 
         byteStride*lowOffset);
      return (long)(highByte&mask) | (long)((lowByte&mask) << byteShift);
    }
    else
    {
      long highByte = readScalar(bytes, index, byteStride * highOffset);
      long  lowByte = readScalar(bytes, index + byteStride * highOffset, 
         byteStride*lowOffset);
      return (long)((highByte&mask) << byteShift) | (long)(lowByte&mask);
    }
  }

  
  public final float readFloat(byte bytes[], int index)
  {    
    // Reads byteSize bytes, so it yields a full 32-bit float pattern only after setByteSize(4).
    return Float.intBitsToFloat(readInt(bytes, index)); 
  }

  public final float readFloat(byte[] bytes, int size, int index)
  {
    return Float.intBitsToFloat(readInt(bytes, index, 4)); 
  }

  public static double readDouble(byte bytes[], int index)
  {
    byte[] buf = new byte[8];
    for(int i = 0, j = index; j < index+8 ; j++, i++)
      buf[i] = bytes[j];

    long val = 0L;
    for( int i = 0, j = 0; j < 64; ++i, j+= 8)
    {
      long byt = 0xFF & buf[i];
      val |= byt << j;
    }    
    return Double.longBitsToDouble(val);
  }
}

/**
 * Reads unsigned bit fields, most significant bit first, from a byte array. It keeps a byte index
 * and a bit offset within that byte between calls, so fields must be read in stream order with no
 * way to rewind.
 */
final class BitInputReader
{
  private int bytePos;
  private int bitPos;
  private byte[] data;
  private int[] lowMasks;
  private int[] highMasks;
  private int length;
  private boolean eof;
  
  
  public BitInputReader(byte[] _data)
    {
      data=_data;
      bytePos=0;
      bitPos=0;
      length=data.length;
      lowMasks=new int[8];
      lowMasks[1]=0x1;
      lowMasks[2]=0x3;
      lowMasks[3]=0x7;
      lowMasks[4]=0xf;
      lowMasks[5]=0x1f;
      lowMasks[6]=0x3f;
      lowMasks[7]=0x7f;
      highMasks=new int[8];
      highMasks[1]=0x80;
      highMasks[2]=0xc0;
      highMasks[3]=0xe0;
      highMasks[4]=0xf0;
      highMasks[5]=0xf8;
      highMasks[6]=0xfc;
      highMasks[7]=0xfe;
    }
  
  
  /**
   * Example: on the single byte 0xB4, readBits(3) masks nothing and shifts right by 5, giving 5
   * with bitPos 3; readBits(5) then takes the low 5 bits, giving 20 and reaching the end.
   */
  public final int readBits(int bits)
    {
      if (bits==0) return 0;
      if (eof) return -1;
      int result=0;
      while ((bits!=0) && (!eof))
      {
        if (bits>=(8-bitPos))
        {
          if (bitPos==0)
          {
            result=result<<8;
            if (data[bytePos]<0) result+=(((int)data[bytePos])+256);
            else result+=((int)data[bytePos]);
            bits-=8; bytePos++;
          } else
          {
            result=result<<(8-bitPos);
            result+=((int)data[bytePos]&lowMasks[8-bitPos]);
            bits-=(8-bitPos); bitPos=0; bytePos++;
          }
        } else
        {
          if (data[bytePos]<0)
            result=((result<<bits)+((((((int)data[bytePos])+256)&(0xff-highMasks[bitPos]))>>(8-(bitPos+bits)))));
          else result=((result<<bits)+(((int)data[bytePos]&(0xff-highMasks[bitPos]))>>(8-(bitPos+bits))));
          bitPos+=bits; bits=0;
        }
        // Reaching the end returns the bits gathered so far without padding; later calls return
        // -1.
        if (bytePos==length) { eof=true; return(result); }
      }
      return(result);
    }       
}

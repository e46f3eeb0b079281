/*
 * In-memory byte source that reads, skips and seeks over an array with a cursor, throwing
 * IOException instead of running past its length.
 */
import java.io.IOException;

final class ByteArrayReader extends BinaryReader2 {
  private byte[] data;
  private int length=0;
  private int position=0;
  
  public ByteArrayReader(byte[] inData, int pos0) {
    length=inData.length;
    position=0;
    data=inData;
  }
  
  
  final public byte readByte() throws IOException {
    if (!canRead(1)) throw new IOException("Reached end of data");
    return data[position++];
  }
  
  
  final public void seek(int pos0) throws IOException {
    // Seeking to exactly the length is allowed; the next read then throws.
    if ((pos0<0) || (pos0>length)) throw new IOException("Reached end of data");
    position=pos0;
  }
  
  
  private boolean canRead(int number) {
    // A request for zero bytes always passes; one that would end past the length fails.
    if (position+number>length) return false;
    return true;
  }
  
  
  final public byte[] readBytes(int number) throws IOException {
    if (!canRead(number)) throw new IOException("Reached end of data");
    byte[] bytes=new byte [number];
    for (int i=0; i<number; i++) bytes[i]=data[position++];
    return bytes;
  }
  
  
  final public void skip(int bytes) throws IOException {
    if (!canRead(bytes)) throw new IOException("Reached end of data");
    position+=bytes;
  }
  
  
  final public void close() {
    data=null;
  }
}

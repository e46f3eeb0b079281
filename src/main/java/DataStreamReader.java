/*
 * Byte source over a buffered stream whose total length is taken once from available() at
 * construction. remaining counts down with every read or skip, so the position is length minus
 * remaining, and seek only moves forward by skipping the difference.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class DataStreamReader extends BinaryReader2 {
  private BufferedInputStream stream;
  private int remaining = 0;
  private int length = 0;
  
  
  public DataStreamReader(DataInputStream inStream) {
    stream=new BufferedInputStream(inStream);
    try {
      length=stream.available();
    } catch (IOException ioe) {
      length=0;
    }
    remaining=length;
  }
  
  
  final public void seek(int pos0) throws IOException {
    // A target behind the current position gives a negative skip, which throws.
    skip(pos0-(length-remaining));
  }
  
  
  final public void skip(int bytes) throws IOException {
   if ((remaining<bytes) || (bytes<0)) throw new IOException("Reached end of data");
   remaining-=bytes;
   while (bytes>0) {
     long n=stream.skip(bytes);
     // skip may advance nothing without being at the end, so a single read forces progress or
     // detects the end.
     if (n<=0) {
       if (stream.read()<0) throw new IOException("Reached end of data");
       n=1;
     }
     bytes-=n;
   }
  }
  
  
  final public byte[] readBytes(int number) throws IOException {
    if (remaining<number) throw new IOException("Reached end of data");
    remaining-=number;
    byte[] bytes=new byte[number];
    // One read call may return fewer bytes than asked; that case throws rather than retrying.
    int read=stream.read(bytes);
    if (read<number) throw new IOException("Reached end of data");
    return bytes;
  }
  
  
  final public byte readByte() throws IOException {
    if (remaining<=0) throw new IOException("Reached end of data");
    remaining--;
    return (byte) stream.read();
  }
  
  
  final public void close() {
    try {
      if (stream!=null) stream.close();
    } catch (IOException ioe) { }
    stream=null;
  }
}

/**
 * Growable byte sink: writes append at size and enlarge the backing array when it is full, and
 * toByteArray returns a copy trimmed to the bytes written.
 */
final class ByteOutputBuffer {
  private byte[] buffer;
  int size;
  
  public ByteOutputBuffer() {
    buffer=new byte[10];
    size=0;
  }
  
  
  public ByteOutputBuffer(int size0) {
    buffer=new byte[size0];
    size=0;
  }
  
  public ByteOutputBuffer(byte[] buffer_) {
    // Adopts the given array as storage and starts at size 0, so its existing contents get
    // overwritten.
    buffer=buffer_;
    size=0;
  }
  
  
  final public void write(byte byteToWrite) {
    if (size>=buffer.length) {
      grow();
      write(byteToWrite);
      return;
    }
    buffer[size++]=byteToWrite;
  }
  
  
  final public void write(byte[] bytes) {
    int number=bytes.length;
    while ((buffer.length-size)<number) grow();
    System.arraycopy(bytes,0,buffer,size, number);
    size+=number;
  }
  
  
  private void grow() {
    // Doubles the length and adds one so a zero-length buffer still grows, for example 0 to 1 to
    // 3.
    byte[] newBuffer=new byte[(buffer.length<<1)+1];
    System.arraycopy(buffer, 0, newBuffer, 0 , buffer.length);
    buffer=newBuffer;
  }
  
  
  final public byte[] toByteArray() {
    byte[] bytes=new byte [size];
    System.arraycopy(buffer, 0, bytes, 0, size);
    return bytes;
  }  
}

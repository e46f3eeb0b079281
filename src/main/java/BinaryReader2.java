/*
 * Abstract byte source: subclasses seek, skip, read single bytes or runs, and close.
 */
import java.io.IOException;

abstract class BinaryReader2 {
   abstract void seek(int pos0) throws IOException;
   abstract void skip(int bytes) throws IOException;
   abstract byte[] readBytes(int number) throws IOException;
   abstract byte readByte() throws IOException;
   abstract void close();
}

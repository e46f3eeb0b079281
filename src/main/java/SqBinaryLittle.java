/*
 * Sets the square binary reader up for 2-byte pixels in little-endian order; readHeader reads no
 * bytes and only sets the format and label fields.
 */
import java.io.DataInputStream;

public class SqBinaryLittle extends SqBinary {

  @Override
  protected final boolean readHeader(DataInputStream in) {
    dataFormat.setByteSize(2); 
    fileType = "Little-Endian Binary File Format";
    compression = "None";
    dataFormat.setByteOrder(0);
    return true;
  }

  @Override
  public String formatInfoFile()
  {
      return "ds_fm_binary.html";
  }
  
  @Override
  protected void finalize() 
  {
      cleanup();
  }

}

/*
 * Sets the square binary reader up for 2-byte pixels in big-endian order; readHeader consumes no
 * bytes and only sets the format and label fields.
 */
import java.io.DataInputStream;

public class SqBinaryBig extends SqBinary {
    

  @Override
  protected final boolean readHeader(DataInputStream in) {    
    dataFormat.setByteSize(2);
    fileType = "Big-Endian Binary File Format";
    compression = "None";
    dataFormat.setByteOrder(1);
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

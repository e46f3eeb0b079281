/*
 * Reads headerless square arrays of 2-byte pixels. checkHeader works out width and height from the
 * byte count alone, and readBinary loads the pixels through readImages and then rejects data whose
 * values look implausible. readOverflow reads nothing, and subclasses supply readHeader to fix the
 * byte order.
 */
import java.awt.Point;
import java.io.DataInputStream;

public abstract class SqBinary extends ImageFileReader {

  @Override
  public boolean readBinary(DataInputStream in)
  {
      if (!readImages(stream)) 
      {      
	   lastError = "Cannot read binary data, possibly corrupted";      
	   return false;
       }  
       // Set before the scan so that both rejecting returns below report it; a true result leaves
       // it set too.
       lastError = "Byte statistics not reasonable";
       SqBinary datastats = this;   
       Point p = new Point();
       int nneg = 0; 
       int n256 = 0;
       int n255 = 0;
       // Rejects as soon as more than 100 pixels fall below -8000. At the end it also rejects when
       // nonzero values above 255 outnumber the other nonzero values; negatives count with the
       // latter, and zeros count in neither tally.
       for(p.y=0; p.y<datastats.height; p.y++) 
       {
	    	for(p.x=0; p.x<datastats.width; p.x++) 
	    	{  
	    	    float z = datastats.data.getPoint(p);
	    	    if (z < -8000.) 
	    	    {    		
	    	    	nneg++;
	    	    }
	    	    if (nneg > 100) 
	    	    { 
	    	    	return false;   
	    	    }
	    	    if (z != 0) 
	    	    {
	    	    	if (z > 255) 
	    	    	{
	    	    		n256++;
	    	    	}
	    	    	else 
	    	    	{
	    	    		n255++;
	    	    	}
	    	    }        
	    	}
      }
      if (n256 > n255) 
      { 
	  return false;
      }else
      {
    	  return true;
      }
  }
    
  /** 
    * Read overflow data, if any. 
    * @param in 
    * @return true
    */
  @Override
  public boolean readOverflow(DataInputStream in) {
    return true;
  }

  @Override
  int mapInt(byte[] buf, int i) {
    return readPixel(buf, i);
  }

  @Override
  public boolean checkFileSize() 
  {  
      // Example: 2048 bytes gives 1024 points, side 32, and 32*32*2 = 2048, which matches. 2050
      // bytes gives side 32 and 2048, so it fails, as does any odd size.
      int npoints = availableBytes / 2 ; 
      int length =(int)Math.floor(Math.sqrt((double)npoints)); 
      int readbytes = length*length*2;   
      if ((readbytes) != availableBytes) 
      { 	    
    	  lastError = "This is not a square array of 2-byte floats";    
    	  return false;
      }
      height = length;
      width =  length;
      return true;   
  }

  @Override
  protected final boolean checkHeader() {
    return checkFileSize();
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

/*
 * Reads headerless files that hold a square array of little-endian 4-byte floats, deriving width
 * and height only from the byte count.
 */
import java.io.DataInputStream;

public class SqXdr extends ImageFileReader 
{

	public boolean readBinary(DataInputStream inputStream)
		{ return readImages(inputStream);}

	public boolean readOverflow(DataInputStream inputStream)
		{ return true;
		}
	
	protected final boolean checkHeader() 
		{ return checkFileSize();
		 }

	protected final boolean readHeader (DataInputStream ii)
		{ floatData = true;
		  floating = true;
		  dataFormat.setByteSize(4);
		  fileType = "XDR File Format";
		  compression = "None";    
		  dataFormat.bigEndian = false;
		  return true;
		}
	
	int mapInt (byte[] byteBuffer,int pixel)
		{ return readPixel(byteBuffer,pixel); }

	/**
	 * The byte count must equal exactly 4·n². For example, 1,048,576 bytes gives 262144 values and
	 * n = 512. In contrast, 1,048,580 gives 262145 values, a floor square root of 512, and
	 * 1,048,576 bytes, which does not match, so the file is rejected.
	 */
	public boolean checkFileSize()
		{ int temp = (int)Math.floor(Math.sqrt(availableBytes/4));
		  temp *= temp;
		  temp = temp<<2;
		  if(temp != availableBytes)  
	    	     { lastError = "This is not a square array of 4-byte floats";
		  	   return false;
		      }
		  height = (int)Math.floor(Math.sqrt(availableBytes/4));
		  width = height;		  
		  dataSize = height;
		  pixelCount = dataSize*dataSize;
		  return true;
		}

	public String formatInfoFile() 
		{	return "ds_fm_xdr.html";
		}

	protected void finalize()
		{ cleanup(); }
}

/*
 * Reads Princeton Instruments / Roper images. checkHeader accepts a file whose width and height
 * fields hold values in 1..999999. readHeader reads the fixed 4100-byte header, picks sample size
 * and signedness from its data-type code, and collects comments and reference file names into
 * appendedInfo; readImages then reads the pixels.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqRoper extends ImageFileReader
{

	protected final boolean checkHeader() 
		{ boolean result = false;

		InputStream inputFileStream = null;
		DataInputStream dataInput = null;
		try { inputFileStream = new FileInputStream (fileName);
		      // Only 512 bytes are required here but 1024 are read, so a shorter file ends in an
		      // EOFException, which is caught and leaves the result false.
		      if(inputFileStream.available()>=512)
		      	{ dataInput = new DataInputStream(inputFileStream);
			  byte[] fileBytes = new byte[1024];
			  dataInput.readFully (fileBytes);
    
			  width = readIntAt(fileBytes,2,42);
				  height= readIntAt(fileBytes,2,656);

			  if(width>0 && width<1000000 && height >0 &&height<1000000)
			   result = true;	  
			  }
		      	}catch(IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException ee){}
			  
			  try{ if(inputFileStream!=null) inputFileStream.close();
			      if(dataInput!=null) dataInput.close ();
			  }catch(IOException e){}
			  return result;	  
		}


	protected final boolean readHeader (DataInputStream  inputStream)
		{ byte[] fileBytes = new byte[4100];

		  fileType = "Princeton Instruments / Roper Data Format";
		  compression = "None";
		  appendedInfo = "";
				     
		try{ inputStream.readFully (fileBytes);
		   }catch (IOException e)
		     { lastError = "Error reading file header, possibly corrupted";
		       return false; }
	
		  dataFormat.bigEndian = true;
		  creationDate = readStringAt (fileBytes,10,20);

		  width = readIntAt(fileBytes,2,42);
		  height= readIntAt(fileBytes,2,656);

		  if(width>0 && width<1000000 && height >0 &&height<1000000)
		   {}
		  else { lastError = "Error reading file header, possibly corrupted";
		       	 return false; }


		  imageCount  = readIntAt (fileBytes,4,1446);
		  int dataType = readIntAt (fileBytes,2,108);
		  // Code 0 marks 32-bit floats and returns at once, so lambda, counting time, comments and
		  // reference file names stay unread for float files. Codes 1 to 3 select 4-byte, 2-byte
		  // and signed 2-byte samples.
		  switch(dataType)
			{ case 0: floatData = true;   // 32 bit float
				  floating = true;
				  dataFormat.setByteSize(4);
				  return true;

			  case 1:dataFormat.setByteSize(4);
				 break;

			  case 2:dataFormat.setByteSize(2);
				 break;

			  case 3:dataFormat.setByteSize(2);
				 dataFormat.signed = true;
				 break;

			  default:
				 lastError = "unknown data type "+dataType;
				 return false;
			}
		 
		lambda = dataFormat.readFloat(fileBytes,4,120);

		countingTime = formatDouble(dataFormat.readFloat(fileBytes,4,10),3)+" sec";


		// Visits offsets 200, 280, 360, 440 and 520, which are five 80-byte comment slots.
		for(int i=200;i<=520;i+=80)
		  { String temp = readStringAt(fileBytes,80, i);	
			if(hasText(temp)) 
			appendedInfo += "Comment: " + temp.trim() + "\n"; 
		  }

		 // The version text is appended without trimming.
		 createdBy = "Princeton/Roper Software Version"+readStringAt(fileBytes,16,688);	

		 // The three 120-byte name fields sit back to back at 1632, 1752 and 1872.
		 String temp = readStringAt(fileBytes,120,1632).trim();
		 if(hasText(temp))
		 	appendedInfo += "Flat Field File = " + temp + "\n";

		 temp = readStringAt(fileBytes,120,1752).trim();
		 if(hasText(temp))
		 	appendedInfo += "Background File = " + temp + "\n";

		 temp = readStringAt(fileBytes,120,1872).trim();
		 if(hasText(temp))
		 	appendedInfo += "Blemish File = " + temp + "\n";
		
		 return true;
		}

	public boolean readBinary (DataInputStream  inputStream)
		{ return readImages(inputStream);}

	public boolean readOverflow(DataInputStream  inputStream)
		{ return true;
		}

	public int mapInt(byte[] byteBuffer,int pixel)
		{ return readPixel(byteBuffer,pixel);
		}

	public boolean checkFileSize()
		{ return true;
		}

	public String formatInfoFile() 
		{	return "ds_fm_roper.html";
		}

	protected void finalize()
		{ cleanup(); }


}

/*
 * Reads Rigaku R-AXIS images with 2-byte samples. checkHeader sniffs the first 512 bytes for a
 * product name beginning with "R". readHeader parses a 1024-byte header block, settles the byte
 * order by testing two stored record dimensions for plausibility, and sets width, height and row
 * padding. It then skips to the end of the header record and copies text fields into the inherited
 * metadata before readImages and readPixel handle the pixels.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqRaxis extends ImageFileReader
{

	private String productName, version, crystal, crystalSystem,
			  collimator,sampleName2, focus, cpu, ipAddress;

	
	public boolean readBinary(DataInputStream  inputStream)
		{ return readImages( inputStream);
		}

	public boolean readOverflow(DataInputStream  inputStream)
		{ return true;
		}

	/**
	 * Opens its own stream on fileName, separate from the stream later passed to readHeader. An
	 * empty product name makes substring throw, which is caught like any read failure, so the
	 * result stays false.
	 */
	protected final boolean checkHeader() 
		{ boolean result = false;

		InputStream inputFileStream = null;
		DataInputStream dataInput = null;
		try { inputFileStream = new FileInputStream (fileName);
		      if(inputFileStream.available()>=512)
		      	{ dataInput = new DataInputStream(inputFileStream);
			  byte[] fileBytes = new byte[512];
			  dataInput.readFully (fileBytes);

			  productName = readStringAt (fileBytes,10,0);
			  version = readString (fileBytes,10);
			  crystal = readString (fileBytes,20);
			  crystalSystem = readString (fileBytes,12);	

			  if(productName!=null && version!=null && productName.substring(0,1).equals("R")==true) 
			   result = true;	  
			  }
			  }catch(IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException ee){}
			  
			  try{ if(inputFileStream!=null) inputFileStream.close();
			      if(dataInput!=null) dataInput.close ();
			  }catch(IOException e){}
			  return result;	  
		}

	private int[] dimensions = new int[2];
	
	
	/**
	 * Expects the stream positioned at the start of the file.
	 */
	protected final boolean readHeader (DataInputStream  inputStream)
		{ byte[] fileBytes = new byte[1024];
		try{ inputStream.readFully (fileBytes);
		   }catch(IOException e)
		 	 {lastError = "Error reading file header, possibly corrupted";
			 return false; }
		  boolean loop = false;

		  // set these to defaults
		  dataFormat.setByteSize(2);
		   	  	 
		  productName = readStringAt (fileBytes,10,0);
		  version = readString (fileBytes,10);
		  crystal = readString (fileBytes,20);
		  crystalSystem = readString (fileBytes,12);	

		  if(productName!=null && version!=null && productName.substring(0,1).equals("R")==true) 
			{ dataFormat.bigEndian = true; 
			  
			  // The header has no byte-order flag, so the two record dimensions are read
			  // big-endian first and, if either falls outside 1..19999, again little-endian. loop
			  // records that the little-endian reading was used.
			  dimensions[0] = dataFormat.readInt(fileBytes,784,4);
			  dimensions[1] = dataFormat.readInt(fileBytes,788,4);
			
			  loop = false;
			  if(closeRandomAccess()==false) 
			   { dataFormat.bigEndian = false;

			  	 dimensions[0] = dataFormat.readInt(fileBytes,784,4);
			  	 dimensions[1] = dataFormat.readInt(fileBytes,788,4);
				 if(closeRandomAccess()==false) return false;
				 loop = true;
			   }

			  int temp = dataFormat.readInt(fileBytes,768,4);
			  width= temp;
			  if(checkDataCount(width)==false) return false;
			  temp = dataFormat.readInt(fileBytes,772,4);
			  height= temp;				 
			  if(checkDataCount(height)==false) return false;

			
			  creationDate = readStringAt(fileBytes,12,256);
			  userName = readString(fileBytes,20);
				 
			  target = readString(fileBytes,4);
			  sampleName2 = readStringAt(fileBytes,20,296);

			  collimator = readStringAt(fileBytes,20,320);
			  filter = readStringAt(fileBytes,4,340);
			  focus = readStringAt(fileBytes,10,356);

			  float floatTemp;

			  // These optics and source values are read only when the header proved little-endian.
			  if(loop==true) 
				{ detPixel = 1000.0*dataFormat.readFloat(fileBytes,4,776); 
				 floatTemp = dataFormat.readFloat(fileBytes,4,344); 
				 // A stored value of 1 or less leaves cameraLength unchanged; otherwise it is
				 // divided by ten, so 1000 gives 100.
				 if(floatTemp>1) cameraLength=floatTemp/10.0;
				 voltage = formatDouble(dataFormat.readFloat(fileBytes,4,348),3) + " kV";
				 amps = formatDouble(dataFormat.readFloat(fileBytes,4,352),3) + " mA";
				}	  

			  cpu = readStringAt(fileBytes,10,812);	
			  ipAddress = readString(fileBytes,10);
		
			
			  // Counts the extra samples per row beyond width. For example, a 3000-byte record
			  // with 2-byte samples holds 1500 values, so width 1400 leaves a padding of 100; zero
			  // or negative results are not stored.
			  int rowPadding = (dimensions[0]/dataFormat.byteSize)-width;
			  if(rowPadding>0)this.rowPadding = rowPadding;

			  if(dimensions[1]<height) height = dimensions[1];

			  // read padding
			 
			 int l = dimensions[0]-1024;
			 // The first record dimension also sizes the header block. After the 1024 bytes
			 // already read, a value of 3000 skips 1976 more bytes, so exactly dimensions[0] bytes
			 // are consumed before pixel reading starts.
			 if(l>0) 
				{ byte[] padding = new byte[l];
				  try{ inputStream.readFully (padding);
				}catch(IOException e) 
				{ lastError = "Error reading file header, possibly corrupted";
				 	return false; }
			 
				}

			fileType="Rigaku " + productName.trim() + ", Version " + version; 
			compression = "None";

			String memo = readStringAt(fileBytes,80,366).trim();
	
			appendedInfo = "";

			// Each text field adds a line only when hasText accepts it. ipAddress and sampleName2
			// go to detectorType and monochromator rather than to appendedInfo.
			if(hasText(cpu))	
		 	 	appendedInfo += "CPU = " + cpu.trim() + "\n";

			if(hasText(ipAddress)) detectorType = "IP = " + ipAddress.trim();

			if(hasText(crystal)) 	
		  	 	appendedInfo += "Crystal = " + crystal.trim() + "\n";

			if(hasText(crystalSystem))	
		  	 	appendedInfo += "Crystal System = " + crystalSystem.trim() + "\n";

			if(hasText(sampleName2))	
		   	 	monochromator  = sampleName2.trim();

			if(hasText(collimator)) 
		   	 	appendedInfo += "Collimator = " + collimator.trim() + "\n";

			if(hasText(focus))
		   	 	appendedInfo += "Focus = " + focus.trim() + "\n";
		
			if(hasText(memo))
		   	 	appendedInfo += "Xray Memo: " + memo + "\n";
			

			return true;
			}

		  lastError = "Error reading file header, possibly corrupted";
		  return false;
		}


	// true when both stored dimensions lie in a plausible range
	private boolean closeRandomAccess()
		{ if(dimensions[0]>0 && dimensions[0]<20000 && dimensions[1]>0 && dimensions[1]<20000)
			return true;
		 return false;
		}

	int mapInt (byte[] byteBuffer,int pixel)
		{ return readPixel(byteBuffer,pixel);
		}

	/**
	 * Always accepts, so the file length is never compared against width and height here.
	 */
	public boolean checkFileSize()
		{ return true;
		}

	public String formatInfoFile() 
		{	return "ds_fm_raxis.html";
		}
	
	protected void finalize()
		{ cleanup(); 
		}
}

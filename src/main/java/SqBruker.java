/*
 * Reads Bruker-Siemens detector frames. checkHeader only tests that the file starts with "FORMAT",
 * and readHeader parses 80-character "KEY:value" records from 2560-byte chunks into dimensions,
 * pixel size, overflow counts and descriptive text. readBinary loads the pixels, and readOverflow
 * then positions past the header and pixel block to patch pixels from 16-byte ASCII records or
 * from binary overflow tables. The overflow readers depend on headerBlocks, binaryFormat, the
 * overflow counts and valueOffset, all of which readHeader sets, so readHeader has to run first.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/** Image reader for the Bruker-Siemens image format.
  */
public class SqBruker extends ImageFileReader {

  /** Number of 2560-byte (5 x 512-byte) header chunks (default = 1) */
  private int headerBlocks = 1;
  
  /** Binary format? (default = false) */
  private boolean binaryFormat = false; 

  /** Overflow definitions. */
  private int zeroOverflowCount = 0;
  /**
   * Entry counts of the 2-byte and 4-byte overflow tables, taken from the second and third NOVERFL
   * fields.
   */
  private int twoByteOverflowCount = 0;
  private int fourByteOverflowCount = 0;
  /**
   * Byte width of each entry in the zero-overflow table, from the second NPIXELB field.
   */
  private int overflowByteWidth = 1;
  
  /**
   * Added to each pixel that is not replaced from a table when binary overflow is applied, unless
   * zeroOverflowCount is -1.
   */
  private int valueOffset = 0;    // offset from NEXP keyword


  /** Read the overflow data.
    * @param in
    * @return <code>true</code> if overflow data could be read.
    */
  @Override
  public boolean readOverflow(DataInputStream in) 
  { 
      // Seek to start of overflow data in the file: byte position = last pixel + 1.
      BinaryReader format = dataFormat;
      // headerBlocks counts 2560-byte chunks. Example: 1 chunk and a 512x512 image of 2-byte
      // pixels gives 2560 + 524288 = 526848 bytes to skip.
      int bytes = headerBlocks * 512 * 5 + width * height * format.byteSize;     
      // Both readers below then read from the stream field rather than the in parameter.
      if (!openAndSkip(bytes))  return false;
      // Read overflow data  
      if (binaryFormat) 
      {
    	  return readBinaryOverflow(stream);
      } else 
      {
          return readAsciiOverflow(stream);
      } 
  }

 
  /** Read ASCII overflow section of file
    * @param in
    * @return <code>true</code> on success, <code>false</code> otherwise
    */
  public boolean readAsciiOverflow(DataInputStream in) 
  { 	
      // Each ASCII record is 16 bytes: characters 0-8 hold the intensity and characters 9-15 hold
      // the pixel index.
      byte[] b = new byte[16]; 
      // Read ASCII overflow data values
      Point p   = new Point();
      // overflowCount is the single NOVERFL field or the sum of the three, set in readHeader.
      for(int i=0; i<overflowCount; i++) 
      { 
    	  try 
    	  { 
    		  in.readFully(b); 
    	  }catch (IOException e) 
    	  {     
    		  lastError = "Cannot read overflow data, possibly corrupted";     
    		  return false;
    	  }
    	  // Decoded with the platform default charset, unlike the header, which is decoded as
    	  // UTF-8.
    	  String s = new String(b);	
    	  int intensity = 0;
    	  int index = 0;  
    	  try 
    	  {    
    		  intensity = Integer.parseInt(s.substring(0,9).trim());
    		  index = Integer.parseInt(s.substring(9).trim());
    	  }catch (NumberFormatException e) 
    	  {     
    	    lastError = "Cannot read overflow data, possibly corrupted";     
    	    return false;
    	  }
    	  // The index is checked against dataSize squared but counts pixels of the width x height
    	  // image, which sits at the padding offsets of the square array.
    	  if (index < 0 || index >= dataSize*dataSize) 
    	  {      
    		lastError = " overflow indices outside range";      
    		return false;
    	  }
    	  // Point in to the image data
    	  int y = index / width;
    	  p.setLocation(index - y*width + offsetX, y + offsetY);                       
    	  // Written to both the displayed data and the statistics copy so that the two agree.
    	  data.putPoint(p, intensity);       
    	  statData.putPoint(p, intensity);
      }
      return true;
  }
  
  /**
   * Reads the zero, 2-byte and 4-byte tables back to back, then scans pixels row-major and takes
   * table entries in order. A pixel of 255 takes the next 2-byte entry, and if that entry is 65535
   * it then also takes the next 4-byte entry. A zero pixel takes the next zero-table entry. Any
   * other pixel gets valueOffset added.
   */
  public boolean readBinaryOverflow(DataInputStream in) 
  { 	
      int[] a0 = readOverflowArray(zeroOverflowCount,      overflowByteWidth, in);
      int[] a2 = readOverflowArray(twoByteOverflowCount,  2, in); 
      int[] a4 = readOverflowArray(fourByteOverflowCount, 4, in);   
      // A null array for a positive count means the read or its checks failed; readOverflowArray
      // has already set lastError.
      if ((zeroOverflowCount > 0 && a0 == null) ||
          (twoByteOverflowCount > 0 && a2 == null) ||
          (fourByteOverflowCount > 0 && a4 == null))
      {
          return false;
      }
      int i0 = 0;
      int i2 = 0;
      int i4 = 0;      
      // Read data values
      Point p   = new Point();	
      for(p.y=offsetY; p.y<offsetY+height; p.y++) 
      {
    	  for(p.x=offsetX; p.x<offsetX+width; p.x++) 
    	  {   
    		  // Rounds the stored float to the nearest integer for non-negative values, so that
    		  // exact codes such as 255 compare equal.
    		  int item = (int)(data.getPoint(p) + 0.5);
    		  boolean overflowed = false;
    		  if (twoByteOverflowCount > 0) {
    			  if (item == 255) 
    			  {
    				  if (i2 >= a2.length)
    				  {
    					  lastError = "Cannot read overflow data, possibly corrupted";
    					  return false;
    				  }
    				  // item is reassigned here so that the 65535 test below can chain a 2-byte
    				  // entry into the 4-byte table.
    				  item = a2[i2++];
    				  addPoint(p, item);
    				  overflowed = true;
    			  }
    		  }
    		  if (fourByteOverflowCount > 0) 
    		  {
    			  if (item == 65535)
    			  {
    				  if (i4 >= a4.length)
    				  {
    					  lastError = "Cannot read overflow data, possibly corrupted";
    					  return false;
    				  }
    				  addPoint(p, a4[i4++]);
    				  overflowed = true;
    			  }
    		  }
    		  // Pixels that were replaced from a table skip the zero table and the offset.
    		  if (overflowed) continue;
    		  if (zeroOverflowCount > 0) 
    		  {
    			  if (item == 0) 
    			  {
    				  if (i0 >= a0.length)
    				  {
    					  lastError = "Cannot read overflow data, possibly corrupted";
    					  return false;
    				  }
    				  addPoint(p, a0[i0++]);
    			  }else if (zeroOverflowCount != -1) 
    			  {  
    				  // With a zero table present, nonzero pixels are shifted by valueOffset.
    				  addPoint(p, item + valueOffset);
    			  } 
    	      }else if (zeroOverflowCount != -1) 
    	      {
    	    	  addPoint(p, item + valueOffset);
    	      }             
    	  }
      }
      return true;
  }
 
  /**
   * The width parameter is the entry size in bytes and hides the image width field inside this
   * method.
   */
  private int[] readOverflowArray(int count, int width, DataInputStream in) 
  { 
      // Read overflow data array, return it as an integer array 
	  if (count > 0) 
	  {
		  // Rejects more entries than the image has pixels, and entry sizes that readInt is not
		  // asked to handle here.
		  if (count > pixelCount || width < 1 || width > 4)
		  {
		    lastError = "Cannot read overflow data, possibly corrupted";
		    return null;
		  }
		  long readbytes = (long)width*count;
		  // Tables are padded to 16-byte blocks. Example: 9 entries of 2 bytes is 18 bytes, which
		  // rounds up to 2 blocks, so 32 bytes are read and the last 14 are skipped so that the
		  // next table starts on a block boundary.
		  long blocks = (readbytes + 15) / 16; // need multiple of 16
		  // Checked in long arithmetic before the cast to int, which would otherwise wrap.
		  if (16*blocks > Integer.MAX_VALUE)
		  {
		    lastError = "Cannot read overflow data, possibly corrupted";
		    return null;
		  }
		  int[] array = new int[count];
		  byte[] b = new byte[(int)(16*blocks)];     
		  try 
		  {
			  in.readFully(b);
		  }catch (IOException e) 
		  {     
		    lastError = "Cannot read overflow data, possibly corrupted";     
		    return null;
		  } 
		  BinaryReader format = new BinaryReader(); 
		  format.setByteSize(width);   
		  for(int i=0; i<count; i++) 
		  {
			  // Entry i starts at byte width*i; the fresh reader has only its byte size set here.
			  array[i] = format.readInt(b, width*i);
		  }
		  return array;
	  }
	  // A count of zero or less reads nothing, so no padding is consumed for an empty table.
	  return null;
  }

  /**
   * Opens the file on its own and accepts it only when at least 512 bytes are available and the
   * first six characters are "FORMAT". Any exception, including one from a short decoded string,
   * gives false.
   */
  @Override
  protected final boolean checkHeader() 
  {   
      // Open the input stream
      boolean result = false;
      InputStream fs = null;
      DataInputStream in = null;
      try 
      {
    	  fs = new FileInputStream(fileName);
    	  int available = fs.available();
    	  if (available >= 512) 
    	  {
    		  in = new DataInputStream(fs);     
    		  byte[] b = new byte[512];     
    		  in.readFully(b);     
    		  String s = new String(b, "UTF8");    
    		  if (s.substring(0,6).equals("FORMAT")) 
    		  {
    			  result = true;
    		  }
    	  }
      } catch (IOException | SecurityException | 
    		  StringIndexOutOfBoundsException | 
    		  ArrayIndexOutOfBoundsException e) 
      {
          // catch out-of-bounds errors to avoid program crashes.
      }
      // Close file
      try 
      {
          // in wraps fs, so closing fs first also closes what in reads from.
          if (fs != null) fs.close();
          if (in != null) in.close();
      } catch (IOException e) {}
      return result;
  }

  @Override
  protected final boolean readHeader(DataInputStream in) 
  {    
	  // Each chunk holds 32 records of 80 characters.
	  byte[] b = new byte[512*5];
      
      int version = 0;
      int formatNumber = 0;
      String distance = null;
      String dark = null;   
      String type = null;
      String correct = null;
      String warp = null;
      String site = null;
      String model = null;
      
      try 
      {
          appendedInfo = "";          
          boolean titleRead = false;
          // The bound is read again on every pass, so an HDRBLKS record in the first chunk can
          // make the loop read more chunks. Example: HDRBLKS 15 gives headerBlocks 3 and three
          // chunks; 7 gives 1.
          for(int hdrBlock=0; hdrBlock<headerBlocks; hdrBlock++) 
          {      
        	  // read the file header
        	  try 
        	  {
        		  in.readFully(b);     
        	  }
        	  catch (IOException e) 
        	  {       
        		  lastError = "Error reading file header, possibly corrupted";       
        		  return false;
        	  }      
        	  String s;
        	  try 
        	  {
        		  s = new String(b, "UTF8");
        	  }
        	  catch (UnsupportedEncodingException e) 
        	  {        
        		  lastError = "Error reading file header, possibly corrupted";        
        		  return false;
        	  }
        	  // process the file header
        	  for(int i=0; i<32; i++) 
        	  {        
        		  // substring never returns null. If multibyte UTF-8 sequences decode to fewer
        		  // than 2560 characters, it throws instead, and that is caught below as a corrupt
        		  // header.
        		  String s1 = s.substring(i*80, (i+1)*80);
        		  if (s1 == null) 
        		  {
        			  break;
        		  }
        		  String var = null;
        		  String val = null;
        		  try
        		  {     
        			  // Only the second colon-separated token becomes val, so a value that
        			  // contains colons is cut short. FILENAM, CREATED and DARK therefore reparse
        			  // the whole record with valueAfterColon. Records with no colon-separated
        			  // value are skipped.
        			  StringTokenizer st = new StringTokenizer(s1, ":");
        			  int ntoks = st.countTokens();
        			  if (ntoks >=2) 
        			  {
        				  var = st.nextToken().trim();
        				  val = st.nextToken().trim();
        			  }else 
        			  {
        				  continue;
        			  }  
        			  if (var.equals("TITLE")) 
        			  {
        				  // Export first TITLE line
        				  if (!titleRead) {appendInfo("Title: ", val);}
        				  titleRead = true; 
        			  }else if(var.equals("HDRBLKS")) 
        			  {
        				  // Number of 512-byte header blocks
        				  headerBlocks = Integer.parseInt(val);
        				  // HDRBLKS counts 512-byte blocks and is stored in 2560-byte chunks;
        				  // integer division drops any remainder.
        				  headerBlocks /= 5;
        			  }else if(var.equals("MINIMUM")) 
        			  {
        				  // Minimum pixel value
        				  minValue = Integer.parseInt(val);
        			  }else if(var.equals("MAXIMUM")) {
        				  // Maximum pixel value
        				  maxValue = Integer.parseInt(val);
        			  }else if(var.equals("NPIXELB")) 
        			  {
        				  // Number of pixel bytes
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  // The first field is the pixel byte size; the optional second field is
        				  // the zero-table entry width.
        				  dataFormat.setByteSize(Integer.parseInt(st2.nextToken().trim()));
        				  if (ntoks2 >= 2) 
        				  {
        					  overflowByteWidth = Integer.parseInt(st2.nextToken().trim());
        				  }
        			  }else if(var.equals("NOVERFL")) 
        			  {
        				  // Number of overflows. Either just one field or three fields.
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  // One field gives the count of ASCII overflow records. Three fields give
        				  // the zero, 2-byte and 4-byte table counts, and the zero count joins the
        				  // total only when positive. Example: "-1 10 2" gives overflowCount 12
        				  // and zeroOverflowCount -1, which later stops valueOffset from being
        				  // added.
        				  if (ntoks2 == 1) 
        				  {       
        					  overflowCount = Integer.parseInt(val);
        				  }else if(ntoks2 >= 3) 
        				  {       
        					  overflowCount = 0;
        					  zeroOverflowCount = Integer.parseInt(st2.nextToken().trim());
        					  if (zeroOverflowCount > 0) 
        					  {
        						  overflowCount = zeroOverflowCount;
        					  }
        					  String s2 = st2.nextToken().trim();
        					  twoByteOverflowCount = Integer.parseInt(s2);
        					  String s4 = st2.nextToken().trim();
        					  fourByteOverflowCount = Integer.parseInt(s4);
        					  overflowCount += twoByteOverflowCount + fourByteOverflowCount;
        					  overflowNote = s2 + " 2-byte overflow points and " + s4 + " 4-byte overflow points";
        				  }  
        			  }else if(var.equals("NEXP")) 
        			  {
        				  // The third field is the pixel value offset
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  if (ntoks2 >= 3) {
        					  st2.nextToken();
        					  st2.nextToken();
        					  valueOffset = Integer.parseInt(st2.nextToken().trim());
        				  }
        			  }else if(var.equals("CENTER")) 
        			  {
        				  // X and Y direct beam position
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  if (ntoks2 >= 2) 
        				  {
        					  centerX = Float.parseFloat(st2.nextToken().trim());
        					  centerY = Float.parseFloat(st2.nextToken().trim());
        				  }
        			  }else if(var.equals("FORMAT")) 
        			  {
        				  formatNumber = Integer.parseInt(val);
        				  if (formatNumber >= 100) 
        				  {
        					  // A FORMAT number of 100 or more makes readOverflow use the binary
        					  // tables instead of ASCII records.
        					  binaryFormat = true;
        				  }
        			  }else if(var.equals("VERSION")) 
        			  {
        				  version = Integer.parseInt(val);
        			  }else if(var.equals("FILENAM")) 
        			  {
        				  originalName = valueAfterColon(s1);
        			  }else if(var.equals("CREATED")) 
        			  {
        				  creationDate = valueAfterColon(s1);
        			  }else if(var.equals("PROGRAM")) 
        			  {
        				  createdBy = new String(val);
        			  }else if(var.equals("USER")) 
        			  {
        				  userName = new String(val);
        			  }else if(var.equals("SAMPLE")) 
        			  {
        				  sampleName = new String(val);
        			  }else if(var.equals("DETTYPE")) 
        			  {
        				  detectorType = new String(val);
        			  }else if(var.equals("TYPE")) 
        			  {
        				  type = new String(val);
        			  }else if(var.equals("TARGET")) 
        			  {
        				  target = new String(val);
        			  }else if(var.equals("DARK")) 
        			  {
        				  dark = valueAfterColon(s1);
        			  }else if(var.equals("CUMULAT")) 
        			  {
        				  countingTime = new String(val) + " sec";
        			  }else if(var.equals("SOURCEK")) 
        			  {
        				  voltage = new String(val) + " kV";
        			  }else if(var.equals("SOURCEM")) 
        			  {
        				  amps =  new String(val) + " mA";
        			  }else if(var.equals("FILTER")) 
        			  {
        				  filter = new String(val);
        			  }else if(var.equals("CORRECT")) 
        			  {
        				  correct = new String(val);
        			  }else if(var.equals("WARPFIL")) 
        			  {
        				  warp = new String(val);
        			  }else if(var.equals("SITE")) 
        			  {
        				  site = new String(val);
        			  }else if(var.equals("MODEL")) 
        			  {
        				  model = new String(val);
        			  }else if(var.equals("DISTANC")) 
        			  { // Floating point numbers
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  if (ntoks2 > 0) 
        				  {
        					  // The first field is parsed as cameraLength; the second is kept as
        					  // text for the info output.
        					  cameraLength = Double.parseDouble(st2.nextToken().trim());
        				  }
        				  if (ntoks2 >= 2) 
        				  {
        					  distance = st2.nextToken().trim();
        				  }
        			  }else if(var.equals("WAVELEN")) 
        			  { // Floating point wavelength
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  int ntoks2 = st2.countTokens();
        				  if (ntoks2 > 0) 
        				  {
        					  lambda = Float.parseFloat(st2.nextToken().trim());
        				  }
        			  }else if(var.equals("NROWS")) 
        			  {
        				  // Number of data rows
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  // Only the first token is used. checkDataCount sets lastError when it
        				  // rejects the value.
        				  height = Integer.parseInt(st2.nextToken().trim());
        				  // Stops at the first out-of-range row or column count; checkDataCount
        				  // sets lastError.
        				  if (!checkDataCount(height)) 
        				  {
        					  return false;
        				  }
        			  }else if(var.equals("NCOLS")) 
        			  {
        				  StringTokenizer st2 = new StringTokenizer(val, " ");
        				  width = Integer.parseInt(st2.nextToken().trim());
        				  if (!checkDataCount(width)) 
        				  {
        					  return false;
        				  }
        			  }
        		  }
        		  catch(NumberFormatException e) {
        			  lastError = "Error reading file header, possibly corrupted";
        			  return false;
        		  }
        	  }
          }
      }catch (IndexOutOfBoundsException e) 
      {    
          lastError = "Error reading file header, possibly corrupted";    
          return false;
      }
      compression = "None";
      // return information to user
      fileType = "Bruker-Siemens format for wire, CCD detectors,\n   version " +
    		  		version + ", format number " + formatNumber;
      // The data type joins fileType only when a TYPE record was present.
      fileType = appendIfPresent(fileType, ", Data type = ", type, "\n");
      appendInfo("Site = ", site);
      appendInfo("Model = ", model);
      appendInfo("Sample-detector grid/phosphor distance = ", distance);
      appendInfo("Dark Current File = ", dark);
      appendInfo("Correction File = ", correct);
      appendInfo("Unwarping File = ", warp);
      appendInfo("Sample Name = ", null);
      appendInfo("Target Type = ", null);
      appendInfo("Dark File = ", dark);
      return true;
  }


  @Override
  int mapInt(byte[] buf, int i) 
  {
    return readPixel(buf, i);
  }

  @Override
  public boolean readBinary(DataInputStream in) 
  {
    return readImages(in);
  }
  
  @Override
  public boolean checkFileSize() {return true;}

  /** Returns all tokens after the first ":" delimiter, or <code>null</code> if
    * none are available. 
    */
  private static String valueAfterColon(String s) {
    StringTokenizer st = new StringTokenizer(s, ":");
    int ntoks = st.countTokens();
    if (ntoks < 2) return null;
    st.nextToken();
    String namelist = new String("");
    for(int i=1; i<ntoks; i++) {
      namelist = namelist.concat(st.nextToken());
      if (i < ntoks-1) namelist = namelist.concat(":");
    }
    return namelist;
  }  
 
  @Override
  public String formatInfoFile()
  {
      return "ds_fm_bruksiem.html";
  }
  
  @Override
  protected void finalize() 
  {
      // Calls cleanup when the reader is finalized.
      cleanup();
  }

}

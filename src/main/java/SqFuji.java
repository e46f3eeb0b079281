import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SqFuji extends ImageFileReader

 /* reads Fuji image plate files
 */

{
  private int resolutionX = 100; // resolution in the x-direction
  private int resolutionY = 100; // resolution in the y-direction
  private int pixelDepth = 16;
  private int bytesPerPixel = 2;                 // bytes per pixel
  private int sensitivity = 30000;               // sensitivity
  private String imageFileName;                  // image file name
  private String baseFileName;                   // Root name, i.e., without suffix
  private float latitude = (float) 5.;           // latitude (dynamic range of the image plate)
  private boolean infLoaded = false;
  
  @Override
  public boolean readBinary( DataInputStream dis_ ){
    // readImages reports up to 50 percent; the scale conversion reports from 65 up to 85.
    lineWidth = 50; progressEnd = 85;		                // progress reporting
    if( !readImages( dis_ ) ){ 
                             
                                return false; }
                             
//----------------------------------- carry out the translation from storage phosphor space ----------------------------------
/*----------------------------------------------------------------------------------------------
	Each stored pixel value L is mapped through a lookup table:
	value = scale * 10^(latitude*L/maxGray), where
	scale = 1000 * (resolutionX*resolutionY/10000) * (4000/sensitivity) / 10^(latitude/2).
------------------------------------------------------------------------------------------------*/

 Point point = new Point();
 reportProgress( lineWidth );

 int maxCount;
 // The table holds one entry per possible raw value: 256 for 1 byte, 65536 for 2 bytes.
 if (bytesPerPixel <= 1)
	maxCount = 256;
 else
	maxCount = 256*256;
 int bytesPerInput = maxCount;
 int maxGray = maxCount-1;
 double prod = resolutionX*resolutionY;
 double tot =  (double)(prod/10000.);
 double sens = (double)(4000./sensitivity);
 double absScale = 1000*tot*sens;
 // With defaults 100 x 100, sensitivity 30000 and latitude 5, absScale is about 133.3 and scale
 // about 0.42.
 double scale = absScale/Math.pow(10., (double)latitude/(double)2.);
 float scaleFactor;
 float[] scaleTable = new float[bytesPerInput];

 for(int i=0;i<bytesPerInput;i++)
 {
	// Raw 0 maps to scale and maxGray maps to scale*10^latitude, spanning latitude decades.
	scaleFactor = (float)(scale*Math.pow(10., (double)latitude*i/(double)maxGray));
	scaleTable[i] = scaleFactor;
 }
//-----------------------------------  fill the binary data arrays ---------------------------------

 reportProgress( 65 );
 int iv;  

 for( point.y=0; point.y<dataSize; point.y++ ) {
     for( point.x=0; point.x<dataSize; point.x++ ) {
         iv = (int)data.getPoint( point );// the raw pixel value indexes the scale table
         // A value outside the table is taken as a bad file rather than clamped.
         if( iv >= bytesPerInput || iv < 0 ){
           lastError = "Bad data format";
           return false;
         }
         data.putPoint( point, scaleTable[iv] );
     }

     if( point.y % 100 == 0 )
         reportProgress( 65 + (progressEnd - 65) * point.y / dataSize );
 }   //endfor ( y... )

/*----------------------------------------------------------------------------------------------*/
  String eol = ".\n";
  if( infLoaded ){
    appendedInfo = "Read IP parameters from .inf file.\n";
    // Only meaningful when baseFileName was set, which needs a separator in the path.
    if(!imageFileName.equals( baseFileName ) )
       appendedInfo = appendedInfo.concat( "Warning:   image file name in .inf file = " + 
	                          imageFileName + "\n    does not agree with .img file read.\n");
  } // if( infLoaded );
  else{
    appendedInfo = "No .inf file; guessed at IP parameters.\n";}
  appendedInfo = appendedInfo.concat( "Resolution = " + formatInt( resolutionX ) + 
      " X " + formatInt( resolutionY ) + eol);
  appendedInfo = appendedInfo.concat( "Pixel depth = " + formatInt( pixelDepth ) + eol);
  appendedInfo = appendedInfo.concat( "Sensitivity = " + formatInt( sensitivity ) + eol);
  appendedInfo = appendedInfo.concat( "Latitude = " + formatDouble( (double)latitude, 2 ) + eol);
  return true;
}    
    
    
    
    
 @Override
 public boolean readOverflow( DataInputStream dis_ ){
    return true;
  }
    
    
  private int parsePos = 0;
  private int lineEnd = 0;

  @Override
  protected final boolean checkHeader(){
    // the file can come in as either the .inf file or the .img file, so checking for a bad
    // header must wait until it has been determined what kind of file has been selected
    return true;
  }

  @Override
  protected final boolean readHeader( DataInputStream dis_ ){

    height = -1;
    width = -1;

//-----------------------------------  check the suffix for being an Fuji file ----------------------------------
    int position;						              // pointer into input string
    String bad = " suffix for Fuji file; this is neither a .inf nor a .img file";
    String suffixStr = "No" + bad;
    // A missing dot or a leading dot gives no usable suffix.
    if( (position = fileName.lastIndexOf( '.' ) ) >= fileName.length() 
        || position <= 0 ){
      lastError = suffixStr;
      return false;}
    String rootName = fileName.substring( 0, position );       		// the main part of file name
    String suffix = fileName.substring( position+1 );			        // the part after the .; i.e., type characters
  
    if( rootName == null||suffix == null ){
      lastError = suffixStr;
      return false;
    }
    
    int dir;
    if( (dir = rootName.lastIndexOf( System.getProperty( "file.separator" ).
    		                               charAt(0) )) >= 0 )
		baseFileName = rootName.substring( dir + 1 );
 
    // When the .inf is chosen, its stream is closed and the matching .img opened in its place.
    if ( suffix.equals( "inf" ) ){		                // it is an .inf file; get the info
        if( !readInfFile( dis_ ) ){
          return false;}
        if( !closeStream() ){ 
          return false;}
        fileName = rootName + ".img";
        if( !openFile() ){ 
          lastError = "Could not open .img file";
          return false;}
	  }
    else if( suffix.equals( "img" ) )
    {                                       		    // it is an .img file; read the matching .inf file if present
      // The user's .img stream is kept aside while the .inf is read, then put back; a missing .inf
      // leaves the defaults.
      DataInputStream userStream = stream;
      int userBytes = availableBytes;
      String infName = rootName + ".inf";
      if( openStream( infName ) ){
        readInfFile( stream );
        closeQuietly( stream, infName );}
      // restore userStream
      stream = userStream;
      availableBytes = userBytes;
    }
    else{
      lastError = "Bad" + bad;
      return false;
    }

    // check the consistency of the file size
    int totalPixels = height*width*bytesPerPixel;
    // Heights and widths still -1 force this branch when no .inf was read, so the size must match
    // one of the known layouts.
    if( availableBytes != totalPixels ){
        if( availableBytes == 10485760 ){
            height = 2560;
            width = 2048;
            bytesPerPixel = 2;
        }
        else if( availableBytes == 24073400 ){
            // This layout keeps the bytesPerPixel already set.
            height = 2560;
            width = 4700;
        }
        else if( availableBytes == 10000000 ){
            height = 2500;
            width = 2000;
            bytesPerPixel = 2;   // 16-bit
        }
        else{
            lastError = "Incorrect File Size";
            return false;
        }
    }
    dataFormat.setByteSize( bytesPerPixel );
    dataFormat.bigEndian = false;
    fileType = "Fuji Image Plate Format";
    compression = "None";
    floating = true;

    return true;
  } // end readHeader








   private boolean readInfFile( DataInputStream dis_ ){
       // The .inf file is read completely; its size comes from availableBytes.
       byte[] b = new byte[availableBytes];
       String errorMsg = "Error reading .inf file";

       try{
           dis_.readFully( b );
       }
       catch( IOException ie ){
           lastError = errorMsg;
           return false;
       }

       String headerString;
       try{
           headerString = new String( b, "UTF8" );
       }
       catch( UnsupportedEncodingException ee ){
           lastError = errorMsg;
           return false;
       }
       try{
           parsePos = 0;
           lineEnd = 0;
           // Lines are read in fixed order: type, file name, one skipped line, resolutions, depth,
           // width, height, sensitivity, latitude, date.
           String type =  nextInfLine( headerString );
           if( !type.equals( "BAS_IMAGE_FILE" ) ){
               lastError = ".inf file not really a BAS Image File";
               return false;
           }
           imageFileName = nextInfLine( headerString );
           if( imageFileName == null ){
               lastError = "No image file name in .inf file";
               return false;}
           originalName = imageFileName;
           nextInfLine( headerString );  // skip one line
           resolutionX = Integer.parseInt( nextInfLine( headerString ) );
           resolutionY = Integer.parseInt( nextInfLine( headerString ) );
           if( resolutionX < 0 || resolutionY < 0 ){
               lastError = errorMsg;
               return false;}
           // Geometric mean of the two resolutions, e.g. 100 and 100 give 100.
           detPixel = Math.sqrt( resolutionX*resolutionY );
           pixelDepth = Integer.parseInt( nextInfLine( headerString ) );
           if( pixelDepth == 8 ){
               bytesPerPixel = 1;}
           else if( pixelDepth == 16 ){
               bytesPerPixel = 2;}
           else{
               lastError = "illegal pixel depth" + pixelDepth;
               return false;
           }
           width = Integer.parseInt( nextInfLine( headerString ) );
           height = Integer.parseInt( nextInfLine( headerString ) );
           sensitivity = Integer.parseInt( nextInfLine( headerString ) );
           if( width < 0 || height < 0 ||sensitivity < 0 ){
               lastError = errorMsg;
               return false;}
           latitude = Float.parseFloat( nextInfLine( headerString ) );
           creationDate = nextInfLine( headerString );

       }
       catch( NullPointerException nfe ){
           lastError = errorMsg;
           return false;
       }
       catch( NumberFormatException nfe ){
           lastError = errorMsg;
           return false;
       }
       infLoaded = true;
       return true;
   }    // readInfFile

   private String nextInfLine( String h_ ){
       try{
           // CR is searched first; only when no CR remains is LF used, so CRLF lines lose the LF
           // through trim.
           lineEnd = h_.indexOf( '\r', parsePos );  // inf files have CR EOLs
           if( lineEnd <  0 ){
               lineEnd = h_.indexOf( '\n', parsePos );} // obviously not all do
           if( lineEnd <  0 ){
               return null;}
           if( lineEnd < parsePos ){
               return null;}
           String temp = h_.substring( parsePos, lineEnd ).trim();
           parsePos = lineEnd + 1;
           return temp;}
       catch( NullPointerException nfe ){
           return null;}
   }

  @Override
  int mapInt( byte[] bytes_,int i_ ){ // pixels don't need mapping from ints
    return readPixel( bytes_, i_ );
  }

 @Override
 public boolean checkFileSize(){  // the file size is not checked
   return true;
 }

 @Override
 public String formatInfoFile( ){ return "ds_fm_fuji.html"; }

  @Override
  protected void finalize( ){
    cleanup();
  }


}

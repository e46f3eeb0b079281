/*
 * Recognises and decodes Esperanto format 1 image files. checkHeader opens the file on its own and
 * accepts it when the first 256-byte record begins with ESPERANTO. readHeader then reads a fixed
 * 6400-byte header of 25 space-separated keyword records and fills the image size, center, pixel
 * size, wavelength, counting time and date, plus the appendedInfo text kept by the ImageFileReader
 * base. readBinary then passes the same stream to readImages. A malformed or short header record
 * makes readHeader set lastError and return false.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Supplies the header check and header parsing for this format; the pixel read itself is done by
 * the inherited readImages and readPixel.
 */
public class SqEsperanto extends ImageFileReader

 // Reads Esperanto format 1 image files

{

  @Override
  public boolean readBinary( DataInputStream dis_ ){
  	// The whole pixel read is delegated to the inherited readImages, and its result is passed
  	// straight back.
  	return readImages( dis_ );
  }

  @Override
  public boolean readOverflow( DataInputStream dis_ ){
    // No overflow data is read for this format; the stream is left untouched and success is
    // reported.
    return true;
  }

 // the file is accepted only if its first 256-byte record starts with "ESPERANTO"
 @Override
 protected final boolean checkHeader(){
   // Stays false unless every step below succeeds, so any exception leaves the file rejected.
   boolean isEsperanto = false;
   InputStream fis = null;
   DataInputStream dis = null;
   try{
     // available() is used as a size test: fewer than 256 bytes cannot hold the first record, so
     // the file is rejected without reading.
     if( (fis = new FileInputStream( fileName )).available() >= 256 ){
       dis = new DataInputStream( fis );
       byte[] firstRecord = new byte[ 256 ];
       dis.readFully( firstRecord );
       String firstString;
       // Only the first 9 decoded characters are compared, so a record starting ESPERANTOX passes
       // here but fails readHeader, which wants the exact first token ESPERANTO.
       if( (firstString = new String( firstRecord, "UTF8" )).substring( 0, 9 ).equals( "ESPERANTO" ) ){
         isEsperanto = true;
       }
     }
   }
   catch( IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e ){}
   // Closing happens outside the first try, so streams opened before a failure are still closed;
   // close errors are ignored.
   try{
     if( fis != null ){
       fis.close();
     }
     if( dis != null ){
       dis.close();
     }
   }
   catch( IOException e ){}
   return isEsperanto;
 }

 /* 
   The header is structured as 25 text records of 256 bytes each;
   each record starts with a keyword followed by its values.
 */

 private static final int headerLength = 6400;

 @Override
 protected final boolean readHeader( DataInputStream dis_ ){
   // 25 records of 256 bytes each; readFully throws if the stream ends early, which is reported as
   // a corrupt header.
   byte bytes[] = new byte[ headerLength ];
   try{
     dis_.readFully( bytes );
   }
   catch( IOException ioe ){
     lastError = "Error reading file header, possibly corrupted";
     return false;
   }
   String headerString;  try{
     headerString = new String( bytes, "UTF8" );
   }
   catch( UnsupportedEncodingException uee ){
     lastError = "Error reading file header, possibly corrupted";
     return false;
   }

     try{
       // Reset so the text built below holds only this header's entries.
       appendedInfo = "";
//------------------------------------------ HEADER -------------------------------------------------

       for ( int record = 0; record < 25; ++record ){
         // The shifts multiply by 256, and + binds tighter than <<, so record 2 spans characters
         // 512 to 768. If UTF-8 decoding gave fewer than 6400 characters, substring throws and the
         // catch below rejects the header.
         String record_str = headerString.substring( (record << 8), record + 1 << 8 );
	 if( record_str != null  ){
	   StringTokenizer tokenizer = new StringTokenizer( record_str, " " );
	   // Records with fewer than two space-separated tokens, such as blank padding, are skipped
	   // without error.
	   if( tokenizer.countTokens() >= 2 ){
	     String keyword = tokenizer.nextToken().trim();
//--------------------------------------------- File Type ---------------------------------------------------
	     if( record == 0 ){
	       // The first record must start with the exact token ESPERANTO; any other first record
	       // ends the read as corrupt.
	       if( !keyword.equals( "ESPERANTO" ) ){
                 lastError = "Error reading file header, possibly corrupted";
                 return false;}
	     } // if( record == 0 ...
//--------------------------------------------- IMAGE_RECORD ---------------------------------------------------
	     if( keyword.equals( "ESPERANTO" ) ){
                 fileType = appendIfPresent( "" , "Esperanto Format 1" , " ", "\n" );
	     }
	     else if( keyword.equals( "IMAGE" ) ){
	       // IMAGE expects width, height, x binning, y binning and word length in that order. A
	       // missing token throws NoSuchElementException and a non-number throws
	       // NumberFormatException; both are caught below.
	       width = Integer.parseInt( tokenizer.nextToken().trim() );
	       height = Integer.parseInt( tokenizer.nextToken().trim() );
               // Integer division, so a width of 2047 gives centerX 1023.
               centerX = width/2;
               centerY = height/2;
              String x_bin_str = tokenizer.nextToken().trim();
              String y_bin_str = tokenizer.nextToken().trim();
              int x_bin = Integer.parseInt( x_bin_str );
              int y_bin = Integer.parseInt( y_bin_str );
              String binString = "";
              if(x_bin != 1 || y_bin != 1){
                 binString += x_bin_str + 'x' + y_bin_str ;
              } // end if( x_bin != 1 ...
              String word_length = tokenizer.nextToken().trim();
              // The quote marks are part of the expected token, so only "4BYTE_LONG" written with
              // its quotes is accepted; any other word length rejects the file.
              if( !word_length.equals( "\"4BYTE_LONG\"" ) ){
                 lastError = "Error reading file header, possibly corrupted";
                 return false;
              } // end if( !word_length...
              dataFormat.setByteSize( 4 );
	     } // else if( keyword.equals( "IMAGE" ...
             else if( keyword.equals( "SPECIAL_CCD_1" ) ){
              appendedInfo = appendIfPresent( appendedInfo , "Gain = " , 
                                                            tokenizer.nextToken().trim() , 
                                                                    " electrons/ADU\n" );
             } // else if( keyword.equals( "SPECIAL_CCD_1" ) ){
             else if( keyword.equals( "SPECIAL_CCD_2" ) 
                   || keyword.equals( "SPECIAL_CCD_3" ) 
                   || keyword.equals( "SPECIAL_CCD_4" ) 
                   || keyword.equals( "SPECIAL_CCD_5" ) ){ }
             else if( keyword.equals( "TIME" ) ){
                 countingTime = tokenizer.nextToken().trim() + " sec";
             }
             else if( keyword.equals( "MONITOR" ) ){ }
             else if( keyword.equals( "ABSTORUN" ) ){ }
             else if( keyword.equals( "PIXELSIZE" ) ){
               String x_pixel_str = tokenizer.nextToken().trim();
               String y_pixel_str = tokenizer.nextToken().trim();
               // Only the x size feeds detPixel, scaled by 1000, so "0.06" gives 60; the y size is
               // kept only as text.
               detPixel = 1000.*Double.parseDouble(  x_pixel_str );
               appendedInfo = appendIfPresent( appendedInfo , "X Pixel Size = " , x_pixel_str, "\n" );
               appendedInfo = appendIfPresent( appendedInfo , "Y Pixel Size = " , y_pixel_str, "\n" );
             } // else if( keyword.equals( "PIXELSIZE" ) ){
             else if( keyword.equals( "TIMESTAMP" ) ){
                 // stripQuotes starts at the keyword length plus its space (9 + 1 here). The value
                 // keeps the rest of the 256-character record, padding included, with double
                 // quotes removed.
                 creationDate = stripQuotes( record_str , 10 );
             }
             else if( keyword.equals( "GRIDPATTERN" ) ){
                 String gridPattern = stripQuotes( record_str , 12 );
                 appendedInfo = appendIfPresent( appendedInfo , "Grid Pattern File = " 
                                                       , gridPattern, "\n" );
             }
             else if( keyword.equals( "STARTANGLESINDEG" ) ){
               // Offset 16 equals the keyword length itself, so the value begins with the
               // separating space, unlike TIMESTAMP or HISTORY.
               String omegaStartAngle = stripQuotes( record_str , 16 );
               appendedInfo = appendIfPresent( appendedInfo , "Goniometer Starting Angle = " 
                                              , omegaStartAngle , "\n" );
             }
             else if( keyword.equals( "ENDANGLESINDEG" ) ){
              String omegaEndAngle = stripQuotes( record_str , 14 );
              appendedInfo = appendIfPresent( appendedInfo, "Goniometer Ending Angle = "
                                              , omegaEndAngle, "\n" );
             }
             else if( keyword.equals( "GONIOMODEL_1" ) 
                   || keyword.equals( "GONIOMODEL_2" ) ){ }
//--------------------------------------------- WAVELENGTH ---------------------------------------------------
             else if( keyword.equals( "WAVELENGTH" ) ){
               String alpha1 = tokenizer.nextToken().trim();
               String alpha2 = tokenizer.nextToken().trim();
               String alpha12 =  tokenizer.nextToken().trim();
               String beta =  tokenizer.nextToken().trim();
               String wavelengthLine = 
                       " Alpha1 = " + alpha1
                     + " Alpha2 = " + alpha2
                     + " Alpha12 = " + alpha12
                     + " Beta = " + beta;
	       // Of the four wavelengths only the third, alpha12, is kept as the number lambda; all
	       // four go into the info text.
	       lambda = Float.parseFloat( alpha12 );
               appendedInfo = appendIfPresent( appendedInfo, "Wavelengths: "
                                              , wavelengthLine, "\n" );
               appendedInfo = appendIfPresent( appendedInfo , "Wavelength Used = " 
                                              , alpha12, "\n" );
             } // end else if( keyword.equals( "WAVELENGTH" ) ){
//--------------------------------------------- MONOCHROMATOR ---------------------------------------------------
             else if( keyword.equals( "MONOCHROMATOR" ) ){
               String dValue = tokenizer.nextToken().trim();
               String mkind;
               String monoTypeLine;
               // The meaning of the first value depends on the second token. "3.35 GRAPHITE" gives
               // "GRAPHITE D-value = 3.35", while SYNCHROTRON labels the first value a
               // prepolarization.
               if( (mkind = tokenizer.nextToken().trim()).equals( "SYNCHROTRON" ) ){
               monoTypeLine = mkind + " Prepolarization = " + dValue;
               } // end if( ( mkind = tokenizer.nextToken().trim()).equals( "SYNCHROTRON" ) ){
               else{
                 monoTypeLine = mkind + " D-value = " + dValue;
               } // else monoTypeLine = mkind...
	       appendedInfo = appendIfPresent( appendedInfo, "Monochromator type = " 
                                               , monoTypeLine, "\n" );
              } // else if( keyword.equals( "MONOCHROMATOR" ) ){
             else if( keyword.equals( "HISTORY" ) ){
              String history = stripQuotes( record_str , 8 );
              appendedInfo = appendIfPresent( appendedInfo, "Image Processing History = " 
                                              , history, "\n" );
             } // else if( keyword.equals( "HISTORY" ) ){
           } // if( tokenizer.countTokens() >= 2 ) {
         } // if( record_str != null  ){
       } // end for (record loop)
     }  // end try
   catch( IndexOutOfBoundsException iobe ){
     // Raised when the decoded header is shorter than 25 full records.
     lastError = "Error reading file header, possibly corrupted";
     return false;
   } // end catch( IndexOutOfBounds
   catch( NumberFormatException nfe ) {
     lastError = "Error reading file header, possibly corrupted";
     return false;
   }
   catch( NoSuchElementException nsee ) {
     lastError = "Error reading file header, possibly corrupted";
     return false;
   }
   // All 25 records were scanned; keywords not listed above are ignored.
   return true;
 } // readHeader
//-----------------------------------------------------------------------------------------------------
//  helper function
//-----------------------------------------------------------------------------------------------------
 private static String stripQuotes( String string_, int start_ ) {
   // Throws StringIndexOutOfBoundsException when start_ exceeds the string length; the
   // IndexOutOfBoundsException handler in readHeader covers that case.
   return string_.substring( start_ ).replace( "\"", "" );
 } // stripquotes

 @Override
 int mapInt( byte[] bytes_, int i_ ){ // pixels don't need mapping from ints
    // Each pixel is returned as readPixel reads it, with no value translation.
    return readPixel( bytes_, i_ );
  }

 @Override
 public boolean checkFileSize(){  // the file size is not checked
   return true;
 }

 /**
  * Names the help page that describes this format.
  */
 @Override
 public String formatInfoFile( ){ return "ds_fm_esperanto.html"; }

  @Override
  protected void finalize( ){
    // Delegates to the inherited cleanup when the object is finalized.
    cleanup();
  }

}

/*
 * Reads ESRF data files, which hold one or more frames, each a brace-delimited text header of key
 * = value lines followed by raw pixel bytes. readHeader loops while at least 1024 bytes remain.
 * For each frame, failCorrupt parses the header into the shared ImageFileReader fields, and
 * readFrame then reads or skips that frame, so readBinary has nothing left to do. bytesRemaining
 * is shared between the two: failCorrupt subtracts the header length and readHeader subtracts the
 * image size. With sumFrames every frame is read in; otherwise only the frame at frameIndex is
 * read and the others are skipped.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

public class SqEsrf extends ImageFileReader

 /* Reads ESRF binary data */
 
{
  @Override
  public boolean readBinary( DataInputStream dis_ ){
    return true;  // nothing to do, the images are read with the header
  }

  @Override
  public boolean readOverflow( DataInputStream dis_ ){
    return true;
  }

  /**
   * Byte count of one frame's pixel data, taken from Size or EDF_BinarySize. It is not reset
   * between frames, so a header without these keys keeps the earlier value.
   */
  private int imageSize = 0;
  /**
   * Bytes not yet consumed; each header and each frame reduce it, and the loop in readHeader stops
   * when fewer than 1024 remain.
   */
  private int bytesRemaining = 0;

  @Override
  protected final boolean checkHeader(){
    // No signature is checked; a file that is not ESRF shows up only when failCorrupt fails to
    // parse it.
    return true;
  }

  @Override
  protected final boolean readHeader( DataInputStream dis_ ){

    bytesRemaining = availableBytes;

    currentImage = 0;
    // Starts at 1 and is recomputed from each parsed header.
    imageCount = 1;
    // Set only when the frame at frameIndex has been read; it decides the final error below.
    boolean sqfileAllRead = false;
    floating = true;
    tolerateOverflow = true;
    BinaryReader2 bfs = new DataStreamReader( dis_ );
//----------------------------------- loop through images ---------------------------------

      while( bytesRemaining > 1023 ){

        // failCorrupt answers true when the next frame header parses, and a false result ends the
        // whole read.
        if( !failCorrupt( bfs ) ){
          return false;}
//----------------------------------- use the header information to read the data ---------------------------------
       if( !validateHeader() ){ return false; }
//----------------------------------- check image size and calculate the number of images
       if( imageSize <= 0 ){ return false; }
       // Treats every frame as its image bytes plus a 1024-byte header. For example, 4196352
       // available bytes with a 2097152-byte image give 2 frames, and integer division drops any
       // trailing partial frame.
       imageCount = availableBytes / ( imageSize + 1024 );
//----------------------------------- read or skip the frame ---------------------------------
        if( sumFrames ) {
          if ( !readFrame( bfs, true) ) {
             return false;   // add one more image to the data
          }
          // summedFrame holds how many frames have been read in so far.
          summedFrame = ++currentImage;
        } else {
          // currentImage starts at 0, so frameIndex 0 selects the first frame.
          if( currentImage == frameIndex ) {
              if ( !readFrame( bfs, true ) ) {
                  return false;        // read this frame
              } // end  if ( !readFrame
              sqfileAllRead = true;
          } // end  if currentImage
          else {
              if ( !readFrame( bfs, false ) ) {
                  return false;        // skip this frame
              } // end  if ( !readFrame
          } // end else currentImage
          ++currentImage;
        } // end else sumFrames
        // Header bytes were already subtracted inside failCorrupt, so only the pixel bytes are
        // taken off here.
        bytesRemaining -= imageSize;
   }  // end while ( bytesRemaining > 1023 )
//------------------------------- final cleanup and info text --------------------------------
          // append text information about the process
          if ( sumFrames ) {
            if ( currentImage > 1 )
              appendedInfo += "Added " + currentImage + " images together\n";
          } else if ( !sqfileAllRead ) {
            // Reached when the frames ran out before frameIndex. For example, frameIndex 3 in a
            // two-frame file gives "Cannot read in image # 3; file only has 2 images".
            lastError =
                 "Cannot read in image # " + frameIndex +
                 "; file only has " + currentImage;
            if ( currentImage > 1 )
              lastError += " images";
            else lastError += " image";
            return false;
          } else appendedInfo += "Read in only image number " + frameIndex;

      bfs.close();
      return true;
   } // end readHeader


 private boolean failCorrupt( BinaryReader2 bfs ){
   //-----------------------------------  read in the header information ---------------------------------
   byte[] buf = new byte[8192];
   // Index of the last '{' seen before the closing brace; stays 0 if none appears.
   int first = 0;
   int last;				                // counter

   compression = "None";
   String prefix = null;
   String suffix = null;
   String headerString;
   try{
       // Set up front so every early false return below carries this message unless a more
       // specific one replaces it; it is cleared again on success.
       lastError = "Error reading file header, possibly corrupted";
       for( last=0; last < 8192; last++ ){
         // Stops before reading past the byte count the file reports.
         if( last > availableBytes ) return false;
         byte b = bfs.readByte();
         if( b == (byte)'{' ) first = last;
         // The closing brace ends the header and is not stored; the bytes before it, opening brace
         // included, go into buf at their own offsets.
         if( b == (byte)'}' ) break;
         buf[ last ] = b;
       } // endfor
       // skip the byte following the closing brace
       bfs.readByte();
       // Decodes last bytes starting just after the final '{'. If no '}' appears within 8192
       // bytes, last is 8192 and this range exceeds buf, so the IndexOutOfBoundsException handler
       // rejects the header.
       headerString = new String( buf, first+1, last, "UTF8" );
       appendedInfo = "";
       // Each line is split on '=', which also drops anything after a second '='. For example,
       // "Dim_1 = 2048 ;" gives key Dim_1 and value "2048 ;", and the semicolon rule below trims
       // that to 2048.
       StringTokenizer tokenizer = new StringTokenizer( headerString, "\n" );
       while ( tokenizer.hasMoreTokens() ) {
           String token = tokenizer.nextToken();
           StringTokenizer tokenizer2 = new StringTokenizer( token, "=" );
           if( tokenizer2.countTokens() >= 2 ){
             String nextToken = tokenizer2.nextToken().trim();
             String value = tokenizer2.nextToken().trim();
             // sc > 0 leaves a value that starts with ';' intact, while a later semicolon cuts the
             // value off there.
             final int sc = value.indexOf( ';' );
             if( sc > 0 ){
               value = value.substring( 0, sc ).trim();
             }
             if( nextToken.equals( "ByteOrder" ) ) {
               if( value.equals( "HighByteFirst" ) ){
                 dataFormat.bigEndian = false;}
               else{
                 dataFormat.bigEndian = true;}
               }
             else if( nextToken.equals( "DataType" ) ) {
               if( value.equals( "SignedInteger" ) ){
                 floatData = false;
               }
               else if( value.equals( "UnsignedShort" ) || value.equals( "UnsignedByte" ) ||
                        value.equals( "UnsignedInteger" ) || value.equals( "UnsignedLong" ) ){
                 dataFormat.signed = true;
                 floatData = false;
               }
               else if( value.equals( "FloatValue" ) ) {
                     floatData = true;
                   }
               else{
                 // Any DataType not listed above stops the read with this message.
                 lastError = "Cannot handle data of type " + value + ", contact support";
                 return false;}
               }
             else if( nextToken.equals( "Dim_2" ) ) {
               // Dim_2 fills height and Dim_1 fills width; checkDataCount vets each one before
               // parsing continues.
               height = Integer.parseInt( value );
               // check height for sanity
               if( !checkDataCount( height ) ){ return false; }
             }
             else if( nextToken.equals( "Dim_1" ) ) {
               width = Integer.parseInt( value );
               // check width for sanity
               if( !checkDataCount( width ) ){ return false; }
             }
             else if( nextToken.equals( "Size" ) || nextToken.equals( "EDF_BinarySize" )  ) {
               imageSize = Integer.parseInt( value );
             }
             else if( nextToken.equals( "count_time" )
                       || nextToken.equals( "Exposure_sec")
                       || nextToken.equals( "ExposureTime" ) ) {
               // The placeholder Na leaves any earlier countingTime unchanged.
               if( !value.trim().equals( "Na" ) ) {
                 countingTime = new String( value.trim() );
               } 
             }
             else if( nextToken.equals( "title" )
                   || nextToken.equals( "Title" )){
               appendedInfo +=  "Title = " + value + "\n";
             }
             else if( nextToken.equals( "Software" ) ) {
               createdBy = new String( value.trim() );
             }
             else if( nextToken.equals( "SaxsDataVersion" ) ) {
               createdBy = "Saxs Data " + new String( value.trim() );
             }
             else if( nextToken.equals( "Date" )
                   || nextToken.equals( "time" )
                   || nextToken.equals( "Time" )
                   || nextToken.equals( "Experiment_date" ) ) {
               creationDate = new String( value.trim() );
             }
             else if( nextToken.equals( "SampleName" ) ) {
               sampleName = value;
            }
             else if( nextToken.equals( "Center_1" ) ) {
               centerX = parseLeadingDouble( value );
             }
             else if( nextToken.equals( "Center_2" ) ) {
               centerY = parseLeadingDouble( value );
             }
             else if( nextToken.equals( "prefix" ) ) {
               prefix = value;
             }
             else if( nextToken.equals( "suffix" ) ) {
               suffix = value;
             }
             else if( ( nextToken.equals( "Psize_1" ) || nextToken.equals( "PSize_1" ) ||
                        nextToken.equals( "Psize_2" ) || nextToken.equals( "PSize_2" ) ) ) {
               // All four pixel-size keys write the same detPixel, so the last one in the header
               // wins. Only the number before the first space is used, so "7.5e-05 m" gives 75.
               detPixel = 1000000. * Double.parseDouble( value.split( " " )[0] );
             }
             else if( nextToken.equals( "SampleDistance" ) ) {
               // Scaled by 100 after dropping text past the first space, so "0.5 m" gives 50.
               cameraLength = Double.parseDouble( value.split( " " )[0] ) * 1E2;
             }
             else if( nextToken.equals( "WaveLength" )  ) {
               // Scaled by 1e10, so "1e-10 m" gives 1.0.
               lambda = 1E10 * Double.parseDouble( value.split( " " )[0] );
             }
             else if( nextToken.equals( "Compression" ) ) {
               if( value.equals( "NoSpecificValue" ) || value.equals( "None" ) ) {
                 compression = "None";
               }
               else {
                 lastError =
                   "Compression of type " + value + " not yet supported";
                 return false;
               }
             } // end else if( nextToken.equals( "Compression" )
           } // end if( tokenizer2.countTokens() >= 2 )
       } // endwhile
  }
  catch( IOException ex ){
    // Short reads, bad index ranges and malformed numbers all return false with the generic
    // message set above.
    return false;}
  catch( IndexOutOfBoundsException ex ){
    return false;}
  catch( NumberFormatException ex ){
    return false;}

  // Protects the division below from zero or missing dimensions; height and width persist from an
  // earlier frame if a later header omits them.
  if( height <= 0 || width <= 0 ){
    return false;
  }

//-----------------------------------  drop in the image dimensions ---------------------------------


  this.dataFormat.setByteSize( imageSize/height/width );
  // set interior file name, this is displayed in the information wizard:
  if( prefix != null && suffix != null )
        originalName = prefix.trim() + suffix.trim();
  // Cleared so a successful parse does not leave the provisional error message behind.
  lastError =  null;
  fileType = "ESRF data file";
  // last is the index of the closing brace, so last + 1 counts the header bytes through that
  // brace.
  bytesRemaining -= last + 1;

  return true;
}

private static double parseLeadingDouble( String s_ ){
  // A space at position 0 is not treated as a separator, so such a value is parsed whole, and
  // parseFloat trims it.
  final int position = s_.indexOf( " " );
  String lastToken = s_;
  if( position > 0 ){
    lastToken = s_.substring( 0, position ).trim();
  }
  // Parsed as a float and then widened, so only float precision survives; "1024.5 pixel" gives
  // 1024.5.
  return (double)Float.parseFloat( lastToken );
}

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
 public String formatInfoFile( ){ return "ds_fm_esrf.html"; }

  @Override
  protected void finalize( ){
    // Delegates to the inherited cleanup when the object is finalized.
    cleanup();
  }

}

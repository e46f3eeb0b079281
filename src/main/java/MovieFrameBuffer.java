import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Buffer of movie frames kept as temporary JPEG files, with a small in-memory cache.
 */

final class MovieFrameBuffer {
    ArrayList tempFiles;
    /**
     * Holds up to five decoded frames read ahead from the temporary files.
     */
    private BufferedImage[] frameCache = new BufferedImage[ 5 ];
    private int readIndex;
    long frameCount = 0;
    /**
     * A simple guard: each call that finds it set returns false, and each path clears it before
     * returning.
     */
    private boolean busy = false;
    
    public final boolean reset() {
        if (this.busy) return false;
        this.busy = true;
        // Deletes the old files and clears the cache, then starts an empty list.
        this.deleteFiles();
        this.tempFiles = new ArrayList();
        
        this.busy = false;
        
        return true;
    }
    
    private void deleteFiles() {
    	
        if ( this.tempFiles == null ) {
            return;
        }
        // delete the files
        for( int i = 0; i < this.tempFiles.size(); i++ ) {
        	File fileHandle = ( File )this.tempFiles.get(i);
            fileHandle.delete();
        }
        
        this.tempFiles = null;
        this.clearCache();
    }
    
    public final boolean addFrame( ImagePanel panel ) {
        // this method creates a temporary jpg file, then adds it to the list
        if (this.busy) return false;
        this.busy = true;
        
        if ( this.tempFiles == null ) {
            this.tempFiles = new ArrayList();
        }
        
        try{
        	// Each frame is its own temporary JPEG, also removed when the JVM exits.
        	File tempFile = File.createTempFile( "dsmovie_", ".jpg" );
            tempFile.deleteOnExit();
            panel.saveImage( tempFile, "JPEG", true, "COMMENT" );
            this.tempFiles.add( tempFile );
        } catch(IOException ioe) {
            this.busy = false;
            return false;
        }
        
        this.busy = false;
        
        return true;
    }
    
    public final boolean loadFrames() {
        // this method loads the next batch of frames into memory
        if (this.busy) return false;
        this.busy = true;
        
        // iterate over cache, replacing null elements as necessary
        for( int i = 0; i < 5; i++ ) {
            if ( this.frameCache[i] == null ) {
                // With no frames the load fails and the cache stays partly empty.
                if ( this.tempFiles.size() <= 0 ) {
                    this.busy =  false;
                    return false;
                }
                if (this.readIndex >= this.tempFiles.size()) {
                    // readIndex wraps around, so playback loops: with 3 files, index 3 becomes 0.
                    this.readIndex = this.readIndex % this.tempFiles.size();
                }
                try{
                    this.frameCache[ i ] = ImageIO.read( (File)this.tempFiles.get( this.readIndex ) );
                }catch( IOException ioe ) {
                    this.busy = false;
                    return false;
                }catch( SecurityException se ) {
                    this.busy = false;
                    return false;
                }
                // Advanced only after a frame was read, so a failed read is retried at the same
                // index.
                ++this.readIndex;
            }
        }
        
        this.busy = false;
        
        return true;
    }
    
    public final boolean hasFrames() {
        boolean noErrors = true;
        // Throws if tempFiles is null, so reset or addFrame must run first.
        if (this.tempFiles.size() > 0) {
            ;
        } else {
            noErrors = false;
        }
        return noErrors;
    }
    
    public final boolean writeFrame( ImagePanel panel ) {
        // this method writes a frame from memory to the specified image panel, updating the cache
        // check buffer for a frame
        if (!this.hasFrames()) return false;
        if (this.busy)    return false;
        this.busy = true;
        
        if ( this.frameCache[ 0 ] != null ) {
            // An empty first slot shows nothing and does not count a frame.
            panel.showImage( this.frameCache[ 0 ] );
            ++this.frameCount;
        }
        
        // update cache
        for( int i = 1; i < 5; i++ ) {
            // Shifts the cache down by one; loadFrames must refill the freed slot.
            this.frameCache[ i - 1 ] = this.frameCache[ i ];
            this.frameCache[ i ] = null;
        }
        this.busy = false;
        
        this.busy = false;
        
        return true;
    }
    
    public final boolean rewind() {  // prepare to play animation from beginning
        if (this.busy) return false;
        this.busy = true;
        
        this.readIndex = 0;
        this.frameCount = 0;
        this.clearCache();
        
        this.busy = false;
        // busy is cleared first because loadFrames checks it.
        this.loadFrames();
        
        return true;
    }
    
    public final void clearCache() {
        // this method returns all frames in the cache to null
        for( int i = 0; i < 5; i++ ) {
            this.frameCache[ i ] = null;
        }
    }
    
    public final boolean saveAsStack( double rate, String path ) {
        // this method writes all buffered frame files to the given path
        if ( !this.isReady() ) return false;
        try{
            // Frames are written at 512 by 512, and the frame count is set to the number of files.
            // An error returns false.
            AviWriter writer = new AviWriter( new File( path ), 512, 512, rate, this.tempFiles.size() );
            for( int i = 0; i < this.tempFiles.size(); i++ ) {
                writer.writeImage( ImageIO.read( (File)this.tempFiles.get( i ) ) );
            }
            writer.finish();
        }catch(Exception e) {
            return false;
        }
        return true;
    }
    
    public final boolean isReady() {
        // returns true if buffer has at least one frame in it
        if ( this.tempFiles == null ) return false;
        if ( this.tempFiles.size() <= 0 ) return false;
        return true;
    }
    
    public final String getSizeText() {
        // estimates the size of the buffer
        long numBytes = this.tempFiles.size() * ( (File)this.tempFiles.get( 0 ) ).length();
        String[] sizeLabel = { "B", "KB", "MB", "GB" };
        for( int i = 0; i < 4; i++ ) {
            // Divides by 1024 until below 1024; past GB it is shown in TB.
            if (numBytes < 1024) {
                return " " + numBytes + sizeLabel[ i ];
            } else if (numBytes < 1024) {
                break;
            }
            numBytes /= 1024;
        }
        return " " + numBytes + "TB";
    }
    
    private boolean closed = false;
    public final void dispose() {
        // Safe to call more than once; later calls do nothing.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.deleteFiles();
        this.frameCache = null;
    }
}

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Stores float data in a memory mapped temporary file.
 */
final class MappedFloatFile extends MappedData {

    private static ArrayList tempFiles;
    private File tempFile=null;
    private RandomAccessFile tempAccessFile;
    private FileChannel fileChannel;
    
    private static int FLOAT_BYTES = 4;
    private int byteLength=0;
    private MappedByteBuffer buffer;
    private int capacity=-1;
    
    /**
     * Creates a width by height data set
     */
    public MappedFloatFile(int width, int height) {
        allocate(width,height);
    }
    /**
     * Creates a persistent width by height data set
     */
    public MappedFloatFile(int width, int height, byte dummy) {
        persistent = true;
        allocate(width,height);
    }
    /**
     * Returns true if storage has been sized
     */
    protected final boolean hasData() {
        if (capacity > 0) return true;
        return false;
    }
    /**
     * Sets up data arrays without filling with data
     */
    private void allocate(int width, int height) {
        File tmp;
        String tempDir = System.getProperty("java.io.tmpdir");
        String tempPrefix = "ds_";
        String tmpSuffix = ".tmp";
        String[] tempNames = new File(tempDir).list();
        // Stale files from earlier runs are cleared before each new allocation.
        deleteStaleFiles(tempPrefix,tmpSuffix,tempNames,tempDir);
        deleteStaleFiles("dsmovie_",".jpg",tempNames,tempDir);
        
        // Files that failed to delete on release are tried again, going backwards so removing by
        // index stays correct.
        if (tempFiles!=null) {
            for (int i=tempFiles.size()-1;i>=0;i--) {
                tmp = new File(tempDir,(String)tempFiles.get(i));
                if (tmp.delete()) tempFiles.remove(i);
            }
        }
        setDimensions(width,height);
        // Four bytes per float, so 512 by 512 needs 1048576 bytes; the int product overflows above
        // about 536 million points.
        byteLength = width * height * FLOAT_BYTES;
        capacity = width*height;
        
        try {
            tempFile = File.createTempFile(tempPrefix,tmpSuffix);
            // Temporary files are also removed when the JVM exits.
            tempFile.deleteOnExit();
            
            tempAccessFile = new RandomAccessFile(tempFile,"rwd");
            fileChannel = tempAccessFile.getChannel();

            buffer = fileChannel.map(FileChannel.MapMode.READ_WRITE,0L,byteLength);
            
        } catch (FileNotFoundException e) {
            // On failure capacity is reset so hasData reports no storage and accesses are dropped.
            capacity = -1;
            return;
        } catch (IOException e) {
            capacity = -1;
            return;
        }
    }
    private void deleteStaleFiles(String prefix, String suffix, String[] list, String dir) {
        try {
            int pn = prefix.length();
            int sn;
            File file;
            if (list==null) return;
            for (int i=0;i<list.length;i++) {
                if (list[i].length()>pn) {
                    sn = list[i].indexOf(suffix);
                    // Names must start with the prefix and contain the suffix after it.
                    if (list[i].substring(0,pn).equals(prefix)&&sn>=pn) {
                        file = new File(dir,list[i]);
                        long age = Calendar.getInstance().getTime().getTime() - file.lastModified();
                        // Age is in milliseconds; dividing by 3600 and then by 24000 gives days.
                        long scaledAge = age/3600l;
                        // deletes files older than 14 days
                        if (scaledAge/24000>14) file.delete();
                    }
                }
            }
        } catch (SecurityException se) {return;}      
    }

    /**
     * Sets value for the specified point
     * @param n point index
     * @param newvalue new value
     */
    final protected void setValue(int n, float newvalue){
        accessValue(n, newvalue, 0);
    }
    /**
     * Returns value for the specified point
     * @param n point index
     * @return stored value
     */
    final protected float getValue(int n){
        return accessValue(n, 0, 1);
    }
    /**
     * Reads/writes value for the specified point
     * @param n point index
     * @param newvalue new value
     * @param flag 0 to write, otherwise read
     * @return value read, or 0 when writing
     */
    synchronized final private float accessValue(int n, float newvalue, int flag){
        // Any nonzero flag reads; a write returns 0.
        if (flag != 0) {
            return readValue(n);
        }
        // Out-of-range writes are silently dropped.
        if (isIndexValid(n)) {
            try {
                buffer.putFloat(n*FLOAT_BYTES,newvalue);
            } catch (IndexOutOfBoundsException e) {
            }
        }
        return 0;
    }
    private float readValue(int n) {
        if (isIndexValid(n)) {
            try {
                return buffer.getFloat(n*FLOAT_BYTES);
            } catch (IndexOutOfBoundsException e) { return 0; } catch (NullPointerException npe) {return 0;}
        }
        return 0;
    }   
    private boolean isIndexValid(int n) {
        if (n<0 || n >= capacity) return false;
        return true;
    }
    final public int nOverFlow() {return 0;}
    final public boolean convertToFloat(){return true;}
    final public int getSize() {return size;}
    
    public static void releaseFile(File tempFile) {
        // The GC hint may release the mapping, which on some platforms blocks deletion of the
        // file.
        System.gc();
        if (tempFiles==null) tempFiles = new ArrayList(10);
        if (tempFile != null && !tempFile.delete()) {
            // Files that cannot be deleted are remembered by name and retried at the next
            // allocation.
            tempFiles.add(tempFile.getName());
        }
    }
    final public void cleanup() {
        try {
            buffer.clear();
            fileChannel.close();
            tempAccessFile.close();
            buffer = null;
            tempAccessFile = null;
            fileChannel = null;
            System.gc();
            releaseFile(tempFile);
            tempFile = null;
        } catch (IOException e) {}
    }
    
}

/** Holds two arrays of short counts, the current block and the previous one,
 *  addressed by a running offset.
 */
final class ShortRingBuffer {
    /** First backing array */
    private short[] ringA;
    /** Second backing array */
    private short[] ringB;
    /** Array holding the current block. */
    short[] currentA;
    /** Array holding the previous block. */
    short[] currentB;
    /** Index of the current block */
    int head;
    /** Number of entries in each array */
    int size = 1;

    /** Create new array with a given size */
    public ShortRingBuffer( final int count ) {
        
        size = count;
        // A size of at least 1 keeps the division in getValue from dividing by zero.
        if ( size <= 0 ) size = 1;
        ringA = new short[size];
        ringB = new short[size];
        head = 0;
        currentA = ringA;
        currentB = ringB;
    }

    /** Fetch a count at a selected memory ring buffer offset */
    public final short getValue( final int offset ) {
        
        final int nt = offset / size; // nt == head case is most common
        final int rm = offset - nt * size;
        
        if ( nt > head || nt < (head - 1) ) {
            
            // Indexing at -1 throws ArrayIndexOutOfBoundsException on purpose.
            return currentA[-1]; // throws for an offset outside both blocks
        }
        short ret = 0;
        if ( nt == head ) {
            
            ret = currentA[rm];
            
        } else {
            
            ret = currentB[rm];
        }
        return ret;
    }
}

/**
 * Produces MappedData through MappedData.getFileSwappedData, passing the stored width as both size
 * arguments along with the fileBacked flag.
 */
final class SwappedDataFactory {
    private int size;
    private boolean fileBacked;
    
    public SwappedDataFactory(int width, boolean fileBacked) {
       this.size = width;
       this.fileBacked = fileBacked;
    }
    
    public final MappedData createSwappedData() {
        return MappedData.getFileSwappedData(size, size, fileBacked);
    }
}

import java.util.ArrayList;

/**
 * Collects frame entries until finish() writes them as the idx1 chunk.
 */
final class AviIndex {

	
	public byte[] tag;
	/** (bytes) */
	public int indexSize;
	
	
	
	/** Tracks the written entries */
	public ArrayList entries;

	
	
	/** A reference to the header's owner writer */
	final AviWriter owner;


	
	public AviIndex(AviWriter owner) {
		// Cache owner
		this.owner = owner;
		
		// "idx1" list-less index chunk
		tag = new byte[]{
			(byte) 0x69,
			(byte) 0x64,
			(byte) 0x78,
			(byte) 0x31
		};

		// Index size not calculated at this stage
		indexSize = 0;

		// Create place for later entries
		entries = new ArrayList();
	}
	
}

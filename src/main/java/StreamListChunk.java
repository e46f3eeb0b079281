/**
 * Opening of the strl list holding strh, strf and JUNK.
 */
final class StreamListChunk {

	
	public byte[] tag;
	/** Size of the stream list */
	public int size;
	/** The type of this list */
	public byte[] listType;



	public StreamListChunk(AviWriter owner) {
		// Identifying tag
		tag = new byte[]{
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x53,
			(byte) 0x54
		};

		// Must equal the bytes that follow, so it changes whenever a child chunk changes.
		size = 124;//0x7c;

		// The type of this list
		listType = new byte[]{
			(byte) 0x73,
			(byte) 0x74,
			(byte) 0x72,
			(byte) 0x6c
		};
	}
	
	
}

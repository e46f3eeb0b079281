/**
 * Opening of the movi list that holds the frame chunks.
 */
final class MoviListChunk {

	
	public byte[] tag;
	private int reserved;
	public byte[] listType;

	
	
	public MoviListChunk(AviWriter owner) {
		// Multiple image frames belong to this chunk
		tag = new byte[]{
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x53,
			(byte) 0x54
		};

		// This field is to be patched later!
		reserved = 0;

		// The type of this list
		listType = new byte[]{
			(byte) 0x6d,
			(byte) 0x6f,
			(byte) 0x76,
			(byte) 0x69
		};
	}

}

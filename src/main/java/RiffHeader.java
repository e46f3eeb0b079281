/**
 * RIFF "AVI " header followed by the opening of the hdrl list.
 */
final class RiffHeader {

	
	
	public byte[] tag;
	/** Patched once the whole file has been written */
	private int fileSize;
	public byte[] formType;
	public byte[] listTag;
	/** 200 is the length of the entire hdrl chunk */
	public int listSize;
	public byte[] listType;

	
	
	public RiffHeader(AviWriter owner) {
		tag = new byte[]{
			(byte) 0x52,
			(byte) 0x49,
			(byte) 0x46,
			(byte) 0x46
		};
		// Fixed at the end
		fileSize = 0;
		formType = new byte[]{
			(byte) 0x41,
			(byte) 0x56,
			(byte) 0x49,
			(byte) 0x20
		};
		// Identifying tag
		listTag = new byte[]{
			(byte) 0x4c,
			(byte) 0x49,
			(byte) 0x53,
			(byte) 0x54
		};

		// Length of header "hdrl"
		listSize = 200;//0xc8;

		// The type of this list
		listType = new byte[]{
			(byte) 0x68,
			(byte) 0x64,
			(byte) 0x72,
			(byte) 0x6c
		};
	}
}

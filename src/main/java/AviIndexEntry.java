/**
 * One 16-byte idx1 entry pointing at a frame chunk.
 */
final class AviIndexEntry {
	/** "00db" */
	public byte[] chunkId = {
		(byte) 0x30,
		(byte) 0x30,
		(byte) 0x64,
		(byte) 0x62
	};
	/**
	 * Written as the entry's flags field, with value 0x10.
	 */
	public int headerSize = 16;//0x10;
	/** Position of the chunk in the file */
	public int offset = 0;
	/** This entry's length */
	public int length = 0;


	public AviIndexEntry(AviWriter owner, int offset, int length) {
		this.offset = offset;
		this.length = length;
	}
}

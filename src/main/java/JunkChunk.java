import java.util.Arrays;

/**
 * Zero-filled padding chunk of 1808 bytes inside the header list.
 */
final class JunkChunk {

	
	public byte[] tag;
	/** (bytes) */
	public int size;
	public byte[] data;

	
	
	public JunkChunk(AviWriter owner) {
		// "JUNK" chunk
		tag = new byte[]{
			(byte) 0x4a,
			(byte) 0x55,
			(byte) 0x4e,
			(byte) 0x4b
		};

		// Size of zeroed data
		size = 1808;

		// Zeroes
		data = new byte[size];
		Arrays.fill(data, (byte) 0);
	}
	
}

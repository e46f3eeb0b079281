/**
 * Field values for the 56-byte avih header; AviWriter fixes the order they are written in.
 */
final class AviMainHeader {

	
	public byte[] tag;
	/** (bytes) */
	public int size;
	/** us */
	public int microSecPerFrame;
	public int maxBytesPerSec;
	private int reserved1;
	/** AVI header flags */
	public int flags;
	public int totalFrames;
	private int reserved2;
	/** Number of streams in the file */
	public int streams;
	private int reserved3;
	/** Width of the video */
	public int width;
	/** Height of the video */
	public int height;
	/** Four reserved dwords */
	public int[] reserved;



	public AviMainHeader(AviWriter owner) {
		// "avih" chunk
		tag = new byte[]{
			(byte) 0x61,
			(byte) 0x76,
			(byte) 0x69,
			(byte) 0x68
		};

		// Header size
		size = 56;//0x38;

		// The amount of time between frames in microseconds
		microSecPerFrame = (int) ((1 / owner.frameInterval)*1e6);

		maxBytesPerSec = 10000000;//0x989680;
		reserved1 = 0;
		// 0x00000010 - has index
		flags = 0x00010010;
		totalFrames = owner.channelCount;
		reserved2 = 0;
		// A single video stream
		streams = 1;
		reserved3 = 0;
		width = owner.width;
		height = owner.height;
		// Reserved
		reserved = new int[4];
	}
}

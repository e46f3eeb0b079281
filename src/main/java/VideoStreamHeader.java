/**
 * Field values for the strh chunk; AviWriter writes zeros for the private fields.
 */
final class VideoStreamHeader {

	
	public byte[] tag;
	/** (bytes) */
	public int size;
	/** "vids" */
	public byte[] streamType;
	/** "MJPG" */
	public byte[] codec;
	private int flags;
	private short priority;
	private short language;
	/** initial frames (for interleaved formats) */
	private int initialFrames;
	/** time scale [in micro seconds] */
	public int scale;
	/** speed: fps is rate / scale [in micro seconds] */
	public int rate;
	private int start;
	/** The length of the stream */
	public int length;
	/** max buffer size */
	private int suggestedBufferSize;
	/** quality value */
	public int quality;
	private int sampleSize;
	private int left;
	private int top;
	private int right;
	
	
	private int bottom;

	
	
	public VideoStreamHeader(AviWriter owner) {
		// "strh" type header
		tag = new byte[]{
			(byte) 0x73,
			(byte) 0x74,
			(byte) 0x72,
			(byte) 0x68
		};

		// Size excluding tag and size
		size = 64;

		// "vids"
		streamType = new byte[]{
			(byte) 0x76,
			(byte) 0x69,
			(byte) 0x64,
			(byte) 0x73
		};

		// MJPG fourCC segment
		codec = new byte[]{
			(byte) 0x4d,
			(byte) 0x4a,
			(byte) 0x50,
			(byte) 0x47
		};

		flags = 0;
		priority = 0;
		language = 0;
		initialFrames = 0;

		// us
		scale = (int) ((1 / owner.frameInterval)*1e6);

		// Speed: fps is rate/scale 
		rate = 1000000;//0xf4240;
		start = 0;

		// The length of the stream in frames
		length = owner.channelCount;

		// Max buffer size
		suggestedBufferSize = 0;

		// -1 indicates the default quality
		quality = -1;

		sampleSize = 0;
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}
}

/**
 * Field values for the strf chunk; the field names do not match the write order used by AviWriter.
 */
final class BitmapInfoHeader {

	
	public byte[] tag;
	/** (bytes) */
	public int size;
	/** Second size field, also 40 */
	public int height;
	/** The width of the image */
	public int width;
	/** The height of the image */
	public int height2;
	public short planes;
	public short bitCount;
	/** MJPG */
	public byte[] compression;
	/** width * height */
	public int sizeImage;
	private int reserved1;
	private int reserved2;
	private int reserved3;
	private int reserved4;


	public BitmapInfoHeader(AviWriter owner) {
		// "strf" chunk, or BITMAPINFOHEADER chunk
		tag = new byte[]{
			(byte) 0x73,
			(byte) 0x74,
			(byte) 0x72,
			(byte) 0x66
		};

		// This field must be set to 0x28 (i.e. the size of a BitmapInfoHeader)!
		size = 40;//0x28;

		// Written right after the size field
		height = 40;

		// The width of the image
		width = owner.width;

		// The height of the image
		height2 = owner.height;

		planes = 1;
		bitCount = 24;//0x18;

		// MJPG fourCC segment
		compression = new byte[] {
			(byte) 0x4d,
			(byte) 0x4a,
			(byte) 0x50,
			(byte) 0x47
		};

		// Size of the image in pixels
		sizeImage = owner.width * owner.height;

		reserved1 = 0;
		reserved2 = 0;
		reserved3 = 0;
		reserved4 = 0;
	}

}

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Byte source that copies a stream into a memory-mapped temp file and reads it from there.
 */
final class TempFileByteSource extends BinaryReader2 {

	
	/** The total available length */
	private int length = 0;
	/** The current read position */
	private int position = 0;
	/** The memory-mapped temp file */
	private File tempFile = null;
	/** The random access file backing the map */
	private RandomAccessFile raf;
	/** Channel of the temp file */
	private FileChannel fc;
	/** Stores the actual (mapped) data */
	private MappedByteBuffer mbb;


	/**
	 * Copy the stream's available bytes into a memory-mapped temp file
	 */
	public TempFileByteSource(DataInputStream remoteBytes, int defaultEndianness) {
		int bufSize = 0;
		int remaining;


		position = 0;
		try {
			// available() sets the size, so only bytes ready now are copied; bytes arriving later
			// are dropped.
			length = remoteBytes.available();
			// The file is also marked delete-on-exit in case releaseFile is never reached.
			tempFile = File.createTempFile("ds_", ".tmp");
			tempFile.deleteOnExit();
			raf = new RandomAccessFile(tempFile, "rwd");
			fc = raf.getChannel();
			mbb = fc.map(FileChannel.MapMode.READ_WRITE, 0, length);
			remaining = length;
			while (remaining > 0) {
				// Size up buffer, read in length and then decrement
				bufSize = (remaining > 4096 ? 4096 : remaining);
				byte[] chunk = new byte[bufSize];
				remoteBytes.readFully(chunk);
				mbb.put(chunk);
				remaining -= bufSize;
			}
			// On failure the source is left empty, so every read reports the end of the data and
			// the reader fails cleanly.
		} catch (FileNotFoundException fnfe) {
			length = 0;
		} catch (IOException ioe) {
			length = 0;
		}
	}


	/**
	 * Read next byte
	 */
	@Override
	public final byte readByte() throws IOException {

		// Reading stops at length; the position only advances on success.
		if (!(position + 1 > length)) {
			return mbb.get(position++);
		} else {
			throw new IOException("Reached end of data");
		}
	}

	/**
	 * Position the seeker to a specific, absolute byte position
	 * @param bytes The new position
	 */
	@Override
	public final void seek(int bytes) throws IOException {

		// Seeking to exactly length is allowed and leaves nothing left to read.
		if (bytes < 0 || bytes > length) {
			throw new IOException("Reached end of data");
		}

		position = bytes;
	}



	/**
	 * Read a certain number of bytes
	 * @param bytes The number of bytes to read
	 */
	@Override
	public final byte[] readBytes(int bytes) throws IOException {

		if (position + bytes > length) {
			throw new IOException("Reached end of data");
		}

		byte[] ba = new byte[bytes];

		for (int i = 0; i < bytes; i++) {
			ba[i] = mbb.get(position++);
		}

		return ba;
	}


	/**
	 * Skip a certain number of bytes (by advancing the position)
	 * @param bytes The number of bytes to move
	 */
	@Override
	public final void skip(int bytes) throws IOException {
		// The position moves before the check, so a failed skip leaves it past the end; a negative
		// count is not rejected.
		position += bytes;

		if (position > length) {
			throw new IOException("Reached end of data");
		}
	}


	/**
	 * Close this reader
	 */
	@Override
	public final void close() {
		// mbb is null when the constructor failed, and after a first close, so closing twice does
		// nothing.
		if (mbb != null) {
			try {
				// clear only resets the buffer's markers; the mapping itself stays until the
				// buffer is collected.
				mbb.clear();
				fc.close();
				raf.close();

				mbb = null;
				raf = null;
				fc = null;
				mbb = null;

				MappedFloatFile.releaseFile(tempFile);
			} catch (IOException e) {
			}
		}
	}

}

/*
 * Reads Mar pck images in the old MAR packing, decoding pixels with readCompressed and overflow
 * with applyOverflow.
 */
import java.io.DataInputStream;

/** Class implementing SQUASH data class for Mar PCK image files.
 */
public class SqMarPck extends ImageFileReader2 {

	public String formatInfoFile() {
		return "ds_fm_marpck.html";
	}

	protected final boolean readHeader(DataInputStream fin) {
		// The format labels are set only after both the header read and closeRandomAccess succeed.
		if (!readPlainHeader(fin))
			return(false);
		if (!closeRandomAccess())
			return(false);
		fileType = "Mar pck  Format";
		compression = "Old MAR packing format";
		return(true);
	}

	public boolean readBinary(DataInputStream dataIn) {
		return readCompressed(dataIn);
	}
	
	public boolean readOverflow(DataInputStream dataIn) {
		return applyOverflow();
	}

}

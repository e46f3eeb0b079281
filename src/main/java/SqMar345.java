/*
 * Reads Mar 345 images stored in the newer MAR packing: the header goes through
 * readExtendedHeader, pixels through readCompressed, and overflow values through applyOverflow.
 */
import java.io.DataInputStream;

/** Class implementing SQUASH data class for Mar 345 image files.
 */
public class SqMar345 extends ImageFileReader2 {

	public String formatInfoFile() {
		return "ds_fm_mar345.html";
	}

	protected final boolean readHeader(DataInputStream fin) {
		fileType = "Mar 345 Format";
		compression = "New MAR packing format";
		return readExtendedHeader(fin);
	}

	public boolean readBinary(DataInputStream dataIn) {
		return readCompressed(dataIn);
	}

	public boolean readOverflow(DataInputStream dataIn) {
		return applyOverflow();
	}

}

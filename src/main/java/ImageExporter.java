/*
 * Writes a BufferedImage to a file as JPEG, PNG or TIFF. Format names and extensions sit in
 * parallel arrays. One static combo box is shared by all instances, and formatIndex and
 * selectedFormat remember the choice across them. saveToFile takes an explicit format name, while
 * saveToPath uses the combo's selection; both write through writeImage, which sends TIFF to
 * TiffWriter and every other format to ImageIO. The message field and buildLogMessage report what
 * was saved.
 */
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

public final class ImageExporter {
	String message = "";
	private static final String[] formatNames = {
			"JPEG", "PNG", "TIFF"};
	static final String[] extensions = {
			".jpg", ".png", ".tif"};
	static ValueComboBox formatChooser = null;
	static String selectedFormat = null;
	BufferedImage image;
	private static String  fileName, currentFormat;
	static int             formatIndex = 0;
	ItemListener           formatListener;
	private int            imageWidth = 0;
	public ImageExporter() {
		populateFormats();
	}

	/**
	 * The combo is created only once; each call then reselects the remembered format, which does
	 * nothing while that format is still null.
	 */
	void populateFormats() {
		if (formatChooser == null) {
			int i;
			formatChooser = new ValueComboBox();
			for (i  = 0; i < formatNames.length; i++) {
				formatChooser.addItem(formatNames[i] + 
						" Format (*" + extensions[i] + ")");
			}

		}
		selectFormat(selectedFormat);
	}
	/**
	 * Matching ignores case, so "png" gives ".png"; an unknown name gives ".jpg", the first
	 * extension.
	 */
	public static String extensionFor(String formatName) {
		int i;
		String ext = extensions[0];
		for (i = 0; i < formatNames.length; i++) {
			if (formatName.toUpperCase().equals(formatNames[i])) {
				ext = extensions[i];
			}
		}
		return ext;
	}
	/**
	 * Matching ignores case. A null format returns false without setting message, while an
	 * unrecognized one records an error in message.
	 */
	boolean selectFormat(String fmt) {
		int    i;
		boolean state = false;
		if (fmt == null) return state;
		String name = fmt.toUpperCase();
		for (i = 0; i < formatNames.length; i++) {
			if (name.equals(formatNames[i])) {
				formatChooser.setSelectedIndex(i);
				state = true;
				formatIndex = i;
				selectedFormat = fmt;
				break;
			}
		}
		if (!state) {
			message = "Image format " + fmt + " not recognized";
		}
		return state;
	}
	public final String getSelectedFormat() {
		populateFormats();
		return formatNames[formatChooser.getSelectedIndex()];
	}
	public static String getSelectedExtension() {
		return extensionFor(formatNames[formatChooser.getSelectedIndex()]);
	}
	public final boolean saveToFile(File f, String fmt) {
		boolean state = false;
		FileOutputStream out;
		fileName = f.getName();
		currentFormat = fmt;
		if (!selectFormat(fmt)) return state;	
		if (image == null) return state;
		try {
			out = new FileOutputStream(f);
			message = "Saved image  in " + fileName;
			state = writeImage(out, fmt);
		} catch (Exception e) {
			state = false;
		}
		return state;
	}
	public final boolean saveToPath(String path) {
		boolean state = false;
		FileOutputStream out;
		if (image == null) return state;
		// selectedFormat receives the combo's display text, such as "PNG Format (*.png)", not the
		// bare format name.
		selectedFormat = (String) formatChooser.getSelectedItem();	
		try {	
			fileName = path;
			out = new FileOutputStream(path);
			message = "Saved image  in " + path;
			currentFormat = formatNames[formatChooser.getSelectedIndex()];
			state = writeImage(out, currentFormat);
		} catch (Exception e) {
			state = false;
		}
		return state;	
	}
	private boolean writeImage(FileOutputStream out, String fmt) {
		imageWidth = image.getWidth();
		boolean state = true;
		// TIFF is handed to TiffWriter before selectFormat and ImageIO are reached.
		if ("TIFF".equals(fmt)) {
			return (new TiffWriter()).writeTiff(out, image);
		}
		if (!selectFormat(fmt)) return false;
		try {
			state = ImageIO.write(image, fmt, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			state = false;
		}
		return state;
	}

	/**
	 * For example, SAVEIMAGE with file a.png, format PNG and width 640 gives SAVEIMAGE  "a.png"
	 * PNG 640.
	 */
	public final String buildLogMessage(String command) {
		String s = command + "  \"" + fileName + "\" " + currentFormat;
		if (command.equals("SAVEIMAGE")) {
			s = s + " " + imageWidth;
		}
		return s;
	}
	public final void release() {		
		image = null;
			if (formatChooser != null) {
				formatChooser.removeItemListener(formatListener);
			}
			formatListener = null;
	}
}

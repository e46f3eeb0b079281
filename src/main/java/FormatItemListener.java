/*
 * When the format combo changes, stores the new index in ImageExporter's static state and presets
 * the save-file helper with this listener's format name, the matching extension and the command.
 */
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class FormatItemListener implements ItemListener {
	private final FileDialogHelper target;
	private final String    formatName;
	private final String    command;
	
	FormatItemListener(ImageExporter exp, FileDialogHelper helper, String fmt, String cmd) {
		target = helper;
		formatName = fmt;
		command = cmd;
	}

	@Override
	public final void itemStateChanged(ItemEvent e) {
		ImageExporter.formatIndex = ImageExporter.formatChooser.getSelectedIndex();
		target.presetSaveFile(formatName, ImageExporter.extensions[ImageExporter.formatIndex], command);
	}

}

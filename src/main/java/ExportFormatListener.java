import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Fills in the export file name suffix from the chosen export format; the exporter passed to the
 * constructor is not kept.
 */
final class ExportFormatListener implements ItemListener {
	private final FileDialogHelper target;
	private final String baseName;

	ExportFormatListener(ExportOptions exp, FileDialogHelper helper, String name) {
		target = helper;
		baseName = name;
	}

	@Override
	public final void itemStateChanged(ItemEvent e) {
		// The combo box index selects the suffix, so formatBox and formatExtensions must list the
		// formats in the same order.
		target.presetSaveFile(baseName,
				ExportOptions.formatExtensions[ExportOptions.formatBox.getSelectedIndex()],
				null);
	}

}

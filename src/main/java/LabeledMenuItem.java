import javax.swing.JMenu;

/**
 * Menu item whose text is derived from a label; a null label shows "-".
 */
final class LabeledMenuItem
        extends ShortcutMenuItem {
    String text;

    public LabeledMenuItem(String label, JMenu parent) {
        super(DataExporter.fileName(label), parent);
        this.updateLabel(label);
    }

    /**
     * The stored text changes only for a non-null label; a null label shows "-" and leaves the
     * previous text in place.
     */
    public final void updateLabel(String label) {
        if (label == null) {
            this.setText("-");
        } else {
            this.setText(DataExporter.fileName(label));
            this.text = new String(label);
        }
    }
}

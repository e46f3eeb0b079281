/*
 * Combo box in the shared small plain font. It is filled either from a string array with one item
 * preselected or from a range of space-padded integers, and it never shows more than 12 rows at
 * once.
 */
import javax.swing.JComboBox;

/// Combo box for user-selected values with standard styling
public final class ValueComboBox extends JComboBox {
    public ValueComboBox() {
        setFont(FontSet.plainFontSmall);
    }
    
    public ValueComboBox(String[] items, String selection) {
        setFont(FontSet.plainFontSmall);
        populate(items, selection);
    }
    
    public ValueComboBox(int i, int j) {
        setFont(FontSet.plainFontSmall);
        populateRange(i, j);
    }
    
    private void populate(String[] items, String selection) {
        int j = 0;
        for (int i = 0; i < items.length; i++) {
            addItem(items[i]);
            // A null or unmatched selection leaves the first item selected. If several items
            // match, the last one wins.
            if (selection != null && selection.equals(items[i])) {
                j = i;
            }
        }
        setSelectedIndex(j);
        setMaxVisibleRows(items.length);
    }
    
    private void populateRange(int i, int j) {
        setPrototypeDisplayValue("File_format_type_here");
        String s = "   ";
        // This second prototype replaces the first. Each item gets three spaces on each side, so
        // 1..3 gives "   1   ", "   2   ", "   3   " and 3 visible rows.
        setPrototypeDisplayValue(s + "100" + s);
        for (int k = i; k <= j; k++) {
            addItem(s + (new Integer(k)).toString() + s);
        }
        setMaxVisibleRows(1 + (j - i));
    }
    
    /**
     * Caps the visible rows at 12; smaller counts are used as given.
     */
    public final void setMaxVisibleRows(int i) {
        if (i > 12) {
            setMaximumRowCount(12);
        } else {
            setMaximumRowCount(i);
        }
    }

    public final void setRowCount(int i) {
        setMaxVisibleRows(i);
    }
}

/*
 * A modal dialog whose content pane uses GridBagLayout with a single shared GridBagConstraints
 * object. The setters change that object and each add applies it, so weight, fill, anchor, insets
 * and width carry over to every later add until they are changed again. Each add also records the
 * lowest row and rightmost column reached. The two bottom-space methods use these to place an
 * empty, weighted filler label beyond the laid-out cells.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;

public final class GridDialog extends JDialog {
    private GridBagLayout layout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints();
    public static Insets defaultInsets = new Insets(4, 2, 4, 2);
    /**
     * These counters are static, so every GridDialog shares them instead of keeping its own.
     */
    private static int lastRow = 0;
    private static int lastColumn = 0;
    private Container contentPane = getContentPane();

    public GridDialog(Frame owner, String title, boolean modal) {
        super(owner, title, true);
        contentPane.setLayout(layout);
    }

    public final void setInsets(Insets insets) {
        constraints.insets = insets;
    }

    public final void setWeight(double x, double y) {
        constraints.weightx = x;
        constraints.weighty = y;
    }

    public final void addComponentAt(Component component, int column, int row) {
        constraints.gridx = column;
        constraints.gridy = row;
        // GridBagLayout stores its own copy of the constraints, so later changes to the shared
        // object do not move components already added.
        layout.setConstraints(component, constraints);
        contentPane.add(component);

        // Example: column 2 with gridwidth 3 records 5 as the rightmost column, while REMAINDER
        // (0) records the column itself.
        int width = column + constraints.gridwidth;
        if (width > lastColumn) {
            lastColumn = width;
        }
        if (row > lastRow) {
            lastRow = row;
        }
        layout.setConstraints(component, constraints);
    }

    public final void addComponentAtWithWidth(Component component, int column, int row,
                                              int width) {
        setGridWidth(width);
        addComponentAt(component, column, row);
    }

    private void setGridWidth(int width) {
        constraints.gridwidth = width;
    }

    public final void setFill(int fill) {
        constraints.fill = fill;
    }

    public final void setAnchor(int anchor) {
        constraints.anchor = anchor;
    }

    public final void addSpaceAtBottom() {
        resetConstraints();
        addComponentAt(new JLabel(""), 0, lastRow + 1);
    }

    public final void addSpaceAtBottomRight() {
        resetConstraints();
        addComponentAt(new JLabel(""), lastColumn + 1, lastRow + 1);
    }

    /**
     * The shared constraints are left at weight 1,1 and at REMAINDER width and height, so any
     * later add inherits these values.
     */
    private void resetConstraints() {
        setWeight(1, 1);
        constraints.gridheight = GridBagConstraints.REMAINDER;
        setGridWidth(GridBagConstraints.REMAINDER);
    }
}

/*
 * A JPanel laid out by GridBagLayout through one shared GridBagConstraints object. The setters
 * change that object and each add applies it, so settings persist to later adds. Each add records
 * the rightmost column and lowest row reached, and the bottom-space methods use these to place an
 * empty filler label that takes the leftover space. createSpacer returns a four-space label for
 * use as a narrow fixed column.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GridPanel extends JPanel {
    private GridBagLayout layout = new GridBagLayout();
    private GridBagConstraints constraints = new GridBagConstraints();
    public static Insets standardInsets = new Insets(4, 2, 4, 2);
    public static Insets noInsets = new Insets(0, 0, 0, 0);
    public static Insets smallInsets = new Insets(1, 1, 1, 1);
    /**
     * These counters are static, so they are shared by all GridPanel instances, and no method here
     * ever resets them.
     */
    private static int lastRow = 0;
    private static int lastColumn = 0;

    public GridPanel() {
        this.setLayout(layout);
    }

    /**
     * Sets the defaults once. The no-argument constructor keeps the GridBagConstraints defaults
     * instead: weight 0, no fill, centered, no insets.
     */
    public GridPanel(double weight_x, double weight_y,
                      int fill, int anchor) {
        this.setLayout(layout);
        setWeight(weight_x, weight_y);
        setFill(fill);
        setAnchor(anchor);
        setInsets(standardInsets);
    }

    public void setInsets(Insets insets) {
        constraints.insets = insets;
    }

    public void setWeight(double weight_x, double weight_y) {
        constraints.weightx = weight_x;
        constraints.weighty = weight_y;
    }

    public void addComponentAtPosition(Component component, int x, int y) {
        constraints.gridx = x;
        // The width comes from the gridwidth left by the previous call; for example, x 1 with
        // width 2 records column 3.
        int width = x + constraints.gridwidth;
        if (width > lastColumn) {
            lastColumn = width;
        }
        constraints.gridy = y;
        if (y > lastRow) {
            lastRow = y;
        }
        // The layout keeps its own copy of the constraints, so later setter calls do not affect
        // this component.
        layout.setConstraints(component, constraints);
        add(component);
    }

    public void addComponentAtPositionAndWidth(Component component, int x, int y,
                                                int gridWidth) {
        setGridWidth(gridWidth);
        addComponentAtPosition(component, x, y);
    }

    public void setGridWidth(int x_extent) {
        constraints.gridwidth = x_extent;
    }

    public void setGridHeight(int y_extent) {
        constraints.gridheight = y_extent;
    }

    public void setFill(int fillSetting) {
        constraints.fill = fillSetting;
    }

    public void setAnchor(int anchorPosition) {
        constraints.anchor = anchorPosition;
    }

    public void addSpaceAtBottom() {
        resetConstraints();
        addComponentAtPosition(new JLabel(""), 0, lastRow + 1);
    }

    public void addSpaceAtBottomRight() {
        resetConstraints();
        addComponentAtPosition(new JLabel(""), lastColumn + 1, lastRow + 1);
    }

    /**
     * These REMAINDER settings stay in the shared constraints after the filler is added.
     */
    private void resetConstraints() {
        setWeight(1, 1);
        setGridHeight(GridBagConstraints.REMAINDER);
        setGridWidth(GridBagConstraints.REMAINDER);
    }

    protected static StyledLabel createSpacer() {
        return new StyledLabel("    ", "");
    }

}

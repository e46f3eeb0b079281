import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JCheckBox;

/**
 * ImageOverlay abstract class, an object that can appear on top of an image
 */
public abstract class ImageOverlay implements ActionListener, FocusListener {

    /**
     * Check box that marks the overlay for removal
     */
    private JCheckBox removeCheckBox = new JCheckBox("Remove");
    /**
     * Null while the overlay is detached from an editor.
     */
    protected MaskEditor target;
    protected boolean selected;
    protected int index;
    /**
     * The slot in components that setSelection fills with the remove check box. It must be a valid
     * index into components.
     */
    protected int componentIndex;
    protected Component[] components;
    /**
     * The number of draggable points used to display / edit the overlay
     */
    protected int pointCount;

    /**
     * Returns the internal array itself, so changes made by a caller show in the overlay.
     */
    public final Component[] getComponents() {
        return components;
    }

    /**
     * Sets the index of this overlay
     */
    public abstract void setIndex(int index);

    /**
     * Returns <code>true</code> if the given point hits this overlay
     */
    public abstract boolean hitTest(Point point);

    /**
     * Returns a String identifying the type of overlay the object represents
     */
    public abstract String getKind();

    /**
     * Returns the currently defined overlay parameters
     */
    public abstract double[] getValues();

    /**
     * Defines the overlay parameters
     */
    public abstract boolean setValues(double[] p);

    /**
     * Initializes the overlay points based on a drag action
     */
    abstract void initPoints(Point2D start, Point2D finish, boolean proportional, int maxSize);

    /**
     * Called when a component loses focus or fires an action
     */
    abstract void reset();

    /**
     * Returns a deep copy of the overlay
     */
    abstract ImageOverlay copy();

    public final int getPointCount() {
        return pointCount;
    }

    /**
     * Returns the nth draggable point
     */
    abstract Point2D getPoint(int n);

    /**
     * Appends the overlay to the <code>GeneralPath</code>
     */
    abstract void appendTo(GeneralPath gp, ViewportTransform trans);

    /**
     * Adds a point to the overlay
     */
    abstract void insertPoint(int pointNum, ViewportTransform trans, Point2D insertPoint);

    /**
     * Returns <code>true</code> if the overlay is to be removed.
     */
    public final boolean isRemoveSelected() {
        return removeCheckBox.isSelected();
    }

    /**
     * Attaches the overlay to the given editor
     */
    public final void setTarget(MaskEditor maskEditor) {
        // target is set before onAttached runs so that the hook can use the editor.
        target = maskEditor;
        onAttached();
    }

    /**
     * Detaches the overlay from its editor
     */
    public final void detach() {
        // target is already null when onDetached runs.
        target = null;
        onDetached();
    }

    /**
     * Called after the overlay is attached to an editor
     */
    protected abstract void onAttached();

    /**
     * Called after the overlay is detached from its editor
     */
    protected abstract void onDetached();

    /**
     * Sets the selection state and index; a selected overlay shows its
     * remove check box
     */
    protected final void setSelection(boolean selected, int index) {
        this.index = index;
        this.selected = selected;
        if (this.selected) {
            // Only selecting writes the check box into the slot. Deselecting leaves whatever is
            // there.
            this.components[this.componentIndex] = removeCheckBox;
        }
    }

    /**
     * Creates a new MinXMask overlay
     */
    public static ImageOverlay createMinXMask() {
        return new MinXMask();
    }

    /**
     * Creates a new MinYMask overlay
     */
    public static ImageOverlay createMinYMask() {
        return new MinYMask();
    }

    /**
     * Creates a new MaxXMask overlay
     */
    public static ImageOverlay createMaxXMask() {
        return new MaxXMask();
    }

    /**
     * Creates a new MaxYMask overlay
     */
    public static ImageOverlay createMaxYMask() {
        return new MaxYMask();
    }

    /**
     * Creates a new RowMask overlay
     */
    public static ImageOverlay createRowMask() {
        return new RowMask();
    }

    /**
     * Creates a new ColumnMask overlay
     */
    public static ImageOverlay createColumnMask() {
        return new ColumnMask();
    }

    /**
     * Creates a new BoxMask overlay
     */
    public static ImageOverlay createBoxMask() {
        return new BoxMask();
    }

    /**
     * Creates a new PixelMask overlay
     */
    public static ImageOverlay createPixelMask() {
        return new PixelMask();
    }

    /**
     * Creates a new InsideCircleMask overlay
     */
    public static ImageOverlay createInsideCircleMask() {
        return new InsideCircleMask();
    }

    /**
     * Creates a new OutsideCircleMask overlay
     */
    public static ImageOverlay createOutsideCircleMask() {
        return new OutsideCircleMask();
    }

    /**
     * Creates a RowMask initialized at the center of an area of size n
     */
    public static ImageOverlay createRowMask(int n) {
        // Start and finish are the same centre point. For example n = 1024 gives (512, 512).
        Point2D.Double centerPoint = new Point2D.Double(n / 2d, n / 2d);
        RowMask overlay = new RowMask();
        overlay.initPoints(centerPoint, centerPoint, true, n);
        return overlay;
    }

    /**
     * Creates a ColumnMask initialized at the center of an area of size n
     */
    public static ImageOverlay createColumnMask(int n) {
        Point2D.Double centerPoint = new Point2D.Double(n / 2d, n / 2d);
        ColumnMask overlay = new ColumnMask();
        overlay.initPoints(centerPoint, centerPoint, true, n);
        return overlay;
    }

    /**
     * Creates a PixelMask initialized at the center of an area of size n
     */
    public static ImageOverlay createPixelMask(int n) {
        Point2D.Double centerPoint = new Point2D.Double(n / 2d, n / 2d);
        PixelMask overlay = new PixelMask();
        overlay.initPoints(centerPoint, centerPoint, true, n);
        return overlay;
    }

    /**
     * Creates a BoxMask spanning the middle half of an area of size n
     */
    public static ImageOverlay createBoxMask(int n) {
        // The corners sit at one quarter and three quarters of n. For example n = 1024 gives (256,
        // 256) and (768, 768).
        Point2D.Double p1 = new Point2D.Double(n / 4d, n / 4d);
        Point2D.Double p2 = new Point2D.Double(3d * n / 4d, 3d * n / 4d);
        BoxMask overlay = new BoxMask();
        overlay.initPoints(p1, p2, true, n);
        return overlay;
    }

    /**
     * Creates an InsideCircleMask at the center of an area of size n
     */
    public static ImageOverlay createInsideCircleMask(int n) {
        // For example n = 1000 gives the first point at (500, 500) and the second at (100, 100).
        Point2D.Double p1 = new Point2D.Double(n / 2d, n / 2d);
        Point2D.Double p2 = new Point2D.Double(n / 10d, n / 10d);
        InsideCircleMask overlay = new InsideCircleMask();
        overlay.initPoints(p1, p2, true, n);
        return overlay;
    }

    /**
     * Creates an OutsideCircleMask at the center of an area of size n
     */
    public static ImageOverlay createOutsideCircleMask(int n) {
        Point2D.Double p1 = new Point2D.Double(n / 2d, n / 2d);
        Point2D.Double p2 = new Point2D.Double(n / 10d, n / 10d);
        OutsideCircleMask overlay = new OutsideCircleMask();
        overlay.initPoints(p1, p2, true, n);
        return overlay;
    }

    /**
     * Gaining focus needs no action; only losing it does.
     */
    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // A focus loss and an action event both end in reset, so either way of leaving an edit is
        // handled the same.
        reset();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        reset();
    }
}  // end class ImageOverlay

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;

/**
 * A draggable point of a fit curve on the plot. The point itself holds the screen position;
 * position holds the data coordinates and qValue the Q of the data x. Dragging it tells the
 * owning model (listener), which moves its parameters so the curve follows.
 * The point made with screen coordinates alone is the plot's line cursor.
 */
final class ControlPoint extends Point2D.Double {

    /** Number of the point within its model. */
    int id;
    /** The model that owns the point, null for the cursor. */
    StructuralFitModel listener;
    /** Text drawn beside the point. */
    String label;
    /** Set once the model has placed the point on the curve. */
    boolean active = false;
    /** Set while the mouse holds the point. */
    boolean selected = false;
    /** True when position.x is a Q value rather than a value of the plotted x. */
    boolean storedInQ = false;
    /** The fit value at the point before it was moved. */
    double value = 0.0;
    /** Q of position.x. */
    double qValue = 0.0;
    /** Data coordinates of the point. */
    Point2D.Double position = new Point2D.Double();

    ControlPoint(int id, StructuralFitModel listener, String label) {
        super();
        this.id = id;
        this.listener = listener;
        this.label = label;
    }

    ControlPoint(double x, double y) {
        super(x, y);
    }

    /**
     * Places the point at the given data x (in Q when the owning model fits against Q) and
     * makes it active; the plot puts it on the curve there.
     */
    void setPosition(double dataX) {
        position.x = dataX;
        // Only a model that fits against Q stores in Q; the cursor, with no listener, never does.
        storedInQ = (listener != null) && listener.useQForIndependent;
        if (storedInQ) {
            // Otherwise qValue keeps its old value.
            qValue = dataX;
        }
        active = true;
    }

    /**
     * Converts the screen position to data coordinates with the plot axes; a log axis holds
     * log10 values.
     */
    void updateData(CrystalSliderWrapper xAxis, CrystalSliderWrapper yAxis, boolean logX, boolean logY) {
        if (xAxis == null || yAxis == null) {
            return;
        }
        // On a log axis pixelToValue gives log10 of the value, so an axis value of 2 becomes 100.
        double dataX = xAxis.pixelToValue(x);
        double dataY = yAxis.pixelToValue(y);
        if (logX) {
            dataX = Math.pow(10.0, dataX);
        }
        if (logY) {
            dataY = Math.pow(10.0, dataY);
        }
        position.setLocation(dataX, dataY);
        // A screen-derived position is in the plotted x, not Q; qValue is not refreshed here.
        storedInQ = false;
    }

    /**
     * Draws the point as a small square with its label, or, for the cursor, as a vertical line
     * across the plot area.
     */
    void draw(Graphics2D g, Font font, Rectangle area) {
        if (g == null) {
            return;
        }
        PointHandle handle = new PointHandle(this);
        if (listener == null) {
            if (area != null) {
                // min and max keep the line right even if the area has a negative height.
                int top = Math.min(area.y, area.y + area.height);
                int bottom = Math.max(area.y, area.y + area.height);
                g.drawLine((int) x, top, (int) x, bottom);
            }
            // The cursor returns here: it is never filled when selected and gets no label.
            g.draw(handle);
            return;
        }
        if (selected) {
            g.fill(handle);
        } else {
            g.draw(handle);
        }
        if (label != null) {
            if (font != null) {
                g.setFont(font);
            }
            // The label sits 6 pixels right of and above the point.
            g.drawString(label, (float) (x + 6.0), (float) (y - 6.0));
        }
    }
}

import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

/**
 * CursorTrackingArea is a JTextArea added to the given container that shows
 * the cursor position over the image.
 */
public final class CursorTrackingArea extends JTextArea implements
		MouseMotionListener {

    NumberFormatter angleFormat;

    NumberFormatter coordFormat;

    Point2D cursorPoint;

    dataFrame frame;

    public CursorTrackingArea(int x, int y, int width, int height, dataFrame f,
	    Container container) {
	super();
	this.angleFormat = new NumberFormatter(5);
	this.coordFormat = new NumberFormatter(0);
	this.cursorPoint = new Point2D.Double(-1d, -1d);
	this.frame = f;
	this.frame.getImagePanel().addMouseMotionListener(this);
	setText(" ");
	setEditable(false);
	// The given position and size are ignored; the area always sits at this fixed place in the
	// container.
	this.setBounds(5, 547, 502, 30);
	this.setFont(FontSet.plainFontSmall);
	this.setLineWrap(false);
	InfoPopupMenu popupOutside = new InfoPopupMenu(this,
		"Cursor Tracking Over False Color Image",
		"cm_mouseposition.html");
	container.add(this);
    }

    /**
     * Ignore mouseDragged events.
     * 
     * @param event
     *            MouseEvent
     */
    public final void mouseDragged(MouseEvent event) {
    }

    /**
     * When tracking is enabled, updates the TextArea with the value of cursor
     * position
     * 
     * @param mouseEvent
     *            MouseEvent
     */
    public final void mouseMoved(MouseEvent mouseEvent) {
	if (mouseEvent == null) {
	    return;
	}
	Point temp = mouseEvent.getPoint();
	if (temp == null) {
	    return;
	}
	final WaxsSession sqData = frame.getSqData();
	final WaxsSession session = sqData;
	if (!session.fileLoaded) {
	    return;
	}
	if (!this.frame.getImagePanel().isTrackingEnabled()) {
	    return;
	}
	// use ConversionCalculator to convert screen point to raster point
	final Point2D.Double p = new Point2D.Double();
	p.setLocation(temp.getX(), temp.getY());
	this.cursorPoint.setLocation(this.frame.getConversionCalculator()
		.toData(p));
	// Adding 0.5 and flooring rounds to the nearest pixel, e.g. 12.5 becomes 13 and 12.49 becomes
	// 12, so the angles are computed at pixel centres.
	this.cursorPoint.setLocation(Math
		.floor(this.cursorPoint.getX() + 0.5d), Math.floor(this.cursorPoint
		.getY()
		+ 0.5d));
	// chi comes from pointToChi, while the 2Theta shown uses pointToAngle.
	double chi = session.pointToChi(this.cursorPoint);
	chi = Math.toDegrees(chi);
	// Negative degrees are wrapped into [0, 360), e.g. -30 shows as 330.
	while (chi < 0) {
	    chi += 360;
	}
	this.setText("(X,Y)=(" + this.coordFormat.format(this.cursorPoint.getX())
		+ "," + this.coordFormat.format(this.cursorPoint.getY()) + ")  2Theta = "
		+ this.angleFormat.format(session.pointToAngle(this.cursorPoint)) 
		+ " Q = "
		+ this.angleFormat.format(session.pointToQ(this.cursorPoint)) 
		+ " Chi = "
		+ this.angleFormat.format(chi));
    }

    boolean enabled = false;
}

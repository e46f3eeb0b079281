/*
 * Lets the user pick a pixel of the loaded image, by dragging a handle on the image panel or
 * typing X and Y values, and shows 2Theta, Q, Qx, Qy and Chi for it. Start places the cursor and
 * wires listeners to the image panel and the two fields. Every change of position goes through
 * moveCursor, which stores cursorPosition, mirrors it into the fields and the on-screen handle,
 * then calls resetConstraints to rebuild the info text and recentre the blown-up view. Done
 * detaches the listeners, and cleanup releases everything once.
 */
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JTextArea;

/** Use cursor to examine regions 
*/

public final class ExaminePanel extends LogWindowBase implements ActionListener, FocusListener, MouseListener, MouseMotionListener
{
    
	/** The cursor position in image coords */
    private Point2D cursorPosition = new Point2D.Double(-1.0, -1.0);
    
    /**
     * Read-only output: resetConstraints replaces its whole text with the values computed for the
     * current cursor position.
     */
    private JTextArea infoArea;
    
    private TooltipButton startButton;
    private TooltipButton doneButton;
    
    /** The position from which to start dragging */
	private Point2D examinedPoint = new Point2D.Double(0.0, 0.0);
    
    /**
     * True only while a press began on the handle; mouseDragged ignores motion when it is false.
     */
    private boolean dragging = false;
    /**
     * Set when a drag leaves boxBounds, so the recovery message is shown once, on re-entry.
     */
    private boolean outOfBox = false;
    
    private FormattedNumberField xField;
    private FormattedNumberField yField;
    
    /**
     * Image-sized square at the origin, in panel mouse coordinates; drag points outside it are
     * rejected.
     */
    private Rectangle boxBounds;
    
    /**
     * Gates resetConstraints' computations and the one-time listener attachment in Start; set by
     * Start, cleared by endExamination.
     */
    boolean examining = false;

	private GridPanel controlLayout;
	/** The owning frame; the same object as LogWindowBase.frame. */
	private dataFrame parentFrame;
    
    public ExaminePanel(dataFrame dataframe)
    {
    	// Both fields point to the same frame: LogWindowBase's logging uses frame, and this class
    	// uses parentFrame.
    	this.frame = this.parentFrame = dataframe;

		// Null layout, so every child below is placed by its explicit setBounds.
		setLayout(null);

		int size = parentFrame.getImagePanel().getImageSize();
		// Sized from the image at construction; a later change of image size does not update this
		// box.
		boxBounds = new Rectangle(size, size);

		add(parentFrame.getBlownUpImage());

		// make a menu for info
    	new InfoPopupMenu(this, "Examine Panel", "cm_examinepanel.html");

        
        // build the content of the panel
        this.infoArea = new JTextArea("Current Position");
        
        infoArea.setBounds(120,5,330,70);
        add(infoArea);
        
        this.controlLayout = new GridPanel();
        
        controlLayout.setBounds(0, 0, 90, 200);
        add(controlLayout);

		int row = 0;

		controlLayout.setFill(GridBagConstraints.HORIZONTAL);
		controlLayout.setWeight(1.0, 0.1);
		
		String startTip = new String("Move Cursor on image to examine a particular part");
		
		startButton = new TooltipButton("Start", startTip);
		startButton.addActionListener(this);
		
		controlLayout.addComponentAtPosition(startButton, 0, row++);

        // Both buttons stay disabled until resetConstraints first sees a loaded file.
        startButton.setEnabled(false);
		
		String doneTip = new String("Completed Examination");
		
		doneButton = new TooltipButton("Done", doneTip);
		doneButton.addActionListener(this);
		
		controlLayout.addComponentAtPosition(doneButton, 0, row++);
		
		doneButton.setEnabled(false);
        
        String suffixText = new String("-Pixel to Examine or use Cursor");
        String xTip = new String("Enter X" + suffixText);
        
        StyledLabel x1Label = new StyledLabel("X-Pixel", xTip);
        
        controlLayout.addComponentAtPosition(x1Label, 0, row++);
        
        xField = new FormattedNumberField(cursorPosition.getX(), 0, xTip);
        
        xField.prepare();
        // Fields start inactive; attachFieldListeners activates them when examination starts.
        xField.deactivate();
        
        controlLayout.addComponentAtPosition(xField, 0, row++);
        
        String yTip = new String("Enter Y" + suffixText);
        
        StyledLabel y1Label = new StyledLabel("Y-Pixel", yTip);
        
        controlLayout.addComponentAtPosition(y1Label, 0, row++);
        
        yField = new FormattedNumberField(cursorPosition.getY(), 0, yTip);
        
        yField.prepare();
        yField.deactivate();
        
        controlLayout.addComponentAtPosition(yField, 0, row++);

		controlLayout.addSpaceAtBottomRight();
        
        // Enables the buttons immediately if a file is already loaded.
        resetConstraints();
        
        return;
    }
    // end <init>()
    
	@Override
	public final void notifyParent()
	{
		parentFrame.notifyParent();
		
		return;
	}
    
    /**
     * Each call registers this panel again, so calls must stay paired with detachFieldListeners,
     * or events arrive twice.
     */
    private void attachFieldListeners(FormattedNumberField aField)
    {
        aField.addActionListener(this);
        aField.addFocusListener(this);
        
        aField.activate();
        
        return;
    }
    // end attachFieldListeners()
    
    
    private void attachImageListeners(ImagePanel anImagePanel)
    {
        attachFieldListeners(this.xField);
        attachFieldListeners(this.yField);
        anImagePanel.addMouseListener(this);
        anImagePanel.addMouseMotionListener(this);
        
        return;
    }
    // end attachImageListeners()
    
    
    private void detachFieldListeners(FormattedNumberField aField)
    {
        aField.removeActionListener(this);
        aField.removeFocusListener(this);
        
        // Inactive fields accept no input until the next attach.
        aField.deactivate();
    }
    // end detachFieldListeners()
    
    
    private void detachImageListeners(ImagePanel anImagePanel)
    {
        detachFieldListeners(this.xField);
        detachFieldListeners(this.yField);
        anImagePanel.removeMouseListener(this);
        anImagePanel.removeMouseMotionListener(this);
        
        return;
    }
    // end detachImageListeners()
    
    
    /**
     * move the cursor at aPos
     */
    private void moveCursor(Point2D aPos)
    {
		// Listeners are removed while the fields are set and added back afterwards, so the values
		// written here are not handled as user edits of this panel.
		ImagePanel imagePanel = parentFrame.getImagePanel();

		detachImageListeners(imagePanel);
        
        this.cursorPosition.setLocation(aPos.getX(), aPos.getY());
        
        this.xField.setValue(aPos.getX());
        this.yField.setValue(aPos.getY());
        
        Point2D screenPoint;
        // Image coordinates go to screen coordinates through the frame's conversion calculator,
        // then to panel coordinates; the result is where mousePressed looks for the handle.
        screenPoint = this.parentFrame.getConversionCalculator().toScreen(this.cursorPosition);
        this.examinedPoint = imagePanel.pointToScreen(screenPoint);

		// Reattaches even when examination was not active, so any call leaves the listeners
		// attached.
		attachImageListeners(imagePanel);
        resetConstraints();
        
        return;
    }
    // end moveCursor()
    
    
    /** Same as resetConstraints; run when the tab changes. */
    public final void update()
    {
        resetConstraints();
    }

    // do the computations for a new position and update the info area
     
    public final void resetConstraints()
    {
        WaxsSession sqData = parentFrame.getSqData();
        
        // One-time enabling: the inherited cleaned flag records that the buttons were already
        // turned on for a loaded file.
        if ( (!cleaned) && sqData.fileLoaded )
        {
            this.doneButton.setEnabled(true);
            this.startButton.setEnabled(true);
            cleaned = true;
        }
        
        if (!this.examining)
            return;
            
        DiffractionPanel diffractionPanel = parentFrame.getBlownUpImage();
		
        // Selecting everything first makes replaceSelection overwrite the previous text instead of
        // appending to it.
        this.infoArea.selectAll();
        
        // compute parameters and display them in info area
        Point2D coordinates = sqData.pointToCoordinates(this.cursorPosition);
        
        NumberFormatter formatter = new NumberFormatter(5);
        
        String info = new String("2Theta = " + formatter.format(sqData.pointToAngle(this.cursorPosition))
        							+ "      Q = " + formatter.format(sqData.pointToQ(this.cursorPosition))
        							+ "\nQx = " + formatter.format(coordinates.getX())
        							+ "          Qy = " + formatter.format(coordinates.getY())
        							+ "\nChi = " + formatter.format(Math.toDegrees(sqData.pointToChi(this.cursorPosition))));
                
        this.infoArea.replaceSelection(info);
                
        // The blown-up panel follows the cursor through its beamCenter, then is rebuilt and
        // repainted.
        diffractionPanel.beamCenter.setLocation(this.cursorPosition);
        diffractionPanel.refreshFromData();
        diffractionPanel.repaint();
        
        return;
    }
    // end resetConstraints()
    
    
    private double lastFirstValue = -1.0;
    private double lastSecondValue = -1.0;
    private int lastThirdValue = -1;
    
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        Object eventSource = e.getSource();
        
        WaxsSession sqData = parentFrame.getSqData();
        
        Point2D centre = sqData.settings.getCentre();
		
		ImagePanel imagePanel = parentFrame.getImagePanel();

		if (eventSource == this.startButton)
		{
			if (!sqData.fileLoaded)
			{
				this.showRedLog("No file open");
				return;
			}


			boolean reset = false;
			int size = sqData.getSize();
            
			// Any change among the three cached values forces a reset and refreshes the cache.
			if ( (sqData.getMaxValue() != this.lastFirstValue) ||
					(sqData.getMinValue() != this.lastSecondValue) ||
					(size != this.lastThirdValue))
			{
				reset = true;
				this.lastFirstValue = sqData.getMaxValue();
				this.lastSecondValue = sqData.getMinValue();
				this.lastThirdValue = size;
			}

			// Only the initial (-1, -1)-style state, both coordinates negative, forces a reset;
			// for example (-1, 10) keeps its position.
			if ( (this.cursorPosition.getX() < 0) && (this.cursorPosition.getY() < 0) )
			{
				reset = true;
			}

			// Reset puts the cursor 25 pixels up-left of the beam centre, e.g. centre (512, 512)
			// gives (487, 487).
			if (reset)
				this.cursorPosition.setLocation(centre.getX() - 25.0, centre.getY() - 25.0);

			Point2D screenPoint;
			screenPoint = this.parentFrame.getConversionCalculator().toScreen(this.cursorPosition);
			this.examinedPoint = imagePanel.pointToScreen(screenPoint);

			// Listeners are added only when not yet examining, so a second Start does not register
			// the panel twice; moveCursor then detaches and reattaches once.
			if (!this.examining)
				attachImageListeners(imagePanel);
			this.moveCursor(this.cursorPosition);
			imagePanel.refresh();

			showLog("Drag cursor or type in x,y pixels to examine region");
            
			DiffractionPanel diffractionPanel = parentFrame.getBlownUpImage();
            
			diffractionPanel.examining = true;
			this.examining = true;
			resetConstraints();
            
			return;
        }
        // end if start

        if (eventSource == this.doneButton)
        {
            endExamination();
            return;
        }
        // end if done
        handleFieldChange(eventSource);
    }
    // end actionPerformed()
    
    private void handleFieldChange(Object eventSource)
    {
    	if (eventSource == this.xField)
        {
        	// The typed value is truncated to an int, and the current coordinate, also truncated,
        	// is the fallback: with x at 120.7 and unreadable input, x becomes 120.
        	this.cursorPosition.setLocation(this.xField.getIntOr((int) this.cursorPosition.getX()), 
                                       this.cursorPosition.getY());
            moveCursor(this.cursorPosition);
        }
        // end if x

        else if (eventSource == this.yField)
        {
            this.cursorPosition.setLocation(this.cursorPosition.getX(), 
                                       this.yField.getIntOr((int) this.cursorPosition.getY()));
            moveCursor(this.cursorPosition);
        }
        // end if y
        
        return;
    }
    // end handleFieldChange()
    
    private void endExamination()
    {
        // Done without a running examination does nothing, so listeners are never detached twice.
        if (!this.examining)
            return;

        ImagePanel imagePanel = parentFrame.getImagePanel();

        // Overlay cleared before the refresh, so the handle disappears from the image.
        imagePanel.clearOverlay();
        detachImageListeners(imagePanel);
        imagePanel.refresh();
            
        DiffractionPanel diffractionPanel = parentFrame.getBlownUpImage();
            
        diffractionPanel.examining = false;
        parentFrame.getBlownUpImage().repaint();
        this.examining = false;
        showLog("Done with Examination");
        
        return;
    }
    // end endExamination()
    
    
    /** Stop pixel examination mode if it was active */
    public final void stopExamining()
    {
        endExamination();
        return;
    }    
    // end stopExamining()
    
    @Override
    public final void focusGained(FocusEvent e)
    {}

    @Override
    public final void focusLost(FocusEvent e)
    {
    	// Leaving a field applies its value just as pressing Enter does.
    	handleFieldChange(e.getSource());
    }
    // end focusLost()
    
    
    @Override
    public final void mouseClicked(MouseEvent e)
    {}
    
    
    
    /* mouse listeners to change position when cursor is dragged */
    
    
    @Override
    public final void mousePressed(MouseEvent mouseEvent)
    {
        if (mouseEvent == null)
            return;
        
        Point eventPoint = mouseEvent.getPoint();
        
        if (eventPoint == null)
            return;
        
        // A drag starts only when the press lands on the handle drawn at examinedPoint; any other
        // press ends dragging.
        if ((new PointHandle(this.examinedPoint)).contains(eventPoint))
            this.dragging = true;
        else
            this.dragging = false;
            
        // The handle's active state follows dragging, and the refresh redraws it.
        parentFrame.getImagePanel().setActive(this.dragging, 0);
        parentFrame.getImagePanel().refresh();
            
        return;
    }
    // end mousePressed()
    
    
    @Override
    public final void mouseEntered(MouseEvent mouseEvent)
    {}
    
    
    @Override
    public final void mouseExited(MouseEvent mouseEvent)
    {}
    
    
    @Override
    public final void mouseReleased(MouseEvent mouseEvent)
    {}
    
    
    @Override
    public final void mouseMoved(MouseEvent mouseEvent)
    {}
    
    @Override
    public final void mouseDragged(MouseEvent mouseEvent)
    {
    	if (!this.dragging)
			return;

		if (mouseEvent == null)
			return;

		Point dragPoint = mouseEvent.getPoint();

		if (dragPoint == null)
			return;

		// Out-of-box motion is reported but leaves the cursor where it was.
		if (!this.boxBounds.contains(dragPoint))
		{
			showRedLog("Cursor out of box!");
			this.outOfBox = true;
			return;
    	}
    	// end if out of box

		if (this.outOfBox)
		{
			this.outOfBox = false;
			showLog("That's better, cursor back in box");
    	}
    	// move cursor

		Point2D screenPoint = new Point2D.Double();
		screenPoint.setLocation(mouseEvent.getPoint().getX(), mouseEvent.getPoint().getY());
		// Mouse position is converted back to image coordinates, the inverse of the conversion in
		// moveCursor.
		this.cursorPosition.setLocation(parentFrame.getConversionCalculator().toData(screenPoint));
		
		this.examinedPoint.setLocation(mouseEvent.getPoint().getX(),
				mouseEvent.getPoint().getY());

		// moveCursor recomputes examinedPoint from the converted position and refreshes the info
		// area.
		moveCursor(this.cursorPosition);
		parentFrame.getImagePanel().refresh();
		resetConstraints();
	}
	// end mouseDragged()


	@Override
	public final void cleanup()
	{
		// The inherited notified flag makes cleanup run only once.
		if (this.notified)
			return;

		this.notified = true;

		this.startButton.removeActionListener(this);
		this.doneButton.removeActionListener(this);
		detachImageListeners(parentFrame.getImagePanel());

    	this.controlLayout.removeAll();
    	this.controlLayout = null;
    	
		// After this the panel must get no more events or calls that use parentFrame, since it is
		// null.
		this.parentFrame = null;
		
		return;
	}
	// end cleanup()
}
// end ExaminePanel

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

/**
 * Frame that records its title with the main frame when it gains focus, and reports to the main
 * frame when it is clicked.
 */
public class DataWindow extends CloseKeyFrame implements MouseListener, WindowFocusListener {

	protected boolean hasFocus = false;

	private String[] positionPrefsKeys = new String[2];
	private Point defaultLocation = new Point(0, 0);
	protected dataFrame mainFrame;
	private boolean mouseListenerAdded = false;

	public DataWindow() {
		this.addWindowFocusListener(this);
	}

	/**
	 * DataWindow - The DataWindow class provides a predefined DataWindow object.  This
	 * objects sets up a window with standard features.
	 *
	 * @param title - A string to use as the window title.
	 * @param defaultLocation - A Point with the default coordinates of the window.
	 * @param size - A Dimension with the default size of the window.
	 * @param closingAction - Window Closing action (See JFrame.setDefaultCloseOperation()).
	 * @param useNullLayout - Whether to set the layout of window's content pane to null.
	 * @param prefsKeyPrefix - A string to use as a prefix for the preferences key.
	 */
	public DataWindow(String title, Point defaultLocation,
			Dimension size, int closingAction, boolean useNullLayout, String prefsKeyPrefix, dataFrame mainFrame,
			boolean windowSelectedByMouse, boolean useWindowClosingListeners) {

		// initialize title
		setTitle(title);

		// initialize window display properties
		this.defaultLocation = defaultLocation;

		// The given Point is kept without a copy here, unlike in setDefaultLocation.
		setLocation(defaultLocation);
		setSize(size);
		setDefaultCloseOperation(closingAction);

		// modify the base content pane
		Container contentPane = getContentPane();
		contentPane.setBackground(Color.white);
		if (useNullLayout) contentPane.setLayout(null);
		addWindowFocusListener(this);

		// register frame in the registry
		positionPrefsKeys[0] = prefsKeyPrefix + "Frame_X";
		positionPrefsKeys[1] = prefsKeyPrefix + "Frame_Y";
		new RegistrationDialog().register(this);

		// register main frame and mouse event listener
		this.mainFrame = mainFrame;
		if (windowSelectedByMouse) addMouseListener();
		if (useWindowClosingListeners) addWindowClosingListener();
	}

	public void addWindowClosingListener() {
		this.addWindowListener(new WindowCloseAdapter(this));
	}

	public void hideWindow() {
		mainFrame.deleteWindow(getTitle(), this);
		this.setVisible(false);
	}

	public void addMouseListener(){
		// The flag stops the same listener being added twice to the glass pane.
		if (!mouseListenerAdded) getGlassPane().addMouseListener(this);
		mouseListenerAdded = true;
	}

	public void removeMouseListener(){
		getGlassPane().removeMouseListener(this);
		mouseListenerAdded = false;
	}

	public void implementThisWindow(boolean mouseListen) {
		String title = getTitle();
		mainFrame.implementNewWindow(title, this);
		mainFrame.notifyFrameSelected(title, false);
		if (mouseListen) {
			addMouseListener();
		} else {
			removeMouseListener();
		}
	}

	public String[] getPositionPrefsKeys() {
		return positionPrefsKeys;
	}

	public void setLocationToDefault() {
		setLocation(defaultLocation.x, defaultLocation.y);
	}

	public void setDefaultLocation(Point defaultLocation) {
		this.defaultLocation = new Point(defaultLocation);
	}

	public Point getDefaultLocation() {
		return new Point(defaultLocation);
	}

	public void lostFocus() {
		// A visible glass pane catches the first click on an unfocused window, so that click
		// selects the window.
		getGlassPane().setVisible(true);
	}

	public void gainedFocus() {
		getGlassPane().setVisible(false);
	}

	@Override
	public void windowGainedFocus(WindowEvent e) {
		if (mainFrame != null) {
			// The main frame registers under the name "Main", not its title.
			if (mainFrame == this) mainFrame.setSelectedWindowName("Main");
			else mainFrame.setSelectedWindowName(getTitle());
		}
		getGlassPane().setVisible(false);
		hasFocus = true;
	}

	@Override
	public void windowLostFocus(WindowEvent e) {
		hasFocus = false;
	}

	public boolean doIHaveFocus() {
		return hasFocus;
	}

	public void setDoIHaveFocus(boolean trueFalse) {
		hasFocus = trueFalse;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		notifySelection(e);
	}

	private void notifySelection(MouseEvent e) {
		if (mainFrame == null) return;
		if (e == null) return;
		// Only events from the window itself or its glass pane count.
		if (e.getComponent() == this || e.getComponent() == getGlassPane()) {
			mainFrame.notifyFrameSelected(getTitle());
		}
	}


	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		notifySelection(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}
}

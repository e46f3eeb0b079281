/*
 * Builds and runs the main control window of a session. The constructor creates the shared data
 * session, the false-color image and linear plot windows, a tabbed pane of seven control panels
 * and a set of secondary windows, then registers the plot and image windows in the Windows menu.
 * implementNewWindow, deleteWindow, renameFrame and the focus notifications keep three things in
 * step: the main menu bar, the per-window menu bars held by the menu registry, and the focus
 * registry. Long jobs are not run where they are requested: setters raise pending flags, and the
 * next checkFlags pass runs the matching job, lets each panel handle its own pending work and
 * counts idle passes. cleanup tears everything down once, and checkFlags calls it when
 * exitRequested is set before asking the application to drop this instance.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

/**
 * This is the first window seen in a session.  It contains most of the controls
 * needed for running data squeeze
 */
public class dataFrame extends DataWindow {

	/**
	 * Side of the square image panel in pixels. The panel sits 35 pixels below the top of the
	 * image window, under the message bar and progress bar, and the cursor readout sits just below
	 * it at 512 + 35.
	 */
	public static final int IMAGESIZE = 512;
	/**
	 * Margins taken off the 488 x 650 tab pane in the constructor: other systems get 473 x 590 and
	 * a Mac gets 486 x 630.
	 */
	public final int MACTABBEDPANESPACEBOTTOM = 20;
	public final int PCTABBEDPANESPACEBOTTOM = 60;
	public final int PCTABBEDPANESPACERIGHT = 15;
	public final int MACTABBEDPANESPACERIGHT = 2;

	ImagePanel imagePanel; // Image panel widget
	private DiffractionPanel blownUpImage; // Panel for the blown up image
	private PlotPanel2 plotImagePanel; // Plot panel widget
	private WaxsSession sqData; // Class that contains the x-ray data
	private LogArea messageBar; // Message bar above the image panel
	private CursorTrackingArea imageMouseHandler; // Track the position of the cursor
	private FileDialogHelper sqFile; // Controls the contents inside the file reader
	FalseColorPanel appearancePanel;
	CalibrationToolsPanel manipulatePanel; // Manipulate an opened image
	private FitPanel fitPanel;


	private FileDialogPanel fileDialogPanel;
	PlotPanel plotPanel;
	SqCalib calibPanel;
	ExaminePanel examinePanel;
	private StatisticsDialog dataBinner;
	private MovieControl movieController;
	private LogFileWriter batchWriter;
	private BatchProcessor batchProcessor;
	private SqBatchReader batchReader;
	private ProgressBar imageProgressBar;
	/**
	 * Always this instance. The constructor sets it before any panel is built, and every panel and
	 * helper is given it as its owner.
	 */
	private dataFrame mainFrame2;
	/**
	 * Slot number given by the application; checkFlags passes it to quitApp2 when this window
	 * exits.
	 */
	private int instanceIndex;
	private dataSqueeze app;
	private JMenu windowsMenu;


	private DataWindow zoomFrame;
	private DataWindow wizardFrame;
	private DataWindow latticeFrame;


	private DataWindow plotImageFrame;
	private DataWindow imageFrame;
	private DataWindow maskEditorFrame;
	/**
	 * Static, so getFitFrame can return it without an instance, and each dataFrame that is built
	 * replaces the one made by an earlier instance.
	 */
	private static DataWindow fitFrame;
	private DataWindow manualCalibFrame;
	private DataWindow correlationFrame;
	private DataWindow advancedPlotFrame;

	private DataWindow ftFrame;
	private DataWindow threeDFrame;
	private DataWindow calculatorFrame;


	private DataWindow contourFrame;

	/**
	 * Set once the tabs and their listener exist. checkFlags does nothing until then.
	 */
	private boolean ready = false;

	private boolean saveAsAsciiFlag = false;

	/**
	 * Pending-job flags. The start and setup methods set them, and checkFlags clears each one
	 * after running its job.
	 */
	private boolean batchReadPending = false;
	private boolean restoreFitPending = false;

	private boolean processPending = false;

	/**
	 * Set by clearFile. The next checkFlags pass cleans up this window and asks the application to
	 * drop it.
	 */
	boolean exitRequested = false;

	MainTabbedPane tabPane;
	/**
	 * While true, notifyFrameSelected never marks a frame as last focused.
	 */
	private boolean runningBatchMode;


	/**
	 * Shown in the message bar when it is built and again as the last startup message.
	 */
	private static String initialMessage = "Start by opening a new file from the File Pane";

	private boolean importDataFlag = false;
	private ContourDialog sqContour;

	private MenuRegistry windowMenuManager;

	private WindowFocusManager frameRegistry;



	/**
	 * Order matters here. The session and file helper are built before any panel. The tabs and
	 * sqReset come before the menu registry exists, so the updateWindowMenus calls they trigger
	 * return at once, since windowMenuManager is still null.
	 */
	public dataFrame(int n, dataSqueeze s) {
		super("Window 1", WindowLayout.sidePanelLocation, WindowLayout.sidePanelSize, 0, true, "Tabbed", null, false, false);

		mainFrame2 = this;
		mainFrame = this;
		instanceIndex = n;
		app = s;
		mainFrame2.setResizable(false);

		windowsMenu = new JMenu("Windows");
		ShortcutMenuItem bringAllToFront = new ShortcutMenuItem("Bring All to Front", windowsMenu);
		bringAllToFront.addActionListener(new BringAllToFrontListener(this));


		try {
			sqData = new WaxsSession(mainFrame2);
		} catch (OutOfMemoryError e) {
			showLog("System Error:  Java out of Memory");
		}
		sqFile = new FileDialogHelper(mainFrame2);

		//  +++++++++++++++++++++  Set up contour frame  ++++++++++++++++++++++++++++++++++++


		contourFrame = new DataWindow("Set Contour Levels", WindowLayout.mainWindowLocation, WindowLayout.defaultWindowSize, 1, true, "Contour", mainFrame2, true, false);

		//  +++++++++++++++++++++  Set up image frame  +++++++++++++++++++++++++++++++++++++

		imageFrame = new DataWindow("False Color Image", WindowLayout.toolbarLocation, WindowLayout.plotPanelSize, 2, true, "Image", mainFrame2, false, false);
		imageFrame.setResizable(false);
		Container imageFrameContentPane = imageFrame.getContentPane();


		sqContour = new ContourDialog(this);


		imagePanel = new ImagePanel(this, imageFrame);
		// The 35-pixel offset leaves room for the message bar (y 0 to 30) and the 5-pixel progress
		// bar at y 30.
		imagePanel.setBounds(0, 35, IMAGESIZE, IMAGESIZE);
		imageFrameContentPane.add(imagePanel);
		// blow up is used to display magnified sections of the x-ray image
		blownUpImage = new DiffractionPanel(this, imageFrame);
		// The bar spans the window less a 5-pixel margin on each side: 512 - 10 = 502 pixels wide.
		messageBar = new LogArea(initialMessage, 5, 0, 512 - 10, 30, imageFrameContentPane);

		imageProgressBar = new ProgressBar();
		imageProgressBar.setBounds(5, 30, 512 - 10, 5);
		imageFrameContentPane.add(imageProgressBar);

		imageMouseHandler = new CursorTrackingArea(5, 512 + 35, 512 - 10, 30, this, imageFrameContentPane);

		/* Version check - registration */
		RegistrationDialog regDialog = new RegistrationDialog();
		regDialog.loadPreferences(this);
		regDialog.checkAccess(this);
		// Register if not already registered
		if (!RegistrationDialog.isAgreementRead()) {
			regDialog.showUserAgreement(this);
		}

		RegistrationDialog.chooseNumberFormat(this);

		//  +++++++++++++++++++++  Set up plot frame  +++++++++++++++++++++++++++++++++++++++

		plotImageFrame = new DataWindow("Linear Plot", WindowLayout.plotFrameLocation, WindowLayout.plotFrameSize, 2, true, "Plot", mainFrame2, false, false);


		plotImagePanel = new PlotPanel2(mainFrame2, this.plotImageFrame, 0, 0, 1000, 400);
		plotImageFrame.getContentPane().add(plotImagePanel);
		//   +++++++++++++++++++++++  Create tabbed pane  +++++++++++++++++++++++++++++++++++++++

		tabPane = new MainTabbedPane(windowsMenu, mainFrame2);
		/** Set the tab size */
		int w = 488;
		// Starting tab pane size before the platform margins are subtracted below.
		int h = 650;

		if (!isMac()) {
			h -= PCTABBEDPANESPACEBOTTOM;
			w -= PCTABBEDPANESPACERIGHT;
		} else {
			w -= MACTABBEDPANESPACERIGHT;
			h -= MACTABBEDPANESPACEBOTTOM;
		}
		tabPane.setBounds(0, 0, w, h);


		//  +++++++++++++++++++++  Set Up Initialization on First Panel  ++++++++++++++++++++


		String sTip = "This panel ";

		// Created before the panels, so getAdvancedPlotFeaturesFrame already returns a frame while
		// the panels below are constructed.
		initializeAdvancedPlotFeaturesFrame();
		/** Add the panels to the tab pane interface and also the tool tips for each of the filed */
		fileDialogPanel = new FileDialogPanel(mainFrame2);
		// The order of addTabPage calls fixes the tab indices used by setTabTo callers: File 0,
		// Image 1, Manipulate 2, Calibrate 3, Plot 4, Fit 5, Examine 6. Inserting a tab shifts
		// every later index.
		tabPane.addTabPage("File", fileDialogPanel, sTip + "opens a file or files");

		appearancePanel = new FalseColorPanel(mainFrame2);
		tabPane.addTabPage("Image", appearancePanel, sTip + "manipulates the image");

		manipulatePanel = new CalibrationToolsPanel(mainFrame2);
		tabPane.addTabPage("Manipulate", manipulatePanel, sTip + "allows the user to modify the data");


		calibPanel = new SqCalib(mainFrame2);
		tabPane.addTabPage("Calibrate", calibPanel, sTip + "calibrates the scale and center");

		plotPanel = new PlotPanel(mainFrame2);
		tabPane.addTabPage("Plot", plotPanel, sTip + "makes x-y plots");

		// The binner and movie controller are built here but get no tab; checkFlags and cleanup
		// still reach them through these fields.
		dataBinner = new StatisticsDialog(mainFrame2);
		movieController = new MovieControl(mainFrame2);

		fitPanel = new FitPanel(mainFrame2);
		tabPane.addTabPage("Fit", fitPanel, sTip + "controls least squares fits");

		examinePanel = new ExaminePanel(mainFrame2);
		tabPane.addTabPage("Examine", examinePanel, sTip + "examines a small region of the image");


		// Runs only after every panel exists, because resetPanes uses each panel field without a
		// null check.
		sqReset();


		getContentPane().add(tabPane);
		tabChangeListener = new TabChangeListener(mainFrame2);
		tabPane.addChangeListener(tabChangeListener);


		// From here on checkFlags may run pending work.
		ready = true;

		DataFrameMenuBar menuFrame = new DataFrameMenuBar(mainFrame2, windowsMenu);
		// Both registries must exist before implementNewWindow, which uses windowMenuManager and
		// frameRegistry.
		windowMenuManager = new MenuRegistry(menuFrame);

		frameRegistry = new WindowFocusManager(this);

		setJMenuBar(menuFrame.menuBar);


		implementNewWindow("Linear Plot", plotImageFrame);
		implementNewWindow("False Color Image", imageFrame);

		// Now that windowMenuManager is set, this marks the File tab as the selected window in the
		// menus.
		notifyTabIndex(0);


		addWindowListener(
				new FrameCloseListener(this));

		showLog("Look Here For System Messages");
		repaint();


		plotImageFrame.setVisible(true);
		imageFrame.setVisible(true);


		setVisible(true);

		// The calculator, 3D and Fourier frames are created up front, and their panels are added
		// on first use. The 3D frame here is a 10 x 10 frame that the first doThreeDImage call
		// replaces, because threeDPanel is still null then.
		createCalculatorFrame();

		createThreeDFrame(10, 10);

		createFtFrame();

		correlationFrame =
			new DataWindow(
					"Parameter Correlation Coefficients", WindowLayout.secondary, WindowLayout.smallDialogSize, 1, true, "Correlation", this, true, false);

		fitFrame =
			new DataWindow(
					"Least Squares Fit", WindowLayout.tip, WindowLayout.largeDialogSize, 1, false, "Fit", this, true, true);
		manualCalibFrame =
				new DataWindow(
					 "Enter Calibration Parameters", WindowLayout.preferences, WindowLayout.preferencesSize, 0, true, "ManCalib", this, true,
					 false);


		createMaskEditorFrame();

		wizardFrame = new DataWindow("Generic Wizard", WindowLayout.dialogLocation, WindowLayout.minimalSize, 1, true, "Generic_Wizard", this, true, false);
		latticeFrame = new DataWindow("Generic Lattice Calculator", WindowLayout.fallbackLocation, WindowLayout.fallbackSize, 0, true, "Generic_Lattice", this, true, false);

		createZoomFrame();

		new RegistrationDialog();

		// The version-changed flag is read, then cleared and saved with the preferences, so the
		// new-version page appears only on the first run after the flag is set.
		if (RegistrationDialog.isVersionChanged()) {
			HelpWindowManager helpViewer = new HelpWindowManager(mainFrame2);
			String html = "/resources/html/ds_version.html";

			helpViewer.showPage("New Version Running!", getClass().getResource(html), true);
		}


		RegistrationDialog.resetVersionChanged();
		RegistrationDialog.savePreferences(mainFrame2);

		// Appended last so that it is the newest entry after the startup messages.
		messageBar.append2(initialMessage);

	}
	/**
	 * Adds a window to the windows menu and gives it its own menu bar
	 *
	 * @param name  name of the window in the menu
	 * @param frame the window
	 */
	public void implementNewWindow(String name, DataWindow frame) {
		// Adds a check item to the shared Windows menu on every call, while allItems gains the
		// frame only if it is not already listed. The frame's own menu bar shares the main Windows
		// menu and recent-files list. It is stored in the menu registry under name, and the frame
		// is stored in the focus registry under the same name.
		DataFrameMenuBar mainMenu = MenuRegistry.getMainMenu();
		final String nameOfFrame = name;
		final DataFrameMenuBar menuToLink = mainMenu;

		MenuCheckItem newItem = new MenuCheckItem(name, mainMenu.windowsMenu);
		newItem.addActionListener(new ShowFrameListener(menuToLink, frame, nameOfFrame));

		// The list is created on first use.
		if (mainMenu.allItems == null) {
			mainMenu.allItems = new LinkedList<>();
		}
		if (!mainMenu.allItems.contains(frame)) {
			mainMenu.allItems.add(frame);
		}

		DataFrameMenuBar newMenu = new DataFrameMenuBar(this.mainFrame2, mainMenu.windowsMenu, mainMenu.recentFiles);

		frame.setJMenuBar(newMenu.menuBar);
		windowMenuManager.addMenu(name, newMenu);

		// notifyFrameSelected and renameFrame later find the frame by this name through
		// WindowFocusManager.getFrame.
		frameRegistry.registerFrame(name, frame);

		updateWindowMenus();

	}


	/**
	 * Returns at once until the constructor has built the menu registry, so panels and sqReset can
	 * call it during construction.
	 */
	public void updateWindowMenus() {
		if (windowMenuManager == null) {
			return;
		}


		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		mainMenuBar.updateMenuStates();

		windowMenuManager.updateMenus();
	}
	public void toggleShowing() {
		windowMenuManager.toggleLabels();
	}
	/**
	 * Removes the first Windows-menu item whose text equals frameName, then the frame's menu bar
	 * and focus-registry entry. The labelled break leaves the whole if block, so the loop that
	 * prunes allItems runs only when no item text matched.
	 */
	public void deleteWindow(String frameName, Component frame) {
		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		removeItem:
		if ((mainMenuBar.windowsMenu != null) && (mainMenuBar.windowsMenu.getItemCount() > 0)) {
			// Any ArrayIndexOutOfBoundsException raised while scanning the menu is ignored.
			try {
				for (int i = 0; i < mainMenuBar.windowsMenu.getItemCount(); i++) {
					if (mainMenuBar.windowsMenu.getItem(i).getText().equals(frameName)) {
						mainMenuBar.windowsMenu.remove(i);
						break removeItem;
					}
				}
			}
			catch (ArrayIndexOutOfBoundsException ex) {}
			if (mainMenuBar.allItems != null) {
				while (mainMenuBar.allItems.contains(frame)) {
					mainMenuBar.allItems.remove(frame);
				}
			}
		}


		// These two removals and the menu refresh run even when the Windows menu is missing or
		// empty.
		windowMenuManager.removeMenu(frameName);

		frameRegistry.removeFrame(frameName);

		updateWindowMenus();
	}

	/**
	 * set the tab panel to the specified index
	 * 
	 * @param n
	 */
	public void setTabTo(int n) {
		// The tab is selected first, then the menus are told about it, so the menu selection
		// matches the tab.
		tabPane.setSelectedIndex(n);
		notifyTabIndex(n);
	}

	/**
	 * A notification to indicate which tab of the panel has focus
	 * 
	 * @param n index of the tab
	 */
	public void notifyTabIndex(int n) {
		// Menu windows are numbered from 1, so tab n selects window n + 1; for example, the File
		// tab (0) selects window 1. Each call also marks this window focused, re-arms the idle
		// timer and resets the application's idle count.
		if (windowMenuManager == null)
			return;
		hasFocus = true;
		idleTimerArmed = true;
		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		mainMenuBar.selectWindow(n + 1);
		updateWindowMenus();

		app.resetIdle();
	}

	/**
	 * Takes focus from this window and from every registered frame. Callers then give focus to the
	 * one frame that should have it.
	 */
	private void initCloseKey() {
		lostFocus();
		frameRegistry.notifyAllLostFocus();

	}

	/**
	 * Works in two passes: the first clears every item, the second selects each item whose text
	 * equals newName, so with duplicate names every match stays selected. For the name Main, the
	 * main menu's stored selectedWindow is selected again.
	 */
	public void setSelectedWindowName(String newName) {
		if (windowMenuManager == null) {
			return;
		}


		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		int i;
		if ((mainMenuBar.windowsMenu != null) && (mainMenuBar.windowsMenu.getItemCount() > 0)) {
			try
			{
				JMenuItem mi_item;

				for (i = 0; i < mainMenuBar.windowsMenu.getItemCount(); i++) {
					mi_item = mainMenuBar.windowsMenu.getItem(i);
					if (mi_item != null) {
						mi_item.setSelected(false);
					}
				}
				for (i = 0; i < mainMenuBar.windowsMenu.getItemCount(); i++) {
					mi_item = mainMenuBar.windowsMenu.getItem(i);
					if ((mi_item != null) && (mi_item.getText().equals(newName))) {
						mi_item.setSelected(true);
					}
				}
			} catch (ArrayIndexOutOfBoundsException ex) {}


			if (newName.equals("Main")) {
				mainMenuBar.selectWindow(DataFrameMenuBar.selectedWindow);
			}
		}
		updateWindowMenus();

		app.resetIdle();
	}

	/**
	 * Notification that a particular frame of the panel has come into focus.
	 * 
	 * @param name name of the frame that has come into focus
	 */
	public void notifyFrameSelected(String name) {
		notifyFrameSelected(name, true);
	}

	/**
	 * Notification that a particular frame of the panel has come into focus.
	 * just mark it as least recently focussed if requested
	 * 
	 * @param name name of the frame that has come into focus
	 * @param markAsLast indicates whether the frame should be so marked
	 */
	public void notifyFrameSelected(String name, boolean markAsLast) {
		// In batch mode the frame is never marked as last focused and takes the direct branch
		// below instead.
		if (runningBatchMode) {
			markAsLast = false;
		}
		idleTimerArmed = true;
		setSelectedWindowName(name);
		updateWindowMenus();
		DataWindow dataWindow = WindowFocusManager.getFrame(name);

		if (dataWindow != null) {
			// Clears focus everywhere before one of the two branches gives it to this frame.
			initCloseKey();

			// Marking records the frame in WindowFocusManager and, once its frame list exists,
			// dispatches command 5 for the frame. Otherwise the frame is told directly that it
			// gained focus.
			if (markAsLast) {
				WindowFocusManager.markFocused(name);

				if (WindowFocusManager.frames != null) {
					WindowFocusManager.dispatchCommand(name, null, 5);
				}
			} else {
				dataWindow.gainedFocus();
				dataWindow.setDoIHaveFocus(true);
			}
		}

		app.resetIdle();
	}

	/**
	 * Renames a menu entry. The method looks for an entry with the specified old name,
	 * and then replaces it with the new name keeping the same link to the object at
	 * window pointer.
	 * @param oldName
	 * @param newName
	 */
	public void renameFrame(String oldName, String newName) {
		// Registers the frame under the new name before deleting the old entry, so it is never
		// missing from the registries. If no frame has oldName, only the delete runs, with a null
		// frame.
		if (oldName.equals(newName)) {
			return;
		}
		DataWindow dataWindow = WindowFocusManager.getFrame(oldName);
		if (dataWindow != null)
		{
			implementNewWindow(newName, dataWindow);
		}
		deleteWindow(oldName, dataWindow);

	}

	/**
	 * The next checkFlags pass sees the flag, loads plot data through the file helper and clears
	 * it.
	 */
	public void setImportDataFlag(boolean importDataFlag) {
		this.importDataFlag = importDataFlag;
	}

	/**
	 * The next checkFlags pass sees the flag, exports the session data, logs the result and clears
	 * it.
	 */
	public void setSaveDataAsAsciiFlag(boolean saveDataAsAsciiFlag) {
		this.saveAsAsciiFlag = saveDataAsAsciiFlag;
	}

	public void handleQuit(boolean error) {
		app.quit(error);
	}

	/**
	 * Asks the next checkFlags pass to close this window, clean it up and quit once no window is
	 * left.
	 */
	public void clearFile(boolean close) {
		exitRequested = close;
	}

	public boolean isMac() {
		return dataSqueeze.isMacOs();
	}

	/**
	 * Logs the red message itself, so callers simply return when it gives false.
	 */
	private boolean hasOpenFile() {
		if (sqData.isDataReady()) {
			return true;
		}

		showRedLog("Need open file for any mask operations");
		return false;
	}

	public void editMask() {
		if (!hasOpenFile()) {
			return;
		}
		if (!sqData.isDataReady()) {
			showRedLog("Need open file to edit mask");
			return;
		}
		// A new editor is built on every call. saveMask and importMask first finish whatever
		// editor is left in maskEditor.
		maskEditor = new MaskEditor();
		maskEditor.showEditor(sqData.layers, sqData, this, true);
	}

	public void saveMask() {
		if (!hasOpenFile()) {
			return;
		}
		if (maskEditor != null) {
			maskEditor.finishEditing(false);
		}

		maskEditor = new MaskEditor();
		// The masks of every layer go to the chosen text file and the returned message is logged.
		// If the save is not completed nothing is logged, and either way maskEditor ends up null.
		ImageOverlay[] maskLayers = sqData.layers;

		// save the masks into a text file
		if (sqFile.saveFile("Saving Mask Parameters", null, "mask", ".txt")) {
			String fileName = sqFile.getSelectedFilePath();
			showLog(MaskEditor.saveMasks(fileName, maskLayers));
		} else {
			String fnData = sqFile.errorMessage;
		}
		doneMaskEditing();
	}

	public void importMask() {
		if (!hasOpenFile()) {
			return;
		}
		if (maskEditor != null) {
			maskEditor.finishEditing(false);
		}

		maskEditor = new MaskEditor();
		// After the import the image is redrawn and every panel is reset so they show the new
		// masks.
		showLog(maskEditor.importMasks(sqFile, sqData));
		doneMaskEditing();
		getImagePanel().refreshView();
		sqReset();
	}

	public void doneMaskEditing() {
		maskEditor = null;
	}

	private ScatteringPanel calculatorPanel;

	public void showCalculator() {
		// The panel and its menu entry are built on the first call, or again if calculatorFrame is
		// missing; later calls only show the frame. The title string must match the menu name,
		// because notifyFrameSelected looks the frame up by it.
		if ((calculatorPanel == null) || (calculatorFrame == null)) {
			if (calculatorFrame == null) {
				createCalculatorFrame();
			}
			calculatorPanel = new ScatteringPanel(this, calculatorFrame);
			calculatorFrame.getContentPane().add(calculatorPanel);


			new InfoPopupMenu(calculatorPanel, "Q - S - D - Theta Calculator", "cm_qdcalc.html");//register info popup
			String name = "Q - S - D - Theta Calculator";
			implementNewWindow(name, calculatorFrame);
		}

		calculatorFrame.setVisible(true);
		initCloseKey();
		notifyFrameSelected("Q - S - D - Theta Calculator");
	}



	/**
	 * Returns null before the wizard frame exists; the setter ignores a null point and a missing
	 * frame.
	 */
	public java.awt.Point getWizardFrameLocation() {
		if (wizardFrame != null) {
			return wizardFrame.getLocation();
		}
		return null;
	}


	public void setWizardFrameLocation(java.awt.Point p) {
		if ((p != null) && (wizardFrame != null))
			wizardFrame.setLocation(p);
	}

	public java.awt.Point getLatticeFrameLocation() {
		if (latticeFrame != null) {
			return latticeFrame.getLocation();
		}
		return null;
	}

	public void setLatticeFrameLocation(java.awt.Point p) {
		if ((p != null) && (latticeFrame != null))
			latticeFrame.setLocation(p);
	}


	private void createCalculatorFrame() {
		calculatorFrame =
			new DataWindow(
					"Q - S - D - Theta Calculator", WindowLayout.calculatorLocation, WindowLayout.calculatorSize, 1, true, "Calculator", this, true, true);
	}

	public ContourDialog getSqContour() {
		return sqContour;
	}

	public DataWindow getContourFrame() {
		return contourFrame;
	}

	public DataWindow getCorrelationDisplayerFrame() {
		return correlationFrame;
	}

	public static DataWindow getFitFrame() {
		return fitFrame;
	}

	public DataWindow getManualCalibFrame() {
		return manualCalibFrame;
	}




	public DataWindow getAdvancedPlotFeaturesFrame() {
		return advancedPlotFrame;
	}



	/**
	 * Builds a new zoom frame on every call. createZoomFrame places it where the previous one
	 * stood.
	 */
	public DataWindow getNewZoomFrame() {
		createZoomFrame();
		return zoomFrame;
	}

	/**
	 * The old frame's location is read before the field is replaced, so a window the user moved
	 * reopens in the same place. The first call uses WindowLayout.zoomLocation.
	 */
	private void createZoomFrame() {
		java.awt.Point loc = null;

		if (zoomFrame != null) {
			loc = zoomFrame.getLocation();
		}
		zoomFrame =
			new DataWindow(
					"Set Zoom Parameters", WindowLayout.zoomLocation, WindowLayout.zoomSize, 1, true, "Zoom", this, true, false);
		if (loc != null) {
			zoomFrame.setLocation(loc);
		}
	}

	/**
	 * Keeps the previous mask editor frame's location in the same way as createZoomFrame.
	 */
	private void createMaskEditorFrame() {
		java.awt.Point loc = null;
		if (maskEditorFrame != null) {
			loc = maskEditorFrame.getLocation();
		}

		maskEditorFrame =
			new DataWindow("Edit Masks", WindowLayout.maskEditorLocation, WindowLayout.maskEditorSize, 1, false, "MaskEditor", this, true, false);
		if (loc != null) {
			maskEditorFrame.setLocation(loc);
		}

	}
	/**
	 * The editor in use, or null. doneMaskEditing clears it, and checkFlags calls update on it in
	 * each pass while it is set.
	 */
	private MaskEditor maskEditor;
	public DataWindow getNewMaskEditorFrame() {
		createMaskEditorFrame();
		return maskEditorFrame;
	}

	public void checkForUpdates() {
		RegistrationDialog reg = new RegistrationDialog();
		reg.checkVersion(this, true);
	}

	private FourierPanel ftImagePanel;
	private Image3DPanel threeDPanel;
	/**
	 * -1 means no 3D image has been made yet, so the first doThreeDImage call rebuilds the frame.
	 */
	private static int lastThreeDSize = -1;

	/**
	 * Function to open a 3D plot of an image
	 * @param n size of the plot, 512, 768 or 1024
	 */
	public void doThreeDImage(int n) {
		String plotName = " 3D plot";
		// Only these three sizes are accepted; any other size logs an error and makes nothing.
		if ((n != 512) && (n != 768) && (n != 1024)) {
			messageBar.appendError("Bad Size " + n + " for" + plotName);
			return;
		}

		// The frame width is n * 1.2 + 1 and the panel height n * 0.9166666666666666, both
		// truncated. For n = 512 this gives 615 by 469, and the frame gets 20 more pixels of
		// height, 489.
		double r = 1.2;
		double v = 0.9166666666666666;
		int w = (int) (n * r + 1);
		int h = (int) (n * v);

		// lastThreeDSize is static, so all instances share it. The frame and panel are rebuilt
		// when the size changes or this window has no threeDPanel yet; otherwise the existing
		// threeDPanel is reused.
		if ((n != dataFrame.lastThreeDSize) || (threeDPanel == null)) {
			// closeThreeDImage first removes the old frame's menu and registry entries, so the new
			// frame can register under the same name.
			closeThreeDImage();
			dataFrame.lastThreeDSize = n;
			createThreeDFrame(w, h + 20);
			threeDPanel = new Image3DPanel(this, threeDFrame, n);
			threeDPanel.setBounds(0, 0, w, h);
			threeDFrame.getContentPane().add(threeDPanel);
			String name = "3D Data Image";
			implementNewWindow(name, threeDFrame);
		}
		// The image is generated again on every call, whether the panel is reused or new.
		threeDPanel.generate3DImage(appearancePanel.spacerPanel);
		messageBar.append2("Made" + plotName);
		threeDFrame.setVisible(true);
		initCloseKey();
		String threeDName = "3D Data Image";
		notifyFrameSelected(threeDName);
	}

	/**
	 * Hides the frame and removes its menu and registry entries. The frame and panel fields stay
	 * set, so okToSave3D still returns true afterwards.
	 */
	public void closeThreeDImage() {
		if (threeDFrame != null) {
			threeDFrame.setVisible(false);
			String name3D = "3D Data Image";
			deleteWindow(name3D, threeDFrame);
		}
	}

	private void createThreeDFrame(int w, int h) {
		String name3D = "3D Data Image";
		threeDFrame =
			new DataWindow(
					name3D, WindowLayout.threeDLocation, new Dimension(w, h), 1, true, "threeD", this, true, true);
	}

	public void saveThreeDImage() {
		if (warnIf3DNotReady()) {
			return;
		}
		// Saves through the file dialog helper, offering the open data file's name. The
		// two-argument form writes straight to the given directory and name and returns a status
		// string.
		threeDPanel.saveImage(getSqFile(), getSqData().getFileName());
	}

	public String saveThreeDImage(String dir, String name) {
		if (warnIf3DNotReady()) {
			return "Image does not yet exist";
		}
		threeDPanel.saveImageToFile(dir, name);
		return "Image saved";
	}

	private boolean warnIf3DNotReady() {
		if (!okToSave3D()) {
			messageBar.appendError("Need to make the 3D image before you can save it");
			return true;
		}
		return false;
	}

	public boolean okToSave3D() {
		if ((threeDFrame == null) || (threeDPanel == null)) {
			return false;
		}
		return true;
	}

	/**
	 * Function to open a Fourier Transform image
	 * @param n value passed to the Fourier panel
	 * @param displayParameters parameters of the Fourier plot
	 * @param p popup menu attached to the Fourier panel, may be null
	 */
	public boolean doImageFt(int n, String displayParameters, InfoPopupMenu p) {
		// The frame is built if missing, but the panel and its menu entry are built only on the
		// first call. The popup p is attached only then, so later calls ignore it. If runFourier
		// returns false, the frame is not shown and false is returned.
		if (ftFrame == null) {
			createFtFrame();
		}
		if (ftImagePanel == null) {
			ftImagePanel = new FourierPanel(this, ftFrame);
			ftImagePanel.setBounds(0, 0, 512, 512);
			ftFrame.getContentPane().add(ftImagePanel);

			String imageftName = "Fourier Transform Image";
			implementNewWindow(imageftName, ftFrame);

			if (p != null) {
				ftImagePanel.addMouseListener(p);
			}
		}
		if (!ftImagePanel.runFourier(n, displayParameters)) {
			return false;
		}
		ftFrame.setVisible(true);
		initCloseKey();
		String imageftName = "Fourier Transform Image";
		notifyFrameSelected(imageftName);
		return true;
	}


	public void initializeAdvancedPlotFeaturesFrame() {
		advancedPlotFrame =
			new DataWindow(
					"Advanced Plot Features", WindowLayout.advancedPlotLocation, WindowLayout.advancedPlotSize, 1, true, "AdvPlot", this, true, true);
	}


	private void createFtFrame() {
		ftFrame =
			new DataWindow(
					"Fourier Transform Image", WindowLayout.ftLocation, WindowLayout.ftSize, 1, true, "FT", this, true, true);
	}

	/**
	 * Sets the panel's aborted flag and hides the frame. The panel is kept, so ftImageExists still
	 * returns true.
	 */
	public void abortImageFt() {
		if ((ftImagePanel == null) || (ftFrame == null)) {
			return;
		}
		ftImagePanel.aborted = true;

		ftFrame.setVisible(false);

		return;
	}

	public boolean ftImageExists() {
		if (ftImagePanel != null) {
			return true;
		}
		return false;
	}

	public String ftPasteToClipboard() {
		if (ftImageExists()) {
			return ftImagePanel.getClipboardMessage();
		} else {
			return "]]]FT image not yet defined";
		}
	}

	public void setRunningBatchMode(boolean setBatchMode) {
		runningBatchMode = setBatchMode;
	}

	public boolean getRunningBatchMode() {
		return runningBatchMode;
	}

	/**
	 * true opens the log and writes the session's settings header; false closes it. The writer is
	 * created on first use and then kept.
	 */
	public void startBatchWriter(boolean openCloseVal) {
		if (batchWriter == null) {
			batchWriter = new LogFileWriter(mainFrame2);
		}
		if (openCloseVal) {
			batchWriter.openLog();
			sqData.writeSettingsHeader();
		} else {
			batchWriter.closeLog();
		}
	}

	/**
	 * The input file is opened now but replayed in the next checkFlags pass. The flag is set
	 * whether or not a file name came back.
	 */
	public void startBatchReader() {
		if (batchReader == null) {
			batchReader = new SqBatchReader(mainFrame2);
		}
		batchReader.openInputFile();
		batchReadPending = true;
	}

	/**
	 * Unlike startBatchReader, this returns without setting the flag when no file name comes back.
	 * Otherwise the quoted restore command goes into any open batch log, for example
	 * RESTOREFITENVIRONMENT "fits.txt" followed by a space.
	 */
	public void startRestoreFitEnvironmentReader() {
		if (batchReader == null) {
			batchReader = new SqBatchReader(mainFrame2);
		}
		batchReader.openInputFile();
		String name = batchReader.getFileName();
		if (name == null) {
			return;
		}

		writeToBatch("RESTOREFITENVIRONMENT \"" + name + "\" ");
		restoreFitPending = true;
	}

	/**
	 * Parameters are asked for now; the processing itself runs in the next checkFlags pass.
	 */
	public void setUpBatchProcess() {
		ensureBatchProcessor();
		batchProcessor.promptParameters();
		processPending = true;
	}

	private void ensureBatchProcessor() {
		if (batchProcessor == null) {
			batchProcessor = new BatchProcessor(mainFrame2);
		}
	}

	public boolean fileIsOpen() {
		return fileDialogPanel.openRequested;
	}

	public void setFileAppend(boolean append) {
		fileDialogPanel.appendCheckBox.setSelected(append);
	}

	/**
	 * Puts the name in the first file row and raises both open flags. The file is opened later,
	 * when checkFlags calls applyPendingOpen.
	 */
	public void openFileByName(String name) {
		fileDialogPanel.resetRows();
		fileDialogPanel.rows[0].setFileName(name);
		fileDialogPanel.openPending = true;
		fileDialogPanel.openRequested = true;
	}

	/**
	 * Builds a printer for the image, plot and session, then writes a summary of the open file,
	 * its centers, Qr, wavelength and detector geometry, plus the analysis date and time. It then
	 * either uses the given notes or shows a dialog for editing the title and text, and finally
	 * shows the system print dialog.
	 */
	public void printThePage(String summaryNotes, int qualityMode) {
		PlotPrinter printer = new PlotPrinter();
		printer.colorImage = imagePanel;
		printer.plot = plotImagePanel;
		printer.plotAxes = sqData;
		printer.notes = getTitle();
		printer.parentFrame = this;
		printer.logMessage("Printing");
		// The Cancel button and the close listener get the printer, and the check after the dialog
		// treats a true hasOverflow as a cancel, so it has to start false here.
		printer.hasOverflow = false;

		java.util.Date date = Calendar.getInstance().getTime();

		// summary of the open file and its calibration
		String summary;
		WaxsSession session = printer.plotAxes;
		// With no data ready the summary reads No file open. If the session is ready but the
		// exporter's data is not, the summary is empty.
		if (!session.isDataReady()) {
			summary = "No file open";
		} else {
			DataExporter exporter = session.createInfoWriter();
			if (!exporter.sqData.isDataReady()) {
				summary = "";
			} else {
				NumberFormatter fmt = new NumberFormatter(5);
				String nl = "\n";
				String info = exporter.settings.fileInfo(exporter.sqData, false);
				Point2D dataCenter = exporter.sqData.settings.getDataCenter();
				Point2D beamCenter = exporter.sqData.settings.getBeamCenter();
				info = info.concat("Data center = (" + fmt.format(dataCenter.getX()) + "," + fmt.format(dataCenter.getY()) + ")" + nl);
				info = info.concat("Beam center = (" + fmt.format(beamCenter.getX()) + "," + fmt.format(beamCenter.getY()) + ")" + nl);
				info = info.concat("Qr = " + fmt.format(exporter.sqData.getQRange()) + "     Lambda = " + fmt.format(exporter.sqData.getLambda()) + nl);
				String azimuthLabel = " Azimuth = ";
				// Outside WAXS mode, detector tilt and azimuth are printed on one line. In WAXS
				// mode, detector 2theta and azimuth are printed on two lines.
				if (!exporter.sqData.isWaxsMode()) {
					info = info.concat("Detector tilt = " + fmt.format(exporter.sqData.settings.getDetectorTilt()) + "     " + azimuthLabel
							+ fmt.format(exporter.sqData.settings.getDetectorAzimuth()) + nl);
				} else {
					info = info.concat("Detector 2theta = " + fmt.format(exporter.sqData.getDetectorTwoTheta()) + nl
							+ azimuthLabel + fmt.format(exporter.sqData.getDetectorAzimuth()) + nl);
				}
				summary = new String(info);
			}
		}
		String text = "\n" + summary;
		text += "\nData Analyzed " + DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date);

		// With notes given, no dialog is shown: the window title becomes the printed title, the
		// notes go before the summary, and qualityMode is applied. qualityMode is not used when
		// notes is null.
		if (summaryNotes != null) {// notes passed in, no dialog
			printer.title = printer.notes;
			printer.text = summaryNotes + text;
			PrintOptionBase.applyOptions(qualityMode);
		} else {
			printer.text = text;

			// prompt user for title and summary
			GridDialog dialog = new GridDialog(new java.awt.Frame(), "Set Up Printing", true);
			dialog.setFill(2);
			dialog.setLocation(50, 50);
			dialog.setInsets(GridDialog.defaultInsets);
			dialog.addComponentAtWithWidth(new StyledLabel("Modify Title If Desired", "This title will appear at the top of the page"), 0, 0, 2);
			WrappedTextArea titleEditBox = new WrappedTextArea(printer.notes, 280, 20, FontSet.boldFontMedium);
			dialog.addComponentAtWithWidth(titleEditBox, 0, 1, 3);
			dialog.addComponentAtWithWidth(new StyledLabel("Modify Or Add Text If Desired", "This text will appear on the summary page"), 0, 2, 2);
			WrappedTextArea noteEditBox = new WrappedTextArea(printer.text, 280, 370, FontSet.plainFontMedium);
			dialog.addComponentAtWithWidth(noteEditBox, 0, 3, 4);
			dialog.addComponentAtWithWidth(PrintOptionBase.createOptionsPanel(), 0, 4, 2);
			TooltipButton doneButton = new TooltipButton("Done", "Click here when finished modifying text");
			dialog.addComponentAtWithWidth(doneButton, 2, 4, 1);
			doneButton.addActionListener(new TitleActionListener(printer, noteEditBox, titleEditBox, dialog));
			TooltipButton cancelButton = new TooltipButton("Cancel", "Cancel printing");
			dialog.addComponentAt(cancelButton, 3, 4);
			cancelButton.addActionListener(new CloseDialogListener3(printer, dialog));
			dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new CloseWindowListener(printer, dialog));
			dialog.addSpaceAtBottom();
			dialog.setSize(new Dimension(380, 520));
			dialog.setVisible(true);
		}
		// A cancel recorded in hasOverflow stops here, before any print job is made.
		if (printer.hasOverflow) {
			printer.logError("Print canceled");
			return;
		}

		// perform actual printing
		PrinterJob printJob = PrinterJob.getPrinterJob();
		// The page format is kept in a static field. The first print takes the job's default page,
		// and later prints reuse the stored format.
		if (PlotPrinter.pageFormat == null) {
			PlotPrinter.pageFormat = printJob.defaultPage();
		} else {
			printJob.defaultPage(PlotPrinter.pageFormat);
		}

		printJob.setPrintable(printer, PlotPrinter.pageFormat);
		// A PRINT command with the options text, in upper case, goes to the batch log only after
		// print returns normally. Any exception from print is logged as a print error.
		if (printJob.printDialog()) {
			try {
				printJob.print();

				String opt = (new PrintOptionBase()).getOptionsText();
				printer.logMessage("Printed" + opt);
				String s = new String("PRINT " + opt).toUpperCase();
				printer.parentFrame.writeToBatch(s);
			} catch (Exception ex) {
				printer.logError("Print error");
			}
		} else {
			printer.logError("Printing Aborted");
		}
	}

	/**
	 * Each command is written as > plus the command plus CR LF; for example, PRINT becomes >PRINT
	 * and a line break. Nothing is written while no log is open or while suspendWritingToBatch has
	 * set closing. A write failure marks the log closed, reports it and closes the log.
	 */
	public void writeToBatch(String cmd) {
		if (batchWriter != null) {
			if (batchWriter.logOpen && !batchWriter.closing) {
				try {
					batchWriter.logStream.write((">" + cmd + "\r\n").getBytes());
				} catch (IOException e) {
					batchWriter.logOpen = false;
					batchWriter.showRedLogSlowly("Error writing data to log");
					batchWriter.closeLog();
				}
			}
		}
	}

	public void suspendWritingToBatch() {
		if (batchWriter != null) {
			batchWriter.closing = true;
		}
	}

	public void resumeWritingToBatch() {
		if (batchWriter != null) {
			batchWriter.closing = false;
		}
	}

	protected final boolean confirmSaveSettings(String actionToSave) {
		String s = actionToSave + ": " + "Save Current Settings First?";
		// n starts at 1, which is JOptionPane.NO_OPTION. If the dialog throws a
		// NullPointerException or HeadlessException, the answer counts as No and the action goes
		// on.
		int n = 1;
		try {
			n =
				JOptionPane.showConfirmDialog(
						null,
						s,
						s,
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						new javax.swing.ImageIcon(getClass().getResource("/resources/images/orange64.jpg")));
		} catch (NullPointerException x) {
		} catch (java.awt.HeadlessException y) {
		}

		// Yes saves the preferences and window positions. Only Cancel returns false; closing the
		// dialog gives CLOSED_OPTION, which falls to default and returns true.
		switch (n) {
		case JOptionPane.YES_OPTION:
			RegistrationDialog regDialog = new RegistrationDialog();
			RegistrationDialog.savePreferences(this);
			regDialog.saveWindowPositions();
			return true;

		case JOptionPane.NO_OPTION:
			return true;

		case JOptionPane.CANCEL_OPTION:
			return false;

		default:

			return true;
		}
	}

	//
	// Show a log message in the message bar
	//
	public void showLog(String message) {
		messageBar.append2(message);

	}

	// Show an error message in the message bar
	//
	public void showRedLog(String message) {
		messageBar.appendError(message);

	}



	/**
	 * The main window title becomes the bare file name that DataExporter.fileName takes from path.
	 */
	public void finishOpeningFile(String path, String formatDescription) {
		getImagePanel().refreshView();
		examinePanel.resetConstraints();

		String fileName = DataExporter.fileName(path);
		mainFrame2.setTitle(fileName);
		messageBar.append2("Successfully opened " + fileName + " in " + formatDescription + " format");

	}

	public void updateMostRecentFileName(String path) {
		windowMenuManager.moveToFront(path);
	}

	/**
	 * Returns exactly five entries, with - for any slot whose item has null text, or null while
	 * the menus are not built.
	 */
	public String[] getRecentFileNameArray() {
		if (windowMenuManager == null) {
			return null;
		}

		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		if (mainMenuBar == null) {
			return null;
		}
		String[] out = new String[5];
		for (int c = 0; c < 5; c++) {
			LabeledMenuItem mi = mainMenuBar.recentFiles[c];
			String S = mi.text;
			if (S == null) {
				out[c] = new String("-");
			}
			else {
				out[c] = S;
			}
		}
		return out;

	}

	/**
	 * Replaces all five slot items with new items labelled - in the open-recent menu.
	 */
	public void clearRecentFileNameArray() {
		if (windowMenuManager == null) {
			return;
		}
		DataFrameMenuBar mainMenuBar = MenuRegistry.getMainMenu();
		if (mainMenuBar == null) {
			return;
		}
		for (int c = 0; c < 5; c++) {
			mainMenuBar.recentFiles[c] = new LabeledMenuItem("-", mainMenuBar.openRecentMenu);
		}
	}

	public void changeRecentFileName(String newName, int num) {
		if (windowMenuManager == null)
			return;
		windowMenuManager.selectItem(newName, num);
	}

	/**
	 * Does nothing before construction finishes, after cleanup, or while the window is not
	 * showing. Work then runs in a fixed order: exit, batch replay, fit restore, multi-file
	 * processing, data import and ASCII export, then each panel's pending work, and finally idle
	 * counting.
	 */
	public void checkFlags() {
		if (!ready) {
			return;
		}
		if (cleanedUp)
			return;
		if (!isShowing()) {
			return;
		}

		// Any pending job counts as activity and resets the application's idle count.
		if (exitRequested || batchReadPending || processPending || restoreFitPending || importDataFlag || saveAsAsciiFlag) {
			app.resetIdle();
		}
		// Cleans up first, then has the application drop instance n on the event thread and waits
		// for that. If every slot in application.frames is null afterwards, the program exits with
		// status 0; otherwise this pass ends here.
		if (exitRequested) {
			cleanup();
			final dataSqueeze application = app;
			final int n = instanceIndex;

			Runnable r = new Runnable() {
				public void run() {
					application.quitApp2(n);
				}
			};

			try {
				SwingUtilities.invokeAndWait(r);
			} catch (InterruptedException ignored) {
			} catch (java.lang.reflect.InvocationTargetException ignored) {
			}
			System.gc();
			boolean exiting = true;
			for (int i = 0; i < application.frames.length; i++) {
				if (application.frames[i] != null)
					exiting = false;
			}
			if (exiting) {
				System.exit(0);
			}
			return;
		}

		if (batchReadPending) {
			// Any open batch log is closed before the input file is replayed.
			if (batchWriter != null) {
				batchWriter.closeLog();
			}
			// text holds the BATCH: prefix while the reader runs and is emptied before the done
			// message is appended.
			messageBar.text = "BATCH: ";
			batchReader.executeFromInput(false);
			messageBar.text = "";
			messageBar.append2("Done Batch Processing");
			batchReadPending = false;
		}

		if (restoreFitPending) {
			if (batchWriter != null) {
				batchWriter.closeLog();
			}
			messageBar.text = "RESTORE FIT: ";
			// The same reader is run with true for the fit-restore replay.
			batchReader.executeFromInput(true);
			messageBar.text = "";
			messageBar.append2("Done Fit Restore");
			restoreFitPending = false;
		}

		if (processPending) {
			messageBar.text = "PROCESS: ";
			ensureBatchProcessor();
			batchProcessor.runProcessing();
			messageBar.text = "";
			messageBar.append2("Finishing Multiple File Processing");
			processPending = false;
			// Panels are reset after processing, between the finishing message and the done
			// message.
			sqReset();
			messageBar.append2("Done Multiple File Processing");
		}

		if (importDataFlag) {
			plotPanel.loadFromFile(sqFile);
			importDataFlag = false;
		}
		if (saveAsAsciiFlag) {
			// Exports using the session's last command and log, with the image progress bar passed
			// along, and logs the message it returns.
			messageBar.append2(sqData.exportInfo(sqData.lastCommand, sqData.lastLog, imageProgressBar));
			saveAsAsciiFlag = false;
		}


		if (fileDialogPanel != null) {
			fileDialogPanel.applyPendingOpen();
		}
		if (appearancePanel != null) {
			appearancePanel.applyPendingChanges();
		}
		if (manipulatePanel != null) {
			manipulatePanel.refreshAll();
		}
		if (calibPanel != null) {
			calibPanel.checkFlags();
		}
		if (dataBinner != null) {
			dataBinner.initCloseKey();
		}
		if (fitPanel != null) {
			fitPanel.processPendingRequests();
		}
		if (plotPanel != null) {
			plotPanel.checkFlags();
		}
		if (movieController != null) {
			movieController.initCloseKey();
		}
		if (imagePanel != null) {
			imagePanel.updateFlags();
		}
		if (maskEditor != null) {
			maskEditor.update();
		}

		// While any frame has focus the counter stays at 0. Otherwise each armed pass adds one,
		// and on the tenth unfocused pass focus is cleared, the application is set to medium idle
		// and the timer is disarmed. It stays disarmed until notifyTabIndex, notifyFrameSelected
		// or a focused pass re-arms it.
		if (WindowFocusManager.isAnyFrameFocused()) {
			idleTimerArmed = true;
			idleCounter = 0;
		} else {
			if (idleTimerArmed) {
				idleCounter++;
				if (idleCounter >= 10) {
					initCloseKey();
					dataSqueeze.setIdleMedium();
					idleTimerArmed = false;
				}
			}

		}
	}

	public void setRestoreSelected(boolean bln) {
		this.fileDialogPanel.selectSource(bln);
	}

	/**
	 * Resets all panels, then refreshes the menus; notifyParent, importMask and multi-file
	 * processing go through here.
	 */
	public void sqReset() {
		resetPanes();
		updateWindowMenus();
	}

	/**
	 * Skipped after cleanup, because the panel fields are null by then.
	 */
	public void resetPanes() {
		if (cleanedUp) {
			return;
		}
		appearancePanel.resetPanel();
		manipulatePanel.enableControls();
		plotPanel.resetPanel();
		calibPanel.sqReset();
		examinePanel.resetConstraints();
		imagePanel.resetPanel();
		fitPanel.resetPanel();


	}

	private ChangeListener tabChangeListener;



	// Interface called by the other frames to tell the main frame that something
	// has changed in one of those that can affect the other frames
	//
	public void notifyParent() {
		if (cleanedUp)
			return;
		sqReset();
	}

	public ImagePanel getImagePanel() {
		return imagePanel;
	}

	public DiffractionPanel getBlownUpImage() {
		return blownUpImage;
	}

	public ExaminePanel getExaminePanel() {
		return examinePanel;
	}

	public FalseColorPanel getAppearancePanel() {
		return appearancePanel;
	}

	// Return reference to class that contains data for calculating R from R*
	//
	public ViewportTransform getConversionCalculator() {
		return getImagePanel().getViewportTransform();
	}

	public GridPanel2 getGridPanel() {
		return appearancePanel.contrastPanel;
	}

	public FileDialogPanel getFileDiag() {
		return fileDialogPanel;
	}

	public PlotPanel2 getPlotImagePanel() {
		return plotImagePanel;
	}
	public SqCalib getCalibPanel() {
		return calibPanel;
	}

	public CloseKeyFrame getPlotImageFrame() {
		return plotImageFrame;
	}

	public CloseKeyFrame getImageFrame() {
		return imageFrame;
	}

	public WaxsSession getSqData() {
		return sqData;
	}



	public FitPanel getFitPanel() {
		return fitPanel;
	}



	public StatisticsDialog getDataBinner() {
		return dataBinner;
	}

	public MovieControl getMovieController() {
		return movieController;
	}

	public PlotPanel getPlotPanel() {
		return plotPanel;
	}

	public ProgressBar getImageProgressBar() {
		return imageProgressBar;
	}

	public FileDialogHelper getSqFile() {
		return sqFile;
	}


	public void setPlotImageVisible(boolean v) {
		plotImageFrame.setVisible(v);
	}

	public void setImageVisible(boolean v) {
		// Acts only while imagePanel.isPanelVisible() is true; then the panel and its frame both
		// get visibility v.
		if (imagePanel.isPanelVisible()) {
			imagePanel.setVisible(v);
			imageFrame.setVisible(v);
		}
	}

	/**
	 * Showing a panel also selects its tab: 0 File, 1 Image, 3 Calibrate, 4 Plot, 5 Fit, 6
	 * Examine. Hiding one leaves the selected tab as it is.
	 */
	public void setFileDialogVisible(boolean v) {
		getFileDiag().setVisible(v);
		if (v) {
			setTabTo(0);
		}
	}


	public void setAppearanceVisible(boolean v) {
		if (v) {
			setTabTo(1);
		}
		appearancePanel.setVisible(v);
	}

	public void setCalibrationVisible(boolean v) {

		if (v) {
			setTabTo(3);
		}
		calibPanel.setVisible(v);
	}

	public void setPlotPanelVisible(boolean v) {

		if (v) {
			setTabTo(4);
		}
		plotPanel.setVisible(v);
	}

	public void setFitPanelVisible(boolean v) {
		if (v) {
			setTabTo(5);
		}
		fitPanel.setVisible(v);
	}

	public void setExaminePanelVisible(boolean v) {
		if (v) {
			setTabTo(6);
		}
		examinePanel.setVisible(v);
	}



	/**
	 * Resets both the settings and their backup, sets the format name to Unknown and sets
	 * syncSettings. It then resets the image, the plot, the home directories of both file
	 * choosers, the recent files, the plot data and the color scale. The null checks let it run on
	 * a frame that is partly built.
	 */
	public void setDefaults() {
		if (sqData != null) {
			sqData.settings.reset();
			sqData.settingsBackup.reset();
			sqData.setFormatName("Unknown");
			sqData.syncSettings = true;
		}
		if (imagePanel != null) {
			imagePanel.resetDefaults();
		}
		if (plotImagePanel != null) {
			plotImagePanel.resetPlot();
		}
		if (sqFile != null) {
			FileDialogHelper.setHomeDirectory(FileDialogHelper.openChooser);
			FileDialogHelper.setHomeDirectory(FileDialogHelper.saveChooser);
		}

		clearRecentFileNameArray();

		if (plotPanel != null) {
			plotPanel.clearData();
		}

		if (appearancePanel != null) {
			appearancePanel.resetColorScale();
		}
	}

	public void resetTimer() {
		app.resetIdle();
	}

	/**
	 * Idle state counted by checkFlags: armed by focus notifications and disarmed after ten
	 * unfocused passes.
	 */
	private boolean idleTimerArmed = true;
	private int idleCounter = 0;

	/**
	 * Set once by cleanup. checkFlags, resetPanes and notifyParent test it because the fields they
	 * use are null afterwards.
	 */
	private boolean cleanedUp = false;

	/**
	 * Runs at most once. The tab listener is removed first so no tab change reaches panels being
	 * torn down. Each part then releases its resources, the window is hidden, the fields are set
	 * to null and the frame is disposed.
	 */
	public void cleanup() {
		if (cleanedUp) {
			return;
		}
		cleanedUp = true;

		if ((tabChangeListener != null) && (tabPane != null)) {
			tabPane.removeChangeListener(tabChangeListener);
		}


		if (sqData != null) {
			sqData.dispose();
		}
		if (imageMouseHandler != null) {
			// A disabled handler is enabled again, detached from the image panel's mouse motion
			// events and cleared of its formats and cursor point. An enabled handler is left as it
			// is.
			if (!imageMouseHandler.enabled) {
				imageMouseHandler.enabled = true;
				imageMouseHandler.frame.getImagePanel().removeMouseMotionListener(imageMouseHandler);
				imageMouseHandler.coordFormat = null;
				imageMouseHandler.angleFormat = null;
				imageMouseHandler.cursorPoint = null;
			}
		}

		if (sqFile != null) {
			sqFile.release();
		}

		if (imagePanel != null) {
			imagePanel.releaseResources();
		}

		if (plotImagePanel != null) {
			plotImagePanel.cleanup();
		}

		plotImageFrame.setVisible(false);

		if (fileDialogPanel != null) {
			fileDialogPanel.cleanup();
		}
		if (appearancePanel != null) {
			appearancePanel.cleanup();
		}
		if (manipulatePanel != null) {
			manipulatePanel.cleanup();
		}

		if (plotPanel != null) {
			plotPanel.cleanup();
		}

		if (calibPanel != null) {
			calibPanel.cleanup();
		}

		if (examinePanel != null) {
			examinePanel.cleanup();
		}

		if (dataBinner != null) {
			dataBinner.shutdown();
		}

		if (movieController != null) {
			movieController.shutdown();
		}


		if (batchReader != null) {
			batchReader.cleanup();
		}

		if (batchWriter != null) {
			batchWriter.cleanup();
		}

		if (batchProcessor != null) {
			batchProcessor.cleanup();
		}

		if (ftImagePanel != null) {
			ftImagePanel.releaseResources();
		}

		if (calculatorPanel != null) {
			calculatorPanel.cleanup();
		}

		setVisible(false);

		imageMouseHandler = null;
		sqData = null;
		sqFile = null;
		imagePanel = null;
		plotImagePanel = null;
		plotImageFrame = null;

		fileDialogPanel = null;
		appearancePanel = null;
		manipulatePanel = null;

		plotPanel = null;
		calibPanel = null;
		examinePanel = null;
		dataBinner = null;
		movieController = null;


		batchReader = null;
		batchWriter = null;
		batchProcessor = null;
		ftImagePanel = null;
		calculatorPanel = null;

		dispose();
	}



	/**
	 * The cleanedUp guard in cleanup means a frame already torn down by checkFlags is not torn
	 * down a second time here.
	 */
	@Override
	protected void finalize() {
		cleanup();
	}


}

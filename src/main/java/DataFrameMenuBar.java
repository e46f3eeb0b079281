import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/** <p>DataFrameMenuBar builds and manages the menu bar for a dataFrame.</p>
 *
 * @see dataFrame */
public final class DataFrameMenuBar {
/** The dataframe containing this dataset. */    
    dataFrame frame;
/** Windows menu appearing on the top level window */
    JMenu windowsMenu;
/** Contains the main menu bar of the object.  */
    JMenuBar menuBar = new JMenuBar();
/** Submenu listing the recently opened files. */
	JMenu openRecentMenu;
/** Recently opened files, available for easy access */
	LabeledMenuItem[] recentFiles;
	protected FormatMap fileFormats;
/** Menu items that will be disabled if file is not loaded successfully. */
	private LinkedList sqDataItems;
/** Saving file items that will be disabled if no image created by plotter.  */
	private LinkedList plotItems;
	LinkedList allItems;
/** Save 3D image item, enabled when the frame allows saving 3D data. */
	private ShortcutMenuItem save3DItem;
/** Save movie item, enabled when the movie has frames. */
	private ShortcutMenuItem saveMovieItem;
/** Copying fit parameters item, which will be disabled if no fitting
 *  performed by plotter. */
	private ShortcutMenuItem fitItem;
/** Saving fit parameters item, which will be disabled if no fitting performed
 *  by plotter. */
	private ShortcutMenuItem saveFitItem;
/** Copy Fourier transform displayed item, which will be disabled if there is
 *  no ft image available. */
	private ShortcutMenuItem fourierItem;
/** Save diffraction lines.  Disabled if the plot has no lines. */
	private ShortcutMenuItem diffractionItem;

/** <p>This constructor is used if no list of recently accessed files is
 *  supplied; the list is then read from the registration data.  Most of the
 *  menus in the menu bar are constructed by calling private methods in this
 *  object.</p>
 *
 * @param container the dataFrame that serves as the source of data and events
 * @param menu menu item containing current window names
 */    
	public DataFrameMenuBar(dataFrame container, JMenu menu) {
		frame = container;
		// The windows menu must exist before buildMenus, because buildMenus adds it to the bar
		// last.
		updateWindowsMenu(menu);
		buildMenus(null);
	}

/** <p>This constructor is used if a list of recently accessed files is
 *  supplied.  Most of the menus in the menu bar are constructed by calling
 *  private methods in this object.</p>
 *
 * @param container the dataFrame that serves as the source of data and events
 * @param menu menu item containing current window names
 * @param files recently accessed files
 */    
	public DataFrameMenuBar(dataFrame container, JMenu menu, LabeledMenuItem[] files) {
		frame = container;
		updateWindowsMenu(menu);
		buildMenus(files);
	}

/* Rebuilds the windows menu from the items of the given menu */
	public final void updateWindowsMenu(JMenu top) {
		if (windowsMenu == null) {
			windowsMenu = new JMenu("Windows");
		}
		try {
			// Items are removed from the end backwards so that removing one does not shift the
			// indices still to be visited.
			for (int iter = windowsMenu.getItemCount()-1; iter >= 0; iter--) {
				windowsMenu.remove(iter);
			}
			// Now copy settings from top menu
			JMenuItem targetItem;
			String windowName;
			for (int iter = 0; iter < top.getItemCount(); iter++) {
				targetItem = top.getItem(iter);
				ActionListener[] action =
					targetItem.getActionListeners();
				// Only items with a listener are copied, and each copy gets just the first
				// listener.
				if (action.length > 0) {
					windowName = targetItem.getText();
					boolean selected = targetItem.isSelected();
					MenuCheckItem newItem = new MenuCheckItem(
							windowName, windowsMenu);
					newItem.addActionListener(action[0]);
					newItem.setSelected(selected);
				}
			}
		} catch (ArrayIndexOutOfBoundsException exc) {
			// ignored
		}
		// Rebuilding the menu also refreshes the enabled states.
		updateMenuStates();
	}
	
/** Index of the most recently selected window. */
	static int selectedWindow = 0;

/** Selects the indicated window. */
	public final void selectWindow(int choice) {
		if (windowsMenu == null) {
			return;
		}
		try {
			// An index past the last item leaves the selection unchanged; a negative index reaches
			// getItem.
			if (choice >= windowsMenu.getItemCount()) {
				return;
			}
				// All items are cleared first, so at most one window stays checked.
				for (int iter = 0; iter < windowsMenu.getItemCount(); iter++)
					windowsMenu.getItem(iter).setSelected(false);
				windowsMenu.getItem(choice).setSelected(true);
			// Static, so the last choice is shared by every menu bar.
			selectedWindow = choice;
		} catch (ArrayIndexOutOfBoundsException exc) {
			// ignored
		}
	}

/** Builds all of the menus on the menu bar. */
	private void buildMenus(LabeledMenuItem[] recentFiles) {
		// Both lists must exist before buildFileMenu, which adds its items to them.
		sqDataItems = new LinkedList();
		plotItems = new LinkedList();
		buildFileMenu(recentFiles);
		DataFrameMenuBar menu = this;
		    String copyString = "Copy ";
	    // Edit menu: copy commands
	    JMenu editMenu = new JMenu("Edit");
	    // Several copy items and About are left out on Mac.
	    if (!menu.frame.isMac()) {
		    ShortcutMenuItem choice = new ShortcutMenuItem(copyString
		    		+ "False Color Image", editMenu);
		    menu.sqDataItems.add(choice);
		    choice.addActionListener(new SaveImageListener(menu));
	    }
	    if (!menu.frame.isMac()) {
		    ShortcutMenuItem choice = new ShortcutMenuItem(copyString
		    		+ "Plot Image", editMenu);
		    menu.plotItems.add(choice);
		    choice.addActionListener(new SavePlotImageListener(menu));
	    }
	    menu.fitItem = new ShortcutMenuItem(copyString + "Fit Parameters",
	    		editMenu);
	    menu.plotItems.add(menu.fitItem);
	    menu.fitItem.addActionListener(new CopyFitParamsListener(menu));
	    if (!menu.frame.isMac()) {
		    menu.fourierItem = new ShortcutMenuItem(copyString
			    		+ "Fourier Transform Image", editMenu);
		    menu.sqDataItems.add(menu.fourierItem);
		    menu.fourierItem.addActionListener(new PasteToClipboardListener(menu));
	    }
	    menu.menuBar.add(editMenu);
		DataFrameMenuBar menu2 = this;
		JMenu batchMenu = new JMenu("Batch");
			String batchTx = " Logging Commands";
	    	// Enable and Disable share the L key and differ only in the third argument.
	    	ShortcutMenuItem choice = new ShortcutMenuItem("Enable" +
	    			batchTx, KeyEvent.VK_L, 0, batchMenu);
			choice.addActionListener(new StartBatchWriterListener(menu2));
			choice = new ShortcutMenuItem("Disable" + batchTx, 
					KeyEvent.VK_L, 1, batchMenu);
			choice.addActionListener(new StartBatchWriterAltListener(menu2));
			choice = new ShortcutMenuItem("Batch (Read from Command File)",
					KeyEvent.VK_B, 0, batchMenu);
			choice.addActionListener(new StartBatchReaderListener(menu2));
			choice = new ShortcutMenuItem("Process Multiple Files", batchMenu);
			menu2.sqDataItems.add(choice);
			choice.addActionListener(new SetUpBatchProcessListener(menu2));
		menu2.menuBar.add(batchMenu);
	    // View menu
		buildViewMenu();
		DataFrameMenuBar menu3 = this;
		JMenu maskMenu = new JMenu("Mask");
		String maskStr = "Masks";
		menu3.maskItem = new ShortcutMenuItem(menu3.showMasksText, 
				maskMenu);
		// The panel starts in step with masksVisible, which is false, matching the "Show Masks"
		// label.
		menu3.frame.getImagePanel().setMasksVisible(menu3.masksVisible);
		menu3.sqDataItems.add(menu3.maskItem);
		menu3.maskItem.addActionListener(new ToggleShowingListener(menu3));
		// choice is reused from here on for each new item.
		choice = new ShortcutMenuItem("Edit " + maskStr, maskMenu);
		menu3.sqDataItems.add(choice);
		choice.addActionListener(new EditMaskListener(menu3));
		    choice = new ShortcutMenuItem("Save " + maskStr, maskMenu);
		    menu3.sqDataItems.add(choice);
		    choice.addActionListener(new SaveMaskListener(menu3));
		    choice = new ShortcutMenuItem("Import " + maskStr, maskMenu);
		    menu3.sqDataItems.add(choice);
		    choice.addActionListener(new ImportMaskListener(menu3));
		menu3.menuBar.add(maskMenu);
		DataFrameMenuBar menu4 = this;
		JMenu tools = new JMenu("Tools");
			choice = new ShortcutMenuItem("Q-S-D-Theta Calc", tools);
			menu4.sqDataItems.add(choice);
			choice.addActionListener(new ShowCalculatorListener(menu4));
		menu4.menuBar.add(tools);
		DataFrameMenuBar menu5 = this;
		JMenu help = new JMenu("Help");
			menu5.addHelpItem("Help:  General Information",
					"ds_help.html", help);
			menu5.addHelpItem("Help: Creating and Using Batch Files",
					"ds_batch.html", help);
			menu5.addHelpItem("Help: Least Squares Fits",
					"ds_fit.html", help);
			menu5.addHelpItem("Tutorial:  Sample Session",
					"ds_sample.html", help);
			menu5.addHelpItem("FAQ:  Frequently Asked Questions",
					"ds_faq.html", help);
			menu5.addHelpItem("Version History",
					"ds_version.html", help);
			if (!menu5.frame.isMac()) {
		    	choice = 
		    		new ShortcutMenuItem("About", help);
		    	choice.addActionListener(new ShowWindowListener(menu5));
			}
		        choice = new ShortcutMenuItem(
		        		"Check For Updates", help);
		        choice.addActionListener(new CheckUpdatesListener(menu5));
		menu5.menuBar.add(help);
		// The windows menu always goes last on the bar.
		menuBar.add(windowsMenu);
	    // The first run brings every tracked item into line with the loaded state.
	    updateMenuStates();
	}

/** Updates the enabled state of the menu items from the currently loaded
 *  data, plot, movie and fit. */
	public final void updateMenuStates() { // Enable features
		WaxsSession curData = frame.getSqData();
		if (curData != null) {
			boolean enabled = curData.fileLoaded;
			DataFrameMenuBar menu = this;
			// Items are only touched when the loaded state changes from the last one applied; the
			// cache starts at true, so items stay enabled until a false state is first seen.
			if ((enabled != menu.sqDataEnabled) && 
					(menu.sqDataItems != null)) {
				Iterator run = menu.sqDataItems.iterator();
				menu.sqDataEnabled = enabled;
				while (run.hasNext()) {
					((JMenuItem)run.next()).setEnabled(enabled);
				}
			}
		}
		boolean enabled;
		PlotPanel2 plot = frame.getPlotImagePanel();
		// enabled holds the plot's state for the fit and diffraction items below, separate from
		// the list update.
		enabled = (plot != null) && (plot.dataLoaded);
		boolean lineExists = false;
		if (plot != null) {
			boolean loaded2 = plot.dataLoaded;
			DataFrameMenuBar menu4 = this;
			if ((loaded2 != menu4.plotEnabled) && 
					(menu4.plotItems != null)) {
				Iterator run = menu4.plotItems.iterator();
				menu4.plotEnabled = loaded2;
				while (run.hasNext()) {
					((JMenuItem)run.next()).setEnabled(loaded2);
				}
			}
			// Lines exist only when plot data is loaded and the array has at least one entry.
			lineExists = (!plot.dataLoaded) ? (false) : 
				((plot.lines == null) ? (false) :
				((plot.lines.length > 0) ? true : false));
		}
		if (save3DItem != null)
			save3DItem.setEnabled(frame.okToSave3D());
		if (saveMovieItem != null) {
			MovieControl dataMovie = frame.getMovieController();
			// A controller with no movie disables the item; getMovieController is expected to
			// return a non-null controller.
			saveMovieItem.setEnabled(dataMovie.movie == null ? false :
				dataMovie.movie.hasFrames());
			}
		if (frame.getFitPanel() != null) {
			FitPanel fiddler = frame.getFitPanel();
			// Fit items need loaded plot data, a model and at least one finished run.
			boolean enable = enabled && 
					(fiddler.model == null ? false : !fiddler.firstRun);
			if (fitItem != null)
				fitItem.setEnabled(enable);
			if (saveFitItem != null)
				saveFitItem.setEnabled(enable);
		}
		if (fourierItem != null) {
			fourierItem.setEnabled(frame.ftImageExists());
		}
		if (diffractionItem != null) {
			diffractionItem.setEnabled(enabled && lineExists);
		}
	}
	
/** Enabled state last applied to the sqDataItems. */
	private boolean sqDataEnabled = true;
/** Enabled state last applied to the plotItems. */
	private boolean plotEnabled = true;
/** Toggles menu item */
	ShortcutMenuItem maskItem;	
	
	/** Builds the file menu subsection of the main dataframe menu bar, which
	 *  handles most file in and out. */
	private void buildFileMenu(LabeledMenuItem[] recentFileList) {
	    JMenu fileMenu = new JMenu("File");
		    ShortcutMenuItem singleFile = new ShortcutMenuItem(
		    		"Open Single File", KeyEvent.VK_O, 0, 
		    		fileMenu);
		    singleFile.addActionListener(new OpenFileListener2(this));
			// The recent list always has 5 entries; a supplied list shorter than 5 is ignored in
			// favour of the registration data.
			recentFiles = new LabeledMenuItem[5];
			openRecentMenu = new JMenu("Open Recent Files");
			boolean openMenu = true;
			if (recentFileList == null)
				openMenu = false;
			else if (recentFileList.length < 5)
				openMenu = false;
			String[] recentFilesRegister = new String[5];
			if (!openMenu) {
				new RegistrationDialog();
				recentFilesRegister = RegistrationDialog.getRecentFiles();
				if (recentFilesRegister == null)
					recentFilesRegister = new String[5];
				else
					if (recentFilesRegister.length < 5)
						recentFilesRegister = new String[5];
			}
			LabeledMenuItem singleRecent;
			boolean listed;
			for (int fileNumber = 0; fileNumber < 5; fileNumber++) {
				listed = openMenu;
				if (listed) {
					singleRecent = recentFileList[fileNumber];
					// An entry with null text falls back to the registered name for the same slot.
					if (singleRecent.text == null) {
						listed = false;
					}
				}
				if (listed) {
			    	recentFiles[fileNumber] = 
			    		new LabeledMenuItem(recentFileList
			    				[fileNumber].text, openRecentMenu
			    				);
				}
				else {
					if (recentFilesRegister[fileNumber] != null) {
				    	recentFiles[fileNumber] = 
				    		new LabeledMenuItem(recentFilesRegister
				    				[fileNumber], 
				    				openRecentMenu);
					}
					else {
				    	// Empty slots show "-" so the submenu keeps all 5 entries.
				    	recentFiles[fileNumber] = 
				    		new LabeledMenuItem("-", 
				    				openRecentMenu
				    				);
					}
				}
				recentFiles[fileNumber].addActionListener(new OpenFileListener(this));
			}
		fileMenu.add(openRecentMenu);
	    ShortcutMenuItem otherFile = new ShortcutMenuItem("Import 1D Data", KeyEvent.VK_I,
	    		KeyEvent.SHIFT_MASK, fileMenu);
		otherFile.addActionListener(new ImportDataFlagListener(this));		
		fileMenu.addSeparator();	    
	    ShortcutMenuItem save2DXX = new ShortcutMenuItem("Save False Color Image", KeyEvent.VK_S, 0, fileMenu);
        sqDataItems.add(save2DXX);
	    save2DXX.addActionListener(new SaveDataListener(this));
	    save3DItem = new ShortcutMenuItem("Save 3D Image",
	    		fileMenu);
	    // Starts disabled; updateMenuStates enables it only when okToSave3D is true.
	    save3DItem.setEnabled(false);
	    sqDataItems.add(save3DItem);
	    save3DItem.addActionListener(new SaveThreeDListener(this));
	    String append = "2D Data as ";
	    String fileExt = "Ascii File";
	    ShortcutMenuItem saveAscii = new ShortcutMenuItem("Save " + append + 
	    		fileExt, fileMenu);
	    sqDataItems.add(saveAscii);
	    saveAscii.addActionListener(new SaveAsciiListener(this));
	    ShortcutMenuItem saveWithOptions = new ShortcutMenuItem("Save " + append + 
	    		"Tiff File", fileMenu);
	    sqDataItems.add(saveWithOptions);
	    saveWithOptions.addActionListener(new SaveConvertedListener(this));
		ShortcutMenuItem    in2D = new ShortcutMenuItem("Save Plot Image", fileMenu);
	    plotItems.add(in2D);
	    in2D.addActionListener(new SavePlotImageListener2(this));
	    append = "Plot Data ";
	    in2D = new ShortcutMenuItem("Save " + append + "as " + fileExt, KeyEvent.
	    		VK_S, 1, fileMenu);
	    plotItems.add(in2D);
	    in2D.addActionListener(new SavePlotTextListener(this));
	    in2D = new ShortcutMenuItem("Export " + append, fileMenu);
	    plotItems.add(in2D);
	    in2D.addActionListener(new ExportPlotListener(this));

	    diffractionItem = new ShortcutMenuItem("Save Calculated Diffraction Lines", fileMenu);
	    plotItems.add(diffractionItem);
	    diffractionItem.addActionListener(new SaveDiffractionListener(this));
	    
	    // From here fileExt reads " as Ascii File".
	    fileExt = " as " + fileExt;
	    String statsString = "Save Dataset Statistics" + fileExt;
	    in2D = new ShortcutMenuItem(statsString, fileMenu);
	    sqDataItems.add(in2D);
	    in2D.addActionListener(new SaveStatisticsListener(this));
	    statsString = "Save Fitting Parameters" + fileExt;
	    saveFitItem = new ShortcutMenuItem(statsString, fileMenu);
	    plotItems.add(saveFitItem);
	    saveFitItem.addActionListener(new SaveFitListener(this));
	    saveMovieItem = new ShortcutMenuItem("Save Movie", fileMenu); 
	    sqDataItems.add(saveMovieItem);
	    saveMovieItem.addActionListener(new SaveMovieListener(this));
	    // Starts disabled until a movie with frames exists.
	    saveMovieItem.setEnabled(false); 
	    fileMenu.addSeparator();
	    ShortcutMenuItem pageSetup = new ShortcutMenuItem("Page Setup", fileMenu);
	    pageSetup.addActionListener(new PageSetupListener(this));
		ShortcutMenuItem print = new ShortcutMenuItem("Print", KeyEvent.
				VK_P, 0, fileMenu);
        sqDataItems.add(print);
		print.addActionListener(new PrintActionListener(this));
	    fileMenu.addSeparator();
        ShortcutMenuItem settings = new ShortcutMenuItem("Save Current Settings",
                fileMenu);
        settings.addActionListener(new OpenSettingsListener(this));
            ShortcutMenuItem standardSettings = new ShortcutMenuItem(
                "Restore Default Settings (Program Restart Required)",
                fileMenu);
        standardSettings.addActionListener(new QuitWithoutSavingListener(this));
	    if (!frame.isMac()) {
	    	fileMenu.addSeparator();
	    	ShortcutMenuItem close = new ShortcutMenuItem("Exit", KeyEvent.VK_Q, 0, fileMenu);
	    	close.addActionListener(new SaveAndQuitListener(this));
	    }
	    menuBar.add(fileMenu);
	}

	/** Builds the view menu subsection of the main dataframe menu bar:
	 *  file information, format information, statistics, access key and
	 *  zoom items. */
	private void buildViewMenu() {
        JMenu display = new JMenu("View");
            ShortcutMenuItem fileInfo = new ShortcutMenuItem("Information (Current File)", KeyEvent.VK_I, 0, display);
            sqDataItems.add(fileInfo);
            fileInfo.addActionListener(new DataFileInfoListener(this));
            JMenu formatMenu = new JMenu("File Format Information");
            WaxsSession data = frame.getSqData();
            // The TreeMap sorts the format names, so the submenu is alphabetical whatever the
            // source order.
            TreeMap<String,String> formats = new TreeMap<String,String>(data.
                formatClassNames);
            Iterator<String> stores = formats.keySet().iterator();
            JMenuItem[] items = new JMenuItem[formats.size()];
            String tree;
            for (int iter=0; iter<items.length; iter++) {
                tree = stores.next();
                items[iter] = new JMenuItem(tree);
                items[iter].addActionListener(new DataFormatInfoListener(this));
                formatMenu.add(items[iter]);
            }
        display.add(formatMenu);
        	ShortcutMenuItem stat1 = new ShortcutMenuItem("Statistics", KeyEvent.VK_T, 0, 
        			display);
				stat1.addActionListener(new DataBinnerListener(this));
        	ShortcutMenuItem accessKey = new ShortcutMenuItem("Show Access Key", display);
				accessKey.addActionListener(new AccessKeyListener(this)); 
			ShortcutMenuItem unzoom = new ShortcutMenuItem("Zoom Out", 
					KeyEvent.VK_MINUS, 0, display);	
		    unzoom.addActionListener(new PreviousImageListener(this));
			// The zoom-in key is plus, or equals on Mac.
			int equalKey = KeyEvent.VK_PLUS;
			if (frame.isMac())
				equalKey = KeyEvent.VK_EQUALS;
			ShortcutMenuItem zoom = new ShortcutMenuItem("Zoom In", 
					equalKey, 0, display);	
		    zoom.addActionListener(new NextImageListener(this));
		menuBar.add(display);	    
	}

/** Mask and filtering */
	boolean masksVisible = false;
	String showMasksText = "Show Masks",
		hideMasksText = "Hide Masks";

/** Adds a help menu item that shows the given HTML page. */
	private void addHelpItem(String item, String url, JMenu help) {
		ShortcutMenuItem manual = new ShortcutMenuItem(item, help);
		manual.addActionListener(new ShowHtmlListener(this, item, url));
	}
		
    /** Passes a message to the frame's log. */
    public final void showLog(String string) {
		frame.showLog(string);
	}

    /** Logs the result message of an image copied to the clipboard (Edit > Copy ... Image). */
    public final void saveImage(String message) {
		showLog(message);
	}
            
/** True if this object has already been destroyed. */
	private boolean finalized;
	
/** Releases the reference to the frame. */
	@Override
	protected final void finalize() {
		// The flag makes a second call do nothing.
		if (!finalized) {
			finalized = true;
			frame = null;
		}
	}
}

/*
 * Handles startup licensing, the user agreement, new-version reminders and a first-run setup
 * wizard, and keeps the program's settings in a java.util.prefs user node. Most state is static,
 * so every instance shares one preferences node, one license and one set of loaded values. The
 * constructor opens the node and sets useDefaults. loadPreferences then either runs the wizard and
 * saves its answers, or copies stored values into the session, the image panel and the static
 * fields that the getters return. checkAccess shows activation dialogs until accessMode is set,
 * then runs checkVersion. savePreferences writes everything back, and registered windows get their
 * saved positions restored and stored.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
*	Handles the startup dialog, saving and restoring preferences, and checking access rights
*/
public final class RegistrationDialog implements ActionListener  {
	/**
	 * Set by loadPreferences when the stored program version differs from LicenseKey.getVersion();
	 * cleared only through resetVersionChanged.
	 */
	static boolean versionChanged = false;
	/**
	 * Guards the one-time reload of the node and license in the constructor; set after the first
	 * construction even if that reload threw.
	 */
	private static boolean initialized = false;
	static boolean agreementRead = false;
	/**
	 * True means no usable stored settings, so loadPreferences runs the setup wizard instead of
	 * reading values.
	 */
	static boolean useDefaults = false;
	/**
	 * -1 until checkAccess settles it; checkAccess assigns 2, 3 or 4, and getModeStatus also
	 * recognizes 0 and 1, reporting anything else as paid mode.
	 */
	static int accessMode = -1;
	/**
	 * The key last entered, stored or built as a trial request code; savePreferences stores it
	 * only when non-null.
	 */
	static String accessKey = null;
	/**
	 * Null means no number format has been chosen yet, which is what makes chooseNumberFormat show
	 * its dialog.
	 */
	static Locale locale = null;
	GridDialog agreementDialog;
	GridDialog versionDialog;
	private GridDialog exitDialog;
	private GridDialog activationDialog;
	/**
	 * Replaced on each validation pass in checkAccess with a copy of a freshly validated key.
	 */
	private static LicenseKey license;	//will hold current license key or trial key
	static int markerSize = 0;
	static int markerType = 0;
	static double linewidth = 1.0;
	static String plotFont = null;
	static boolean fitQ = false;
	static String separatorString = null;
	static String exportType = null;
	static String anodeType = null;
	/**
	 * Day count since the epoch, compared against today in checkVersion; 0 means any day qualifies
	 * for the reminder.
	 */
	static long versionCheckTime = 0L;
	static int plotFontSize = 12;
	static int preferredColor = 0;
	static int preferredResolution = -1;
	static int preferredPlotType = 0;
	static boolean plotSummation = false;
	static String custom1;
	static String custom2;
	/**
	 * Slots hold "-" when empty; loadPreferences fills them from the Recent_File0..Recent_File4
	 * keys.
	 */
	static String[] recentFiles = new String[5]; // We save up to five filenames;
	private TooltipButton enterButton;
	private TooltipButton trialButton;
	private TooltipButton quitButton;
	/**
	 * Static so actionPerformed can read the text after the dialog that created it has closed.
	 */
	private static FontSwitchTextField accessField;
	/**
	 * Static, so failed attempts accumulate across calls to checkAccess for the life of the
	 * process.
	 */
	private static int failedTries = 0;
	
	static Preferences preferences;
	GridDialog newVersionDialog;
	/**
	 * Windows whose positions are saved and restored, packed from index 0 with no gaps, because
	 * registerWindow fills only the first free slot; saveWindowPositions relies on this and stops
	 * at the first null.
	 */
	private static DataWindow[] positionedWindows = new DataWindow[25];
	private boolean finalized = false;
	
	/**
	 * Lazily creates the shared preferences node and license. On the first construction only, it
	 * recreates both and decides useDefaults. A stored Access_Key other than "0" marks the
	 * settings as current, and a missing key reads as "0" and leaves useDefaults true. A
	 * SecurityException is ignored, so the flags keep whatever was assigned before it was thrown.
	 */
	public RegistrationDialog() {
		String nodeName = "dataSqueeze";
	
		if (preferences == null) {
			preferences = Preferences.userRoot().node(nodeName); 
		}
		if (license == null) {
			license = new LicenseKey();
		}
	
		if (!initialized) {
			try {
				preferences = Preferences.userRoot().node(nodeName); 
				license = new LicenseKey();
				useDefaults = true;
				if (!preferences.get("Access_Key", "0").equals("0")) {
					useDefaults = false; // The presence of an access key means CURRENT preferences exist)
				}
			} catch (SecurityException e) {
			}
		}
		// Set outside the try, so a failed first attempt is not retried by later instances.
		initialized = true;
	}
	
	/**
	 * Loops until accessMode is non-negative. Each outer pass validates accessKey against a fresh
	 * LicenseKey, and results 3 and 5 map straight to modes 3 and 2. Otherwise the inner loop
	 * shows the activation dialog; after Enter it revalidates the new key, and after Trial it
	 * validates the request code. Continuing the labelled loop with a mode set ends both loops,
	 * and checkVersion always runs at the end.
	 */
	public final void checkAccess(JFrame frame) {
		accessLoop:
		while (accessMode < 0) {	//get valid access
			LicenseKey trialLicense = new LicenseKey();
			// firstResult keeps the verdict on the key as it stood at entry; later it picks the
			// trial30 wording (0) over the "key needed" wording.
			int firstResult = trialLicense.validateKey(accessKey);
			trialLicense.adoptLicenseValue();
			license = trialLicense.copy();
			switch (firstResult) {
				case 3:
					accessMode = 3;
					continue;
				case 5:
					accessMode = 2;
					continue;
				// For result 7 the expiry is cleared on both the template and the working copy, so
				// every later copy taken from trialLicense also carries -1.
				case 7:
					trialLicense.expiryDay = -1L;
					license.expiryDay = -1L;
					break;
				default:
					break;
			}
			int pass = 0;
			while (accessMode < 0) {	//ask for valid info until an access mode is set
				// A key validating as 1 puts the program into trial mode (4) and replaces
				// accessKey with a request code. On pass 0 the switch only breaks, so the dialog
				// is still shown once with the expiry message. After a dialog has been shown, the
				// same result continues the labelled loop and ends the loop.
				switch (license.validateKey(accessKey)) {
					case 1:
						accessMode = 4;
						accessKey = license.buildRequestCode();
						license.adoptLicenseValue();
						if (pass > 0) {
							continue accessLoop;
						}
						break;
					case 3:
						accessMode = 3;
						continue accessLoop;
					case 5:
						accessMode = 2;
						continue accessLoop;
					default:
						break;
				}
				// Starts each attempt from a fresh copy of the entry-time license, so state from
				// the previous validation does not carry over.
				license = trialLicense.copy();
				int result = license.validateKey(accessKey);
				// failedTries is checked before it is incremented, so five dialogs can be shown
				// (counts 0 to 4); the sixth time this point is reached, the exit notice is shown
				// and the process ends.
				if (failedTries >= 5) {
					exitDialog = new GridDialog(frame, "Exiting", true);
					exitDialog.setWeight(1.0, 1.0);
					exitDialog.setInsets(GridDialog.defaultInsets);
					StyledLabel exitMessage = new StyledLabel("Maximum number of tries exceeded.  Goodbye!"
							, "You can always try running the program again.");
					exitDialog.addComponentAtWithWidth(exitMessage, 0, 0, 0);
		 			exitDialog.setWeight(1.0, 0.05);
					TooltipButton okButton = new TooltipButton("OK", "You can always try running the program again.");
					exitDialog.addComponentAtWithWidth(okButton, 0, 1, 1);
					ExitListener exitListener = new ExitListener(this);
					okButton.addActionListener(exitListener);
					exitDialog.setSize(new Dimension(350, 100));
					exitDialog.setLocationRelativeTo(frame);
					exitDialog.setVisible(true);
					// Runs once setVisible returns, so the process ends whether or not OK is
					// pressed.
					System.exit(0);
				}
				failedTries++;
				// Any trip through the key dialog clears agreementRead, so the agreement must be
				// accepted again.
				agreementRead = false;
				String row0Message = "";
				String row1Message = "";
				String registerMessage = "Enter access key*";
				String disclaimer = "*Please confirm that the registration key entered is provided by Scatterview Labs";
				String disclaimer2 = "or our affiliate, Kagi. Use of any other key is illegal.";
				String disclaimer3 = "If you have any doubt, contact us at support@scatterview.example";
				String trial30 = "You may run this trial version for up to 10 days before paying.";
				String trial10Blurb = "Valid key needed to run this program.";
				String invalidMessage = "Invalid key";
				String trial10 = "Your free trial has expired.";
				String trialPrompt = "Enter access key* or ";
				String buttonMessageTrial = " Trial version";
				String final30Message = trialPrompt + "continue" + buttonMessageTrial;
				String final10Message = trialPrompt + "activate" + buttonMessageTrial;
				String blank = " ";
				// Cleared for the invalid (-1, 4, 6) and expired (2) results; when it is 0, the
				// Trial button is created but never added or wired, so only Enter, Quit and
				// Purchase remain.
				int trial365Final = 1;
		
				// Results 3 and 5 leave this block without building a dialog; the next inner pass
				// maps them to a mode through the first switch.
				activation: {
					switch (result) {
						case -1:
						case 4:
						case 6:
							row0Message = invalidMessage;
							row1Message = registerMessage;
							trial365Final = 0;
							break;
						case 0:
							// Example: a key judged 0 both at entry and now offers the trial text
							// with the "continue" prompt; if the entry verdict differed, the user
							// is told a key is needed.
							if (firstResult == 0) {
								row0Message = trial30;
								row1Message = final30Message;
								break;
							}
							row0Message = trial10Blurb;
							row1Message = registerMessage;
							break;
						case 1:
							row0Message = "Your free trial will expire on " + license.getExpiryDate();
							row1Message = final30Message;
							break;
						case 2:
							row0Message = trial10;
							row1Message = registerMessage;
							trial365Final = 0;
							break;
						case 3:
						case 5:
							break activation;
						case 7:
							row0Message = "Your key no longer valid; you may run this trial version for only 10 days.";
							row1Message = final10Message;
							break;
						default:
							break;
					}
			
					activationDialog = new GridDialog(frame, "Activation", true);	
					activationDialog.setWeight(0.0, 0.1);
					activationDialog.setFill(GridBagConstraints.HORIZONTAL);
					activationDialog.setInsets(new Insets(4, 2, 4, 2));
					int row = 0;
			
					// Rows are counted up from 0 so the optional key messages below can be
					// appended without fixed positions; width 0 is passed for the access field,
					// while the text rows use 3 or 4.
					activationDialog.addComponentAtWithWidth(new StyledLabel(blank), 0, row++, 4);
					activationDialog.addComponentAtWithWidth(new StyledLabel(row0Message, ""), 0, row++, 3);
					activationDialog.addComponentAtWithWidth(new StyledLabel(row1Message, "This step is necessary before you can proceed"), 0, row++, 3);
					String tip1 = new String("xxxxxxxx-xxxxxxxx");
					accessField = new FontSwitchTextField("Enter access code here", tip1, FontSet.plainFontMedium, true);
					activationDialog.addComponentAtWithWidth(accessField, 0, row++, 0);
					activationDialog.setFill(GridBagConstraints.NONE);
					enterButton = new TooltipButton("Enter", "Enter access code, then click here");
					enterButton.addActionListener(this);
					activationDialog.addComponentAtWithWidth(enterButton, 0, row, 1);
					trialButton = new TooltipButton("Trial", "Run for limited time");
					if (trial365Final != 0) {
						trialButton.addActionListener(this);
						activationDialog.addComponentAtWithWidth(trialButton, 1, row, 2);
					}
					quitButton = new TooltipButton("Quit", "I don't want to deal with this");
					quitButton.addActionListener(this);
					activationDialog.addComponentAtWithWidth(quitButton, 3, row++, 1);
					TooltipButton purchaseButton = new TooltipButton("Purchase Now", "Open browser to purchase key");
					activationDialog.addComponentAtWithWidth(purchaseButton, 0, row++, 1);
					purchaseButton.addActionListener(new PurchaseExitListener(this));
					activationDialog.setAnchor(GridBagConstraints.WEST);
					activationDialog.addComponentAtWithWidth(new StyledLabel("To obtain a key, go to http://www.scatterview.example/purchase.html", "It's easy!"), 0, row++, 4);
				
					activationDialog.addComponentAtWithWidth(new StyledLabel(blank), 0, row++, 4);
					activationDialog.addComponentAtWithWidth(new StyledLabel(disclaimer), 0, row++, 4);
					activationDialog.addComponentAtWithWidth(new StyledLabel(disclaimer2), 0, row++, 4);
					activationDialog.addComponentAtWithWidth(new StyledLabel(disclaimer3), 0, row++, 4);
					String message;
					// Each of keyMessage, keyDetail and keyWarning gets its own row only when it
					// is non-null.
					if ((message = license.keyMessage) != null) {
						activationDialog.addComponentAtWithWidth(new StyledLabel(message), 0, row++, 4);
					}
					if ((message = license.keyDetail) != null) {
						activationDialog.addComponentAtWithWidth(new StyledLabel(message), 0, row++, 4);
					}
					if ((message = license.keyWarning) != null) {
						activationDialog.addComponentAtWithWidth(new StyledLabel(message), 0, row++, 4);
					}
					activationDialog.addComponentAtWithWidth(new StyledLabel(blank), 0, row, 4);
					activationDialog.setSize(new Dimension(535, 370));
					activationDialog.setLocationRelativeTo(frame);
					activationDialog.setVisible(true);
					// Once setVisible returns, this instance stops listening to the old buttons
					// and the dialog reference is dropped; the next pass builds new ones.
					enterButton.removeActionListener(this);
					trialButton.removeActionListener(this);
					quitButton.removeActionListener(this);
					activationDialog = null;
				}
				pass++;
			}	// end invalid key block
		} // while (accessMode < 0)
	  checkVersion(frame, false);
	} // checkAccess
	
	/**
	 * Enter copies the typed key, resets accessMode to -1 so checkAccess revalidates it, and
	 * closes the dialog. Trial builds a request code and closes the dialog only when that code
	 * validates as 1, otherwise the dialog stays open. Quit ends the process.
	 */
	@Override public final void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == enterButton) {
			accessKey = accessField.getText();
			accessMode = -1;
			activationDialog.removeAll();
			activationDialog.dispose();
		} else if (source == trialButton) {
			accessKey = license.buildRequestCode();
			if (license.validateKey(accessKey) == 1) {			
				activationDialog.removeAll();
				activationDialog.dispose();
			}
		} else if (source == quitButton) {
			System.exit(0);
		}
	}
		
  public static boolean isAgreementRead() {
		return agreementRead;
	}

	/**
	 * Sets agreementRead; the agreement's Agree button passes true, which lets showUserAgreement
	 * go on instead of exiting.
	 */
	static void setExpired(boolean read) {
		agreementRead = read;
	}

	/**
	 * Loads one of three bundled HTML agreements by accessMode (2, 4, or anything else) into a
	 * scrolling pane. A missing resource ends the process with status -1. Agree is wired to
	 * TrialDialogCloseListener; after the dialog closes, the process exits unless agreementRead
	 * has become true.
	 */
	public final void showUserAgreement(JFrame frame) {
		JEditorPane htmlPane = new JEditorPane();
		URL agreementURL = null;
		htmlPane.setEditable(false);
		htmlPane.setVisible(true);
		htmlPane.setLayout(null);

		try {
			String resourceFolder = "/resources/html/";
			switch(accessMode) {
				case 2:
					agreementURL = getClass().getResource(resourceFolder + "pennagree.html");
					break;
				case 4:
					agreementURL = getClass().getResource(resourceFolder + "trialagree.html");
					break;
				default:
					agreementURL = getClass().getResource(resourceFolder + "paidagree.html");
					break;
			}
			htmlPane.setPage(agreementURL);
		} catch (IOException e) {
			System.err.println("An important file was not found, contact support");
			System.exit(-1);
		}
		JScrollPane scroller = new JScrollPane(htmlPane);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scroller.setBounds(0, 0, 500, 430);
	
		agreementDialog = new GridDialog(frame, "User Agreement", true);
		agreementDialog.setFill(GridBagConstraints.BOTH);
		agreementDialog.setWeight(1.0, 1.0);
		agreementDialog.setInsets(GridDialog.defaultInsets);
		agreementDialog.addComponentAtWithWidth(scroller, 0, 0, 0);
 		agreementDialog.setWeight(1.0, 0.05);
		TooltipButton agreeButton = new TooltipButton("Agree", "I agree to be legally bound by these conditions");
		agreementDialog.addComponentAtWithWidth(agreeButton, 0, 1, 1);
		TrialDialogCloseListener l1 = new TrialDialogCloseListener(this);
		agreeButton.addActionListener(l1);
		TooltipButton disagreeButton = new TooltipButton("Disagree", "I do not agree, quit now.");
		agreementDialog.addComponentAtWithWidth(disagreeButton, 1, 1, 1);
		DisposeDialogListener l2 = new DisposeDialogListener(this);
		disagreeButton.addActionListener(l2);
		agreementDialog.setSize(new Dimension(500,500));
		agreementDialog.setLocationRelativeTo(frame);
		agreementDialog.setVisible(true);
		// The listeners are detached once setVisible returns, so the buttons no longer reach this
		// instance.
		agreeButton.removeActionListener(l1);
		disagreeButton.removeActionListener(l2);
		if (!RegistrationDialog.agreementRead) {
			System.exit(0);
		}
	}

 /**
  * Returns three lines for a status display: a mode description, a label, and the access key. Mode
  * 0 replaces the last two with instructions; mode 4 shows the license expiry instead of a mode
  * name.
  */
 public static String[] getModeStatus() {
		String result[] = new String[3];
 		result[0] = "";
		result[1] = "Access key is:";
		result[2] = accessKey;
				
	  String runMessage = "Running in ";
		switch (accessMode) {
			case 0:
				result[0] = runMessage + "Demo Mode, no key set";
				result[1] = "To get your registered access key, go to";
				result[2] = "http://www.scatterview.example";
				break;
			case 1:
				result[0] = runMessage + "free Registered mode";
				break;
			case 2:
				result[0] = runMessage + "free U. Penn mode";
				break;
			case 4:
			  result[0] = "Free trial will expire " + license.getExpiryDate();
				break;
			default:
				result[0] = runMessage + "paid mode";
				break;
		}
		return result;
	}
	
	/**
	 * With monthlyCheck true, always shows a dialog: the upgrade offer when one is available, or a
	 * confirmation that none is. With false, as called at the end of checkAccess, it stays silent
	 * unless an upgrade exists and today's day number is past versionCheckTime; that reminder
	 * includes the extra "Don't Ask Me Again" button.
	 */
	public final void checkVersion(JFrame frame, boolean monthlyCheck) {
		String genericVersionMessage;
		LicenseKey versionTester = new LicenseKey();
		boolean upgradeAvailable = versionTester.isNewerVersionAvailable();
		if (monthlyCheck) {
			if (upgradeAvailable) {
				showNewVersionDialog(frame, versionTester, false);
			} else {
				versionDialog = new GridDialog(frame, "Version Check", true);
				versionDialog.setWeight(1.0, 1.0);
				versionDialog.setInsets(GridDialog.defaultInsets);
				genericVersionMessage = "You are running the most current version of Scatterview.";
				versionDialog.addComponentAtWithWidth(new StyledLabel(genericVersionMessage, genericVersionMessage), 0, 0, 1);
         		TooltipButton okButton = new TooltipButton("OK", "Acknowledged");
				versionDialog.addComponentAtWithWidth(okButton, 0, 1, 1);
         		okButton.addActionListener(new CloseDialogListener2(this));
				versionDialog.addSpaceAtBottom();
				versionDialog.setSize(new Dimension(400, 150));
				versionDialog.setLocationRelativeTo(frame);
				versionDialog.setVisible(true);
			}	
		} else {
			// Integer division by 86,400,000 ms per day gives whole days since the epoch; for
			// example 172,800,000 ms is day 2.
			long today = (Calendar.getInstance().getTime().getTime() / 86400000L);	// days since the epoch
			if (upgradeAvailable && today > versionCheckTime) {
				showNewVersionDialog(frame, versionTester, true); //use reminder button
			} 
		}
	}
	
	/**
	 * Rows 0 to 2 hold the available version, an optional comment that is skipped when null, and
	 * the running version; row 3 holds the buttons. The fourth button is added only when
	 * reminderButton is true.
	 */
	private void showNewVersionDialog(JFrame frame, LicenseKey versionTester, boolean reminderButton) {
		newVersionDialog = new GridDialog(frame, "New Version Available", true);
		newVersionDialog.setWeight(1.0, 1.0);
		newVersionDialog.setInsets(GridDialog.defaultInsets);
		String message = "Scatterview "+LicenseKey.getFullVersion()+" is now available";
		StyledLabel messageLabel = new StyledLabel(message, message);
		newVersionDialog.addComponentAtWithWidth(messageLabel, 0, 0, 0);
        if ((message = LicenseKey.getVersionComment()) != null) {
			messageLabel = new StyledLabel(message, message);
			newVersionDialog.addComponentAtWithWidth(messageLabel, 0, 1, 0);
		}
		message = "You are running Scatterview "+LicenseKey.getVersion();
		messageLabel = new StyledLabel(message, message);
		newVersionDialog.addComponentAtWithWidth(messageLabel, 0, 2, 0);
	
		newVersionDialog.setWeight(1.0, 0.05);
		TooltipButton downloadButton = new TooltipButton("Download", "Open browser to download current version");
		newVersionDialog.addComponentAtWithWidth(downloadButton, 0, 3, 1);
		downloadButton.addActionListener(new DownloadExitListener(this));
		TooltipButton webButton = new TooltipButton("Tell Me More", "Open browser to look at details");
		newVersionDialog.addComponentAtWithWidth(webButton, 1, 3, 1);
		webButton.addActionListener(new OpenWebsiteListener(this));
		TooltipButton remindButton = new TooltipButton("Not Now", "Ask me again later");
		newVersionDialog.addComponentAtWithWidth(remindButton, 2, 3, 1);
		remindButton.addActionListener(new Trial30DaysListener(this));
		TooltipButton dontRemindButton;
		if (reminderButton) {
			dontRemindButton = new TooltipButton("Don't Ask Me Again", "No reminder sooner than one year");
			newVersionDialog.addComponentAtWithWidth(dontRemindButton, 3, 3, 1);
			dontRemindButton.addActionListener(new Trial365DaysListener(this));	//Don't remind for a year
		}
		newVersionDialog.addSpaceAtBottom();	
		newVersionDialog.setSize(ParameterDialog.DIALOG_SIZE);
		newVersionDialog.setLocationRelativeTo(frame);
		newVersionDialog.setVisible(true);
	}
	
	/**
	 * Resets the recent-file slots to "-", then reads the stored flags unless the constructor
	 * already chose defaults. Use_Defaults defaults to true, so a store without it falls back to
	 * the wizard. The wizard path runs its steps in a fixed order and saves the answers. The
	 * stored path copies each saved value into the session, panels and static fields.
	 */
	public final void loadPreferences(dataFrame frame) {
		for (int i = 0; i < 5; i ++ ) {
			recentFiles[i] = new String("-");
		}
		if (!useDefaults) {
				accessKey = preferences.get("Access_Key", "none");
				agreementRead = preferences.getBoolean("Agreement_Read", false);
				versionCheckTime = preferences.getLong("Version_Check", 0L);
				useDefaults = preferences.getBoolean("Use_Defaults", true);
		}
		if (useDefaults) {
		  String startupMessage = "No preferences file, use defaults";
			frame.setDefaults();
			// Clearing locale here guarantees that chooseNumberFormat shows its chooser during the
			// wizard.
			locale = null;
			ParameterDialog wizard = new ParameterDialog(frame, this);
			wizard.showDialog("Startup Wizard");
			GridPanel infoPanel = new GridPanel(0.1, 0.1, GridBagConstraints.WEST, GridBagConstraints.WEST);
			infoPanel.addComponentAtPositionAndWidth(new StyledLabel("The following set of questions will configure Scatterview to match your typical usage"), 0, 0, 3);
			infoPanel.addComponentAtPositionAndWidth(new StyledLabel("All parameters except local number format can also be reset while running the program"), 0, 1, 3);
			infoPanel.addComponentAtPositionAndWidth(new StyledLabel("To see this dialog again, select \"Restore Default Settings\" from the File Menu"), 0, 2, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(infoPanel, 0, 0, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 1, 1);
			TooltipButton continueButton = ParameterDialog.createContinueButton();
			ParameterDialog.dialog.addComponentAtWithWidth(continueButton, 1, 1, 1);
			continueButton.addActionListener(new DismissListener(wizard));

			ParameterDialog.dialog.addSpaceAtBottomRight();
			ParameterDialog.dialog.setVisible(true);
			chooseNumberFormat(wizard.frame);
			wizard.showDialog("Set Wide Angle/Small Angle Mode");		//mode
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("Choose the mode that best describes your instrument:", ""), 0, 0, 4);	
			ButtonGroup buttonGroup = new ButtonGroup();
			RadioOption saxsButton = new RadioOption("SAXS Mode", "Beam is on or close to detector, detector is approximately normal to beam", true, buttonGroup);
			RadioOption waxsButton = new RadioOption("WAXS Mode", "Detector is rotated away from main beam", false, buttonGroup);
			ParameterDialog.dialog.addComponentAtWithWidth(saxsButton, 0, 1, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(waxsButton, 0, 2, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(ParameterDialog.createSaxsHelpPanel(), 1, 3, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 4, 1);
			TooltipButton modeButton = ParameterDialog.createContinueButton();
			ParameterDialog.dialog.addComponentAtWithWidth(modeButton, 1, 4, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("     ", ""), 2, 4, 1);
			modeButton.addActionListener(new ApplyToggleListener(wizard, waxsButton));
			ParameterDialog.dialog.addSpaceAtBottom();
			ParameterDialog.dialog.setVisible(true);
						
			wizard.showDialog("Set Default Wavelength");		//wavelength
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("What was the wavelength of the incident x-ray beam?"
					, "Wavelength should be in angstroms"), 0, 0, 4);
			FormattedNumberField inputPanel = new FormattedNumberField(1.541838, 5, "Wavelength", "1.5418e+00");
			ParameterDialog.dialog.addComponentAtWithWidth(inputPanel, 1, 1, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(ParameterDialog.createWavelengthPanel(), 1, 2, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 1, 3, 1);
			TooltipButton wavelengthButton = ParameterDialog.createContinueButton();
			ParameterDialog.dialog.addComponentAtWithWidth(wavelengthButton, 2, 3, 1);
			wavelengthButton.addActionListener(new WavelengthListener(wizard, inputPanel));	
			ParameterDialog.dialog.setVisible(true);

			wizard.showDialog("Set Pixel Size If Known");		//pixel size
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("If you know the detector pixel size in microns, enter it here", "")
					, 0, 0, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("Otherwise go on to the next step", ""), 0, 1, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                                                    ", ""), 2, 1, 1);
			inputPanel = new FormattedNumberField(-1.0, 5, "Pixel Size", "999.999e+00");
			ParameterDialog.dialog.addComponentAtWithWidth(inputPanel, 0, 2, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 1, 2, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(ParameterDialog.createPixelSizePanel(), 0, 3, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 4, 1);
			TooltipButton pixelSizeButton = ParameterDialog.createContinueButton();
			ParameterDialog.dialog.addComponentAtWithWidth(pixelSizeButton, 1, 4, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 2, 4, 1);
			pixelSizeButton.addActionListener(new ApplyDistanceListener(wizard, inputPanel));	
			ParameterDialog.dialog.setVisible(true);
			
			// The detector-size step is skipped once wizard.changed is set by the steps before it.
			if (!wizard.changed) {
				wizard.showDialog("Set Detector Size If Known");	//detector size
	 			GridPanel detectorPanel = new GridPanel(0.1, 0.1, GridBagConstraints.WEST, GridBagConstraints.WEST);
				detectorPanel.addComponentAtPositionAndWidth(new StyledLabel("If you know the detector size in cm, enter it here"), 0, 0, 3);
				detectorPanel.addComponentAtPositionAndWidth(new StyledLabel("                                                    "), 0, 1, 3);
				ParameterDialog.dialog.addComponentAtWithWidth(detectorPanel, 0, 0, 3);
				inputPanel = new FormattedNumberField(20.0, 5, "Detector Size (cm)", "999.999e+00");
				ParameterDialog.dialog.addComponentAtWithWidth(inputPanel, 0, 2, 1);
				wizard.radioGroup = new ButtonGroup();
				String tip1 = "Enter distance in cm";
				wizard.otherRadio = new RadioOption("This is the diagonal (corner-to-corner) size", tip1, true, wizard.radioGroup);
				ParameterDialog.dialog.addComponentAtWithWidth(wizard.otherRadio, 0, 3, 3);
				wizard.sameRadio = new RadioOption("This is the horizontal (side-to-side) size", tip1, false, wizard.radioGroup);
				ParameterDialog.dialog.addComponentAtWithWidth(wizard.sameRadio, 0, 4, 3);
				ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 5, 1);
				TooltipButton detectorSizeButton = ParameterDialog.createContinueButton();
				ParameterDialog.dialog.addComponentAtWithWidth(detectorSizeButton, 1, 5, 1);
				ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 2, 5, 1);
				detectorSizeButton.addActionListener(new ApplyModeListener(wizard, inputPanel));
				ParameterDialog.dialog.addSpaceAtBottomRight();
				ParameterDialog.dialog.setVisible(true);
			}
			wizard.showDialog("Set Sample-to-Detector Distance If Known");	//detector distance
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("If you know the sample-to-detector distance in cm, enter it here"
					, ""), 0, 0, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                                                    ", "")
					, 2, 0, 1);
			inputPanel = new FormattedNumberField(100.0, 5, "Sample-to-Detector Distance", "999.999e+00");
			ParameterDialog.dialog.addComponentAtWithWidth(inputPanel, 0, 2, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 1, 2, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 3, 1);
			TooltipButton detectorDistanceButton = ParameterDialog.createContinueButton();
			ParameterDialog.dialog.addComponentAtWithWidth(detectorDistanceButton, 1, 3, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 2, 3, 1);
			detectorDistanceButton.addActionListener(new ApplyPercentListener(wizard, inputPanel));	
			ParameterDialog.dialog.addSpaceAtBottom();
			ParameterDialog.dialog.setVisible(true);

			wizard.showDialog("Always Need to Calibrate");
			GridPanel closingPanel = new GridPanel(0.1, 0.1, GridBagConstraints.WEST, GridBagConstraints.WEST);
		  	closingPanel.addComponentAtPositionAndWidth(new StyledLabel("Meaningful analysis of 2D diffraction images requires that they be properly calibrated.", "") , 0, 0, 3);
		  	closingPanel.addComponentAtPositionAndWidth(new StyledLabel("This includes precise determination of the beam center, camera length,", "") , 0, 1, 3);
		  	closingPanel.addComponentAtPositionAndWidth(new StyledLabel("      and other parameters.", "") , 0, 2, 3);
		  	closingPanel.addComponentAtPositionAndWidth(new StyledLabel("The preceding wizard is not a substitute for careful calibration measurements.", "") , 0, 3, 3);
		  	closingPanel.addComponentAtPositionAndWidth(new StyledLabel("See the pdf manual or the Scatterview help menu for more information.", "") , 0, 4, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(closingPanel, 0, 0, 3);
			ParameterDialog.dialog.addComponentAtWithWidth(wizard.createQuitButton(), 0, 1, 1);
			TooltipButton agreeButton = ParameterDialog.createContinueButton();
			agreeButton.setText("Agree");
			ParameterDialog.dialog.addComponentAtWithWidth(agreeButton, 1, 1, 1);
			ParameterDialog.dialog.addComponentAtWithWidth(new StyledLabel("                          ", ""), 2, 4, 1);
			agreeButton.addActionListener(new CloseDialogListener22(wizard));	
			ParameterDialog.dialog.addSpaceAtBottomRight();
			ParameterDialog.dialog.setVisible(true);
			wizard.frame = null;
			wizard.controller = null;
			// Zero makes any later startup check show the upgrade reminder if one is available.
			versionCheckTime = 0L;
		  // savePreferences writes Use_Defaults as false, so the next load takes the stored branch
		  // instead of rerunning the wizard.
		  savePreferences(frame);
		  frame.showLog(startupMessage);
		} else {		
			WaxsSession sqData = frame.getSqData();
			Point2D center = sqData.settingsBackup.getDetectorCenter();
			LocaleManager localeManager = new LocaleManager();
			String prefLocale = preferences.get("Locale", "none");
			// The value is stored as language_country. StringTokenizer drops empty tokens, so
			// "en_US" becomes Locale("en", "US"), and "en_" (empty country) becomes Locale("en").
			// A value with no tokens, such as "_", sets a null locale. When no Locale key exists,
			// locale keeps its current value.
			if (!prefLocale.equals("none")) { // We found a stored current locale
				StringTokenizer parts = new StringTokenizer(prefLocale, "_");
				int number = parts.countTokens();
				if (number > 0) {
					String first = parts.nextToken();
					String second;
					if (parts.hasMoreTokens()) {
						second = parts.nextToken();
					} else {
						second = null;
					}
					if (second != null) {
						localeManager.currentLocale = new Locale(first, second);
					} else {
						localeManager.currentLocale = new Locale(first);
					}
					localeManager.setCurrentLocale(localeManager.currentLocale);
				} else {
					localeManager.setCurrentLocale(null);
				}
				locale = localeManager.getCurrentLocale();	
			}
			// The backup geometry's center is the default, so a missing key leaves that coordinate
			// unchanged.
			center.setLocation(preferences.getDouble("XCenter", center.getX()), preferences.getDouble("YCenter", center.getY()));
			sqData.setBeamCentre(center.getX(), center.getY());
			sqData.setDiameter(preferences.getDouble("Tilt", 0.0));
			sqData.setDetectorDistance(preferences.getDouble("Azimuth", 0.0));
			sqData.setDetectorAzimuth(preferences.getDouble("Detector_Azimuth", 0.0));
			sqData.setDetectorTwoTheta(preferences.getDouble("Detector_Two_Theta", 0.0));
			sqData.setWaxsMode(preferences.getBoolean("Waxs_Mode", sqData.isWaxsMode()));
			if (sqData.settings.useAlternate) {
					sqData.setViewMode(1);
			} else {
					sqData.setViewMode(0);
			}
			sqData.setLambda(preferences.getDouble("Lambda", 1.0));
			sqData.setQRange(preferences.getDouble("Qrange", 0.0));
			boolean pixelSetLast = preferences.getBoolean("Pixel_Set_Last", sqData.settings.fixPixelSize);
			sqData.setSaturated(pixelSetLast);
			sqData.setDataSize(preferences.getInt("Datasize", 1024));
			// The setter order follows the flag: when the pixel size was set last it is also
			// applied last, otherwise the diameter is applied last.
			if (pixelSetLast) {
					sqData.setDiagonalDiameter(preferences.getDouble("Diameter", sqData.getDiameter()));
					sqData.setPixelSize(preferences.getDouble("Pixel", sqData.getPixelSize()));
			} else {
				sqData.setPixelSize(preferences.getDouble("Pixel", sqData.getPixelSize()));
				sqData.setDiagonalDiameter(preferences.getDouble("Diameter", sqData.getDiameter()));
			}
			sqData.setBeamCentreX(preferences.getDouble("Chi_Offset", 0.0));
			linewidth = preferences.getDouble("Linewidth", 1.0);
			sqData.setFormatName(preferences.get("Detector_Type", "none"));
			frame.getImagePanel();
			ImagePanel.setGraphicsFormat(preferences.get("Graphics_Format", "none"));
			custom1 = preferences.get("Custom1", "none");
			custom2 = preferences.get("Custom2", "none");
			frame.getImagePanel().setSaveOverlay(preferences.getBoolean("Save_Overlay", false));
			frame.getImagePanel().setWriteName(preferences.getBoolean("Write_Name", false));
			preferredColor = preferences.getInt("Preferred_Color", 0);
			preferredResolution = preferences.getInt("Preferred_Resolution", -1);
			markerSize = preferences.getInt("Marker_Size", 0);
			markerType = preferences.getInt("Marker_Type", 0);
			plotFont = preferences.get("Plot_Font", "none");
			plotFontSize = preferences.getInt("Plot_Font_Size", 0);
			preferredPlotType = preferences.getInt("Preferred_Plot_Type", 0);
			plotSummation = preferences.getBoolean("Plot_Summation", false);
			separatorString = preferences.get("Separator_String", "none");
			exportType = preferences.get("Export_Type", "none");
			anodeType = preferences.get("Anode_Type", "none");
			String storedVersion = preferences.get("Program_Version", "none");
			if (!storedVersion.equals(LicenseKey.getVersion())) {
				versionChanged = true;
			}
			String currentDirectory;
			frame.getSqFile();
		
			// The default is "/", so an unset key points both file choosers at the root directory.
			if ((currentDirectory = preferences.get("Current_Directory", "/")) != null) {
				FileDialogHelper.openChooser.setCurrentDirectory(new File(currentDirectory));
				FileDialogHelper.saveChooser.setCurrentDirectory(new File(currentDirectory));
			}
			// A copy of each stored name replaces the "-" placeholders set at the top; missing
			// keys stay "-".
			for (int i = 0; i < 5; i++) {  // Get updated list of most recently loaded filenames
				recentFiles[i] = new String(preferences.get("Recent_File" + i, "-"));
			}
			fitQ = preferences.getBoolean("Fit_Q", false);
		 }
}	// end loadPreferences

/**
 * A window whose title matches an already registered one replaces it in the same slot; otherwise
 * it takes the first empty slot. With all 25 slots held by other titles, the window is neither
 * positioned nor tracked.
 */
public final void registerWindow(DataWindow r) {
	for (int i = 0; i < positionedWindows.length; i++) {
		if (positionedWindows[i] != null && positionedWindows[i].getTitle().equals(r.getTitle())) {
			placeWindow(r, i);
			return;
		}
		if (positionedWindows[i] == null) {
			placeWindow(r, i);
			return;
		}
	}
}

/**
 * Moves the window to its saved position only when both keys exist and the point passes
 * isOnScreen. Missing keys read as -1, which fails that check, so the window keeps its own
 * location. The window is recorded in the slot either way.
 */
private void placeWindow(DataWindow r, int index) {
	if (r == null) return;
	String keys[] = r.getPositionPrefsKeys();
	Point putative = new Point(-1, -1);
	if (keys != null && keys[0] != null && keys[1] != null) {
		putative.x = preferences.getInt(keys[0], -1);
		putative.y = preferences.getInt(keys[1], -1);
		if (isOnScreen(putative)) {
			r.setLocation(putative.x, putative.y);
		}
	}
	positionedWindows[index] = r;
}

public final void register(DataWindow r) {
	registerWindow(r);
}

/**
 * The no-argument form saves current locations rather than defaults.
 */
public final void saveWindowPositions() {
	saveWindowPositions(true);
}
/**
 * Stores each registered window's current location (true) or its default location (false) under
 * its own keys, skipping windows whose point is off screen. The loop stops at the first empty
 * slot, because registration never leaves gaps.
 */
void saveWindowPositions(boolean savePreviousPositionQ) {
		for (int i = 0; i < positionedWindows.length; i++) {
			if (positionedWindows[i] == null) return;
			String keys[] = positionedWindows[i].getPositionPrefsKeys();
			if (keys[0] != null && keys[1] != null) {
				Point putative = new Point(-1, -1);
				if (savePreviousPositionQ) {
					putative = positionedWindows[i].getLocation();
				} else {
					putative = positionedWindows[i].getDefaultLocation();
				}
				if (isOnScreen(putative)) {
					preferences.putInt(keys[0], putative.x);
					preferences.putInt(keys[1], putative.y);
				}
			}
		}
	}

public static boolean isVersionChanged() {
		return versionChanged;
	}

public static void resetVersionChanged() {
		versionChanged = false;
	}

public static String[] getRecentFiles() {
		return recentFiles;
	}

public static int getPreferredPlotType() {
		return preferredPlotType;
	}

/**
 * Same value as getPreferredPlotType.
 */
public static int getPlotType() {
		return getPreferredPlotType();
	}

public static boolean isPlotSummation() {
		return plotSummation;
	}

public static int getMarkerSize() {
		return markerSize;
	}

/**
 * Same value as getMarkerSize.
 */
public static int savedMarkerIndex() {
		return getMarkerSize();
	}

public static int getMarkerType() {
		return markerType;
	}

public static double getLinewidth() {
		return linewidth;
	}

public static String getPlotFont() {
		return plotFont;
	}

public static boolean isFitQ() {
		return fitQ;
	}

/**
 * The stored Fit_Q preference, as isFitQ.
 */
public static boolean isRegistered() {
		return isFitQ();
	}

public static int getPlotFontSize() {
		return plotFontSize;
	}

public static String getSeparatorString() {
		return separatorString;
	}

/**
 * Same value as getSeparatorString, loaded from Separator_String.
 */
public static String getDelimiter() {
		return getSeparatorString();
	}

public static String getExportType() {
		return exportType;
	}

/**
 * Same value as getExportType, loaded from Export_Type.
 */
public static String getTypeOption() {
		return getExportType();
	}

public static String getAnodeType() {
		return anodeType;
	}

/**
 * Same value as getAnodeType, loaded from Anode_Type.
 */
public static String getHeaderOption() {
		return getAnodeType();
	}
	
public static int getPreferredColor() {
		return preferredColor;
	}

/**
 * Same value as getPreferredColor, the palette index loaded from Preferred_Color.
 */
public static int getSavedColorMap() {
		return getPreferredColor();
	}

public static int getPreferredResolution() {
	return preferredResolution;
}

/**
 * Same value as getPreferredResolution: -1 before loading, otherwise the stored 0, 1 or 2 from the
 * low, medium and high radio buttons.
 */
public static int getLevel() {
	return getPreferredResolution();
}

/**
 * Called when a batch run ends: records the registered windows' positions, the current ones for
 * true, the default ones for false.
 */
public final void setActive(boolean active) {
	saveWindowPositions(active);
}

/**
 * Called when the import window closes: records the registered windows' positions, as setActive.
 */
public final void showDialog(boolean current) {
	saveWindowPositions(current);
}

/**
 * Only 1 and 2 select a stored custom string; any other value returns null.
 */
public static String getCustomString(int which) {
	switch (which) {
	case 1: 
		return custom1;
	case 2:
		return custom2;
	default:
		return null;
	}
}
		
/**
 * Accepts points within the toolkit's screen size, with both edges inclusive. On a 1920x1080
 * screen, (1920, 0) passes, while the -1 defaults used for missing positions fail.
 */
private static boolean isOnScreen(Point putative) {
		Dimension screen;
		double xmax, ymax;
		screen = Toolkit.getDefaultToolkit().getScreenSize();
		xmax = screen.getWidth();
		ymax = screen.getHeight();
		if ((putative.x < 0) || (putative.x > xmax) || (putative.y < 0) || (putative.y > ymax) ) {
			return false;
		} else {
			return true;
		}
	}

/**
 * Writes the backup detector geometry, then the values of each panel that exists; null panels are
 * skipped, so this works before the UI is fully built. It then writes the version, directory,
 * recent files and access state, and flushes. Use_Defaults is always written false. If flush
 * throws BackingStoreException, the failure is logged and the success message is skipped.
 */
public static void savePreferences(dataFrame frame) {
		NumberFormat decimalFormat = LocaleManager.createNumberFormat();
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumFractionDigits(8);
		NumberFormat integerFormat = LocaleManager.createNumberFormat();
		integerFormat.setGroupingUsed(false);
		integerFormat.setMaximumFractionDigits(0);
		WaxsSession sqData = frame.getSqData();
		ImagePanel imagePanel = frame.getImagePanel();
		PlotPanel plotPanel = frame.getPlotPanel();
		PlotPanel2 exportPanel = frame.getPlotImagePanel();

		DetectorGeometry settings = sqData.settingsBackup;
		Point2D center = settings.getDetectorCenter();
		
		// Stored as language_country, the form loadPreferences splits on "_"; an empty country
		// gives a trailing "_".
		if (locale != null) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			preferences.put("Locale", language + "_" + country);
		}
		try {
			preferences.putDouble("XCenter", center.getX());
			preferences.putDouble("YCenter", center.getY());
			preferences.putDouble("Tilt", settings.getOrientationA());
			preferences.putDouble("Azimuth", settings.getOrientationC());
			preferences.putDouble("Detector_Azimuth", settings.detectorAzimuth);
			preferences.putDouble("Detector_Two_Theta", settings.detectorTwoTheta);
			preferences.putDouble("Qrange", settings.qRange);
			preferences.putDouble("Chi_Offset", settings.chiOffset);
			preferences.putDouble("Lambda", settings.wavelength);
			preferences.putDouble("Diameter", settings.diameter);
			preferences.putDouble("Pixel", settings.pixelSize);
			preferences.putBoolean("Pixel_Set_Last", settings.fixPixelSize);
			preferences.putInt("Datasize", settings.pixelCount);		// default = 1024
			preferences.put("Detector_Type", sqData.getFormatName());
			preferences.putBoolean("Waxs_Mode", sqData.isWaxsMode());
			if (plotPanel != null) {
				preferences.putInt("Marker_Size", plotPanel.calculatorReady?plotPanel.calculator.markerSizeBox.getSelectedIndex():new RegistrationDialog().markerSize); 
				preferences.putInt("Marker_Type", plotPanel.calculatorReady?plotPanel.calculator.markerTypeBox.getSelectedIndex():0);
				preferences.putDouble("Linewidth", plotPanel.getExponent());
				preferences.put("Plot_Font", plotPanel.getFontFamily());
				preferences.putInt("Plot_Font_Size", plotPanel.getFontSize());
				preferences.putInt("Preferred_Plot_Type", plotPanel.plotTypeCombo.getSelectedIndex());
				preferences.putBoolean("Plot_Summation", plotPanel.sumRadio.isSelected());
				String toolText;
				if ((toolText = plotPanel.getPlotToolText(1)) != null) {
					preferences.put("Custom1", toolText);
				}
				if ((toolText = plotPanel.getPlotToolText(2)) != null) {
					preferences.put("Custom2", toolText);
				}
			}
			if (exportPanel != null) {
				String exportText;
				if ((exportText = exportPanel.getTertiaryExport()) != null) {
					preferences.put("Separator_String", exportText);
				}
				if ((exportText = exportPanel.getPrimaryExport()) != null) {
					preferences.put("Export_Type", exportText);
				}
				if ((exportText = exportPanel.getSecondaryExport()) != null) {
					preferences.put("Anode_Type", exportText);
				}
			}
			preferences.put("Program_Version", LicenseKey.getVersion());
			FalseColorPanel colorPanel = frame.getAppearancePanel();
			if (colorPanel != null) {
				preferences.putInt("Preferred_Color", colorPanel.colorScalePanel.paletteChooser.getSelectedIndex());
				// Low resolution maps to 0, medium to 1, and anything else to 2, matching
				// preferredResolution.
				preferences.putInt("Preferred_Resolution", colorPanel.lowResRadio.isSelected()?0:(colorPanel.mediumResRadio.isSelected()?1:2));
			}
			if (imagePanel != null) {
				ImagePanel.getGraphicsFormat();
				preferences.put("Graphics_Format", ImagePanel.getGraphicsFormat());
				preferences.putBoolean("Save_Overlay", imagePanel.isSaveOverlay());
				preferences.putBoolean("Write_Name", imagePanel.isWriteName());
			}
			frame.getSqFile();
			preferences.put("Current_Directory", FileDialogHelper.openChooser.getCurrentDirectory().getAbsolutePath());
			FitPanel fitPanel = frame.getFitPanel();
			if (fitPanel != null) {
				preferences.putBoolean("Fit_Q", fitPanel.useQCheckBox.isSelected());
			}
			String current[];
			// Null entries are skipped, so their keys keep whatever name was stored before.
			if ((current = frame.getRecentFileNameArray()) != null) {
				for (int i = 0; i < current.length; i++) {
					if (current[i] != null) {
						preferences.put("Recent_File" + i, current[i]);
					}
				}
			}
			preferences.putLong("Version_Check", versionCheckTime);
			if (accessKey != null) {
				preferences.put("Access_Key", accessKey);
			}
			preferences.putBoolean("Agreement_Read", agreementRead);
			preferences.putBoolean("Use_Defaults", false);
			// flush forces the values out to the backing store; this is where
			// BackingStoreException can arise.
			preferences.flush();
		} catch (BackingStoreException e) {
			frame.showLog("Unable to save preferences");
			return;
		}
		frame.showLog("Current settings saved");
	}	// end savePreferences

/**
 * Does nothing once a locale is chosen. Otherwise it lists every locale NumberFormat offers, each
 * with a sample formatting of 1234567.89 (US English shows "1,234,567.89"), preselects the
 * manager's current locale, and after the dialog closes takes the manager's locale as the choice.
 */
public static void chooseNumberFormat(dataFrame frame) {
		if (locale == null) {
			LocaleManager localeManager = new LocaleManager();
			GridDialog localeChooser = new GridDialog(frame, "Set Number Format", true);
			localeChooser.setFill(GridBagConstraints.HORIZONTAL);
			localeChooser.setWeight(0.0, 0.1);
			localeChooser.setInsets(new Insets(4, 2, 4, 2));
			localeChooser.addComponentAtWithWidth(new StyledLabel("Choose your preferred number format", ""), 0, 0, 3);
			localeChooser.addComponentAtWithWidth(new StyledLabel("                                   ", ""), 3, 0, 1);
			ValueComboBox languages = new ValueComboBox();
			Locale locales[] = NumberFormat.getAvailableLocales();
			int currentLocaleIndex = 0;
			for (int i = 0; i < locales.length; i++) {
				final NumberFormat decimalFormat = NumberFormat.getInstance(locales[i]);
				String specimen = locales[i].getDisplayLanguage();
				String country = locales[i].getDisplayCountry();
				if (country != null && !country.equals("")) {
					specimen = specimen + " (" + country + ")";
				}
				specimen = specimen + " (e.g. " + decimalFormat.format(1234567.89) + ")";
				// Items are added in array order, so combo index i always names locales[i], the
				// pairing the selection listener receives.
				languages.addItem(specimen);
				if (locales[i].equals(localeManager.currentLocale)) {
					currentLocaleIndex = i;
				}
			}
			// Index 0 remains selected when the manager's current locale is not among the
			// available ones.
			languages.setSelectedIndex(currentLocaleIndex);
			localeChooser.addComponentAtWithWidth(languages, 0, 1, 3);
			TooltipButton chooseButton = new TooltipButton("Choose", "Choose this Language");
			localeChooser.addComponentAtWithWidth(chooseButton, 0, 2, 1);
			LocaleSelectionListener l1 = new LocaleSelectionListener(localeManager, locales, languages, localeChooser);
			chooseButton.addActionListener(l1);
			localeChooser.addSpaceAtBottomRight();
			localeChooser.setSize(ParameterDialog.DIALOG_SIZE);
			localeChooser.setLocationRelativeTo(frame);
			localeChooser.setVisible(true);
			chooseButton.removeActionListener(l1);
			locale = localeManager.getCurrentLocale();
		} 
	}

/**
 * The finalized flag makes the cleanup run at most once: it clears the new-version dialog's
 * contents and drops the dialog and button references.
 */
@Override
protected final void finalize() {
	if (!finalized) {
		finalized = true;
		if (newVersionDialog != null) {
			newVersionDialog.removeAll();
		}
		newVersionDialog = null;
		agreementDialog = null;
		activationDialog = null;
		enterButton = null;
		trialButton = null;
		quitButton = null;
	}
}
}

/*
 * Shows Swing file dialogs for opening one or several files, saving and appending, then checks the
 * chosen file and reports the outcome. Two static choosers, one for opening and one for saving and
 * appending, are shared by all instances, so the directory and selection persist between calls.
 * Each operation resets state in prepareChooser, shows the dialog on the event thread (directly,
 * or through invokeAndWait with a task that writes openResult or saveResult back into this
 * object), then validates the choice in checkSelection. Callers read the boolean result,
 * errorMessage and fileName, or call getSelectedFilePath, which returns the path only when
 * fileChosen is set.
 */
import java.awt.Dimension;
import java.awt.EventQueue;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class FileDialogHelper
{
	/**
	 * Package-visible so the dialog task classes can show them; they are set up by the first
	 * instance only.
	 */
	static JFileChooser openChooser;
	static JFileChooser saveChooser;

	/**
	 * Both are reset at the start of each dialog operation; fileChosen becomes true only when a
	 * choice passes every check.
	 */
	boolean fileChosen = false;
	String errorMessage = null;

	private String filePath = null;
	String fileName = null;
	
	dataFrame frame;
	
	private File selectedFile;
	
	private String saveTitle = "Select Output File";

	public FileDialogHelper(dataFrame aparentFrame)
	{
		// Lazy creation: only the first instance builds the choosers, and later ones reuse them.
		if (openChooser == null)
			openChooser = createChooser();

		if (saveChooser == null)
			saveChooser = createChooser();
		
		this.frame = aparentFrame;
        
        return;
	}
	// end <init>()

	
	private static JFileChooser createChooser()
	{
		JFileChooser chooser = new JFileChooser();

		// assign null to suppress preview panel, not wanted
		chooser.setAccessory(null);
		chooser.setPreferredSize(new Dimension(650, 500));
		
		return chooser;
	}
	// end createChooser()
	
	int openResult = JFileChooser.ERROR_OPTION;

	/**
	 * Returns true only for an approved, existing, readable regular file; otherwise errorMessage
	 * says why.
	 */
	public final boolean openFile(String aMessageTitle, JPanel anAccessory)
	{
		/* SwingUtilities.invokeAndWait() must not be called from the Event Dispatch Thread,
		 * so the dialog is shown directly there and through a Runnable otherwise.
		 */

		prepareChooser(aMessageTitle, anAccessory, openChooser, "Select Input File", "Select this file to open");

		try
		{
			if (EventQueue.isDispatchThread())
			{
				try
				{
					this.openResult = openChooser.showOpenDialog(this.frame);
				}
				catch (Exception e)
				{
					this.saveResult = JFileChooser.ERROR_OPTION;
				}
			}
			else
            {
                // invokeAndWait blocks until the task has run on the event thread, so openResult
                // is set before it is read below.
                SwingUtilities.invokeAndWait(new OpenDialogTask(this));
            }
		}
		catch (Exception e)
		{
			// Failure of the hand-off itself is turned into ERROR_OPTION, reported as "Unable to
			// open file".
			this.openResult = JFileChooser.ERROR_OPTION;
		}

		// checkSelection sets filePath, fileName and selectedFile, which the checks below rely on.
		if (!checkSelection(this.openResult, openChooser.getSelectedFile()))
			return false;
        
        if (!this.selectedFile.isFile())
        {
            this.errorMessage = this.filePath + " is not a file";
			return false;
        }
        else if (!this.selectedFile.exists())
        {
            this.errorMessage = this.filePath + " does not exist";
			return false;
        }
        else if (!this.selectedFile.canRead())
        {
            this.errorMessage = this.filePath + " cannot be read";
			return false;
        }
		else
		{
			this.fileChosen = true;
    	}
        
		return true;
	}
	// end openFile()

	
	public final void presetSaveFile(String 	aFilePath,
									 String	   suffix,
									 String 	 prefix)
	{
		presetFile(saveChooser, aFilePath, suffix, prefix);
        return;
	}
	// end presetSaveFile()
	
	
	private static void presetFile(JFileChooser aFileChooser, String aFilePath, String suffix, String prefix)
	{
		// Example with separator '/': path "/data/run1.tif", suffix ".dat", prefix "_q", current
		// directory "/out" gives "/out/run1", then "/out/run1_q.dat"; the prefix follows the name.
		if (aFilePath != null)
		{
			// trim suffix
			int index = aFilePath.lastIndexOf('.');
			
			if (index > 0)
				aFilePath = aFilePath.substring(0, index);
			
			// shift new location
			index = aFilePath.lastIndexOf(File.separatorChar);
			String directoryPath = aFileChooser.getCurrentDirectory().getPath();
			
			// The directory is swapped only when a separator exists past position 0 and is not the
			// last character; otherwise the path is kept as trimmed.
			if ( (index > 0) && (index < aFilePath.length()-1) && (directoryPath != null) )
			{
				// reconstruct the path with the name
				aFilePath = new String(directoryPath + aFilePath.substring(index));
			}
			
			// add prefix
			if (prefix != null)
				aFilePath = aFilePath.concat(prefix);
				
			// add suffix
			if (suffix != null)
				aFilePath = aFilePath.concat(suffix);
			
			aFileChooser.setSelectedFile(new File(aFilePath));
		}

		return;
	}
	// end presetFile()


	public final boolean saveFileSimple(String 	aMessageTitle,
										JPanel 	 anAccessory,
										String	 aSuggestedName,
										String   aFileType)
	{
		// Same as the full saveFile with no prefix.
		return saveFile(aMessageTitle, anAccessory, aSuggestedName, aFileType, null);
	}

	
	public final boolean saveFile(String 	aMessageTitle,
								  JPanel 	 anAccessory,
								  String	 aSuggestedName,
								  String   aFileType)
	{
		// The four-argument form reaches the five-argument one through saveFileSimple.
		return saveFileSimple(aMessageTitle, anAccessory, aSuggestedName, aFileType);
	}

	/**
	 * Shared by save and append and written by their task classes.
	 */
	int saveResult = JFileChooser.ERROR_OPTION;
	
	public final boolean saveFile(String 	aMessageTitle,
								  JPanel 	 anAccessory,
								  String	 aSuggestedName,
								  String   aFileType,
								  String	 aPrefix)
	{
		prepareChooser(aMessageTitle, anAccessory, saveChooser, this.saveTitle, "Save in this File");

		presetFile(saveChooser, aSuggestedName, aFileType, aPrefix);

		try
		{
			if (EventQueue.isDispatchThread())
			{
				this.saveResult = saveChooser.showSaveDialog(this.frame);
			}
			else
            {
                SwingUtilities.invokeAndWait(new SaveDialogTask(this));
            }
		}
		catch (Exception e)
		{
			this.saveResult = JFileChooser.ERROR_OPTION;
		}

		if (!checkSelection(this.saveResult, saveChooser.getSelectedFile()))
			return false;

		// check if file already exists, warn overwrite

		if (this.selectedFile.exists())
		{
			String viewName = saveChooser.getSelectedFile().getName();
			
			String question = "overwrite ";
			String content = viewName;

			boolean choice = false;
        
			Object[] options = {"Yes", "Cancel"};
        
			int response = JOptionPane.showOptionDialog(null, "Do you really want to " + question + content + "?",
													"Before We Continue", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			choice = ((response == 0) ? true : false);

			if (choice == false)
			{
				this.errorMessage = "Overwrite " + this.filePath + " aborted";
				return false;
			}
		}
		// end if warn overwrite

		this.fileChosen = true;
        
		return true;
	}
	// end saveFile()

	
	public final boolean appendToFile(String 		 aMessageTitle,
									  JPanel       anAccessory,
									  JCheckBox allowAppendBox,
									  String	     aSuggestedName,
									  String       aFileType)
	{
		prepareChooser(aMessageTitle, anAccessory, saveChooser, this.saveTitle, "Append to this file");

		presetFile(saveChooser, aSuggestedName, aFileType, null);
        
		try
		{
			if (EventQueue.isDispatchThread())
            {
                try
                {
                    this.saveResult = saveChooser.showDialog(this.frame, "Select");
                }
                catch (Exception e)
                {
                    this.saveResult = JFileChooser.ERROR_OPTION;
                }
            }
			else
			{
                SwingUtilities.invokeAndWait(new AppendDialogTask(this));
			}
		}
		catch (Exception e)
		{
			this.saveResult = JFileChooser.ERROR_OPTION;
		}

		if (!checkSelection(this.saveResult, saveChooser.getSelectedFile()))
			return false;

		// The append box is checked only after the dialog, so a null box still shows the chooser
		// first.
		if (allowAppendBox == null)
		{
			this.errorMessage = "No append box found";
			return false;
        }
		
        // With appending unchecked, only a file that does not exist yet is accepted.
        if (!allowAppendBox.isSelected() && this.selectedFile.exists())
        {
            this.errorMessage = "Appending is disabled";
			return false;
        }
        
		this.fileChosen = true;

		return true;
	}
	// end appendToFile()


	static void setHomeDirectory(JFileChooser aFileChooser)
	{
		// The directory comes from the JVM's user.home property.
		String homeDirectoryPath = System.getProperty("user.home");
		aFileChooser.setCurrentDirectory(new File(homeDirectoryPath));
        return;
	}
	// end setHomeDirectory()
	

	private static void refreshChooser(JFileChooser aFileChooser)
	{
		// Moving to the parent and back, then rescanning, makes the listing show files created
		// since the chooser was last used; an IndexOutOfBoundsException from the chooser is
		// ignored.
		try
		{
			File current = aFileChooser.getCurrentDirectory();

			aFileChooser.changeToParentDirectory();
			aFileChooser.setCurrentDirectory(current);
			aFileChooser.rescanCurrentDirectory();
        }
		catch (IndexOutOfBoundsException e)
		{
		}
        return;
	}
	// end refreshChooser()

	
	private void prepareChooser(String aMessageTitle, JPanel anAccessory, JFileChooser aChooser, String aTitleText, String aButtonTip)
	{
		this.fileChosen = false;
		this.errorMessage = null;
        
		log(aMessageTitle);

		if (aTitleText != null)
			aChooser.setDialogTitle(aTitleText);
		
		aChooser.setApproveButtonToolTipText(aButtonTip);
        
        // An empty panel replaces a null accessory, so an accessory left from an earlier call does
        // not stay visible.
        if (anAccessory != null)
        {
            aChooser.setAccessory(anAccessory);
        }
        else
        {
            aChooser.setAccessory(new JPanel());
        }

		// Set on every call because openFiles turns multi-selection on for the shared open
		// chooser.
		aChooser.setMultiSelectionEnabled(false);

		refreshChooser(aChooser);
        
        return;
	}
	// end prepareChooser()
	

	private boolean checkSelection(int aStatus, File aFile)
	{
		// Cancel and error get different messages; both return false without touching the file
		// fields.
		if (aStatus != JFileChooser.APPROVE_OPTION)
		{
			if (aStatus == JFileChooser.CANCEL_OPTION)
				this.errorMessage = "Open File Canceled";
			else
				this.errorMessage = "Unable to open file";

			return false;
		}
		// end if not ok
		
		// check if a directory was selected instead of a file

		this.filePath = aFile.getPath();
		this.fileName = aFile.getName();

		this.selectedFile = new File(this.filePath);
		
		if (this.selectedFile.isDirectory())
		{
			this.errorMessage = this.filePath + " is a directory, not a readable file";
			return false;
		}
		else
		{
			return true;
    	}
		// end if directory
	}
	// end checkSelection()


	public final File[] openFiles(String aMessageTitle, JPanel anAccessory)
	{
		// This path does not use prepareChooser: the accessory is set as given, even null, and
		// fileChosen stays false, so getSelectedFilePath reports an error afterwards.
		this.fileChosen = false;
		this.errorMessage = null;

		log(aMessageTitle);

		openChooser.setAccessory(anAccessory);
		openChooser.setMultiSelectionEnabled(true);

		refreshChooser(openChooser);

		openChooser.setDialogTitle("Select Data Files");
        openChooser.setApproveButtonToolTipText("Select these files to open");

		try
		{
			if (EventQueue.isDispatchThread())
			{
				try
				{
					this.openResult = openChooser.showOpenDialog(this.frame);
                }
				catch (Exception e)
				{
					this.saveResult = JFileChooser.ERROR_OPTION;
				}
            }
			else
			{
				SwingUtilities.invokeAndWait(new OpenFilesTask(this));
			}
		}
		catch (Exception e)
		{
			this.openResult = JFileChooser.ERROR_OPTION;
		}

		// Returns null on cancel or error, otherwise the chooser's selected files.
		if (this.openResult != JFileChooser.APPROVE_OPTION)
		{
			if (this.openResult == JFileChooser.CANCEL_OPTION)
				this.errorMessage = "File Selection Canceled";
			else
				this.errorMessage = "Error Selecting Files";

			return null;
		}
		// end if cancel

		return openChooser.getSelectedFiles();
	}
	// end openFiles()


	private void log(String aMessage)
	{
		this.frame.showLog(aMessage);
        return;
	}
	// end log()


	public final String getSelectedFilePath()
    {
        // Also logs the path it returns; without a valid choice, it logs an error in red and
        // returns null.
        if (this.fileChosen)
        {
            log ("Selecting " + this.filePath);
            return this.filePath;
        }

        this.frame.showRedLog("Error, no file to open");

		return null;
    }
    // end getSelectedFilePath()
    

	private boolean released = false;
	
	public final void release()
	{
		// Runs only once; afterwards frame is null, so methods that log or show dialogs cannot be
		// used.
		if (this.released)
			return;
		
		this.released = true;
		
		this.frame = null;
		this.selectedFile = null;
		
		return;
	}
	// end release()


	@SuppressWarnings("deprecation")
    @Override
	protected final void finalize()
	{
		// Also runs release when the object is finalized.
		release();
		return;
	}
	// end finalize()

}
// end class FileDialogHelper

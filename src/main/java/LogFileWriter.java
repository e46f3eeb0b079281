import java.awt.GridLayout;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/******************************************************************************************
* LogFileWriter opens a log file for writing and waits for the user to close it.
* It provides the option of either writing fresh to the file or appending to an
* existing file.
*******************************************************************************************/
public final class LogFileWriter extends BatchCommandBase
{
//==========================================================================================
// Instance declarations
//==========================================================================================
  FileOutputStream logStream;
  boolean logOpen = false;
  private String  logPath;
  boolean closing = false;

//==========================================================================================
// Constructors
//==========================================================================================

  /***************************************************************************
  * Takes a reference to the usual stuff.
  *
  * @param  dw  dataFrame reference
  ***************************************************************************/
  public LogFileWriter(dataFrame dw)
  {frame = dw;}

//==========================================================================================
// Public methods
//==========================================================================================

  /***************************************************************************
  * Opens the log file and starts logging.
  ***************************************************************************/
  public final void openLog()
  {
    // Cleared first so logOpen is true only after a stream has actually opened.
    logOpen = false;
    FileDialogHelper fsq = frame.getSqFile();

    JPanel cbArea = new JPanel();
    cbArea.setLayout(new GridLayout(2, 1));
    JCheckBox appendCheckBox = new JCheckBox("Append?");
    appendCheckBox.setToolTipText("Check to append to an existing file, otherwise overwrite");
    cbArea.add(appendCheckBox);
    String logFileMessage="Turning on Log...";
		// A false result means the user backed out or the chooser failed; the helper's error
		// message is shown and no stream is opened.
		if (!fsq.appendToFile(logFileMessage, cbArea, appendCheckBox, 
                          "logfile.txt", ".txt"))
		{
			showRedLog(fsq.errorMessage);
			return;
		}

    //  The user has selected the file
    logPath = fsq.getSelectedFilePath();
    //
    //  Open the file as specified--append or overwrite
    //
    try
    {logStream = new FileOutputStream(logPath, appendCheckBox.isSelected());}
    catch (IOException e)
    {
      showRedLogSlowly("Could not open "+logPath);
      return;
    }
    catch (SecurityException e)
    {
      showRedLogSlowly("Could not open "+logPath);
      return;
    }
    logOpen = true;
  }


  /***************************************************************************
  * Closes the log file.
  ***************************************************************************/
  public final void closeLog()
  {
    // Cleared before closing, so logOpen is false even when close throws.
    logOpen = false;
    if (logStream!=null)
    {
      try
      {
        logStream.flush();
        logStream.close();
        // Reset only on a clean close; after an IOException the old stream reference remains.
        logStream = null;
      }
      catch(IOException e)
      {
        showRedLogSlowly("Error closing "+logPath);
      }
    }
  }

//==========================================================================================
//  Internal methods
//==========================================================================================

  @Override public final void cleanup()
  {
    // Guarded like BatchProcessor.cleanup so the log is closed once only.
    if (batchRunning) {return;}
    batchRunning = true;

    closeLog();

    frame = null;
  }

}  // end of class LogFileWriter

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/******************************************************************************************
*  <p>
*  BatchProcessor lets the user pick a set of processing steps and a list of data files,
*  then runs every step on each of the selected files in turn.
*
*******************************************************************************************/
public final class BatchProcessor extends BatchCommandBase
{
//==========================================================================================
// Instance declarations
//==========================================================================================
  boolean confirmed = false;
  boolean finished = false;

  private OptionBase[] steps = {new OpenFilesOption(), new PlotOption(), new FitOption(),
                                    new SaveFitParmsOption(), new SavePlotDataOption(), new SavePlotImageOption(),
                                    new FalseColorSaveOption(), new MovieFrameOption(),
                                    new StatsSaveOption(), new PrintOption()};
  private ArrayList<File> selectedFiles = new ArrayList<>();
  private ActionListener cancelListener;
  private ActionListener moreFilesListener;
  private ActionListener okListener;
  private TooltipButton cancelButton;
  private TooltipButton moreFilesButton;

//==========================================================================================
// Constructors
//==========================================================================================

  /***************************************************************************
  * Takes a reference to the owning dataFrame, which is used when prompting
  * the user for parameters, selecting files or reporting results.
  *
  * @param  dw  A reference to the owning dataFrame
  ***************************************************************************/
  public BatchProcessor(dataFrame dw)
  {frame = dw;}

//==========================================================================================
// Public methods
//==========================================================================================

  /***************************************************************************
  * Prompts the user for processing parameters and files.  Uses a modal
  * dialog box to confirm the parameters and the list of files.
  ***************************************************************************/
  public final void promptParameters()
  {
    int totalRows;
    OptionState sqData = new OptionState();
    for (int i=0;i<steps.length;i++)
    {
      // Every step gets the same fresh OptionState, so steps share state only through it.
      steps[i].initialize(frame, sqData);

    }

    // Two rows beyond the step rows: one for the heading label, the other spare, so the grid has
    // at least as many rows as components.
    totalRows=2;
    OptionBase[] stepList = steps;
    //
    //  Add up number of rows
    //
    for (int i=0;i<stepList.length;i++)
    {totalRows += stepList[i].getRowCount();}

    JPanel cbArea = new JPanel();
    cbArea.setLayout(new GridLayout(totalRows, 1));
    cbArea.add(new StyledLabel(" Actions to Perform", FontSet.plainFontSmall));
    for (int i=0;i<stepList.length;i++)
    {
      JCheckBox primary;
      // A step may supply no check box; null boxes are skipped so the grid holds only real
      // components.
      if ((primary=stepList[i].getPrimaryBox())!=null)
      {cbArea.add(primary);}
      JCheckBox secondary;
      if ((secondary=stepList[i].getSecondaryBox())!=null)
      {cbArea.add(secondary);}
    }

    // The file list starts empty on every prompt; files from an earlier prompt are not kept.
    selectedFiles = new ArrayList<>();

    // Show a read only edit pane
    JEditorPane editor = new JEditorPane();
    editor.setEditable(false);
    editor.setLayout(null);
    // Make the editor pane scrollable
    JScrollPane scrollPane = new JScrollPane(editor);
    scrollPane.setVerticalScrollBarPolicy(
           JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setBounds(0,0,500,430);

    // The loop repeats until OK has been pressed with at least one file listed; More Files sets
    // confirmed but not finished, so the file chooser is shown again and its picks are added to
    // the list.
    while (!finished || selectedFiles.size()<=0)
    {
      // Both flags are cleared before each pass so only the button pressed in this pass decides
      // what happens next.
      confirmed = false;
      finished = false;

      File[] newdata;
      String dataFilesMessage="Files to Process";
      if ((newdata=frame.getSqFile().openFiles(
                                   "Selecting "+dataFilesMessage,cbArea))!=null)
      {
        // Add all the selected files to our list
        for (int i=0;i<newdata.length;i++)
        {selectedFiles.add(newdata[i]);}
      }

      StringBuffer messageBuff = new StringBuffer("");
      //
      // Show all the controlled parameters
      //
      for (int i=0;i<steps.length;i++)
      {messageBuff.append(steps[i].getSummary());}
      //
      //  Show the names of all the selected files
      //
      if (selectedFiles.size()>0)
      {
        messageBuff.append(dataFilesMessage+":\n");
        for (int i=0;i<selectedFiles.size();i++)
        {messageBuff.append("  "+
                            ((File) (selectedFiles.get(i))).getPath()+"\n");}
      }
      else
      {
        messageBuff.append(
                    "No files selected--click the More Files button to select some files\n"+
                    "  or cancel.\n");
      }
      //
      //  Now show the big window
      //
      editor.setText(messageBuff.toString());
      editor.setVisible(true);
      //
      GridDialog dialog = new GridDialog(frame,
                              "Double-Checking Processing Parameters", true);
      dialog.setFill(GridBagConstraints.BOTH);
      dialog.setWeight(1, 1);
      dialog.setInsets(new Insets(4,2,4,2));
      dialog.addComponentAtWithWidth(scrollPane, 0,0,GridBagConstraints.REMAINDER);
      dialog.setAnchor(GridBagConstraints.CENTER);
      // GridBagConstraints.CENTER is used here as the fill value for the button row.
      dialog.setFill(GridBagConstraints.CENTER);
      dialog.setWeight(1, 0.05);
      //
      cancelButton = new TooltipButton("Cancel", 
                                                "We did something wrong, stop now");
      dialog.addComponentAtWithWidth(cancelButton, 0,1,1);
      cancelListener = new CancelListener(this, dialog);
      cancelButton.addActionListener(cancelListener);
      //
      moreFilesButton = new TooltipButton("More Files", 
                                                     "Add more files to the list");
      dialog.addComponentAtWithWidth(moreFilesButton, 1,1,1);
      moreFilesListener = new MoreFilesListener(this, dialog);
      moreFilesButton.addActionListener(moreFilesListener);
      //
      TooltipButton okButton = 
               new TooltipButton("OK", "I'm happy with these parameters, let's process the data");
      dialog.addComponentAtWithWidth(okButton, 2,1,1);
      okListener = new OkListener(this, dialog);
      okButton.addActionListener(okListener);
      //
      dialog.setSize(new Dimension(500, 500));
      //
      dialog.setLocationRelativeTo(frame);
      dialog.setVisible(true);

      // Cancel or closing the dialog leaves confirmed false, which ends the prompt here and also
      // makes runProcessing do nothing.
      if (!confirmed)
      {
        showRedLog("Operation Canceled");
        return;
      }
    }  // end of while not finished
  }

	/***************************************************************************
  * After parameters have been prompted for, runs every processing step on
  * each of the selected files.
  ***************************************************************************/
  public final void runProcessing()
  {
    // Nothing runs unless promptParameters ended with a confirmed choice.
    if (!confirmed)
    {return;}

    progressDialog = new ProgressDialog(frame, "Processing Multiple Files",
                                     selectedFiles.size());

    prepareBatch();
		
		for (int iFile=0; iFile<selectedFiles.size(); iFile++)
    {
      // An abort from the progress window is checked only between files, so the current file
      // always finishes every step.
      if (progressDialog.aborted)
      {
        finishBatch(true, "Sequence Aborted", true);
        return;
      }

      progressDialog.initCloseKey();
    
      File newFile = (File)selectedFiles.get(iFile);
      String dataFilePath = newFile.getPath();
      //
      // Get a file path prefix and extension-free file name
      //
      String prefix, dfpMinusExt;
      File dfp;
      // Example: "/data/run1.dat" gives prefix "/data/" and dfpMinusExt "/data/run1".
      prefix=((dfp=
               (File) selectedFiles.get(iFile))==null ? "" :
      dfp.getParent()+File.separator);
      int lastPeriod; 
      // A period at index 0 is kept as part of the name, so ".hidden" stays whole instead of
      // becoming empty.
      if ((lastPeriod=dfp.getName().lastIndexOf('.'))>0)
      {
        dfpMinusExt = prefix+dfp.getName().substring(0, lastPeriod);
      }
      else
      {dfpMinusExt = prefix+dfp.getName();}

      progressDialog.setMessage("Process "+dataFilePath);

      for (int i=0; i<steps.length; i++)
      {
				// Steps run in array order, and the first step that returns false ends the whole
				// batch, leaving later files untouched.
				if (!steps[i].process(dfpMinusExt, dataFilePath))
        {
          finishBatch(true, "Sequence Aborted", true);
          return;
        }
      }
			System.gc();
		}
    finishBatch(false, "Done", true);
	}

//==========================================================================================
//  Internal methods
//==========================================================================================

  @Override public final void cleanup()
  {
    // The batchRunning flag makes cleanup run once; a second call returns at once.
    if (batchRunning) {return;}
    batchRunning = true;

    if (cancelButton!=null)
    {cancelButton.removeActionListener(cancelListener);}
    
    if (moreFilesButton!=null)
    {moreFilesButton.removeActionListener(moreFilesListener);}

    if (steps!=null)
    {
      for (int i=0;i<steps.length;i++)
      {steps[i] = null;}
    }
    // After cleanup the steps, file list and frame are null, so this object must not be prompted
    // or run again.
    steps =null;

    selectedFiles = null;

    frame = null;
  }

}  // end of class BatchProcessor

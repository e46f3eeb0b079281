import javax.swing.JFileChooser;

// special class to get a runnable for files selection dialog
// takes data from fields of class FileDialogHelper

final class OpenFilesTask implements Runnable
         {
	private FileDialogHelper owner;

	OpenFilesTask(FileDialogHelper aParentDialog)
	{
		this.owner = aParentDialog;
        return;
	}
	// end <init>()


	@Override
	public final void run()
	         {
        try
        {
			// Multi-selection was enabled by openFiles before this runs; the chosen files are read
			// from openChooser afterwards.
			this.owner.openResult = FileDialogHelper.openChooser.showOpenDialog(this.owner.frame);
        }
		catch (Exception e)
		{
			// This error sets saveResult, so openFiles still sees the previous openResult.
			this.owner.saveResult = JFileChooser.ERROR_OPTION;
		}
	}
	// end run()
}
// end class OpenFilesTask

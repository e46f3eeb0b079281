import javax.swing.JFileChooser;

// special class to get a runnable for an append dialog
// uses fields of class FileDialogHelper

final class AppendDialogTask implements Runnable
         {
	private FileDialogHelper owner;

	AppendDialogTask(FileDialogHelper aParentDialog)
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
			// Uses the custom "Select" approve button, so this dialog is neither a plain open nor
			// a plain save dialog.
			this.owner.saveResult = FileDialogHelper.saveChooser.showDialog(this.owner.frame, "Select");
    	}
		catch (Exception e)
		{
			// An error sets saveResult, which appendToFile reads as the outcome.
			this.owner.saveResult = JFileChooser.ERROR_OPTION;
    	}
	}
	// end run()
	
}
// end class AppendDialogTask

// special class to get a runnable for a save dialog
// uses fields of class FileDialogHelper

final class SaveDialogTask implements Runnable
{
	private FileDialogHelper owner;

	SaveDialogTask(FileDialogHelper aParentDialog)
	{
		this.owner = aParentDialog;
        return;
	}
	// end <init>()

	@Override
	public final void run()
	{
		// Runs on the event thread; any exception propagates out of invokeAndWait and the caller
		// sets saveResult to ERROR_OPTION.
		this.owner.saveResult = FileDialogHelper.saveChooser.showSaveDialog(this.owner.frame);
        return;
	}
	// end run()

}
// end class SaveDialogTask

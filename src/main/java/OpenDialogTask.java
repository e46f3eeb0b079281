import javax.swing.JFileChooser;

// special class to get a runnable for an open dialog

final class OpenDialogTask implements Runnable { private FileDialogHelper owner;

OpenDialogTask(FileDialogHelper parent) { this.owner = parent;
	}

	@Override
	public final void run()
	         {
        try
        {
			// Runs on the event thread through invokeAndWait; the result is stored in the owner's
			// openResult.
			this.owner.openResult = FileDialogHelper.openChooser.showOpenDialog(this.owner.frame);
		}
		catch (Exception e)
		{
            this.owner.saveResult = JFileChooser.ERROR_OPTION;
        }
	}
}

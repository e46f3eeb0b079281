/**
 * Batch option that saves the fit parameters as a text file.
 */

final class SaveFitParmsOption extends OptionBase {
    /**
     * fitFileName is null until a file name is chosen in process; in same-file mode it then names
     * the shared file for later calls.
     */
    private String title = " Save Fit Parms",
    				fitFileName = null;

    @Override
    protected final void initCheckBox() {
    	
        this.checkBox = this.createCheckBox(this.title, "Save fit parameters as a text file");
        // A new run starts its own shared file.
        this.fitFileName = null;
        this.sameFileCheckBox = this.createCheckBox("-----All Same File", "Append all fit parameters into the same initial file");
    }

    @Override
    public final String getSummary() {
        String summary = "  ";
        if (this.checkBox.isSelected()) {
            // Unchecking the box here makes process skip saving, so building the summary changes
            // what the batch does.
            if (!this.state.fitDone) {
                summary = summary + "Fit not done, so fit parameters not saved.\n";
                this.checkBox.setSelected( false );
            } else {
                summary = summary + "Will save fit parameters in FILENAME_fitp.txt\n";
                if (this.sameFileCheckBox.isSelected()) {
                    summary = summary + "    (all results in same initial file.)\n";
                }
            }
        } else {
            summary = summary + "Fit Parameters not saved.\n";
        }
        
        return summary;
    }

    @Override
    public final boolean process( String fileSuffix, String filename ) {
        if (!this.checkBox.isSelected()) {
            return true;
        }
        
        this.owner.getFitPanel().showFitWindow( true );
        FitPanel fp = this.owner.getFitPanel();
        // Labels are written only while same-file mode is on, and only for this save.
        fp.writeLabels = this.sameFileCheckBox.isSelected();
        // Example: files a and b with the same-file box checked both go to a_fitp.txt, and b is
        // appended.
        boolean appending = this.fitFileName != null && this.sameFileCheckBox.isSelected();
        if (!appending) {
            this.fitFileName = fileSuffix + "_fitp.txt";
        }
        
        // An existing file is never overwritten, except that later files append to the shared file.
        if (appending || !this.fileExists( this.fitFileName )) {
            // The user's append setting is saved, forced on when appending, and restored after the
            // call, so the fit panel's checkbox ends up unchanged.
            boolean append = fp.appendCheckBox.isSelected();
            fp.appendCheckBox.setSelected( append || appending );
            this.owner.getFitPanel().saveFitParameters( this.fitFileName, filename );
            fp.appendCheckBox.setSelected( append );
        }
        // Reset after each call so the label setting does not carry over to later saves.
        fp.writeLabels = false;
        
        return true;
    }
}

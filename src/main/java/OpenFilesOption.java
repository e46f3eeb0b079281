/*
 * Opens each batch file as data through the file dialog panel. getSummary copies into fields
 * whether instrument parameters are retained and the session's detector format name. process then
 * passes those fields to loadData together with the panel's current add value and multiplier, so
 * getSummary must run before process. A path that is not a readable regular file, or one that
 * fails to load, is logged in red and makes process return false.
 */
import java.io.File;

/**
 * Batch step that opens each file as data.
 */

final class OpenFilesOption extends OptionBase {
    private boolean retainParams;
    private String detectorType;

    /**
     * No checkbox is created, and process never checks one, so every file is opened.
     */
    @Override
    protected final void initCheckBox() {
        
    }

    @Override
    public final String getSummary() {
        FileDialogPanel filePanel = this.owner.getFileDiag();
        FileDialogPanel fp = filePanel;
        // These are captured at summary time, so changes made in the panel afterwards do not reach
        // process.
        this.retainParams = filePanel.retainCheckBox.isSelected();
        this.detectorType = this.owner.getSqData().getFormatName();

        String sumString = "Will open files with \"New Instrument Parameters\" set to ";
        return sumString + (this.retainParams ? "Retain" : "New") +
        					"\n  Will multiply each file by " + filePanel.getMultiplier() + ", add " + 
								filePanel.getAddValue() + ", and use all images within the file" + 
								"\n  Detector type is set to " + this.detectorType + 
								"\nFor each file:\n";
    }
    
    @Override
    public final boolean process( String fileSuffix, String filename ) {
        dataFrame df;
    	File dfile = new File(filename);
        df = this.owner;
        df.setImageVisible( true );
        String logstr = filename + " as data file";
        // isFile already fails for missing paths and directories; canRead adds the permission
        // check.
        if (!dfile.isFile() || !dfile.exists() || !dfile.canRead() || dfile.isDirectory()) {
            this.showRedLogSlowly( "Cannot open " + logstr );
            return false;
        }
        
        // The file panel is fetched again here rather than kept from getSummary.
        this.showLog( "opening " + filename );
        FileDialogPanel filePanel;
        if (!(filePanel = this.owner.getFileDiag()).loadData( 0,
                this.retainParams,
                filename,
                this.detectorType,
                filePanel.getAddValue(),
                filePanel.getMultiplier(),
                -1 )) {
            this.showRedLogSlowly( "Error opening " + logstr );
            return false;
        }
        
        return true;
    }
}

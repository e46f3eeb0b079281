/**
 * Batch option that saves the false color image of each file as a graphics file.
 */

final class FalseColorSaveOption extends OptionBase {
    /**
     * title is the checkbox label; imageFileName and frameSuffix stay empty until getSummary fills
     * them from the current graphics format.
     */
    private String title = " Save Image", 
    				imageFileName = "", 
    				frameSuffix = "";
    
    @Override
    protected final void initCheckBox() {
        this.checkBox = this.createCheckBox(this.title,"Save false color image as a graphics file");
    }

    @Override
    public final String getSummary() {
        // The graphics format is read each time the summary is built, and process uses the values
        // stored here, so a format chosen after the summary is not used.
        this.frameSuffix = ImageExporter.extensionFor(ImagePanel.getGraphicsFormat());
        this.imageFileName = ImagePanel.getGraphicsFormat();
        return this.checkBox.isSelected()?"  Will save each image to FILENAME_img" + this.frameSuffix + "\n":"  False color image not saved.\n";
    }
    
    @Override
    public final boolean process(String fileSuffix, String fullFilename) {
        if (this.checkBox.isSelected()) {
        	// Example: suffix "run1" with an extension of ".png" gives "run1_img.png".
        	fileSuffix = fileSuffix + "_img" + this.frameSuffix;
        	dataFrame df = this.owner;
            df.setImageVisible( true );
            // An image file that already exists is left alone, and nothing is logged for it.
            if (!this.fileExists(fileSuffix)) {
                // A new scaler is built for each file and synced to the image panel before saving,
                // so it draws the current image.
                ScaledImagePanel scaler = new ScaledImagePanel( this.owner, 
                		                                        null, 
                		                                        this.owner.getAppearancePanel().getScale() );
                scaler.syncWithImagePanel();
                this.showLog( scaler.saveImage( fileSuffix, this.imageFileName ) );
                scaler.close();
            }
        }
        // Returns true whether or not the image was saved; the save result only goes to the log.
        return true;
    }
    
}

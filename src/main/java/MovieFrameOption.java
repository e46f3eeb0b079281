/**
 * Batch option that adds the false color image to the buffer of movie frames.
 */

final class MovieFrameOption extends OptionBase {
    private String title = " Movie Frame",
    				suffixText = " false color image to buffer of movie frames.";

    @Override
    protected final void initCheckBox() {
        this.checkBox = this.createCheckBox( this.title,
        					"Add" + this.suffixText );
    }

    @Override
    public final String getSummary() {
        // The same suffix text feeds the tooltip and both summary lines, so editing it changes all
        // three.
        return this.checkBox.isSelected()?"  Will add" + this.suffixText + "\n":"  Will not add" + this.suffixText + "\n";
    }
    
    @Override
    public final boolean process( String suffix, String filename ) {
        if (this.checkBox.isSelected()) {
        	dataFrame df = this.owner; 
        	// The controller's result is not checked, and process returns true either way.
        	df.getMovieController().addFrame();
        }
        
        return true;
    }
    
}

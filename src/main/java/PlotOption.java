/*
 * Makes a linear plot of each file with the plot panel's current range when the box is checked.
 * getSummary records in the shared option state whether plotting is selected, and the plot-data
 * option reads that flag. process shows the plot image and then refreshes the plot.
 */
import javax.swing.JCheckBox;

/**
 * Batch option that makes a linear plot of each file.
 */

final class PlotOption extends OptionBase {
    private String title = " Plot";

    @Override
    protected final void initCheckBox() {
        this.checkBox = this.createCheckBox(this.title,"Make linear plot with previously chosen range.  Necessary if doing a subsequent fit.");
    }

    @Override
    public final String getSummary() {
        JCheckBox cb = this.checkBox;
        this.state.plotPerformed = cb.isSelected();
        return cb.isSelected()?"  " + this.owner.getPlotPanel().buildPlotDescription( true ) + "\n":"  No plot performed\n";
    }

    @Override
    public final boolean process( String fileSuffix, String filename ) {
        if (this.checkBox.isSelected()) {
        	dataFrame df = this.owner;
            df.setPlotImageVisible( true );
            this.owner.getPlotPanel().updatePlot();
        }
        
        // Returns true whether or not a plot was made.
        return true;
    }

}

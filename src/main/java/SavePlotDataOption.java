/*
 * Saves the plot panel's data to FILENAME_plot.txt for each file when the box is checked.
 * getSummary unchecks the box when the shared state says no plot is performed. It therefore
 * depends on the plot option having set that flag first. process shows the plot image and writes
 * the text only if that file does not already exist.
 */
import javax.swing.JCheckBox;

/**
 * Batch option that saves the plotted data as a text file.
 */

final class SavePlotDataOption extends OptionBase {
    private String title = " Save Plot Data";

    @Override
    protected final void initCheckBox() {
        this.checkBox = this.createCheckBox(this.title, "Save plotted data as a text file");
    }

    @Override
    public final String getSummary() {
        String summary = "  ";
        if (!this.checkBox.isSelected()) {
            summary = summary + "Plots not saved.\n";
        } else if (!this.state.plotPerformed) {
            // Unchecking here makes process skip every file.
            this.checkBox.setSelected( false );
            summary = summary + "Plot not performed so plot not saved.\n";
        } else {
            summary = summary + "Will save each performed plot as a " +
            			this.owner.getPlotPanel().getDelimiterName() + "-delimited ascci file called\n  FILENAME_plot.txt\n";
        }
        
        OptionState os1 = this.state;
        JCheckBox cb = this.checkBox;
        cb.isSelected();
        
        return summary;
    }

    @Override
    public final boolean process( String fileSuffix, String filename ) {
        if (!this.checkBox.isSelected()) {
            return true;
        }
        
        fileSuffix = fileSuffix + "_plot.txt";
        // An existing plot file is never overwritten.
        if (!this.fileExists( fileSuffix )) {
        	dataFrame df = this.owner;
            df.setPlotImageVisible( true );
            this.owner.getPlotPanel().savePlotText( fileSuffix );
        }
        
        return true;
    }
}

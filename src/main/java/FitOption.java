import javax.swing.JCheckBox;

/**
 * Batch option that fits each plot with the model set up on the Fit tab.
 */

final class FitOption extends OptionBase {
    /**
     * The leading space is part of the check box label.
     */
    private String title = " Fit";

    @Override
    protected final void initCheckBox() {
        this.checkBox = this.createCheckBox(this.title, "Fit the plotted data with the model set up on the Fit tab.  Needs a plot.");
    }

    @Override
    public final String getSummary() {
        JCheckBox cb = this.checkBox;
        if (cb.isSelected() && !this.state.plotPerformed) {
            // A fit needs the plot, so the box is unchecked and process() skips it.
            cb.setSelected( false );
            this.state.fitDone = false;
            return "  Plot not performed so fit not done.\n";
        }
        // Records whether a fit runs, so the later save-fit option can check for it.
        this.state.fitDone = cb.isSelected();
        return cb.isSelected()?"  Will fit each plot with the model on the Fit tab\n":"  No fit performed\n";
    }

    @Override
    public final boolean process( String fileSuffix, String filename ) {
        if (!this.checkBox.isSelected()) {
            // An unchecked option counts as success, so the batch carries on with the next option.
            return true;
        }
        
        // The fit window is shown before fitting, so the result is visible while the batch runs.
        this.owner.getFitPanel().showFitWindow( true );
        // Fits as the DOFIT command does; a failed fit stops the batch, so no stale parameters
        // are saved for this file.
        if (!this.owner.getFitPanel().performFit( true, true )) {
            this.showRedLogSlowly( "Fit failed for " + filename );
            return false;
        }
        
        return true;
    }
}

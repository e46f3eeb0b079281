/**
 * Monitors the fit progress and displays updated fit curves on the plot window.
 */
final class PlotUpdateWorker extends BackgroundTask {

    // Dialog whose fit is monitored.
    private FitPanel dialog;

    PlotUpdateWorker( final FitPanel dialog ) {

        super();
        this.dialog = dialog;
    }

    /**
     * Continuously updates the plot panel with the current value of the fit as it
     * runs. This ends when the fitDone flag is set.
     */
    @Override
    public final Object compute() {

        try {
            
            PlotPanel2 plot = dialog.frame.getPlotImagePanel();
            
            // Polls four times a second until fitDone. An interrupt or any other exception ends
            // the worker quietly.
            while ( true ) {
                
               // abortWorker is expected to end the loop; if it returns, the null plot throws and
               // the catch exits.
               if ( plot == null )  dialog.abortWorker( true );
               if ( dialog.fitRunner == null ) dialog.abortWorker( true );
                
                if ( dialog.fitDone ) {
                    
                    plot.cursorLabel = null;
                    plot.repaintPlot();
                    return "";
                } 
                // Read once, so a concurrent change to fitRunner between checks is not seen twice.
                final  FitParameterPanel runner = dialog.fitRunner;
                plot.cursorLabel = ( runner.controller == null ) ? null : runner.controller.label;
                plot.repaintPlot();
                Thread.sleep( 250 );
            }
        } catch ( final Exception ex ) {
            
            return "";
        }
    }
}

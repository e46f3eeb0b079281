/**
 * Runnable that asks the fit panel it holds to create its fit runner.
 */
final class RefreshRunnable implements Runnable {

    private FitPanel dialog;

    RefreshRunnable( final FitPanel dialog ) {

        this.dialog = dialog;
    }

    @Override
    public final void run() {

        dialog.createFitRunner();
    }
}

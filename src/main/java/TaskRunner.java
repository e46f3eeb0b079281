import javax.swing.SwingUtilities;

/**
 * Performs a calculation on a background thread.
 *
 */
final class TaskRunner implements Runnable {

    /** The task this runner will compute. */
    private BackgroundTask task;

    /** Run on the AWT thread once the task is done. */
    private final Runnable onDone;

    /**
     * Creates the task.
     * Prepares a background thread.
     *
     * @param newTask the task to evaluate.
     * @param newOnDone the Runnable to launch when this task is done.
     */
    TaskRunner (final BackgroundTask newTask, final Runnable newOnDone) {
        task = newTask;
        onDone = newOnDone;
    }

    /**
     * The task to perform.
     * Calls compute(), and passes its result to setResult().
     */
    @Override
    public final void run() {
        try {
            Object result = task.compute ();

            // setResult is called on the worker thread, not on the event thread.
            task.setResult (result);
        }
        finally {
            // Cleared even when compute throws; onDone is then skipped because the exception
            // propagates.
            task.threadHolder.clearThread ();
        }

        //Refresh GUI on AWT thread
        SwingUtilities.invokeLater (onDone);
    }
}

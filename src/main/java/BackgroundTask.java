/**
 * Background calculation thread.
 *
 */
public abstract class BackgroundTask {

    /**
     * Performs the task on a background thread.
     * Returns the evaluated result, which is then passed to setResult().
     *
     * @return the result.
     */
    public abstract Object compute ();

    /**
     * The running state of this task.
     * It remains true while the task is running.
     */
    boolean running = true;

    /**
     * The thread holder.
     */
    ThreadHolder threadHolder;

    /**
     * Sets the result for this calculation.
     * Called on the background thread after compute() returns.
     *
     * @param newResults the computed results.
     */
    synchronized void setResult (final Object newResults) {}

    /**
     * Creates the background thread.
     * The thread does not run until start() is called.
     */
    public BackgroundTask () {
        // note if there is a result to return, setResult()
        // will be called

        Runnable clearTask = new TaskFlagClearer (this);
        // The clearer is run after the computation, on the event thread, and resets running.
        Runnable taskRunner = new TaskRunner (this, clearTask);

        // The thread is created here but not started until start() is called.
        Thread thread = new Thread (taskRunner);

        threadHolder = new ThreadHolder (thread);
    }

    /**
     * Cancels the current running task and frees its resources.
     */
    public final void cancel () {
        Thread thread = threadHolder.getThread ();
        if (thread != null)
            thread.interrupt ();

        // Clearing the thread means a later start() does nothing.
        threadHolder.clearThread ();
    }

    /**
     * Starts the task on its background thread, if the thread
     * has not been cleared.
     */
    public final void start () {
        Thread thread = threadHolder.getThread ();
        if (thread != null)
            thread.start ();
    }

    /** Blocks the current thread until the background thread ends. */
    public final void waitForCompletion () {
        // Returns at once after the clearer has run, without joining.
        if (!running)
            return;

        try
        {
            threadHolder.getThread().join ();
        }
        catch (Exception e)
        {
            // interrupted, or the thread was already cleared
        }
    }
}

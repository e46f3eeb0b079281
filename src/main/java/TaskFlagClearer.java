/**
 * Clears running flag after the thread has run.
 *
 */
final class TaskFlagClearer implements Runnable {

    /** The task to reset the running flag. */
    private BackgroundTask task;

    /**
     * Creates an object to reset this task's running flag.
     *
     * @param newTask the task to act on.
     */
    TaskFlagClearer (final BackgroundTask newTask) {
        task = newTask;
    }

    /** Clears the running flag. */
    @Override
    public final void run () {
        // Runs on the event thread, after the result has been set.
        task.running = false;
    }
}

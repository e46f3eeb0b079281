/**
 * Holds the background thread with synchronized access.
 * The thread can be null, so we can track completion.
 *
 */
final class ThreadHolder {

    /** The thread to hold. */
    private Thread thread;

    /**
     * Creates the background thread holder.
     *
     * @param newThread the thread to hold.
     */
    ThreadHolder (final Thread newThread) {
        thread = newThread;
    }

    /**
     * Synchronous read access.
     *
     * @return the background thread.
     */
    final synchronized Thread getThread () {
        // Callers must handle null once the task has finished or been cancelled.
        return thread;
    }

    /**
     * Clears the held thread.
     */
    final synchronized void clearThread () {
        thread = null;
    }
}

final class ExitRunnable implements Runnable {
    /**
     * Construct runnable object.
     */
    ExitRunnable(dataSqueeze sq, int frAr) {
        d2d = sq;
        frameArrayIndex = frAr;
    }

    /**
     * Call cleanup method of dataFrame object and hide.
     *
     */
    @Override
    public final void run() {
        // Cleanup runs before hiding, and the slot is cleared even if it was already empty.
        if (d2d.frames[frameArrayIndex] != null) {
            d2d.frames[frameArrayIndex].cleanup();
            d2d.frames[frameArrayIndex].setVisible(false);
        }
        d2d.frames[frameArrayIndex] = null;
    }

    /** Reference to main object. */
    private dataSqueeze d2d;

    /**
     * Frame array index of dataFrame.
     */
    private final int frameArrayIndex;
}

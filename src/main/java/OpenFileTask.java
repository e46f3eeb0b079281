final class OpenFileTask implements Runnable {
    /**
     * Construct a Runnable object to create a new dataFrame item and
     * attempt to open a file.
     * @param owner Main object
     * @param path File path to open
     * @param restoreSettings True if settings should be restored
     */
    OpenFileTask(dataSqueeze owner, String path, boolean restoreSettings) {
        super();
        d2d = owner;
        fileName = path;
        restoreSelected = restoreSettings;
    }

    /**
     * Create a new dataFrame object in the first free slot and
     * call the openFileByName method of that object.
     */
    @Override
    public final void run() {
        // The new frame goes into the first empty slot and gets that slot's index; if no slot is
        // empty, nothing is opened.
        for (int i = 0; i < d2d.frames.length; i++) {
            if (d2d.frames[i] == null) {
                d2d.frames[i] = new dataFrame(i, d2d.config);
                // A null path creates an empty frame without opening a file.
                if (fileName != null) {
                    d2d.frames[i].openFileByName(fileName);
                }
                // The restore flag is set after the file is opened.
                if (restoreSelected) {
                    d2d.frames[i].setRestoreSelected(true);
                }
                break;
            }
        }
    }
    /** Reference to main object. */
    private dataSqueeze d2d;
    /** Name of file to open. */
    private final String fileName;
    /** Whether to restore settings. */
    private final boolean restoreSelected;
}

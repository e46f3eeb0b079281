/** Replaces the text of the LogArea on the event dispatch thread. */
final class LogAppender implements Runnable {
    private LogArea area;
    private final String text;
    LogAppender(final LogArea area, final String text) {
        this.area = area;
        this.text = text;
    }
    @Override
    public final void run() {
        // Selecting all and replacing the selection shows only the newest message rather than
        // appending to earlier ones.
        this.area.selectAll();
        this.area.replaceSelection(this.text);
    }
}//end LogAppender class

/*
 * Follows hyperlinks inside a help editor pane by loading each clicked target into the same pane.
 */
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

final class LinkClickListener implements HyperlinkListener {
    private final JEditorPane pane;

    LinkClickListener(HelpWindowManager owner, JEditorPane pageDisplay) {
        pane = pageDisplay;
    }

    @Override
    public final void hyperlinkUpdate(HyperlinkEvent e) {
        // Only activation loads a page. Hover enter and exit events are ignored, and load failures
        // are swallowed.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            try {
                pane.setPage(e.getURL());
            }
            catch (Throwable t) {}
        }
    }

}

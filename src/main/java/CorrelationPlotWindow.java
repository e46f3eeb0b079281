import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** Displays a correlation plot.
 */
public final class CorrelationPlotWindow {

    /** The frame. **/
    DataWindow frame;

    /** Content panel of the frame. **/
    static JPanel placeholderPanel;

    /** Scroll pane for displaying text.  **/
    JScrollPane scrollPane;

    /** Font to use for labels **/
    Font font;

    /** Owner who creates panel **/
    private dataFrame owner;

    /**
     * Initialize plot viewer.
     * @param aFrame the frame which owns this.
     */
    public CorrelationPlotWindow(dataFrame aFrame) {
        owner = aFrame;
        frame = owner.getCorrelationDisplayerFrame();
        frame.addWindowListener(new WindowCloseListener(this));
        if (placeholderPanel != null) {
            // The panel is static, so the one left by an earlier window is removed from this frame
            // before a new one is added.
            frame.getContentPane().remove(placeholderPanel);
        }
        placeholderPanel = new JPanel();
        placeholderPanel.setBounds(0, 0, 300, 50);
        frame.setSize(300, 50);
        scrollPane = new JScrollPane(
            new StyledLabel("No Fit Performed Yet", font));
        placeholderPanel.add(scrollPane);
        frame.getContentPane().add(placeholderPanel);
        // The window starts hidden, which also removes its title from the owner's window list.
        setFrameVisible(false);
    }

    /**
     * Set frame visible.
     */
    public final void setFrameVisible(boolean visible) {
        frame.setVisible(visible);
        final String title = frame.getTitle();
        if (visible) {
            owner.implementNewWindow(title, frame);
            owner.notifyFrameSelected(title);
        } else {
            // Hiding removes the frame from the owner's list under its current title.
            owner.deleteWindow(title, frame);
        }
    }
}

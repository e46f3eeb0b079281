import java.awt.Color;
import java.awt.Container;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Component that displays the latest log message and keeps the most recent ones. */
final class LogArea extends JTextArea {
    /**
     * Ring of the 25 most recent messages; entries start as empty strings and the array itself is
     * handed to the log window, which sees later changes to it.
     */
    private String[] lines = new String[25];
    private int lineCount = 0;
    /** Text placed in front of every message. */
    String text = "";
    /** The menu that displays the most recent messages. */
    private RecentMessagesMenu logWindow;
    
    /** Create the Log Area component. */
    public LogArea(final String string, final int x, final int y,
            final int width, final int height, final Container container) {
        super();
        this.setText(string);
        this.setEditable(false);
        // The x, y, width and height parameters are ignored; the bounds are always fixed at 502 by
        // 30.
        this.setBounds(5,0,502, 30);
        this.setFont(FontSet.plainFontSmall);
        this.setLineWrap(true);
        container.add(this);
        this.logWindow = new RecentMessagesMenu(this, "Command Log", "cm_sqlog.html");
        // Fills the slots so the log window never shows null entries before 25 messages have
        // arrived.
        for(int i = 0; i < 25; i++) this.lines[i] = "";
    }
    
    /** Append a line of text.  If the string begins with "]]]"  then
     * appendError is called. */
    public final void append2(final String messageString) {
        // A null message is dropped without changing the display or the saved history.
        if(messageString == null) return;
        if(messageString.length() >= 3) {
            // The "]]]" marker is stripped before display, so "]]]Failed" shows as "Failed" on a
            // red background.
            if(messageString.substring(0,3).equals("]]]")) {
                this.appendError(messageString.substring(3));
                return;
            }
        }
        this.appendColored(messageString, Color.white);
    }
    
    /** Append a line of text on a red background to the LogArea. */
    public final void appendError(final String messageString) {
        this.appendColored(messageString, Color.red);
        try {
            // Blocks the calling thread for one second so the red error stays visible; an
            // interrupt only ends the pause early.
            Thread.sleep(1000);
        } catch(InterruptedException exception) {}
    }
    
    /** Show a line of text with the given background color in the LogArea.  */
    private void appendColored(final String message, final Color background) {
        // The background is set on the calling thread, while the text change is queued for the
        // event dispatch thread.
        this.setBackground(background);
        final String viewStr = this.text + message;
        SwingUtilities.invokeLater(new LogAppender(this, viewStr));
        
        //Save text of latest 25 messages
        if(this.lineCount >= 25) {
            // Once full, the oldest entry is shifted out and the newest lands in the last slot, so
            // index 0 is always the oldest.
            for(int i = 1; i < 25; i++) {
                this.lines[i-1] = this.lines[i];
            }
            this.lines[25 - 1] = viewStr;
        } else { //Until buffer is full
            this.lines[this.lineCount++] = viewStr;
        }
        // The same array is shared, not copied, so the log window reads every later update.
        this.logWindow.recentMessages = this.lines;
        
    }//end appendColored(String, Color)
    
}//end LogArea class

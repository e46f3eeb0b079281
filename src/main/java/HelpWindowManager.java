/*
 * Shows help pages in scrollable editor-pane windows and shows text in TextWindow instances. Both
 * kinds live in one static cache that every manager shares. New windows open at a cascade position
 * that steps 30 pixels diagonally and wraps. Each shown window is registered with the optional
 * dataFrame, which is told that the latest title is selected, and clicks on a window's glass pane
 * repeat that notice. Every showing attaches a ManagerWindowListener, which unregisters the window
 * from the frame when it closes.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Opens help pages and text in windows cached by URL (pages) or by title (text), so reopening the
 * same page or text brings back its existing window.
 */
public final class HelpWindowManager implements MouseListener{
    //Handles window creation and tracking for help windows
    private static HashMap windowCache = new HashMap();
    /**
     * Top-left corner for the next new window. All managers share it, and only advancePosition
     * moves it.
     */
    private static int nextX = 80;
    private static int nextY = 80;
    /**
     * May be null. Every use is guarded, and ManagerWindowListener clears it when a presented
     * window closes.
     */
    dataFrame frame = null;
    /**
     * Title of the latest page or text shown. The glass-pane handlers report this title no matter
     * which window was clicked.
     */
    private String currentTitle = null;

    public HelpWindowManager(dataFrame dFrame) {
       frame = dFrame;
    }

    public final void showPage(String windowTitle, URL page, boolean small) {
       showPageAt(windowTitle, page, false, 0, 0, small);
    }

    public final void showPageAt(String windowTitle, URL page, boolean setLocation,
                                  int location_x, int location_y, boolean small) {
      DataWindow r = (DataWindow) windowCache.get(page);
      currentTitle = windowTitle;
      if (r == null) {
          // A window with an explicit location is always created at the small size, and the
          // cascade does not advance, because its position is overridden below.
          if (setLocation) {
              r = createPageWindow(windowTitle, page, 400, 350);
          }
          else {
             if (small) {
                r = createPageWindow(windowTitle, page, 400, 350); 
             }
             else {
               r = createPageWindow(windowTitle, page, 700, 600); 
             }
              advancePosition();
          }
          windowCache.put(page, r);
      }
      // The location is applied on every call, so a cached window is moved as well.
      if (setLocation) {
          r.setLocation(location_x, location_y);
      }
      presentWindow(r);
  }

    public final void showTextLines(String windowTitle, String[] lines, boolean setLocation,
                                     int location_x, int location_y) {
        String text = "";
        // Null entries are skipped and each kept line gets CRLF; for example, {"a", null, "b"}
        // becomes "a\r\nb\r\n".
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null) {
                continue;
            }
            text += lines[i] + "\r\n";
        }
        showTextAt(windowTitle, text, setLocation, location_x, location_y);
    }

    public final void showText(String windowTitle, String text) {
        if (text==null) return;
        showTextAt(windowTitle, text, false, 0, 0);
    }

    private void showTextAt(String windowTitle, String text, boolean setLocation,
                            int location_x, int location_y) {
        if ( (windowTitle == null) || (text == null)) {
            return;
        }
        currentTitle = windowTitle;


        // Text windows are cached by their title.
        TextWindow r = (TextWindow) windowCache.get(windowTitle);
        if (r == null) { //No previous window
            r = new TextWindow(0, 0, 0, 0, nextX, nextY, windowTitle, text);
            r.getGlassPane().addMouseListener(this);
            advancePosition();
            windowCache.put(windowTitle, r);
        }
        else {
            // A cached text window keeps its position and only has its text replaced.
            r.showText(text);
        }
        if (setLocation) {
            r.setLocation(location_x, location_y);
        }
        presentWindow(r);
    }

    private static void advancePosition() {
        nextX = nextX + 30;
        nextY = nextY + 30;
        // The two axes wrap independently. Starting from 80,80, y wraps to 80 on the eighth step
        // while x is at 320. x wraps on the fifteenth step, when it would reach 530.
        if (nextY > 300) {
            nextY = 80;
        }
        if (nextX > 500) {
            nextX = 80;
        }
    }

    private void presentWindow(final DataWindow win) {
        win.setVisible(true);
        if (frame != null) {
            // The frame registers the window under the window's own title, but it is told that the
            // manager's current title is selected.
            frame.implementNewWindow(win.getTitle(), win);
            frame.notifyFrameSelected(currentTitle);
        }
        win.addWindowListener(new ManagerWindowListener(this, win));
    }

    private DataWindow createPageWindow(String windowTitle, URL link, int width, int height) {
       DataWindow win = new DataWindow();
       win.setTitle(windowTitle);
       win.setBounds(nextX, nextY, width, height);

       win.setDefaultCloseOperation(DataWindow.DISPOSE_ON_CLOSE);
       Container mainPane = win.getContentPane();
       mainPane.setBackground(Color.white);
       mainPane.setLayout(null);
       JPanel panel = new JPanel();
       panel.setLayout(null);
       panel.setBounds(0, 0, width, height);
       JEditorPane helpPaneCon = new JEditorPane();
       helpPaneCon.setEditable(false);
       helpPaneCon.setFont(FontSet.plainFontMedium);


//Attach hyperlink listener
      helpPaneCon.addHyperlinkListener(new LinkClickListener(this, helpPaneCon));
      // A page that fails to load still yields a window, which is created and cached.
      try {helpPaneCon.setPage(link);}
      catch (IOException i) {}
           JScrollPane helpScrollPane = new JScrollPane(helpPaneCon);
      helpScrollPane.setVerticalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.
                VERTICAL_SCROLLBAR_ALWAYS);
      // The scroll pane is 15 pixels narrower and 35 pixels shorter than the window: 685 by 565
      // for a 700 by 600 window.
      helpScrollPane.setBounds(0, 0, width-15, height-35);
      panel.add(helpScrollPane);
       win.getContentPane().add(panel);

      win.getGlassPane().addMouseListener(this);
      return win;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
       // Clicks and presses both report the current title; the other mouse events do nothing.
       if (frame != null) {
           frame.notifyFrameSelected(currentTitle);
       }
   }

   @Override
   public final void mousePressed(MouseEvent event) {
       if (frame != null) {
          frame.notifyFrameSelected(currentTitle);
       }
   }

   @Override
   public final void mouseExited(MouseEvent event) {
    }

    @Override
    public final void mouseEntered(MouseEvent event) {
   }

   @Override
   public final void mouseReleased(MouseEvent event) {

   }


}

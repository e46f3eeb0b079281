/*
 * Checks that pages the program loads by resource name appear with their expected text, using one
 * frame started for the class. page() finds a window by title, waits for its editor pane's
 * document to fill and returns the text, so each test opens a page from a menu or pop-up and then
 * looks for one phrase in it. The user agreement is read from ProgramDriver.pagesSeen, because
 * that page is shown at start rather than from a menu.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.event.MouseListener;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pages the program loads by name: the user agreement, the Help menu, an Info pop-up and a format page. */
class ResourcePagesTest {
  static dataFrame frame;

  @BeforeAll
  static void start() throws Exception {
    frame = ProgramDriver.start();
  }

  /** Waits for the page in the window with this title to load and returns its text. */
  static String page(String title) throws Exception {
    JFrame window = (JFrame) ProgramDriver.window(title);
    JEditorPane pane = ProgramDriver.find(window.getContentPane(), JEditorPane.class, 0);
    // Pages load into the pane asynchronously; an empty document means the page has not arrived
    // yet.
    ProgramDriver.waitFor(() -> pane.getDocument().getLength() > 0, 10000);
    return ProgramDriver.text(pane);
  }

  @Test
  void trialAgreementPageIsShownAtFirstStart() {
    assertTrue(ProgramDriver.pagesSeen.get("User Agreement").contains("trial"));
  }

  @Test
  void everyHelpItemShowsItsPage() throws Exception {
    // Each pair is a Help menu item, whose text is also its window's title, and a phrase its page
    // must contain.
    String[][] items = {
      {"Help:  General Information", "General Information"},
      {"Help: Creating and Using Batch Files", "Batch Files"},
      {"Help: Least Squares Fits", "Least Squares Fits"},
      {"Tutorial:  Sample Session", "Sample Session"},
      {"FAQ:  Frequently Asked Questions", "Frequently Asked Questions"},
      {"Version History", "Version History"}};
    for (String[] item : items) {
      ProgramDriver.menu(frame, "Help", item[0]);
      assertTrue(page(item[0]).contains(item[1]), item[0]);
    }
  }

  @Test
  void infoPopupOnTheFileTabShowsItsPage() throws Exception {
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    InfoPopupMenu popup = null;
    // The first tab is taken as the File tab; the Info pop-up is found as a mouse listener on its
    // "# of Files to Read In" label.
    for (java.awt.Component c : ProgramDriver.components((Container) tabs.getComponentAt(0)))
      if (c instanceof JLabel && "# of Files to Read In".equals(((JLabel) c).getText()))
        for (MouseListener l : c.getMouseListeners())
          if (l instanceof InfoPopupMenu)
            popup = (InfoPopupMenu) l;
    // Clicks the pop-up's first item, which opens the Number of Files page.
    ProgramDriver.click((JMenuItem) popup.getComponent(0));
    assertTrue(page("Number of Files").contains("summed pixel by pixel"));
  }

  @Test
  void fileFormatInformationShowsTheFormatsPage() throws Exception {
    ProgramDriver.menu(frame, "View", "File Format Information", "Tiff");
    assertTrue(page("Data File Format Information").contains("TIFF"));
  }
}

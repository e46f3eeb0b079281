import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program as a user does (dataSqueeze.main) and answers its first-start dialogs as a user
 * would: the Startup Wizard's defaults, Trial in the activation dialog, Agree in the user agreement.
 * Each test class runs in a JVM of its own (see pom.xml) with its own preferences folder.
 */
final class ProgramDriver {
  static File prefsDir;
  static final List<Integer> exits = new ArrayList<>();
  /** The title and page text of each answered dialog that shows a page (e.g. the user agreement). */
  static final java.util.Map<String, String> pagesSeen = new java.util.HashMap<>();
  /** What a test does with each first-start dialog before start presses its button (e.g. types an answer). */
  static java.util.function.Consumer<JDialog> answering = dialog -> { };

  private ProgramDriver() {
  }

  /** Starts the program with these arguments and returns its main window once it is up. */
  static dataFrame start(String... args) throws Exception {
    // Each start gets a fresh preferences folder, so the program finds no stored settings and
    // shows its first-start dialogs. The properties take effect only if set before preferences are
    // first used, hence before the program runs.
    prefsDir = Files.createTempDirectory("prefs").toFile();
    System.setProperty("java.util.prefs.userRoot", prefsDir.getPath());
    System.setProperty("java.util.prefs.systemRoot", prefsDir.getPath());
    // The trap is installed before the program starts, so an exit during a first-start dialog is
    // already caught.
    trapExit();
    // The program's thread is not named "main", so checkExit records its exits. It is a daemon so
    // it never keeps the JVM alive.
    Thread program = new Thread(() -> dataSqueeze.main(args), "program");
    program.setDaemon(true);
    program.start();
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end) {
      Thread.sleep(200);
      JDialog dialog = modalDialog();
      if (dialog != null) {
        JEditorPane page = find(dialog, JEditorPane.class, 0);
        if (page != null) {
          // The page may fill in after the dialog shows, so its text is read only once the
          // document has content.
          waitFor(() -> page.getDocument().getLength() > 0, 5000);
          pagesSeen.put(dialog.getTitle(), text(page));
        }
        answering.accept(dialog);
        // The first of these labels the dialog has is pressed. A dialog with none of them stays up
        // and is seen again on the next poll.
        for (String answer : new String[] {"Continue", "Choose", "Agree", "Trial"}) {
          AbstractButton b = button(dialog, answer);
          if (b != null) {
            click(b);
            // Waiting for the dialog to close keeps the next poll from answering it twice.
            waitFor(() -> !dialog.isShowing(), 20000);
            break;
          }
        }
        continue;
      }
      dataFrame frame = mainWindow();
      if (frame != null && frame.isShowing()) {
        // The main window is built on the event thread: once this runs there, it is complete.
        onEdt(() -> { });
        // A modal dialog opened over the main window is answered first.
        if (modalDialog() == null)
          return frame;
      }
    }
    throw new AssertionError("the program's main window did not come up");
  }

  /**
   * A System.exit from the program's threads is recorded in exits and stops the thread that called it;
   * the test runner's own exit (from the main thread) goes ahead.
   */
  @SuppressWarnings("removal")
  static void trapExit() {
    // From Java 18 this throws UnsupportedOperationException unless the JVM runs with
    // java.security.manager=allow.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(java.security.Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        if (Thread.currentThread().getName().equals("main"))
          return;
        exits.add(status);
        // The exception unwinds the calling thread instead of ending the JVM.
        throw new SecurityException("exit " + status);
      }
    });
  }

  /**
   * getFrames also lists frames already disposed, so callers check isShowing.
   */
  static dataFrame mainWindow() {
    for (Frame f : Frame.getFrames())
      if (f instanceof dataFrame)
        return (dataFrame) f;
    return null;
  }

  static JDialog modalDialog() {
    for (Window w : Window.getWindows())
      if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal())
        return (JDialog) w;
    return null;
  }

  /** The showing window with this title, waiting for it up to 20 s. */
  static Window window(String title) throws Exception {
    Window[] found = new Window[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        // Only frames and dialogs have a title, so other windows never match.
        String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : null;
        if (w.isShowing() && title.equals(t)) {
          found[0] = w;
          return true;
        }
      }
      return false;
    }, 20000);
    // This is never null, because the wait throws on timeout.
    return found[0];
  }

  /** The text a page shows, without its markup. */
  static String text(JEditorPane page) {
    try {
      return page.getDocument().getText(0, page.getDocument().getLength());
    } catch (javax.swing.text.BadLocationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The search is depth-first and returns the first exact text match, or null when there is none.
   */
  static AbstractButton button(Container c, String text) {
    for (Component child : components(c))
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
        return (AbstractButton) child;
    return null;
  }

  static <T extends Component> T find(Container c, Class<T> type, int index) {
    int n = 0;
    // index counts matches only, from 0. The result is null when fewer exist.
    for (Component child : components(c))
      if (type.isInstance(child) && n++ == index)
        return type.cast(child);
    return null;
  }

  static List<Component> components(Container c) {
    List<Component> all = new ArrayList<>();
    for (Component child : c.getComponents()) {
      all.add(child);
      // A menu's items sit in its popup, not among its children, so they are added here.
      if (child instanceof JMenu)
        for (Component item : ((JMenu) child).getMenuComponents()) {
          all.add(item);
          if (item instanceof Container)
            all.addAll(components((Container) item));
        }
      if (child instanceof Container)
        all.addAll(components((Container) child));
    }
    return all;
  }

  /** Clicks a button on the event thread without waiting for what it starts (it may open a modal dialog). */
  static void click(AbstractButton b) {
    // A modal dialog opened by the click would otherwise block the caller.
    SwingUtilities.invokeLater(b::doClick);
  }

  /** Chooses the menu item at this path (e.g. "File", "Save Current Settings") in the window's menu bar. */
  static void menu(javax.swing.JFrame window, String... path) throws Exception {
    JMenuBar bar = window.getJMenuBar();
    Component current = null;
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (path[0].equals(bar.getMenu(i).getText()))
        current = bar.getMenu(i);
    // At each level the last item with the name wins. A one-element path selects the top menu
    // itself.
    for (int p = 1; p < path.length && current != null; p++) {
      Component next = null;
      for (Component item : ((JMenu) current).getMenuComponents())
        if (item instanceof JMenuItem && path[p].equals(((JMenuItem) item).getText()))
          next = item;
      current = next;
    }
    if (current == null)
      throw new AssertionError("no menu item " + String.join(" > ", path));
    click((AbstractButton) current);
  }

  static void onEdt(Runnable r) throws Exception {
    // invokeAndWait throws an Error when called on the event thread, so this is for test threads
    // only.
    SwingUtilities.invokeAndWait(r);
  }

  /** The image the program writes to this file, once it can be read whole. */
  static java.awt.image.BufferedImage written(java.io.File file) throws Exception {
    java.awt.image.BufferedImage[] image = new java.awt.image.BufferedImage[1];
    waitFor(() -> {
      try {
        // The file may exist while it is still being written, so an empty or failed read is
        // retried until the timeout.
        return file.length() > 0 && (image[0] = javax.imageio.ImageIO.read(file)) != null;
      } catch (java.io.IOException e) {
        return false;
      }
    }, 20000);
    return image[0];
  }

  static void waitFor(BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked before the deadline, so a condition that is already true returns at
    // once. It runs on the calling thread, not the event thread.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(50);
    }
  }
}

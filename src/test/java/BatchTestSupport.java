import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** What the batch part's tests share: the program's message line, its file choosers, test images. */
final class BatchTestSupport {
  /** Every message the program showed in its message line, in order. */
  static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

  /**
   * Only static helpers; no instances.
   */
  private BatchTestSupport() {
  }

  /** Starts the program on a ring image and records its messages from then on. */
  static dataFrame start(File image) throws Exception {
    dataFrame frame = ProgramDriver.start(image.getPath());
    ProgramDriver.onEdt(() -> {
      // Every LogArea in any window is watched.
      for (Window w : Window.getWindows())
        for (Component c : ProgramDriver.components(w))
          if (c instanceof LogArea) {
            JTextArea area = (JTextArea) c;
            area.getDocument().addDocumentListener(new DocumentListener() {
              public void insertUpdate(DocumentEvent e) {
                // Records the whole text after each insert, so logged finds a message even if it
                // came in several inserts.
                messages.add(area.getText());
              }

              public void removeUpdate(DocumentEvent e) {
              }

              public void changedUpdate(DocumentEvent e) {
              }
            });
          }
    });
    // getSqData can throw while the image is still loading; that counts as not loaded yet.
    ProgramDriver.waitFor(() -> {
      try {
        return frame.getSqData().getFileName().endsWith(image.getName());
      } catch (RuntimeException stillLoading) {
        return false;
      }
    }, 60000);
    // An empty turn of the event thread lets events queued during loading run first.
    ProgramDriver.onEdt(() -> {
    });
    return frame;
  }

  static boolean logged(String part) {
    // Iterating a synchronized list needs its lock; the listener adds on the event thread.
    synchronized (messages) {
      for (String m : messages)
        if (m.contains(part))
          return true;
    }
    return false;
  }

  static void waitForMessage(String part) throws Exception {
    try {
      ProgramDriver.waitFor(() -> logged(part), 120000);
    } catch (AssertionError e) {
      // Rethrown with every message seen, to show what came instead.
      throw new AssertionError("no message \"" + part + "\" in " + messages);
    }
  }

  /** Answers the file chooser the program shows next with these files. */
  static void choose(File... files) throws Exception {
    // One-element array, so the lambda can hand the chooser out.
    JFileChooser[] chooser = new JFileChooser[1];
    try {
      ProgramDriver.waitFor(() -> {
        JDialog d = ProgramDriver.modalDialog();
        chooser[0] = d == null ? null : ProgramDriver.find(d.getContentPane(), JFileChooser.class, 0);
        return chooser[0] != null;
      }, 20000);
    } catch (AssertionError e) {
      List<String> shown = new ArrayList<>();
      for (Window w : Window.getWindows())
        if (w.isShowing())
          shown.add(w.getClass().getName() + " " + w.getName());
      throw new AssertionError("no file chooser; windows " + shown + "; messages " + messages);
    }
    ProgramDriver.onEdt(() -> {
      // A single-selection chooser takes only the first file.
      if (chooser[0].isMultiSelectionEnabled())
        chooser[0].setSelectedFiles(files);
      else
        chooser[0].setSelectedFile(files[0]);
      chooser[0].approveSelection();
    });
  }

  /** Chooses the menu item at this path once the program has enabled it. */
  static void menu(dataFrame frame, String... path) throws Exception {
    // Disabled items are waited on; the first item with the name decides.
    ProgramDriver.waitFor(() -> {
      javax.swing.JMenuBar bar = frame.getJMenuBar();
      for (int i = 0; i < bar.getMenuCount(); i++)
        if (path[0].equals(bar.getMenu(i).getText()))
          for (Component item : bar.getMenu(i).getMenuComponents())
            if (item instanceof javax.swing.JMenuItem && path[1].equals(((javax.swing.JMenuItem) item).getText()))
              return item.isEnabled();
      return false;
    }, 20000);
    ProgramDriver.menu(frame, path);
  }

  /** Chooses a file with the File menu's Open Single File, as a user opens an image. */
  static void open(dataFrame frame, File image) throws Exception {
    menu(frame, "File", "Open Single File");
    choose(image);
    waitForMessage("Successfully opened " + image.getName());
  }

  /** Runs a command file through Batch > Batch (Read from Command File) to its end. */
  static void runCommandFile(dataFrame frame, File commands, String text) throws Exception {
    // Written before the menu is used, so the chooser can pick it.
    Files.write(commands.toPath(), text.getBytes(StandardCharsets.UTF_8));
    // Cleared so an earlier run's Done Batch Processing is not matched.
    messages.clear();
    menu(frame, "Batch", "Batch (Read from Command File)");
    choose(commands);
    waitForMessage("Done Batch Processing");
  }

  static void selectTab(dataFrame frame, String title) throws Exception {
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(title)));
  }

  /** A 200 x 200 grey image with a Gaussian ring of this radius around its centre. */
  static File ring(File dir, String name, double radius) throws Exception {
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_BYTE_GRAY);
    WritableRaster raster = image.getRaster();
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 200; x++) {
        double r = Math.hypot(x - 100, y - 100) - radius;
        // Background 20 and 220 on the ring, e.g. 3 pixels off the ring gives 20 + 200 * exp(-0.5)
        // = 141; all values fit in a byte.
        raster.setSample(x, y, 0, (int) (20 + 200 * Math.exp(-r * r / 18)));
      }
    File f = new File(dir, name);
    ImageIO.write(image, "png", f);
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /** The numeric columns of a plot data file. */
  static double[][] columns(File f) throws Exception {
    List<String> lines = Files.readAllLines(f.toPath());
    double[][] rows = new double[lines.size()][];
    for (int i = 0; i < rows.length; i++) {
      // Cells are split by spaces, tabs or commas; every line must be numeric, or parsing throws.
      String[] cells = lines.get(i).trim().split("[ \t,]+");
      rows[i] = new double[cells.length];
      for (int c = 0; c < cells.length; c++)
        rows[i][c] = Double.parseDouble(cells[c]);
    }
    return rows;
  }

  /** Index of the largest value in column c. */
  static int peak(double[][] rows, int c) {
    int best = 0;
    // Strict comparison: the first index wins a tie.
    for (int i = 1; i < rows.length; i++)
      if (rows[i][c] > rows[best][c])
        best = i;
    return best;
  }

  static Container windowContent(String title) throws Exception {
    return (Container) ProgramDriver.window(title);
  }
}

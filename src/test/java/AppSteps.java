import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.BufferedOutputStream;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

/** Steps the app part's tests take through the program's own windows, and the test files they open. */
final class AppSteps {
  private AppSteps() {
  }

  /** A 64 x 64 grey PNG whose grey level is x (kind 'x') or y + 100 (kind 'y'). */
  static File png(File dir, String name, char kind, int size) throws Exception {
    // Grey samples must fit 0 to 255, so kind 'x' needs size at most 256 and kind 'y' at most 156
    // (155 + 100 = 255).
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++)
        image.getRaster().setSample(x, y, 0, kind == 'x' ? x : y + 100);
    File f = new File(dir, name);
    ImageIO.write(image, "png", f);
    return f;
  }

  /** A square raw file of 2-byte little-endian values; value(x, y) gives each pixel. */
  static File binary(File dir, String name, int size, java.util.function.IntBinaryOperator value) throws Exception {
    File f = new File(dir, name);
    // Try-with-resources closes the stream, which flushes the buffer, so every byte is in the file
    // before it is returned.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
      for (int y = 0; y < size; y++)
        for (int x = 0; x < size; x++) {
          int v = value.applyAsInt(x, y);
          // Low byte first, then high byte: 300 is written as 0x2C, 0x01. Values are meant to lie
          // in 0 to 65535.
          out.write(v & 0xff);
          out.write(v >> 8);
        }
    }
    return f;
  }

  /** The pixel value the program holds for the open file. */
  static float pixel(dataFrame frame, int x, int y) {
    return frame.getSqData().reader.getPoint(new Point(x, y));
  }

  /** Types a file name and the Add / Mult / Im. # values into a row of the File tab. */
  static void fillRow(dataFrame frame, int row, String add, String mult, String image, File file) throws Exception {
    FileInputPanel r = frame.getFileDiag().rows[row];
    // Swing fields are set on the event thread.
    ProgramDriver.onEdt(() -> {
      r.offsetField.setText(add);
      r.scaleField.setText(mult);
      r.imageIndexField.setText(image);
      // A null file leaves the name box empty.
      r.fnameBox.setText(file == null ? "" : file.getPath());
    });
  }

  static void setNumberOfFiles(dataFrame frame, int n) throws Exception {
    // The list starts at one file, so n files is index n - 1 and n must be at least 1.
    ProgramDriver.onEdt(() -> frame.getFileDiag().numFilesBox.setSelectedIndex(n - 1));
  }

  /** Clicks Open Files and waits until the program has finished the open it queued. */
  static void openFiles(dataFrame frame) throws Exception {
    FileDialogPanel panel = frame.getFileDiag();
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Open Files").doClick());
    waitUntilOpened(frame);
  }

  /** Waits until the poll loop has done the queued open and the windows show its result. */
  static void waitUntilOpened(dataFrame frame) throws Exception {
    // The poll loop clears openPending once it has done the open; a slow open gets up to a minute.
    ProgramDriver.waitFor(() -> !frame.getFileDiag().openPending, 60000);
    // An empty event-thread task runs only after the events queued before it, so window updates
    // the open posted are done before the caller reads them.
    ProgramDriver.onEdt(() -> { });
  }

  /** Answers the open dialog a Browse button (or File > Open Single File) shows: format, then file. */
  static void choose(File file, String format) throws Exception {
    // The modal dialog must hold a file chooser, so some other modal dialog shown first is not
    // taken for it.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null
        && ProgramDriver.find(ProgramDriver.modalDialog(), JFileChooser.class, 0) != null, 20000);
    JDialog dialog = ProgramDriver.modalDialog();
    JFileChooser chooser = ProgramDriver.find(dialog, JFileChooser.class, 0);
    ProgramDriver.onEdt(() -> {
      // A null format leaves the chooser's current format as it is.
      if (format != null)
        ProgramDriver.find(chooser.getAccessory(), ValueComboBox.class, 0).setSelectedItem(format);
      chooser.setSelectedFile(file);
      // Approving closes the dialog as OK would, with the file set above.
      chooser.approveSelection();
    });
  }

  /** The message bar under the False Color Image window's menu. */
  static LogArea messageBar() throws Exception {
    JFrame image = (JFrame) ProgramDriver.window("False Color Image");
    return ProgramDriver.find(image.getContentPane(), LogArea.class, 0);
  }

  static String message() throws Exception {
    LogArea bar = messageBar();
    String[] text = new String[1];
    // The one-element array carries the text back out of the lambda run on the event thread.
    ProgramDriver.onEdt(() -> text[0] = bar.getText());
    return text[0];
  }

  static boolean messageIsRed() throws Exception {
    return Color.red.equals(messageBar().getBackground());
  }

  static Color rowColor(dataFrame frame, int row) {
    return frame.getFileDiag().rows[row].fnameBox.getBackground();
  }

  /** The text shown in the program's text window with this title. */
  static String textWindow(String title) throws Exception {
    JFrame window = (JFrame) ProgramDriver.window(title);
    JTextComponent text = ProgramDriver.find(window.getContentPane(), JTextComponent.class, 0);
    return text.getText();
  }

  /** Chooses an item of an Info pop-up menu that the program put on this component. */
  static void popupItem(Component owner, Class<? extends InfoPopupMenu> type, String item) {
    // Info pop-up menus are found among the component's mouse listeners. The first item with a
    // matching text is clicked, and an AssertionError is thrown when none matches.
    for (MouseListener l : owner.getMouseListeners())
      if (type.isInstance(l))
        for (Component c : ((InfoPopupMenu) l).getComponents())
          if (c instanceof JMenuItem && item.equals(((JMenuItem) c).getText())) {
            ProgramDriver.click((JMenuItem) c);
            return;
          }
    throw new AssertionError("no pop-up item " + item);
  }

  /** The program's preferences, kept in the test's own folder. */
  static Preferences prefs() {
    return Preferences.userRoot().node("dataSqueeze");
  }
}

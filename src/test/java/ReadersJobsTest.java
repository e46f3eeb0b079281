/*
 * Drives the running program through its Swing interface to check how detector images are opened
 * and described. One frame is started for the class and shared by every test, so each test opens
 * its own file over whatever an earlier test left. open() is the common path: it clicks Browse,
 * fills the file chooser and format box on the event thread, presses Open Files, then waits on the
 * message bar and the panel's openPending flag. Test images and their expected pixels, wavelength
 * and geometry come from ReadersFiles cases, and assertImage compares them with the reader's
 * padded square array.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The readers' jobs from the program's start: opening a detector image in each format of the File
 * tab (chosen format first, then the search over all formats), the error for a file no reader
 * takes, and View > Information (Current File) / File Format Information.
 */
class ReadersJobsTest {
  static dataFrame frame;
  /**
   * Static, so one temporary directory serves the whole class and files written by one test remain
   * while later tests run.
   */
  @TempDir
  static File dir;

  @BeforeAll
  static void start() throws Exception {
    frame = ProgramDriver.start();
  }

  static List<ReadersFiles.Case> formats() {
    return ReadersFiles.all();
  }

  /**
   * Fails the calling test with an AssertionError carrying the name when no case has that format,
   * instead of returning null.
   */
  static ReadersFiles.Case format(String name) {
    for (ReadersFiles.Case c : ReadersFiles.all())
      if (c.format.equals(name))
        return c;
    throw new AssertionError(name);
  }

  /**
   * Searches every open window for the first LogArea and fails if none has one.
   */
  static LogArea messageBar() {
    for (Window w : Window.getWindows()) {
      LogArea log = ProgramDriver.find(w, LogArea.class, 0);
      if (log != null)
        return log;
    }
    throw new AssertionError("no message bar");
  }

  /**
   * Opens a file as a user does: Browse in the first row of the File tab, the format and the file
   * in its dialog, then Open Files; waits for this message in the message bar.
   */
  static void open(File file, String format, String message) throws Exception {
    FileDialogPanel panel = frame.getFileDiag();
    ProgramDriver.click(panel.rows[0].browse);
    // Browse opens a modal file dialog asynchronously, so the dialog is waited for before its
    // chooser and format box are looked up.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    JDialog dialog = ProgramDriver.modalDialog();
    JFileChooser chooser = ProgramDriver.find(dialog, JFileChooser.class, 0);
    ValueComboBox combo = ProgramDriver.find(dialog, ValueComboBox.class, 0);
    // Swing components are changed on the event thread; the format is set before the selection is
    // approved so it goes with the chosen file.
    ProgramDriver.onEdt(() -> {
      combo.setSelectedItem(format);
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    // Open Files is pressed only after the chooser has closed and the row holds the new selection.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() == null, 20000);
    ProgramDriver.click(ProgramDriver.button(panel, "Open Files"));
    LogArea log = messageBar();
    // This wait only lets the open get under way; a timeout is swallowed because the assertion
    // below reports the message actually shown.
    try {
      // Browse shows "Selecting <path>"; the open ends with a message naming the file
      ProgramDriver.waitFor(() -> log.getText().equals(message)
          || log.getText().contains(file.getName()) && !log.getText().startsWith("Selecting "), 60000);
    } catch (AssertionError e) {
    }
    // Waits for the panel's openPending flag to clear so the assertion sees the message left once
    // the open has ended, not an intermediate one.
    ProgramDriver.waitFor(() -> !panel.openPending, 60000);
    assertEquals(message, log.getText());
  }

  /** Every pixel of the case's image, at its place in the square array the program pads it to. */
  static void assertImage(ReadersFiles.Case c, ImageFileReader reader) {
    // The program centres the image in an n by n array, n being the larger side; e.g. 64 wide by
    // 50 high gives n = 64, dx = 0, dy = 7, so pixel (x, y) is read at (x, y + 7).
    int n = Math.max(c.w, c.h), dx = (n - c.w) / 2, dy = (n - c.h) / 2;
    int[][] img = c.image();
    for (int y = 0; y < c.h; y++)
      for (int x = 0; x < c.w; x++) {
        // c.value maps the integer written to the file to the value the reader must return.
        double expected = c.value.applyAsDouble(img[y][x]);
        float actual = reader.getPoint(new Point(x + dx, y + dy));
        // The tolerance is relative to the expected value, so an expected 0 needs an exact 0.
        if (Math.abs(actual - expected) > 1e-5 * Math.abs(expected))
          fail(c + ": pixel (" + x + "," + y + ") is " + actual + ", expected " + expected);
      }
    // With any padding, the corner (0, 0) lies outside the image and must read 0.
    if (dx + dy > 0)
      assertEquals(0f, reader.getPoint(new Point(0, 0)), "padding");
  }

  /**
   * Runs once per ReadersFiles case with its format chosen explicitly, so each reader is checked
   * directly rather than through the search.
   */
  @ParameterizedTest(name = "{0}")
  @MethodSource("formats")
  void opensImageInTheFormatChosenInTheFileTab(ReadersFiles.Case c) throws Exception {
    File file = c.write(dir);
    open(file, c.format, "Successfully opened " + file.getName() + " in " + c.format + " format");
    WaxsSession data = frame.getSqData();
    assertEquals(c.format, data.getFormatName());
    assertEquals(file.getName(), frame.getTitle());
    // getSize is the side of the padded square, the larger of width and height.
    assertEquals(Math.max(c.w, c.h), data.getSize());
    assertImage(c, data.reader);
    // Cases hold NaN for header values their format does not give, and those checks are skipped.
    if (!Double.isNaN(c.lambda))
      assertEquals(c.lambda, data.getLambda(), 1e-5, "wavelength");
    if (!Double.isNaN(c.distance))
      assertEquals(c.distance, data.getLength(), 1e-5, "camera length");
    if (!Double.isNaN(c.pixel))
      assertEquals(c.pixel, data.getPixelSize(), 1e-4, "pixel size");
    if (!Double.isNaN(c.centerX)) {
      Point2D center = data.settings.getDetectorCenter();
      assertEquals(c.centerX, center.getX(), 1e-5, "centre x");
      assertEquals(c.centerY, center.getY(), 1e-5, "centre y");
    }
  }

  @Test
  void fileUnderAnotherFormatNameIsFoundByTheSearch() throws Exception {
    // SBIG data under an .img name is opened with Tiff chosen, so the Tiff reader must refuse it
    // and the search must find SBIG, which then also becomes the row's selected format.
    ReadersFiles.Case sbig = format("SBIG");
    File file = new File(dir, "camera.img");
    sbig.writer.write(file, sbig, sbig.image());
    open(file, "Tiff", "Successfully opened camera.img in SBIG format");
    assertEquals("SBIG", frame.getSqData().getFormatName());
    assertEquals("SBIG", FileInputPanel.getSelectedFormat());
    assertImage(sbig, frame.getSqData().reader);
  }

  @Test
  void fileNoReaderTakesGivesTheErrorAlsoInInformation() throws Exception {
    // A good XDR file is opened first so there is a current image whose title must survive the
    // failed open.
    ReadersFiles.Case xdr = format("XDR");
    File good = new File(dir, "before.xdr");
    xdr.writer.write(good, xdr, xdr.image());
    open(good, "XDR", "Successfully opened before.xdr in XDR format");
    File junk = new File(dir, "notes.txt");
    // Plain text, padded with dots by ReadersFiles.pad, that matches no format.
    Files.write(junk.toPath(), ReadersFiles.pad("Notes on the beam time, no detector image here.\n", 1000, '.'));
    String error = junk.getPath() + " does not match any known data format";
    open(junk, "Tiff", error);
    // A failed open marks the row's file name box red, keeps the earlier title and leaves no data
    // ready, and its error is also shown by View > Information.
    assertEquals(Color.red, frame.getFileDiag().rows[0].fnameBox.getBackground());
    assertEquals("before.xdr", frame.getTitle());
    assertFalse(frame.getSqData().isDataReady());
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    textWindow(error);
  }

  /** The showing "Data File Information" window whose text contains this. */
  static String textWindow(String part) throws Exception {
    // A one-element array lets the lambda, which may capture only effectively final locals, hand
    // the text out.
    String[] text = new String[1];
    ProgramDriver.waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof TextWindow && w.isShowing() && ((TextWindow) w).getTitle().equals("Data File Information")) {
          String t = ProgramDriver.find(w, JTextArea.class, 0).getText();
          if (t.contains(part))
            text[0] = t;
        }
      return text[0] != null;
    }, 20000);
    return text[0];
  }

  @Test
  void informationShowsTheOpenFilesHeader() throws Exception {
    ReadersFiles.Case adsc = format("ADSC_Quantum");
    File file = new File(dir, "info.img");
    adsc.writer.write(file, adsc, adsc.image());
    open(file, "ADSC_Quantum", "Successfully opened info.img in ADSC_Quantum format");
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    String text = textWindow("File name: " + file.getPath() + "\n");
    // These lines pin the exact text of the information window, such as three-digit exponent
    // notation for the maximum and the trailing space after Angstrom.
    for (String line : new String[] {"Data consist of a 64 X 64 array of unsigned integer 16-bit points\n",
        "Maximum value = 6.000E4, minimum value = 1.000\n", "File contains one image.\n", "Wavelength = 1.03320 Angstrom \n",
        "Camera Length = 15.000 cm\n", "Pixel Size = 100.000 um\n"})
      assertTrue(text.contains(line), () -> "no \"" + line + "\" in:\n" + text);
    // a key of the first of two header blocks
    ReadersFiles.Case rax = format("RaxisIV++");
    File raxFile = rax.write(dir);
    open(raxFile, "RaxisIV++", "Successfully opened a.rax in RaxisIV++ format");
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    String raxText = textWindow("File name: " + raxFile.getPath() + "\n");
    assertTrue(raxText.contains("Optics Type: SAXS"), raxText);
  }

  @Test
  void fileFormatInformationShowsEachFormatsPage() throws Exception {
    // The TreeMap sorts by format name, so its keys are also the order the submenu must list; each
    // value is the stem of the format's page /resources/html/ds_fm_<stem>.html.
    Map<String, String> pages = new TreeMap<>(Map.ofEntries(Map.entry("ADSC_Quantum", "adsc"), Map.entry("Binary-big-endian", "binary"),
        Map.entry("Binary-little-endian", "binary"), Map.entry("Bruker-Nonius KCD", "kcd"), Map.entry("Bruker-Siemens", "bruksiem"),
        Map.entry("CBF", "cbf"), Map.entry("CrysAlis", "crysalis"), Map.entry("Ditabis IPC", "ditabis"), Map.entry("ESRF", "esrf"),
        Map.entry("Esperanto", "esperanto"), Map.entry("Fuji_IP", "fuji"), Map.entry("Gatan DM3", "dm3"),
        Map.entry("GrayScale Image", "image"), Map.entry("MAR_CCD", "marccd"), Map.entry("MAR_IP (300)", "mar300"),
        Map.entry("MAR_IP (345)", "mar345"), Map.entry("MAR_IP (PCK)", "marpck"), Map.entry("Molecular Metrology", "molmet"),
        Map.entry("Nonius DIP", "nonius"), Map.entry("RaxisIV++", "raxpl"), Map.entry("Rigaku_Raxis", "raxis"),
        Map.entry("Roper-Princeton", "roper"), Map.entry("SBIG", "sbig"), Map.entry("Tiff", "tiff"), Map.entry("Unknown", "unknown"),
        Map.entry("XDR", "xdr")));
    List<String> items = new ArrayList<>();
    // Collects the item texts of View > File Format Information straight from the menu bar.
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
      if (frame.getJMenuBar().getMenu(i).getText().equals("View"))
        for (Component c : frame.getJMenuBar().getMenu(i).getMenuComponents())
          if (c instanceof JMenu && ((JMenu) c).getText().equals("File Format Information"))
            for (Component item : ((JMenu) c).getMenuComponents())
              items.add(((JMenuItem) item).getText());
    // Names and order must match exactly, so a format added to the menu without an entry here
    // fails.
    assertEquals(new ArrayList<>(pages.keySet()), items);
    for (Map.Entry<String, String> e : pages.entrySet()) {
      ProgramDriver.menu(frame, "View", "File Format Information", e.getKey());
      String page = "/resources/html/ds_fm_" + e.getValue() + ".html";
      // Passes once a showing Data File Format Information window has loaded this format's page;
      // checking the URL path rules out the page left by the previous item.
      ProgramDriver.waitFor(() -> {
        for (Window w : Window.getWindows()) {
          JEditorPane pane = w.isShowing() && w instanceof DataWindow && "Data File Format Information".equals(((DataWindow) w).getTitle())
              ? ProgramDriver.find((Container) w, JEditorPane.class, 0) : null;
          URL url = pane == null ? null : pane.getPage();
          if (url != null && url.getPath().endsWith(page) && pane.getDocument().getLength() > 0)
            return true;
        }
        return false;
      }, 20000);
    }
  }

  @Test
  void imageNumberOffsetAndScaleOfTheFileRowApply() throws Exception {
    ReadersFiles.Case esrf = format("ESRF");
    int[][] img = esrf.image();
    // Both files hold three frames; the copy gives the second open a different file name from the
    // first.
    File summed = new File(dir, "frames.edf"), chosen = new File(dir, "frame1.edf");
    Files.write(summed.toPath(), ReadersFiles.edf(img, 3));
    Files.copy(summed.toPath(), chosen.toPath());
    open(summed, "ESRF", "Successfully opened frames.edf in ESRF format");
    ImageFileReader reader = frame.getSqData().reader;
    // With the image index at -1, the default restored below, the three frames are summed: checks
    // of 3 * v + 3 mean frame k holds v + k (0 + 1 + 2 = 3), and y is shifted by 5 because 50 by
    // 40 frames are padded to 50 by 50.
    for (Point p : new Point[] {new Point(0, 0), new Point(5, 3), new Point(49, 39)})
      assertEquals(3 * img[p.y][p.x] + 3, reader.getPoint(new Point(p.x, p.y + 5)), 0, "sum of the 3 frames at " + p);
    FileInputPanel row = frame.getFileDiag().rows[0];
    // Image index 1 picks a single frame, whose values are multiplied by the scale and then have
    // the offset added: e.g. v = 7 gives 2 * (7 + 1) + 10 = 26.
    ProgramDriver.onEdt(() -> {
      row.imageIndexField.setText("1");
      row.offsetField.setText("10");
      row.scaleField.setText("2");
    });
    try {
      open(chosen, "ESRF", "Successfully opened frame1.edf in ESRF format");
      reader = frame.getSqData().reader;
      for (Point p : new Point[] {new Point(0, 0), new Point(5, 3), new Point(49, 39)})
        assertEquals(2 * (img[p.y][p.x] + 1) + 10, reader.getPoint(new Point(p.x, p.y + 5)), 0, "frame 1, times 2 plus 10, at " + p);
    } finally {
      // The row is shared with later tests, so its fields return to -1, 0 and 1 even when a check
      // fails.
      ProgramDriver.onEdt(() -> {
        row.imageIndexField.setText("-1");
        row.offsetField.setText("0");
        row.scaleField.setText("1");
      });
    }
  }
}

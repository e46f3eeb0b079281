/*
 * Runs one program session through tests ordered by their Order values, not their source order:
 * order 105 runs between 100 and 110, and 45 between 40 and 50. Each test leaves the frame, the
 * file rows and the preferences as the next one expects. Setup starts the program and writes two
 * 64-pixel PNGs. The tests open those files and others written by AppSteps.binary or esrf, then
 * read back pixels, messages and preferences through menus and dialogs. The last two tests quit
 * with Yes to save, then start a second JVM on the same preferences and check what it takes back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started with no argument (first start: Startup Wizard, Trial, user agreement), then the
 * File tab, the File, View, Help and Windows menus, the message bar, Exit, and the next start.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppStartTest {
  @TempDir
  static Path dir;
  static dataFrame frame;
  static File a;
  static File b;

  @BeforeAll
  static void start() throws Exception {
    frame = ProgramDriver.start();
    // a reads as 3x at column x, so 15 at (5, 7). b reads 3 * 107 at (5, 7), 3 * 100 at (0, 0) and
    // 3 * 163 at (63, 63), values the assertions below rely on.
    a = AppSteps.png(dir.toFile(), "a.png", 'x', 64);
    b = AppSteps.png(dir.toFile(), "b.png", 'y', 64);
  }

  static JTabbedPane tabs() {
    return ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
  }

  @Test
  @Order(10)
  void firstStartShowsTheMainWindowWithItsSevenTabsAndTheImageAndPlotWindows() throws Exception {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < tabs().getTabCount(); i++)
      titles.add(tabs().getTitleAt(i));
    assertEquals(List.of("File", "Image", "Manipulate", "Calibrate", "Plot", "Fit", "Examine"), titles);
    assertEquals("Window 1", frame.getTitle());
    assertTrue(ProgramDriver.window("False Color Image").isShowing());
    assertTrue(ProgramDriver.window("Linear Plot").isShowing());
    // Trial stored the program's own 10-day code, which the licence check takes as a running trial.
    String key = AppSteps.prefs().get("Access_Key", "0");
    assertEquals(1, new LicenseKey().validateKey(key));
    assertTrue(AppSteps.prefs().getBoolean("Agreement_Read", false));
    assertFalse(AppSteps.prefs().getBoolean("Use_Defaults", true));
    // No exit is recorded yet; the quitting tests later expect exactly one, with status 0.
    assertTrue(ProgramDriver.exits.isEmpty());
  }

  @Test
  @Order(20)
  void browseOpensTheChosenFileInTheChosenFormat() throws Exception {
    // Both byte orders accept this file (as many values above 255 as below); the choice decides.
    File half = AppSteps.binary(dir.toFile(), "half.bin", 64, (x, y) -> x < 32 ? 1 : 256);
    // Browse on row 0 opens the chooser; AppSteps.choose picks the file and, unless null, the
    // format.
    ProgramDriver.click(frame.getFileDiag().rows[0].browse);
    AppSteps.choose(half, "Binary-little-endian");
    // Waits until the chosen path is in the row's name box, so Open Files reads this file and not
    // the row's previous one.
    ProgramDriver.waitFor(() -> half.getPath().equals(frame.getFileDiag().rows[0].fnameBox.getText()), 10000);
    AppSteps.openFiles(frame);
    assertEquals("half.bin", frame.getTitle());
    assertEquals("Successfully opened half.bin in Binary-little-endian format", AppSteps.message());
    assertEquals(1f, AppSteps.pixel(frame, 0, 0));
    // Column 0 lies in the x < 32 half written as 1, and column 40 in the half written as 256.
    assertEquals(256f, AppSteps.pixel(frame, 40, 0));
    // Browse again offers the open file's format, so taking the file as offered reads it the same way
    ProgramDriver.click(frame.getFileDiag().rows[0].browse);
    // A null format accepts the one the chooser offers, here the open file's.
    AppSteps.choose(half, null);
    AppSteps.openFiles(frame);
    assertEquals(1f, AppSteps.pixel(frame, 0, 0));
  }

  @Test
  @Order(30)
  void addAndMultScaleEveryPixel() throws Exception {
    // fillRow's texts are Add, Mult and image number, then the file. Image number -1 sums all
    // images in the file.
    AppSteps.fillRow(frame, 0, "10", "2", "-1", a);
    AppSteps.openFiles(frame);
    assertEquals("a.png", frame.getTitle());
    // grey x is read as r+g+b = 3x; then Mult, then Add
    assertEquals(2 * 15 + 10f, AppSteps.pixel(frame, 5, 7));
    assertEquals(2 * 189 + 10f, AppSteps.pixel(frame, 63, 0));
    // fractions are kept, in each file's Mult and Add as in the sum
    AppSteps.setNumberOfFiles(frame, 2);
    AppSteps.fillRow(frame, 0, "0.25", "0.5", "-1", a);
    AppSteps.fillRow(frame, 1, "0", "0.5", "-1", b);
    AppSteps.openFiles(frame);
    // 0.5 * 15 + 0.25 from a plus 0.5 * 321 + 0 from b gives 168.25, so fractions survive both the
    // per-file scaling and the sum.
    assertEquals(0.5f * 15 + 0.25f + 0.5f * 3 * 107, AppSteps.pixel(frame, 5, 7));
    // Back to one row, which the next tests assume.
    AppSteps.setNumberOfFiles(frame, 1);
  }

  @Test
  @Order(40)
  void imageNumberPicksOneImageOfTheFileOrSumsThemAll() throws Exception {
    File two = esrf(dir.toFile(), "two.edf", 32);
    AppSteps.fillRow(frame, 0, "0", "1", "-1", null);
    ProgramDriver.click(frame.getFileDiag().rows[0].browse);
    AppSteps.choose(two, "ESRF");
    ProgramDriver.waitFor(() -> two.getPath().equals(frame.getFileDiag().rows[0].fnameBox.getText()), 10000);
    AppSteps.openFiles(frame);
    // -1 sums both images: 5 + 7 = 12 at column 7. Image number 1 picks the second image (7), and
    // 0 the first (5).
    assertEquals(5 + 7f, AppSteps.pixel(frame, 7, 3));
    AppSteps.fillRow(frame, 0, "0", "1", "1", two);
    AppSteps.openFiles(frame);
    assertEquals(7f, AppSteps.pixel(frame, 7, 3));
    AppSteps.fillRow(frame, 0, "0", "1", "0", two);
    AppSteps.openFiles(frame);
    assertEquals(5f, AppSteps.pixel(frame, 7, 3));
  }

  /** An ESRF file of two 2-byte images: the first all 5, the second x. */
  static File esrf(File folder, String name, int n) throws Exception {
    return esrf(folder, name, n, "");
  }

  /**
   * Writes two images. Each has a header padded with spaces to 1022 characters plus the closing
   * "}\n", 1024 bytes in all, followed by n * n two-byte values. extraHeader adds keys after the
   * fixed ones; a header already longer than 1022 characters is left unpadded.
   */
  static File esrf(File folder, String name, int n, String extraHeader) throws Exception {
    File f = new File(folder, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      for (int image = 0; image < 2; image++) {
        StringBuilder header = new StringBuilder("{\nByteOrder = LowByteFirst ;\nDataType = UnsignedShort ;\nDim_1 = " + n
            + " ;\nDim_2 = " + n + " ;\nSize = " + (n * n * 2) + " ;\n" + extraHeader);
        while (header.length() < 1022)
          header.append(' ');
        out.write(header.append("}\n").toString().getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < n; y++)
          for (int x = 0; x < n; x++) {
            int v = image == 0 ? 5 : x;
            // Low byte then high byte, matching LowByteFirst. For n = 32 the high byte is always
            // 0.
            out.write(v & 0xff);
            out.write(v >> 8);
          }
      }
    }
    return f;
  }

  @Test
  @Order(45)
  void calibrationSourceUserKeepsTheUsersWavelengthAndRangeFileTakesTheFiles() throws Exception {
    // the open ESRF file (no wavelength in it) has the wizard's geometry
    File lambda1 = esrf(dir.toFile(), "lambda1.edf", 32, "WaveLength = 1.0e-10 ;\n");
    WaxsSession session = frame.getSqData();
    double lambda = session.getLambda();
    double range = session.getQRange();
    // With User as the calibration source, opening a file that states its own wavelength leaves
    // the session's wavelength and Q range unchanged.
    ProgramDriver.onEdt(() -> frame.getFileDiag().userSourceButton.doClick());
    AppSteps.fillRow(frame, 0, "0", "1", "-1", lambda1);
    AppSteps.openFiles(frame);
    assertEquals("lambda1.edf", frame.getTitle());
    assertEquals(lambda, session.getLambda(), 1e-9);
    assertEquals(range, session.getQRange(), 1e-9);
    // With the File source and the file opened again, its WaveLength of 1.0e-10 comes back as a
    // lambda of 1.0.
    ProgramDriver.onEdt(() -> ProgramDriver.button(frame.getFileDiag(), "File").doClick());
    AppSteps.openFiles(frame);
    assertEquals(1.0, session.getLambda(), 1e-9);
  }

  @Test
  @Order(50)
  void numberOfFilesOpensThatManyRowsSummedPixelByPixel() throws Exception {
    AppSteps.setNumberOfFiles(frame, 2);
    // Two files make rows 0 and 1 editable and leave row 2 read-only.
    assertTrue(frame.getFileDiag().rows[1].fnameBox.isEditable());
    assertFalse(frame.getFileDiag().rows[2].fnameBox.isEditable());
    AppSteps.fillRow(frame, 0, "0", "1", "-1", a);
    AppSteps.fillRow(frame, 1, "0", "1", "-1", b);
    AppSteps.openFiles(frame);
    // 15 from a plus 3 * 107 from b gives 336 at (5, 7).
    assertEquals(15 + 3 * 107f, AppSteps.pixel(frame, 5, 7));
    AppSteps.setNumberOfFiles(frame, 1);
    assertFalse(frame.getFileDiag().rows[1].fnameBox.isEditable());
  }

  @Test
  @Order(60)
  void appendToExistingDataAddsTheFileToTheOpenImage() throws Exception {
    AppSteps.fillRow(frame, 0, "0", "1", "-1", a);
    AppSteps.openFiles(frame);
    assertEquals(15f, AppSteps.pixel(frame, 5, 7));
    // Append toggles on here and off again below; while it is on, the opened file is added to the
    // image in memory instead of replacing it.
    ProgramDriver.onEdt(() -> frame.getFileDiag().appendCheckBox.doClick());
    AppSteps.fillRow(frame, 0, "0", "1", "-1", b);
    AppSteps.openFiles(frame);
    assertEquals(15 + 3 * 107f, AppSteps.pixel(frame, 5, 7));
    // the maximum and minimum are those of the sum: 3 * (63 + 163) at (63, 63) and 3 * 100 at (0, 0)
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    String text = AppSteps.textWindow("Data File Information");
    assertTrue(text.contains("Maximum value = 678.000, minimum value = 300.000"), text);
    ProgramDriver.onEdt(() -> frame.getFileDiag().appendCheckBox.doClick());
    // With append off, opening row 0 (still b) gives b alone again.
    AppSteps.openFiles(frame);
    assertEquals(3 * 107f, AppSteps.pixel(frame, 5, 7));
  }

  @Test
  @Order(70)
  void openSingleFileBrowsesFromTheFileMenuAndBringsTheFileTabForward() throws Exception {
    File single = AppSteps.png(dir.toFile(), "single.png", 'x', 64);
    // Tab 3 is selected first, so finding tab 0 afterwards shows that the menu brought the File
    // tab forward.
    ProgramDriver.onEdt(() -> tabs().setSelectedIndex(3));
    ProgramDriver.menu(frame, "File", "Open Single File");
    AppSteps.choose(single, "GrayScale Image");
    ProgramDriver.waitFor(() -> "single.png".equals(frame.getTitle()), 30000);
    AppSteps.waitUntilOpened(frame);
    assertEquals(0, tabs().getSelectedIndex());
    assertEquals(3 * 20f, AppSteps.pixel(frame, 20, 9));
  }

  /**
   * Reads the item texts of the Open Recent Files submenu in the bar's first menu, top to bottom.
   * The list is empty if there is no such submenu.
   */
  static List<String> recentFiles() {
    List<String> names = new ArrayList<>();
    for (Component c : frame.getJMenuBar().getMenu(0).getMenuComponents())
      if (c instanceof JMenu && "Open Recent Files".equals(((JMenu) c).getText()))
        for (Component item : ((JMenu) c).getMenuComponents())
          names.add(((JMenuItem) item).getText());
    return names;
  }

  @Test
  @Order(80)
  void openRecentFilesListsTheLatestFirstAndOpensTheOneChosen() throws Exception {
    // Most recent first, after the files opened by the earlier tests.
    assertEquals(List.of("single.png", "b.png", "a.png", "lambda1.edf", "two.edf"), recentFiles());
    ProgramDriver.menu(frame, "File", "Open Recent Files", "a.png");
    ProgramDriver.waitFor(() -> "a.png".equals(frame.getTitle()), 30000);
    AppSteps.waitUntilOpened(frame);
    assertEquals(15f, AppSteps.pixel(frame, 5, 7));
    // Opening a.png from the list moves it to the top and shifts the files above it down by one.
    assertEquals(List.of("a.png", "single.png", "b.png", "lambda1.edf", "two.edf"), recentFiles());
  }

  @Test
  @Order(90)
  void cancelStopsTheOpenInProgress() throws Exception {
    // Two 2048 by 2048 files make the open slow enough for Cancel to land while the second is
    // being read.
    File big1 = AppSteps.binary(dir.toFile(), "big1.bin", 2048, (x, y) -> (x + y) % 200);
    File big2 = AppSteps.binary(dir.toFile(), "big2.bin", 2048, (x, y) -> (x + y) % 200);
    // the file name's right-click menu sets the format
    for (Component item : FileInputPanel.getFormatMenu().getMenuComponents())
      if ("Binary-little-endian".equals(((JMenuItem) item).getText()))
        ProgramDriver.onEdt(((JMenuItem) item)::doClick);
    AppSteps.setNumberOfFiles(frame, 2);
    AppSteps.fillRow(frame, 0, "0", "1", "-1", big1);
    AppSteps.fillRow(frame, 1, "0", "1", "-1", big2);
    ProgramDriver.click(ProgramDriver.button(frame.getFileDiag(), "Open Files"));
    // the first file is read; Cancel while the second is being read
    ProgramDriver.waitFor(() -> Color.green.equals(AppSteps.rowColor(frame, 1)), 60000);
    ProgramDriver.onEdt(() -> ProgramDriver.button(frame.getFileDiag(), "Cancel").doClick());
    AppSteps.waitUntilOpened(frame);
    // The cancelled row turns red, the message turns red, and the session is left with no file
    // loaded.
    assertEquals(Color.red, AppSteps.rowColor(frame, 1));
    assertTrue(AppSteps.messageIsRed());
    assertEquals("File open canceled", AppSteps.message());
    assertFalse(frame.getSqData().fileLoaded);
    AppSteps.setNumberOfFiles(frame, 1);
  }

  @Test
  @Order(100)
  void openFilesRefusesAnEmptyRowAFileNoFormatReadsAnImageNumberTooHighAndRowsOfOtherSizes() throws Exception {
    // A null file leaves the row's name box empty.
    AppSteps.fillRow(frame, 0, "0", "1", "-1", null);
    AppSteps.openFiles(frame);
    assertEquals("No file name entered", AppSteps.message());
    assertEquals(Color.red, AppSteps.rowColor(frame, 0));

    File text = dir.resolve("notes.txt").toFile();
    Files.writeString(text.toPath(), "not an image\n");
    AppSteps.fillRow(frame, 0, "0", "1", "-1", text);
    AppSteps.openFiles(frame);
    assertEquals(text.getPath() + " does not match any known data format", AppSteps.message());
    assertEquals(Color.red, AppSteps.rowColor(frame, 0));
    assertFalse(frame.getSqData().fileLoaded);

    // Image number 2 asks for a third image, but two.edf holds two.
    AppSteps.fillRow(frame, 0, "0", "1", "2", dir.resolve("two.edf").toFile());
    AppSteps.openFiles(frame);
    assertTrue(AppSteps.messageIsRed());
    assertEquals(Color.red, AppSteps.rowColor(frame, 0));
    assertFalse(frame.getSqData().fileLoaded);

    File small = AppSteps.png(dir.toFile(), "small.png", 'x', 32);
    AppSteps.setNumberOfFiles(frame, 2);
    AppSteps.fillRow(frame, 0, "0", "1", "-1", a);
    AppSteps.fillRow(frame, 1, "0", "1", "-1", small);
    AppSteps.openFiles(frame);
    assertEquals("File sizes don't match", AppSteps.message());
    // When sizes don't match, only the row that differs is marked red; the first row stays white.
    assertEquals(Color.white, AppSteps.rowColor(frame, 0));
    assertEquals(Color.red, AppSteps.rowColor(frame, 1));
    AppSteps.setNumberOfFiles(frame, 1);
  }

  @Test
  @Order(110)
  void saveCurrentSettingsStoresThemInThePreferences() throws Exception {
    AppSteps.fillRow(frame, 0, "0", "1", "-1", b);
    AppSteps.openFiles(frame);
    // Detector_Type is set to a sentinel of none, so the wait below ends only once Save has
    // written its own value.
    AppSteps.prefs().put("Detector_Type", "none");
    ProgramDriver.menu(frame, "File", "Save Current Settings");
    ProgramDriver.waitFor(() -> !"none".equals(AppSteps.prefs().get("Detector_Type", "none")), 10000);
    assertEquals("GrayScale Image", AppSteps.prefs().get("Detector_Type", null));
    assertEquals(b.getPath(), AppSteps.prefs().get("Recent_File0", null));
    assertEquals(64, AppSteps.prefs().getInt("Datasize", 0));
    assertEquals(dir.toString(), AppSteps.prefs().get("Current_Directory", null));
    // Polled, with any exception read as not yet, since the message may appear after the
    // preferences are written.
    ProgramDriver.waitFor(() -> {
      try {
        return "Current settings saved".equals(AppSteps.message());
      } catch (Exception e) {
        return false;
      }
    }, 10000);
  }

  @Test
  @Order(120)
  void showAccessKeyAndAboutShowTheTrialAndItsKey() throws Exception {
    String key = AppSteps.prefs().get("Access_Key", null);
    // the trial runs to the end of the day 10.5 days after it was started
    long day = (System.currentTimeMillis() + 252L * 3600 * 1000) / 86400000L;
    String expiry = DateFormat.getDateInstance().format(new Date(day * 86400000L));
    ProgramDriver.menu(frame, "View", "Show Access Key");
    assertEquals("Free trial will expire " + expiry + "\r\nAccess key is:\r\n" + key,
        AppSteps.textWindow("Access Key").trim());
    ProgramDriver.menu(frame, "Help", "About");
    JFrame about = (JFrame) ProgramDriver.window("About Datasqueeze 3.0.4");
    List<String> lines = new ArrayList<>();
    for (Component c : ProgramDriver.components(about.getContentPane()))
      if (c instanceof JLabel && !((JLabel) c).getText().isBlank())
        lines.add(((JLabel) c).getText());
    // The About labels in order, ending with the same trial line and key as Show Access Key.
    assertEquals(List.of("Datasqueeze 3.0.4", "Version 3.0.4", "Copyright 2004-2015 Jane Example",
        "Free trial will expire " + expiry, "Access key is:", key), lines);
  }

  @Test
  @Order(130)
  void checkForUpdatesSaysThisIsTheCurrentVersionAtOnceWhenOffline() throws Exception {
    long t0 = System.currentTimeMillis();
    ProgramDriver.menu(frame, "Help", "Check For Updates");
    Window dialog = ProgramDriver.window("Version Check");
    // The dialog must be found within 10 s of the menu pick.
    assertTrue(System.currentTimeMillis() - t0 < 10000);
    assertNotNull(ProgramDriver.find((JDialog) dialog, JLabel.class, 0));
    assertEquals("You are running the most current version of Scatterview.",
        ProgramDriver.find((JDialog) dialog, JLabel.class, 0).getText());
    ProgramDriver.click(ProgramDriver.button((JDialog) dialog, "OK"));
    ProgramDriver.waitFor(() -> !dialog.isShowing(), 10000);
  }

  @Test
  @Order(140)
  void windowsMenuSelectsTabsShowsWindowsAndBringsAllToFront() throws Exception {
    ProgramDriver.menu(frame, "Windows", "Plot");
    // Windows > Plot selects tab 4, and Examine selects tab 6.
    ProgramDriver.waitFor(() -> tabs().getSelectedIndex() == 4, 10000);
    // the image window's own menu bar carries the same Windows menu
    ProgramDriver.menu((JFrame) ProgramDriver.window("False Color Image"), "Windows", "Examine");
    ProgramDriver.waitFor(() -> tabs().getSelectedIndex() == 6, 10000);
    // the plot window's title names the file and plot once a plot is made
    Window plot = frame.getPlotImageFrame();
    Window image = frame.getImageFrame();
    ProgramDriver.onEdt(() -> plot.setVisible(false));
    // The item is found by the plot window's current title, since that title changes once a plot
    // is made.
    ProgramDriver.menu(frame, "Windows", frame.getPlotImageFrame().getTitle());
    ProgramDriver.waitFor(plot::isShowing, 10000);
    ProgramDriver.onEdt(() -> {
      plot.setVisible(false);
      image.setVisible(false);
    });
    ProgramDriver.menu(frame, "Windows", "Bring All to Front");
    ProgramDriver.waitFor(() -> plot.isShowing() && image.isShowing(), 10000);
  }

  @Test
  @Order(150)
  void recentMessagesOnTheMessageBarListTheLatestMessages() throws Exception {
    // Opens the message bar's RecentMessagesMenu and picks Recent Messages.
    AppSteps.popupItem(AppSteps.messageBar(), RecentMessagesMenu.class, "Recent Messages");
    String text = AppSteps.textWindow("Recent Messages");
    // Messages are joined by CRLF: the open of b.png comes just before the save message written by
    // the order 110 test.
    assertTrue(text.contains("Successfully opened b.png in GrayScale Image format\r\nCurrent settings saved\r\n"), text);
  }

  @Test
  @Order(160)
  void exitAsksWhetherToSaveSettingsThenSavesAndQuits() throws Exception {
    ProgramDriver.menu(frame, "File", "Exit");
    JDialog ask = (JDialog) ProgramDriver.window("About to Quit: Save Current Settings First?");
    // Cancel closes the question and keeps the program running, with no exit recorded.
    ProgramDriver.click(ProgramDriver.button(ask, "Cancel"));
    ProgramDriver.waitFor(() -> !ask.isShowing(), 10000);
    assertTrue(frame.isShowing());
    assertTrue(ProgramDriver.exits.isEmpty());

    // Setting Recent_File0 to "-" means that finding b.png there afterwards shows the Yes answer
    // saved the settings.
    AppSteps.prefs().put("Recent_File0", "-");
    ProgramDriver.menu(frame, "File", "Exit");
    JDialog again = (JDialog) ProgramDriver.window("About to Quit: Save Current Settings First?");
    AbstractButton yes = ProgramDriver.button(again, "Yes");
    ProgramDriver.click(yes);
    ProgramDriver.waitFor(() -> !ProgramDriver.exits.isEmpty(), 20000);
    assertEquals(List.of(0), ProgramDriver.exits);
    assertEquals(b.getPath(), AppSteps.prefs().get("Recent_File0", null));
    assertFalse(frame.isShowing());
  }

  /** The program started again, in a JVM of its own on the same preferences; prints what it took back. */
  static class StartAgain {
    /**
     * Run by startingAgainTakesBackTheSavedSettings in a child JVM. It prints "took back" followed
     * by the session's lambda and Q range, then exits so the parent's wait returns.
     */
    public static void main(String[] args) throws Exception {
      AppSteps.prefs(); // the preferences folder is fixed at first use, before start names a new one
      WaxsSession session = ProgramDriver.start().getSqData();
      System.out.println("took back " + session.getLambda() + " " + session.getQRange());
      System.exit(0);
    }
  }

  @Test
  @Order(170)
  void startingAgainTakesBackTheSavedSettings() throws Exception {
    // Exit saved the wavelength 1.0 that lambda1.edf set, and the Q range with it
    assertEquals(1.0, AppSteps.prefs().getDouble("Lambda", 0));
    double range = AppSteps.prefs().getDouble("Qrange", 0);
    File out = dir.resolve("again.txt").toFile();
    // The child gets this run's java, class path and preferences folder, plus an export of
    // java.desktop's sun.awt.image package to unnamed modules. Its output and errors both go to
    // again.txt.
    Process again = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "--add-exports=java.desktop/sun.awt.image=ALL-UNNAMED", "-Djava.util.prefs.userRoot=" + ProgramDriver.prefsDir,
        "-cp", System.getProperty("java.class.path"), StartAgain.class.getName())
        .redirectErrorStream(true).redirectOutput(out).start();
    // After 90 s the child is destroyed, and whatever it wrote so far is read.
    if (!again.waitFor(90, java.util.concurrent.TimeUnit.SECONDS))
      again.destroy();
    // The greedy (?s).* drops everything up to the last "took back ", leaving the two numbers. If
    // that text is missing, nothing is removed and the parse below fails.
    String[] took = Files.readString(out.toPath()).replaceFirst("(?s).*took back ", "").split("\\s+");
    assertEquals(1.0, Double.parseDouble(took[0]));
    // not the 0.684 it gives when read with the default wavelength
    assertEquals(range, Double.parseDouble(took[1]), 1e-9);
  }

  @Test
  @Order(105)
  void summingTheImagesOfAFileAddsTheirCountsToTheVariance() throws Exception {
    // read high byte first: the first image is 5 * 256 = 1280 everywhere, the second 256 x
    File swapped = esrf(dir.toFile(), "swapped.edf", 32, "ByteOrder = HighByteFirst ;\n");
    // The row is emptied before Browse, so the wait below ends only when the chosen path arrives.
    AppSteps.fillRow(frame, 0, "0", "1", "-1", null);
    ProgramDriver.click(frame.getFileDiag().rows[0].browse);
    AppSteps.choose(swapped, "ESRF");
    ProgramDriver.waitFor(() -> swapped.getPath().equals(frame.getFileDiag().rows[0].fnameBox.getText()), 10000);
    AppSteps.openFiles(frame);
    // The session's file reader; getStatPoint returns the variance at one pixel.
    ImageFileReader reader = frame.getSqData().reader;
    // at x = 5 both images hold 1280: the variance is the summed counts
    assertEquals(1280 + 1280f, reader.getStatPoint(new Point(5, 3)));
    // at x = 1 the second image (256) is far below the first: it is doubled, and its variance by 4
    assertEquals(4 * 256f, reader.getStatPoint(new Point(1, 3)));
  }
}

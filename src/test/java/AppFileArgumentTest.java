/*
 * Starts the program with one argument: a path to a 64-pixel PNG ramp, written relative to
 * user.dir as typed in a shell. Four ordered tests then share the same frame: the file opens with
 * the expected values, View > Information describes it, the Examine tab gives 2Theta, Q, Qx, Qy
 * and Chi at a typed pixel, and the close box answered No quits with status 0. Each test after the
 * first relies on the file the first one opened.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program started with an image file as its argument (a path relative to the working folder, as
 * typed in a shell): the file opens once the windows are up; View > Information, the Examine tab and
 * the main window's close box.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppFileArgumentTest {
  static Path dir;
  static File image;
  static dataFrame frame;

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("app-argument");
    image = AppSteps.png(dir.toFile(), "ramp.png", 'x', 64);
    // relativize gives a path from the working folder to the image, which the program must resolve
    // against user.dir to find the file.
    String relative = Path.of(System.getProperty("user.dir")).relativize(image.toPath()).toString();
    frame = ProgramDriver.start(relative);
  }

  @AfterAll
  static void clean() {
    // The image goes first because File.delete removes a folder only once it is empty.
    image.delete();
    dir.toFile().delete();
  }

  @Test
  @Order(1)
  void theFileGivenOnTheCommandLineOpensOnceTheWindowsAreUp() throws Exception {
    ProgramDriver.waitFor(() -> "ramp.png".equals(frame.getTitle()), 60000);
    AppSteps.waitUntilOpened(frame);
    assertTrue(ProgramDriver.window("False Color Image").isShowing());
    // the relative name is taken from the working folder
    assertEquals(image.getCanonicalPath(), new File(frame.getFileDiag().rows[0].fnameBox.getText()).getCanonicalPath());
    assertEquals("Successfully opened ramp.png in GrayScale Image format", AppSteps.message());
    // The grey ramp holds the column value, read as r+g+b: column 20 gives 60 and column 63 gives
    // 189, in any row.
    assertEquals(3 * 20f, AppSteps.pixel(frame, 20, 9));
    assertEquals(3 * 63f, AppSteps.pixel(frame, 63, 0));
  }

  @Test
  @Order(2)
  void informationShowsTheOpenFilesDescription() throws Exception {
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    String text = AppSteps.textWindow("Data File Information");
    assertTrue(text.startsWith("File name: " + frame.getFileDiag().rows[0].fnameBox.getText() + "\n"), text);
    assertTrue(text.contains("Data consist of a 64 X 64 array"), text);
    // 189 = 3 * 63 is the largest column read as r+g+b, and column 0 gives the minimum 0.
    assertTrue(text.contains("Maximum value = 189.000, minimum value = 0.000"), text);
  }

  /**
   * Parses the number after the first "label = " in the text. The label is used as a regular
   * expression, so it must contain no metacharacters meant literally.
   */
  static double number(String text, String label) {
    Matcher m = Pattern.compile(label + " = (\\S+)").matcher(text);
    assertTrue(m.find(), text);
    return Double.parseDouble(m.group(1));
  }

  @Test
  @Order(3)
  void examineTabShowsTwoThetaQAndChiAtThePixelTyped() throws Exception {
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    // Index 6 is Examine, the seventh tab in the order AppStartTest asserts.
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(6));
    ExaminePanel examine = frame.getExaminePanel();
    ProgramDriver.onEdt(() -> ProgramDriver.button(examine, "Start").doClick());
    FormattedNumberField x = ProgramDriver.find(examine, FormattedNumberField.class, 0);
    FormattedNumberField y = ProgramDriver.find(examine, FormattedNumberField.class, 1);
    // postActionEvent after each setText commits the typed value as pressing Enter in the field
    // would.
    ProgramDriver.onEdt(() -> {
      x.setText("12");
      x.postActionEvent();
      y.setText("27");
      y.postActionEvent();
    });
    String info = ProgramDriver.find(examine, JTextArea.class, 0).getText();
    // 20 pixels left of and 5 above the centre (32, 32); the Startup Wizard's geometry: a 20 cm
    // (diagonal) detector, 64 pixels across, 100 cm away, wavelength 1.541838 A
    double r = Math.hypot(20, 5) * 20 / Math.sqrt(2) / 64;
    // r is the distance from the centre in cm: about 20.62 pixels times 14.14 cm per 64 pixels,
    // about 4.56 cm. Seen from 100 cm, that gives 2Theta of about 2.61 degrees.
    double twoTheta = Math.atan(r / 100);
    // Q = 4 pi sin(2Theta / 2) / wavelength, about 0.1855 per Angstrom here.
    double q = 4 * Math.PI * Math.sin(twoTheta / 2) / 1.541838;
    // atan2(5, -20) puts Chi in the second quadrant, about 165.96 degrees. Qx and Qy are Q times
    // its cosine and sine.
    double chi = Math.atan2(5, -20);
    assertEquals(Math.toDegrees(twoTheta), number(info, "2Theta"), 1e-4);
    assertEquals(q, number(info, "Q"), 1e-4);
    assertEquals(q * Math.cos(chi), number(info, "Qx"), 1e-4);
    assertEquals(q * Math.sin(chi), number(info, "Qy"), 1e-4);
    assertEquals(Math.toDegrees(chi), number(info, "Chi"), 1e-3);
  }

  @Test
  @Order(4)
  void theMainWindowsCloseBoxAsksThenQuitsWithoutSavingOnNo() throws Exception {
    // The closing event is posted with invokeLater because it opens a modal question, which would
    // block a synchronous call until answered; this thread stays free to find and answer it.
    javax.swing.SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    JDialog ask = (JDialog) ProgramDriver.window("About to Close Window: Save Current Settings First?");
    ProgramDriver.click(ProgramDriver.button(ask, "No"));
    ProgramDriver.waitFor(() -> !ProgramDriver.exits.isEmpty(), 20000);
    assertEquals(List.of(0), ProgramDriver.exits);
    assertFalse(frame.isShowing());
    // settings were last saved at start, before the file was opened
    assertEquals("-", AppSteps.prefs().get("Recent_File0", null));
  }
}

/*
 * Writes synthetic peak files, imports them through File > Import 1D Data as a user would, and
 * checks the points that reach the Linear Plot window. Each test goes through data, read and apply
 * in order: data writes the file, read opens the window, fills its controls, reads the file and
 * returns once the window reports success or failure, and apply plots the result and closes the
 * window. All tests share one program instance and one temporary directory, so a test that changes
 * settings puts them back in a finally block.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File > Import 1D Data from the program's start: two- and three-column text files with each
 * delimiter, skipped lines and the wavelength, plotted in the Linear Plot window; a bad line.
 */
class PlotImportTest {
  static dataFrame frame;
  static File dir;

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("plotimport").toFile();
    frame = ProgramDriver.start();
  }

  /** A peak of height 1000 at x = centre on a background of 10, from x0 in steps of dx. */
  static File data(String name, String header, String separator, boolean errors, double x0, double dx,
      double centre) throws Exception {
    // Row i has x = x0 + i·dx, so with space.txt (x0 0.01, dx 0.002, centre 0.1) row 45 lands on
    // the centre and gets y = 10 + 1000 = 1010, the highest value.
    File file = new File(dir, name);
    try (PrintWriter w = new PrintWriter(file)) {
      w.print(header);
      // written in descending x: the import sorts the rows
      for (int i = 99; i >= 0; i--) {
        double x = x0 + i * dx;
        double y = 10 + 1000 * Math.exp(-Math.pow((x - centre) / (3 * dx), 2) / 2);
        // The optional third column cycles 1, 2, 3 with i and serves as the error each row should
        // keep.
        w.print(x + separator + y + (errors ? separator + (1 + i % 3) : "") + "\n");
      }
    }
    return file;
  }

  /**
   * Opens the import window from the File menu and sets it up as a user does; skipped lines and
   * the wavelength are set before Browse, then Read. Returns the window.
   */
  static JFrame read(File file, String delimiter, int skip, boolean errors, String variable, String lambda)
      throws Exception {
    ProgramDriver.menu(frame, "File", "Import 1D Data");
    // A one-element array so the polling lambda can hand back the window it finds.
    JFrame[] found = new JFrame[1];
    ProgramDriver.waitFor(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof DataWindow && w.isShowing() && "Import 1D Data".equals(((DataWindow) w).getTitle())
            && ProgramDriver.button((DataWindow) w, "No") != null)
          found[0] = (JFrame) w;
      return found[0] != null;
    }, 20000);
    JFrame window = found[0];
    ProgramDriver.onEdt(() -> {
      ProgramDriver.button(window, delimiter).doClick();
      ProgramDriver.button(window, errors ? "Yes" : "No").doClick();
      ProgramDriver.find(window, JComboBox.class, 0).setSelectedItem(variable);
      ProgramDriver.find(window, JComboBox.class, 1).setSelectedIndex(skip);
    });
    if (lambda != null)
      PlotTestSupport.type(ProgramDriver.find(window, NumericField.class, 0), lambda);
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, "Browse").doClick());
    PlotTestSupport.chooseFile(file);
    ProgramDriver.waitFor(() -> ProgramDriver.button(window, "Read").isEnabled(), 20000);
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, "Read").doClick());
    // Waits for either outcome so the bad-file test also gets its window back.
    ProgramDriver.waitFor(() -> text(window).startsWith("Successfully read in") || text(window).startsWith("Cannot"), 20000);
    return window;
  }

  static PlotPanel2 apply(JFrame window, String variable, int points) throws Exception {
    ProgramDriver.waitFor(() -> ProgramDriver.button(window, "Apply").isEnabled(), 20000);
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, "Apply").doClick());
    PlotPanel2 plot = frame.getPlotImagePanel();
    // Replaces the bare timeout with the plot's state, the window's message and any open modal
    // dialog.
    try {
      ProgramDriver.waitFor(() -> plot.dataLoaded && plot.pointCount == points && variable.equals(plot.plotSettings.xLabel), 20000);
    } catch (AssertionError e) {
      throw new AssertionError("plot " + plot.dataLoaded + " " + plot.pointCount + " " + plot.plotSettings.xLabel + " window: "
          + text(window) + " dialog: " + ProgramDriver.modalDialog());
    }
    // Closing the window here lets the next read open a fresh import window.
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, "Cancel/Done").doClick());
    ProgramDriver.waitFor(() -> !window.isShowing(), 20000);
    return plot;
  }

  static String text(JFrame window) {
    return ProgramDriver.find(window, JTextArea.class, 0).getText();
  }

  @Test
  void twoColumnsSpaceDelimitedWithSkippedLinesAndWavelength() throws Exception {
    File file = data("space.txt", "# q intensity\n# two header lines\n", "   ", false, 0.01, 0.002, 0.1);
    JFrame window = read(file, "Space", 2, false, "Q", "1.5");
    assertTrue(text(window).startsWith("Successfully read in 100 data points"), text(window));
    PlotPanel2 plot = apply(window, "Q", 100);
    // The peak search should land on x = 0.1 with height 1010, matching row 45 of the written
    // file.
    assertEquals(0.1, PlotTestSupport.peakAt(plot, 0, 1), 1e-9);
    assertEquals(1010, PlotTestSupport.peakHeight(plot, 0, 1), 1e-6);
    assertEquals(0.01, plot.plotData.points[0].x, 1e-12);
    // With no error column the error is the square root of the intensity, stored as weight =
    // 1/error.
    assertEquals(Math.sqrt(plot.plotData.points[0].intensity), 1 / plot.plotData.points[0].weight, 1e-9);
    // The wavelength typed in the import window becomes the session's wavelength.
    assertEquals(1.5, frame.getSqData().getLambda(), 1e-9);
    assertEquals("space.txt: Plot Intensity versus Q", plot.frame.getTitle());
    assertTrue(plot.frame.isShowing());
  }

  @Test
  void threeColumnsCommaDelimitedAgainstTwoTheta() throws Exception {
    File file = data("comma.csv", "", ",", true, 10, 0.2, 20);
    JFrame window = read(file, "Comma", 0, true, "2Theta", "1.0");
    PlotPanel2 plot = apply(window, "2Theta", 100);
    int i = PlotTestSupport.peakIndex(plot, 0, 100);
    FitPoint p = plot.plotData.points[i];
    assertEquals(20, p.x, 1e-9);
    // Here x = 20 is row (20 − 10)/0.2 = 50, and 1 + 50 % 3 = 3 is the error read from the file.
    assertEquals(1 + (int) Math.round((20 - 10) / 0.2) % 3, 1 / p.weight, 1e-9);
    // Q of the peak from the wavelength given in the window
    assertEquals(4 * Math.PI * Math.sin(Math.toRadians(10)) / 1.0, p.qValue, 1e-3);
  }

  @Test
  void errorsFollowTheCorrectionsWithoutCompoundingOverApplies() throws Exception {
    File file = data("errors.txt", "", "\t", true, 0.1, 0.02, 1.0);
    JFrame window = read(file, "Tab", 0, true, "Q", null);
    PlotPanel2 plot = apply(window, "Q", 100);
    // After sorting, point 19 is row 19, x = 0.1 + 19·0.02 = 0.48, so x2 is about 0.2304.
    FitPoint p = plot.plotData.points[19];
    double u = 1 / p.weight, x2 = p.x * p.x;
    ProgramDriver.onEdt(() -> ProgramDriver.button(frame.getPlotPanel(), "Advanced Features").doClick());
    JFrame advanced = (JFrame) ProgramDriver.window("Advanced Plot Features");
    ProgramDriver.onEdt(() -> PlotJobsTest.combo(advanced, 0).setSelectedIndex(2)); // multiply by X^2
    // Log text is cleared before each Apply so the wait sees only that pass's "Plot Calculation
    // Done".
    LogArea log = ProgramDriver.find(frame.getImagePanel().getParent(), LogArea.class, 0);
    try {
      // two Applies with X^2, then two with n = 0 and polarisation A = 0.5
      for (int pass = 0; pass < 4; pass++) {
        if (pass == 2) {
          ProgramDriver.onEdt(() -> PlotJobsTest.combo(advanced, 0).setSelectedIndex(0));
          PlotJobsTest.edit(PlotJobsTest.textFields(advanced).get(1), "0.5");
        }
        ProgramDriver.onEdt(() -> log.setText(""));
        ProgramDriver.onEdt(() -> ProgramDriver.button(advanced, "Apply").doClick());
        ProgramDriver.waitFor(() -> log.getText().contains("Plot Calculation Done"), 20000);
        // Each factor applies once to baseIntensity, so a second Apply with X^2 must still give
        // x2, not x2 squared; the later two passes expect a factor of 2.
        double factor = pass < 2 ? x2 : 2;
        assertEquals(p.baseIntensity * factor, p.intensity, 1e-9);
        assertEquals(u * factor, 1 / p.weight, 1e-9, "pass " + pass); // the saved error column
      }
    } finally {
      // Restoring defaults even on failure keeps the correction from leaking into later tests.
      ProgramDriver.onEdt(() -> ProgramDriver.button(advanced, "Restore Defaults").doClick());
    }
  }

  @Test
  void tabDelimitedLogAxes() throws Exception {
    File file = data("tab.txt", "", "\t", false, 0.001, 0.0005, 0.02);
    JFrame window = read(file, "Tab", 0, false, "Q^2", null);
    ProgramDriver.onEdt(() -> {
      PlotJobsTest.find(window, "Log", 0).setSelected(true);
      PlotJobsTest.find(window, "Log", 1).setSelected(true);
    });
    PlotPanel2 plot = apply(window, "Q^2", 100);
    FitPoint p = plot.plotData.points[0];
    // On log axes the plotted coordinates are log10 of the data, while x and intensity keep their
    // raw values.
    assertEquals(Math.log10(p.x), p.plotX, 1e-9);
    assertEquals(Math.log10(p.intensity), p.plotY, 1e-9);
    assertTrue(plot.logX);
  }

  @Test
  void aBadLineIsReportedAndNothingIsImported() throws Exception {
    File file = new File(dir, "bad.txt");
    Files.write(file.toPath(), "0.1 5\n0.2 6\n0.3\n0.4 8\n".getBytes());
    JFrame window = read(file, "Space", 0, false, "Q", null);
    assertEquals("Cannot parse line 2:\n0.3\nPossibly using wrong column delimiter?", text(window));
    // The failed read leaves Apply disabled, so nothing reaches the plot.
    assertFalse(ProgramDriver.button(window, "Apply").isEnabled());

    // a comma file read as tab-delimited has too few columns
    File commas = data("commas.txt", "", ",", false, 1, 1, 50);
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, "Cancel/Done").doClick());
    ProgramDriver.waitFor(() -> !window.isShowing(), 20000);
    JFrame again = read(commas, "Tab", 0, false, "Q", null);
    assertTrue(text(again).startsWith("Cannot parse line 0:"), text(again));
    ProgramDriver.onEdt(() -> ProgramDriver.button(again, "Cancel/Done").doClick());
    ProgramDriver.waitFor(() -> !again.isShowing(), 20000);
  }
}

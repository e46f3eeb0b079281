/*
 * Drives the running program through its Plot tab on a synthetic powder-ring image: each lattice
 * calculator is chosen from the lattice choice, its cell is set by typing into fields or moving
 * sliders, and the Miller lines it puts on the plot are checked against Q worked out here from the
 * cell's metric tensor. One program window, its plot panel and its plot are started once and
 * shared by every test. The tests run in the order their annotations give, so each one starts from
 * the windows, plot type and limits the one before left. Small helpers open a calculator and wait
 * for it, type into a field on the event thread, poll for plot lines that pass a check, and find
 * the save menu item and answer its file chooser. The tests cover the reflection rules of each
 * centring, the bounds on cell values, the saved line files, the plot units, and what happens when
 * the window closes or the plot type cannot be indexed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lattice calculators of the Plot tab: open each from the lattice choice, set its cell with
 * the fields and sliders, and see its reflections as lines on the 1-D plot; save the lines.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LatticeJobsTest {
  /**
   * JUnit makes one temporary directory for the whole class; the input image and both saved line
   * files are written there.
   */
  @TempDir
  static Path dir;
  /**
   * These three are set once in the before-all method and read by every test and helper.
   */
  static dataFrame frame;
  static PlotPanel panel;
  static PlotPanel2 plot;

  /** Window titles of the lattice choice's entries 1..21. */
  static final String[] TITLES = {"Lamellar", "Square", "Simple Rectangular", "Centered Rectangular",
      "Hexagonal 2D", "Rhombohedral", "Oblique", "Simple Cubic", "Face Centered Cubic", "Body Centered Cubic",
      "Simple Tetragonal", "Centered Tetragonal", "Simple Orthorhombic", "Base Centered Orthorhombic",
      "Face Centered Orthorhombic", "Body Centered Orthorhombic", "Simple Monoclinic", "Centered Monoclinic",
      "Hexagonal (3D)", "Trigonal", "Triclinic"};

  /** Starts the program on a powder-ring image and makes the Powder plot (intensity versus Q). */
  @BeforeAll
  static void startWithPowderPlot() throws Exception {
    File png = dir.resolve("rings.png").toFile();
    BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < 512; y++)
      for (int x = 0; x < 512; x++) {
        double r = Math.hypot(x - 256, y - 256);
        // Each pixel is 20 plus a Gaussian ring of height 200 at radius 100 from (256,256), with
        // width 3, so values stay in 20..220 and fit a byte: at r = 100 the pixel is 220, and at r
        // = 103 it is 20 + 200·e⁻¹, which truncates to 93.
        img.getRaster().setSample(x, y, 0, 20 + (int) (200 * Math.exp(-Math.pow((r - 100) / 3.0, 2))));
      }
    ImageIO.write(img, "png", png);
    frame = ProgramDriver.start(png.getPath());
    panel = frame.getPlotPanel();
    plot = frame.getPlotImagePanel();
    // Powder is pressed only after the file has loaded and the button is enabled, waiting up to 30
    // seconds.
    ProgramDriver.waitFor(() -> frame.getSqData().fileLoaded && ProgramDriver.button(panel, "Powder").isEnabled(), 30000);
    ProgramDriver.click(ProgramDriver.button(panel, "Powder"));
    // The plot counts as ready once it has more than two points, a log x axis and the label Q;
    // later tests take the lattice lines' Q range from this plot's xMin..xMax.
    ProgramDriver.waitFor(() -> plot.pointCount > 2 && plot.isXLog() && "Q".equals(plot.plotSettings.xLabel), 30000);
  }

  /**
   * Selects the entry on the event thread, then waits until the controller records that selection
   * and its window is showing; entries 1..21 match TITLES, and test 5 shows that 0 is the None
   * choice.
   */
  static LatticeDialog open(int index) throws Exception {
    LatticeLinesController lines = panel.reduceControl;
    ProgramDriver.onEdt(() -> lines.latticeCombo.setSelectedIndex(index));
    ProgramDriver.waitFor(() -> lines.selectedLattice == index && lines.latticeWindow != null
        && lines.latticeWindow.isShowing(), 20000);
    return lines.latticeWindow;
  }

  /** Types a value into a field and presses Enter. */
  static void type(FormattedNumberField field, String text) throws Exception {
    // postActionEvent fires the field's action listeners, as pressing Enter does, so the text is
    // applied and not just shown.
    ProgramDriver.onEdt(() -> {
      field.setText(text);
      field.postActionEvent();
    });
  }

  /** Waits for plot lines that pass the check and returns them. */
  static MillerPeak[] lines(Predicate<MillerPeak[]> check) throws Exception {
    // A one-element array lets the polling lambda hand out the last lines it saw, since a captured
    // local must be effectively final.
    MillerPeak[][] found = new MillerPeak[1][];
    ProgramDriver.waitFor(() -> {
      // The lines are read again on every poll; null or empty means the plot has no lines yet.
      Object[] l = plot.lines;
      if (l == null || l.length == 0)
        return false;
      MillerPeak[] peaks = new MillerPeak[l.length];
      for (int i = 0; i < l.length; i++)
        peaks[i] = (MillerPeak) l[i];
      found[0] = peaks;
      return check.test(peaks);
    }, 20000);
    // This is the array from the last poll, the one the check passed on if the wait ended that
    // way.
    return found[0];
  }

  /** Q of the peak's (h k l) in the window's cell: 2 pi sqrt(h . G^-1 . h), G the metric tensor. */
  static double expectedQ(LatticeDialog w, MillerPeak p) {
    // Builds the metric tensor G from the window's current a, b, c and the cosines of alpha, beta
    // and gamma; for the lamellar lattice H and K are 0, so only c enters the sum.
    double a = w.latticeA.getValue(), b = w.latticeB.getValue(), c = w.latticeC.getValue();
    double ca = Math.cos(Math.toRadians(w.alphaAngle.getValue()));
    double cb = Math.cos(Math.toRadians(w.betaAngle.getValue()));
    double cg = Math.cos(Math.toRadians(w.gammaAngle.getValue()));
    double[][] g = {{a * a, a * b * cg, a * c * cb}, {a * b * cg, b * b, b * c * ca}, {a * c * cb, b * c * ca, c * c}};
    // The determinant is expanded along the first row.
    double det = g[0][0] * (g[1][1] * g[2][2] - g[1][2] * g[2][1]) - g[0][1] * (g[1][0] * g[2][2] - g[1][2] * g[2][0])
        + g[0][2] * (g[1][0] * g[2][1] - g[1][1] * g[2][0]);
    double[] h = {p.millerH, p.millerK, p.millerL};
    double sum = 0;
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) {
        // The cyclic indices pick the 2×2 minor that gives the cofactor; divided by det it is the
        // matching entry of G's inverse. For a cubic cell with a = 100, G = diag(1e4) and det =
        // 1e12; the (0,0) cofactor is 1e8, so (1 1 0) gives a sum of 2e-4 and Q = 2π·√2/100 ≈
        // 0.0889.
        int i1 = (i + 1) % 3, i2 = (i + 2) % 3, j1 = (j + 1) % 3, j2 = (j + 2) % 3;
        double cofactor = g[j1][i1] * g[j2][i2] - g[j1][i2] * g[j2][i1];
        sum += h[i] * h[j] * cofactor / det;
      }
    return 2 * Math.PI * Math.sqrt(sum);
  }

  /**
   * The tolerance is relative to y, so when y is 0 only an exact match passes.
   */
  static boolean close(double x, double y) {
    return Math.abs(x - y) <= 1e-9 * Math.abs(y);
  }

  /**
   * Gathers the text of every log area in every open window; tests wait for a message to appear
   * here.
   */
  static String log() {
    StringBuilder text = new StringBuilder();
    for (Window w : Window.getWindows())
      for (Component c : ProgramDriver.components(w))
        if (c instanceof LogArea)
          text.append(((LogArea) c).getText());
    return text.toString();
  }

  @Test
  @Order(1)
  void eachLatticeOfThePlotTabOpensItsCalculatorAndDrawsItsReflectionsOnThePlot() throws Exception {
    // The Q range is captured once, before any lattice changes the plot.
    double qMin = plot.plotSettings.xMin, qMax = plot.plotSettings.xMax;
    for (int i = 1; i <= 21; i++) {
      LatticeDialog w = open(i);
      assertEquals("Calculate Peak Positions For " + TITLES[i - 1] + "  Lattice", w.getTitle());
      // Lamellar shows only c; every other lattice starts with an editable a.
      SliderParameter length = w.latticeA.editable ? w.latticeA : w.latticeC;
      type(length.textField, "50");
      // Waiting until every line matches this window's cell also waits out lines left by the
      // previous lattice.
      MillerPeak[] peaks = lines(l -> {
        for (MillerPeak p : l)
          if (!close(p.xComponent, expectedQ(w, p)))
            return false;
        return true;
      });
      for (int k = 0; k < peaks.length; k++) {
        MillerPeak p = peaks[k];
        assertEquals("(" + p.millerH + " " + p.millerK + " " + p.millerL + ")", p.format());
        assertTrue(p.xComponent >= qMin && p.xComponent <= qMax, w.getTitle() + " " + p.format());
        assertEquals(p.xComponent, p.magnitude, 0.0, "x of a line on a Q plot is its Q");
        if (k > 0)
          assertTrue(p.xComponent > peaks[k - 1].xComponent * (1 + 1e-9), "sorted, one line per Q: " + w.getTitle());
      }
      for (MillerPeak p : peaks) {
        // Entries 1..7 are 1-D and 2-D: lamellar lines have H + K = 0, and the others have L = 0.
        if (i <= 7)
          assertEquals(0, i == 1 ? p.millerH + p.millerK : p.millerL, w.getTitle() + " is 1-D/2-D");
        int hk = p.millerH + p.millerK, hkl = hk + p.millerL;
        // Entry 4 (Centered Rectangular) and entry 14 (Base Centered Orthorhombic) allow only even
        // H + K; floorMod keeps negative indices right, since -1 % 2 is -1 but floorMod(-1, 2) is
        // 1.
        if (i == 4 || i == 14)
          assertEquals(0, Math.floorMod(hk, 2), w.getTitle() + ": H+K even " + p.format());
        // Entries 12, 16 and 18 (Centered Tetragonal, Body Centered Orthorhombic, Centered
        // Monoclinic) allow only even H + K + L.
        if (i == 12 || i == 16 || i == 18)
          assertEquals(0, Math.floorMod(hkl, 2), w.getTitle() + ": H+K+L even " + p.format());
        // Entry 15 (Face Centered Orthorhombic) needs H, K and L to share one parity.
        if (i == 15)
          assertTrue(Math.floorMod(p.millerH, 2) == Math.floorMod(p.millerK, 2)
              && Math.floorMod(p.millerK, 2) == Math.floorMod(p.millerL, 2), w.getTitle() + " " + p.format());
      }
    }
  }

  /** Sums h^2+k^2+l^2 of the reflections a cubic lattice of side a allows in the plot's Q range. */
  static TreeSet<Integer> cubicSums(double a, Predicate<int[]> allowed) {
    // Tries every index from -9 to 9 and keeps each sum N whose Q, 2π√N/a, is non-zero, inside the
    // plot's range and allowed; the set holds each N once, to match one line per Q. With a = 100,
    // (1 0 0) gives Q = 2π/100 ≈ 0.0628.
    TreeSet<Integer> sums = new TreeSet<>();
    for (int h = -9; h <= 9; h++)
      for (int k = -9; k <= 9; k++)
        for (int l = -9; l <= 9; l++) {
          double q = 2 * Math.PI * Math.sqrt(h * h + k * k + l * l) / a;
          if (q > 0 && q >= plot.plotSettings.xMin && q <= plot.plotSettings.xMax && allowed.test(new int[] {h, k, l}))
            sums.add(h * h + k * k + l * l);
        }
    return sums;
  }

  @Test
  @Order(2)
  void cubicLatticesGiveTheirAllowedReflectionsAtTwoPiRootNOverA() throws Exception {
    // Entry 8 (Simple Cubic) allows every reflection, entry 10 (Body Centered Cubic) an even H + K
    // + L, and entry 9 (Face Centered Cubic) indices of one parity.
    Object[][] cases = {
        {8, (Predicate<int[]>) m -> true},
        {10, (Predicate<int[]>) m -> (m[0] + m[1] + m[2]) % 2 == 0},
        {9, (Predicate<int[]>) m -> Math.floorMod(m[0], 2) == Math.floorMod(m[1], 2) && Math.floorMod(m[1], 2) == Math.floorMod(m[2], 2)}};
    for (Object[] c : cases) {
      LatticeDialog w = open((Integer) c[0]);
      type(w.latticeA.textField, "100");
      // Typing a into a cubic window carries the value to b and c.
      assertEquals(100.0, w.latticeB.getValue(), 0.0, "b follows a");
      assertEquals(100.0, w.latticeC.getValue(), 0.0, "c follows a");
      TreeSet<Integer> expected = cubicSums(100.0, (Predicate<int[]>) c[1]);
      // The wait ends once the line count matches the expected sums and the first line stands at
      // the smallest allowed N, so the lines are from the new cell.
      MillerPeak[] peaks = lines(l -> l.length == expected.size()
          && close(l[0].xComponent, 2 * Math.PI * Math.sqrt(expected.first()) / 100.0));
      TreeSet<Integer> sums = new TreeSet<>();
      for (MillerPeak p : peaks) {
        int n = p.millerH * p.millerH + p.millerK * p.millerK + p.millerL * p.millerL;
        assertTrue(((Predicate<int[]>) c[1]).test(new int[] {p.millerH, p.millerK, p.millerL}), w.getTitle() + " " + p.format());
        assertEquals(2 * Math.PI * Math.sqrt(n) / 100.0, p.xComponent, 1e-12, p.format());
        sums.add(n);
      }
      assertEquals(expected, sums, w.getTitle());
    }
  }

  @Test
  @Order(3)
  void parameterOutsideItsRangeIsBoundedToTheSliderRangeAndInvalidValuesAreRefused() throws Exception {
    LatticeDialog w = open(8);
    SliderParameter a = w.latticeA;
    // The length slider runs over 1..100: a longer length stops at the top of the range.
    type(a.textField, "500");
    ProgramDriver.waitFor(() -> a.getValue() == 100.0, 5000);
    // 200 is the top slider position of its 0..200 range.
    assertEquals(200, a.slider.getValue());
    assertEquals(100.0, a.textField.getDoubleOr(0), 0.0);
    // A length that is not positive is refused: the value stays.
    type(a.textField, "-5");
    // A refused value gives nothing to wait for, so a short pause comes before the check.
    Thread.sleep(300);
    assertEquals(100.0, a.getValue(), 0.0);
    // The slider maps 0..200 onto the range.
    ProgramDriver.onEdt(() -> a.slider.setValue(50));
    assertEquals(1.0 + 99.0 * 50 / 200, a.getValue(), 1e-12);
    assertEquals(a.getValue(), w.latticeC.getValue(), 0.0, "c follows a");
    // New range ends from the Low and High fields keep the value and move the slider.
    FormattedNumberField low = ProgramDriver.find(w.getContentPane(), FormattedNumberField.class, 1);
    FormattedNumberField high = ProgramDriver.find(w.getContentPane(), FormattedNumberField.class, 2);
    // High gets its text but no Enter; the Enter typed into Low is what applies the range. Low and
    // High are the second and third number fields in the window.
    ProgramDriver.onEdt(() -> high.setText("220"));
    type(low, "20");
    assertEquals(25.75, a.getValue(), 1e-12);
    // With the range now 20..220, 25.75 puts the slider at (int)(200·5.75/200) = 5.
    assertEquals((int) (200 * (25.75 - 20) / 200), a.slider.getValue());
    type(a.textField, "150");
    assertEquals(150.0, a.getValue(), 0.0);
    // 150 now lies inside the range, and the first line is (1 0 0) at 2π/150.
    lines(l -> close(l[0].xComponent, 2 * Math.PI / 150.0));

    // Angles: outside 10..170 they stop at the range end, outside (0, 180) they are refused.
    LatticeDialog m = open(17);
    AngleRangeParameter beta = m.betaAngle;
    assertEquals(80.0, beta.getValue(), 0.0);
    // 175 lies in (0, 180) but past 170, so it stops at 170; 200 and 0 lie outside (0, 180) and
    // leave 170 as it was.
    type(beta.textField, "175");
    assertEquals(170.0, beta.getValue(), 0.0);
    type(beta.textField, "200");
    assertEquals(170.0, beta.getValue(), 0.0);
    type(beta.textField, "0");
    assertEquals(170.0, beta.getValue(), 0.0);
    // The angle's stored cosine is checked against the bounded value.
    assertEquals(Math.cos(Math.toRadians(170.0)), beta.cosAngle, 1e-15);
  }

  @Test
  @Order(4)
  void saveCalculatedDiffractionLinesWritesTheLatticeAndItsLines() throws Exception {
    LatticeDialog w = open(10);
    type(w.latticeA.textField, "100");
    // With a = 100, a body-centred cell gives 9 lines in range, the first being (1 1 0) at
    // 2π√2/100.
    MillerPeak[] peaks = lines(l -> l.length == 9 && close(l[0].xComponent, 2 * Math.PI * Math.sqrt(2) / 100));
    // The item is enabled as soon as the lines show, with no window or tab event.
    JMenuItem save = saveLinesItem();
    ProgramDriver.waitFor(save::isEnabled, 10000);
    File out = dir.resolve("saved_lines.txt").toFile();
    // The menu item opens a file chooser, which saveAs answers.
    ProgramDriver.menu(frame, "File", "Save Calculated Diffraction Lines");
    saveAs(out);
    // The log message, with its two spaces, marks the end of the save.
    ProgramDriver.waitFor(() -> log().contains("Lines saved in  " + out.getPath()), 10000);
    List<String> text = Files.readAllLines(out.toPath());
    assertTrue(text.get(0).startsWith("Visually index Bragg peaks in " + out.getPath()));
    // The header row is found by its exact text; the lattice name stands two lines above it and
    // the cell one line above.
    int header = text.indexOf("(H K L)      \tQ (A-1)\t2-Theta (deg)");
    assertEquals("Lattice = Body Centered Cubic", text.get(header - 2));
    assertEquals("a = b = c = " + w.latticeA.getFormattedValue(), text.get(header - 1));
    assertEquals(9, text.size() - header - 1);
    double lambda = frame.getSqData().getLambda();
    NumberFormatter format = new NumberFormatter(4);
    for (int i = 0; i < 9; i++) {
      String[] row = text.get(header + 1 + i).split("\t");
      assertEquals(peaks[i].format(), row[0].trim());
      assertEquals(format.format(peaks[i].xComponent), row[1]);
      // 2-Theta is found from Q by Bragg's law, θ = asin(Qλ/4π), with the loaded data's
      // wavelength, and both numbers are compared as written with 4 digits.
      assertEquals(format.format(2 * Math.toDegrees(Math.asin(peaks[i].xComponent * lambda / (4 * Math.PI)))), row[2]);
    }

    // Every line in the plot's range is saved, painted or not: with the plot window closed, a new
    // cell's lines are never painted.
    Window plotWindow = SwingUtilities.getWindowAncestor(plot);
    ProgramDriver.onEdt(() -> plotWindow.dispatchEvent(new WindowEvent(plotWindow, WindowEvent.WINDOW_CLOSING)));
    type(w.latticeA.textField, "90");
    TreeSet<Integer> sums = cubicSums(90.0, m -> (m[0] + m[1] + m[2]) % 2 == 0);
    // The lines still reach the plot's line array with its window closed, so they can be waited
    // for as before.
    MillerPeak[] unpainted = lines(l -> l.length == sums.size() && close(l[0].xComponent, 2 * Math.PI * Math.sqrt(2) / 90));
    File out2 = dir.resolve("unpainted_lines.txt").toFile();
    ProgramDriver.menu(frame, "File", "Save Calculated Diffraction Lines");
    saveAs(out2);
    ProgramDriver.waitFor(() -> log().contains("Lines saved in  " + out2.getPath()), 10000);
    List<String> rows = Files.readAllLines(out2.toPath());
    // Only the rows after the header are compared, one per line in order.
    rows = rows.subList(rows.indexOf("(H K L)      \tQ (A-1)\t2-Theta (deg)") + 1, rows.size());
    assertEquals(unpainted.length, rows.size());
    for (int i = 0; i < unpainted.length; i++)
      assertEquals(unpainted[i].format(), rows.get(i).split("\t")[0].trim());
  }

  /**
   * Looks in the first menu of the bar for the item by its text, and throws an AssertionError when
   * it is not there.
   */
  static JMenuItem saveLinesItem() {
    JMenu file = frame.getJMenuBar().getMenu(0);
    for (Component item : file.getMenuComponents())
      if (item instanceof JMenuItem && "Save Calculated Diffraction Lines".equals(((JMenuItem) item).getText()))
        return (JMenuItem) item;
    throw new AssertionError("no Save Calculated Diffraction Lines in " + file.getText());
  }

  /**
   * Waits for the modal save dialog, then sets the file and approves on the event thread, as
   * pressing Save would.
   */
  static void saveAs(File out) throws Exception {
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 10000);
    JDialog dialog = ProgramDriver.modalDialog();
    JFileChooser chooser = ProgramDriver.find(dialog.getContentPane(), JFileChooser.class, 0);
    ProgramDriver.onEdt(() -> {
      chooser.setSelectedFile(out);
      chooser.approveSelection();
    });
  }

  @Test
  @Order(5)
  void linesFollowThePlotUnitsAndLeaveWhenTheWindowClosesOrThePlotCannotBeIndexed() throws Exception {
    LatticeDialog w = open(8);
    type(w.latticeA.textField, "100");
    lines(l -> close(l[0].xComponent, 2 * Math.PI / 100));
    ValueComboBox plotType = ProgramDriver.find(panel, ValueComboBox.class, 0);
    // Plot type 1 is Q²: each line keeps its Q as x, and its magnitude becomes Q².
    makePlot(plotType, 1);
    MillerPeak[] q2 = lines(l -> "Q^2".equals(plot.plotSettings.xLabel) && close(l[0].magnitude, l[0].xComponent * l[0].xComponent));
    for (MillerPeak p : q2)
      assertEquals(p.xComponent * p.xComponent, p.magnitude, 1e-12, "a line on a Q^2 plot stands at Q^2");
    makePlot(plotType, 2);
    double lambda = frame.getSqData().getLambda();
    // The wait ends on the 2Theta label and on the first line's magnitude equalling its y
    // component.
    MillerPeak[] tth = lines(l -> "2Theta".equals(plot.plotSettings.xLabel) && l[0].magnitude == l[0].yComponent);
    for (MillerPeak p : tth)
      assertEquals(2 * Math.toDegrees(Math.asin(p.xComponent * lambda / (4 * Math.PI))), p.magnitude, 1e-9);

    // A tab change that recomputes the plot (the Image tab's scale changed) leaves the window open.
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    int plotTab = tabs.getSelectedIndex();
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Image")));
    // The Logarithmic button is found inside the tabs, on the Image tab just selected.
    ProgramDriver.click(ProgramDriver.button(tabs, "Logarithmic"));
    Thread.sleep(500);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(plotTab));
    // The pause gives the plot time to be recomputed before the window is checked.
    Thread.sleep(1500);
    assertTrue(w.isShowing(), "the lattice window stays open");

    // Closing the window returns the choice to None and takes the lines off the plot.
    ProgramDriver.onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    // The controller drops its window and the plot drops its lines, and the closed window is no
    // longer displayable.
    ProgramDriver.waitFor(() -> panel.reduceControl.latticeWindow == null && plot.lines == null, 10000);
    assertEquals(0, panel.reduceControl.latticeCombo.getSelectedIndex());
    assertFalse(w.isDisplayable());

    // With no lines there is nothing to save.
    ProgramDriver.waitFor(() -> !saveLinesItem().isEnabled(), 10000);

    // A plot versus chi cannot be indexed: an open window closes, and a new choice is refused.
    LatticeDialog again = open(8);
    // Plot type 3 is Chi, against which lines cannot be indexed.
    makePlot(plotType, 3);
    ProgramDriver.waitFor(() -> panel.reduceControl.latticeWindow == null && !again.isDisplayable(), 20000);
    assertEquals(0, panel.reduceControl.latticeCombo.getSelectedIndex());
    assertNull(plot.lines);
    // Choosing entry 10 on a chi plot logs a refusal and sets the choice back to 0 without opening
    // a window.
    ProgramDriver.onEdt(() -> panel.reduceControl.latticeCombo.setSelectedIndex(10));
    ProgramDriver.waitFor(() -> log().contains("Cannot index this type of plot"), 10000);
    ProgramDriver.waitFor(() -> panel.reduceControl.latticeCombo.getSelectedIndex() == 0, 10000);
    Thread.sleep(500);
    assertNull(panel.reduceControl.latticeWindow);
    assertNotNull(plot.plotSettings);
  }

  /**
   * Chooses a plot type in the Plot tab and makes the plot, once the lattice lines have finished
   * with the last plot (they may recompute it on the program's thread, as a user's pause allows).
   */
  static void makePlot(ValueComboBox plotType, int type) throws Exception {
    // Waits until the plot has its fit and the controller's plot, range and lines flags are clear,
    // so that a change still being handled is not overtaken by the next plot type.
    LatticeLinesController c = panel.reduceControl;
    ProgramDriver.waitFor(() -> plot.hasFit && !c.plotChanged && !c.rangeChanged && !c.linesChanged, 20000);
    ProgramDriver.onEdt(() -> plotType.setSelectedIndex(type));
    // The labels are indexed by plot type, 0..3, and the wait ends when the new plot has its label
    // and more than two points.
    String[] labels = {"Q", "Q^2", "2Theta", "Chi"};
    ProgramDriver.click(ProgramDriver.button(panel, "Make/Update Plot"));
    ProgramDriver.waitFor(() -> labels[type].equals(plot.plotSettings.xLabel) && plot.pointCount > 2, 20000);
  }
}

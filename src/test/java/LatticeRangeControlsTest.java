import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The range controls of the Plot tab (Q, Q^2, 2Theta, Chi and the pixel line) and the Manipulate
 * tab's Symmetrize buttons, on an image with one powder ring and a bright spot on it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LatticeRangeControlsTest {
  @TempDir
  static Path dir;
  static dataFrame frame;
  static PlotPanel panel;
  static PlotPanel2 plot;
  static WaxsSession session;
  /** Q of the ring (radius 100 pixels), and the spot's chi in degrees. */
  static double qRing, chiSpot;

  @BeforeAll
  static void start() throws Exception {
    File png = dir.resolve("ring.png").toFile();
    BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_BYTE_GRAY);
    for (int y = 0; y < 512; y++)
      for (int x = 0; x < 512; x++) {
        double ring = 100 * Math.exp(-Math.pow((Math.hypot(x - 256, y - 256) - 100) / 3.0, 2));
        // The spot is at (327, 185): 71 pixels right of and 71 up from the centre, about 100.4
        // pixels out, so it sits on the ring. Its peak is 20 + 100 + 130 = 250, which fits a byte.
        double spot = 130 * Math.exp(-(Math.pow(x - 327, 2) + Math.pow(y - 185, 2)) / 18.0);
        img.getRaster().setSample(x, y, 0, 20 + (int) (ring + spot));
      }
    ImageIO.write(img, "png", png);
    frame = ProgramDriver.start(png.getPath());
    panel = frame.getPlotPanel();
    plot = frame.getPlotImagePanel();
    session = frame.getSqData();
    ProgramDriver.waitFor(() -> session.fileLoaded && ProgramDriver.button(panel, "Make/Update Plot").isEnabled(), 30000);
    // The point (356, 256) lies on the ring, 100 pixels right of the centre.
    qRing = session.pointToQ(new Point2D.Double(356, 256));
    Point spot = new Point();
    float max = -1;
    for (int y = 150; y < 360; y++)
      for (int x = 150; x < 360; x++)
        if (session.getPointValue(new Point(x, y)) > max) {
          max = session.getPointValue(new Point(x, y));
          spot.setLocation(x, y);
        }
    chiSpot = Math.toDegrees(session.pointToChi(spot));
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(4));
  }

  static FormattedNumberField field(int i) {
    return ProgramDriver.find(panel, FormattedNumberField.class, i);
  }

  /** Types a value into the range field and presses Enter (on the event thread, after the Start). */
  static void type(int field, double value) throws Exception {
    ProgramDriver.onEdt(() -> {
      field(field).setText(String.valueOf(value));
      field(field).postActionEvent();
    });
  }

  /**
   * Chooses the plot type, types the fields' values (x min, max, step, then the second variable's
   * min, max, step) and makes the plot, labelled with this x. Each maximum is typed before its
   * minimum: a minimum above the current maximum would swap them.
   */
  static void plotWith(int type, String label, double... values) throws Exception {
    ValueComboBox plotType = ProgramDriver.find(panel, ValueComboBox.class, 0);
    ProgramDriver.onEdt(() -> plotType.setSelectedIndex(type));
    // Start shows the plot type's range fields (a new plot type shows them by itself).
    ProgramDriver.click(ProgramDriver.button(panel, "Start"));
    // Each maximum is typed before its minimum. A NaN or missing value leaves that field as it is.
    int[] order = {1, 0, 2, 4, 3, 5};
    for (int i : order)
      if (i < values.length && !Double.isNaN(values[i]))
        type(i, values[i]);
    ProgramDriver.click(ProgramDriver.button(panel, "Make/Update Plot"));
    // A matching point count means a stale plot with the same label does not pass.
    ProgramDriver.waitFor(() -> label.equals(plot.plotSettings.xLabel) && plot.hasFit
        && plot.pointCount == plot.plotSettings.pointCount, 20000);
  }

  /** x of the plot's highest point. */
  static double peak() {
    FitPoint[] points = plot.plotData.points;
    int best = 0;
    for (int i = 1; i < plot.plotSettings.pointCount; i++)
      if (points[i].intensity > points[best].intensity)
        best = i;
    return points[best].x;
  }

  static void assertPlot(double min, double max, int count) {
    assertEquals(min, plot.plotSettings.xMin, 1e-12);
    assertEquals(max, plot.plotSettings.xMax, 1e-12);
    assertEquals(count, plot.plotSettings.pointCount);
  }

  @Test
  @Order(1)
  void plotTabRangeControlsBinTheImageByQQSquaredTwoThetaChiQxQEllipseAndAlongALine() throws Exception {
    // (0.2 - 0.05) / 0.002 = 75 bins.
    plotWith(0, "Q", 0.05, 0.2, 0.002, 0, 360);
    assertPlot(0.05, 0.2, 75);
    assertEquals(qRing, peak(), 0.003);

    // (0.04 - 0.0025) / 0.0005 = 75 bins.
    plotWith(1, "Q^2", 0.0025, 0.04, 0.0005, 0, 360);
    assertPlot(0.0025, 0.04, 75);
    assertEquals(qRing * qRing, peak(), 0.0006);

    double tthRing = 2 * Math.toDegrees(Math.asin(qRing * session.getLambda() / (4 * Math.PI)));
    // 2.5 / 0.02 = 125 bins.
    plotWith(2, "2Theta", 0.5, 3.0, 0.02, 0, 360);
    assertPlot(0.5, 3.0, 125);
    assertEquals(tthRing, peak(), 0.03);

    // Chi over the band of Q that holds the ring: the spot on the ring is the peak.
    plotWith(3, "Chi", -180, 180, 5, qRing - 0.01, qRing + 0.01);
    // 360 / 5 = 72 bins.
    assertPlot(-180, 180, 72);
    assertEquals(chiSpot, peak(), 5.0);

    // Qx over a thin band of Qy: the ring at Qx = -Q and +Q.
    plotWith(6, "Qx", -0.15, 0.15, 0.003, -0.005, 0.005);
    // 0.3 / 0.003 = 100 bins.
    assertPlot(-0.15, 0.15, 100);
    assertEquals(qRing, Math.abs(peak()), 0.005);

    // Chi 0..360 over a Q-ellipse band 0.8..1 times an ellipse of axes 0.13 (chi 0) and 0.09
    // (chi 90): the ring lies inside the band only near chi 0 and 180.
    plotWith(5, "Chi", Double.NaN, Double.NaN, Double.NaN, 0.104, 0.13, 0.09);
    assertPlot(0, 360, 144);
    // The outer ellipse (a = 0.13, b = 0.09) has radius qRing where
    // sin^2(chi) = (a^2 b^2 / q^2 - b^2) / (a^2 - b^2).
    double edge = Math.sqrt((0.13 * 0.13 * 0.09 * 0.09 / (qRing * qRing) - 0.09 * 0.09) / (0.13 * 0.13 - 0.09 * 0.09));
    FitPoint[] points = plot.plotData.points;
    double background = points[36].intensity; // chi 91.25: the band lies inside the ring
    for (int i = 0; i < 144; i++) {
      double sin = Math.abs(Math.sin(Math.toRadians(points[i].x)));
      // Bins within -0.1..+0.15 of the edge are left unchecked, because the band crosses the ring
      // there.
      if (sin < edge - 0.1)
        assertTrue(points[i].intensity > 1.5 * background, "ring inside the band at chi " + points[i].x);
      else if (sin > edge + 0.15)
        assertEquals(background, points[i].intensity, 0.05 * background, "band off the ring at chi " + points[i].x);
    }

    // A line from pixel (206, 256) to (406, 256) crosses the ring at x = 356: 3/4 of the way.
    plotWith(8, "Fraction", 206, 406, 0.01, 256, 256, 3);
    assertPlot(0.0, 1.0, 100);
    assertEquals(0.75, peak(), 0.02);
  }

  @Test
  @Order(2)
  void rangeFieldsPutReversedBoundsInOrderAndMakeAStepOfAZeroOrNegativeOne() throws Exception {
    ValueComboBox plotType = ProgramDriver.find(panel, ValueComboBox.class, 0);
    ProgramDriver.onEdt(() -> plotType.setSelectedIndex(0));
    ProgramDriver.click(ProgramDriver.button(panel, "Start"));
    type(0, 0.1);
    type(1, 0.3);
    // A minimum of 0.4 typed above the maximum of 0.3 swaps the two, giving 0.3..0.4.
    type(0, 0.4);
    assertEquals(0.3, field(0).getDoubleOr(0), 1e-12, "a minimum above the maximum swaps them");
    assertEquals(0.4, field(1).getDoubleOr(0), 1e-12);
    type(2, 0);
    assertEquals(0.001, field(2).getDoubleOr(0), 1e-12, "a zero step is 1/100 of the range");
    type(2, -0.004);
    assertEquals(0.004, field(2).getDoubleOr(0), 1e-12, "a negative step is made positive");
    plotWith(0, "Q");
    // With the fields kept, (0.4 - 0.3) / 0.004 = 25 bins.
    assertPlot(0.3, 0.4, 25);
  }

  /** The image's values, read from the session. */
  static float[][] data() {
    int n = session.getSize();
    float[][] v = new float[n][n];
    for (int y = 0; y < n; y++)
      for (int x = 0; x < n; x++)
        v[y][x] = session.getPointValue(new Point(x, y));
    return v;
  }

  static String log() {
    StringBuilder text = new StringBuilder();
    for (Window w : Window.getWindows())
      for (Component c : ProgramDriver.components(w))
        if (c instanceof LogArea)
          text.append(((LogArea) c).getText());
    return text.toString();
  }

  /** Presses one of the Symmetrize buttons and checks each value became the mean of its pair. */
  static void symmetrize(List<AbstractButton> buttons, int which, String message, int mx, int my) throws Exception {
    float[][] before = data();
    int c = (int) session.settings.getDetectorCenter().getX();
    // The folds below assume the centre is still the image middle, so this test runs before any
    // centre is typed.
    assertEquals(256, c);
    ProgramDriver.click(buttons.get(which));
    ProgramDriver.waitFor(() -> log().contains(message), 30000);
    float[][] after = data();
    // The range 60..451 keeps every mirror 2 * 256 - x inside the 512-pixel image. For example, x
    // = 327 has its mirror at 185.
    for (int y = 60; y < 452; y += 7)
      for (int x = 60; x < 452; x += 5) {
        // mx and my are 0 or 1. A 1 mirrors that axis about the centre and a 0 leaves it as it is.
        int x2 = mx * (2 * c - x) + (1 - mx) * x, y2 = my * (2 * c - y) + (1 - my) * y;
        assertEquals((before[y][x] + before[y2][x2]) / 2, after[y][x], 1e-3, message + " at " + x + "," + y);
        // Both points of a pair must hold the same value, exactly.
        assertEquals(after[y][x], after[y2][x2], 0.0f);
      }
    // The image shows the folded data (one screen pixel per data pixel): around the spot, each
    // point in the colour of its mirror point.
    ProgramDriver.waitFor(() -> {
      BufferedImage b = shown();
      for (int y = 170; y <= 200; y += 5)
        for (int x = 312; x <= 342; x += 5)
          if (b.getRGB(x, y) != b.getRGB(mx * (2 * c - x) + (1 - mx) * x, my * (2 * c - y) + (1 - my) * y))
            return false;
      return true;
    }, 10000);
  }

  /** The False Color Image panel as its window paints it. */
  static BufferedImage shown() {
    BufferedImage b = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
    try {
      ProgramDriver.onEdt(() -> frame.getImagePanel().paint(b.getGraphics()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return b;
  }

  /** The cursor read-out with the cursor on the middle of the image panel. */
  static String readOut() {
    try {
      ImagePanel image = frame.getImagePanel();
      ProgramDriver.onEdt(() -> image.dispatchEvent(new MouseEvent(image, MouseEvent.MOUSE_MOVED, 0, 0, 256, 256, 0, false)));
      return ProgramDriver.find(ProgramDriver.window("False Color Image"), CursorTrackingArea.class, 0).getText();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  @Order(3)
  void symmetrizeButtonsFoldTheImageAboutTheCentre() throws Exception {
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(2));
    SymmetryPanel symmetry = null;
    for (Component c : ProgramDriver.components(frame.getContentPane()))
      if (c instanceof SymmetryPanel)
        symmetry = (SymmetryPanel) c;
    List<AbstractButton> buttons = new ArrayList<>();
    for (Component c : ProgramDriver.components(symmetry))
      if (c instanceof AbstractButton)
        buttons.add((AbstractButton) c);
    assertEquals(3, buttons.size());
    assertTrue(buttons.get(0).isEnabled());
    float spot = session.getPointValue(new Point(327, 185)), mirror = session.getPointValue(new Point(185, 185));
    assertTrue(spot > mirror + 50, "the spot is on one side only");
    symmetrize(buttons, 2, "Data folded for inversion symmetry", 1, 1);
    symmetrize(buttons, 0, "Data folded for horizontal symmetry", 1, 0);
    symmetrize(buttons, 1, "Data folded for vertical symmetry", 0, 1);
    // After all three folds, the spot and its left mirror hold equal values.
    assertEquals(session.getPointValue(new Point(327, 185)), session.getPointValue(new Point(185, 185)), 0.0f);

    // A centre 16 rows above the middle, typed in Calibrate > Enter: the vertical fold pads the
    // image to 544 pixels, 16 columns on each side, with the beam centre at (272,272), and the view
    // centres on it.
    typeCentre(tabs, "Set Y", "256.000", "240");
    // 240 is 16 rows above 256, so the fold pads 512 + 2 * 16 = 544 pixels.
    assertEquals(new Point2D.Double(256, 240), session.settings.getDetectorCenter());
    foldAbout(tabs, buttons.get(1), 544, 272);
    // and a centre 16 columns left of the middle: the horizontal fold pads it to 576 pixels
    typeCentre(tabs, "Set X", "272.000", "256");
    foldAbout(tabs, buttons.get(0), 576, 288);
  }

  @Test
  @Order(4)
  void symmetrizeAboutAFractionalCentreTakesEachValueFromTheTwoNearestPixels() throws Exception {
    // A centre 12.75 columns right of the middle: the horizontal fold pads the 576-pixel image to
    // 600 (12 rows above and below) and samples x = 300.75 +- d between columns floor(x) and
    // floor(x) + 1.
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    SymmetryPanel symmetry = ProgramDriver.find(frame.getContentPane(), SymmetryPanel.class, 0);
    typeCentre(tabs, "Set X", "288.000", "300.75");
    assertEquals(new Point2D.Double(300.75, 288), session.settings.getDetectorCenter());
    float[][] before = data();
    foldAbout(tabs, ProgramDriver.find(symmetry, AbstractButton.class, 0), 600, 300);
    float[][] after = data();
    for (int y = 60; y < 516; y += 7)
      for (int d = 0; d < 250; d += 3) {
        double sum = 0;
        for (double x : new double[] {300.75 + d, 300.75 - d}) {
          int left = (int) Math.floor(x);
          // Linear weights are used. At d = 0, x = 300.75 takes 0.25 of column 300 and 0.75 of
          // column 301.
          sum += before[y][left] * (left + 1 - x) + before[y][left + 1] * (x - left);
        }
        // The padding adds 12 rows above, and the centre lands on column 300.
        assertEquals(sum / 2, after[y + 12][300 + d], 1e-3, "folded value at " + (300 + d) + "," + (y + 12));
      }
  }

  /** Types one coordinate of the centre in Calibrate > Enter, once the field shows the one it had. */
  static void typeCentre(JTabbedPane tabs, String tip, String was, String value) throws Exception {
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Calibrate")));
    CalibDriver.press(frame.getCalibPanel(), "Enter");
    Window w = ProgramDriver.window("Enter Calibration Parameters");
    NumericField field = CalibDriver.field(w, NumericField.class, tip);
    CalibDriver.press(w, "Enable Center Change");
    // Waiting for the old value keeps a late refresh of the field from overwriting the typed one.
    ProgramDriver.waitFor(() -> was.equals(field.getText()), 5000);
    CalibDriver.type(field, value);
    CalibDriver.press(w, "Disable Center Change");
    ProgramDriver.waitFor(() -> !field.isEditable(), 5000);
    CalibDriver.press(w, "Done");
    ProgramDriver.waitFor(() -> !w.isShowing(), 5000);
  }

  /** Folds with this button: the image pads to size, the beam centre and the view's middle at (c,c). */
  static void foldAbout(JTabbedPane tabs, AbstractButton fold, int size, int c) throws Exception {
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(2));
    ProgramDriver.click(fold);
    ProgramDriver.waitFor(() -> session.getSize() == size && new Point2D.Double(c, c).equals(session.settings.getDetectorCenter()), 30000);
    ProgramDriver.waitFor(() -> readOut().startsWith("(X,Y)=(" + c + "," + c + ")  2Theta = 0.00000 Q = 0.00000"), 10000);
  }
}

/*
 * Drives the running program through its Plot tab on the generated ring image and checks plotted
 * points, axis labels, window title and painted pixels for each plot type. The program is started
 * once in start, and every test reaches it through the static frame. Tests set the plot type and
 * range through plot, which leaves those settings on the panel, so a later makePlot re-plots with
 * whatever the test has chosen since. The helpers at the end run Swing work on the event thread
 * through ProgramDriver, wait for the log's completion message, and sample painted images for dark
 * or red pixels.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plot tab, from the program's start on an image with known rings: each plot type, average and
 * sum, log axes, the range set by dragging its markers, an empty range, and the Linear Plot window.
 */
class PlotJobsTest {
  /**
   * The one program window all tests drive; Plot tab settings a test changes stay for later tests,
   * which is why the log-axis, advanced-feature and error-bar tests set theirs back.
   */
  static dataFrame frame;
  /**
   * Q of the two ring peaks and of the spot, taken from the image's own calibration at their pixel
   * radii, so the expected peaks follow whatever calibration the program assigns.
   */
  static double q1, q2, qSpot;

  @BeforeAll
  static void start() throws Exception {
    // The generated ring image is written into this temporary directory before the program opens
    // it.
    File dir = Files.createTempDirectory("plotjobs").toFile();
    frame = PlotTestSupport.startWithRings(dir);
    q1 = PlotTestSupport.q(frame, PlotTestSupport.RING1);
    q2 = PlotTestSupport.q(frame, PlotTestSupport.RING2);
    qSpot = PlotTestSupport.q(frame, PlotTestSupport.SPOT);
  }

  /**
   * The values go in the order PlotTestSupport.plot takes: min, max and step of the plotted
   * variable, then min and max (and a step where shown) of the other.
   */
  static PlotPanel2 plot(int type, boolean sum, double... values) throws Exception {
    return PlotTestSupport.plot(frame, type, sum, values);
  }

  /**
   * Converts Q to 2-theta in degrees by Bragg's law with the image's wavelength: Q = 4π·sin(θ)/λ,
   * so 2θ = 2·asin(Qλ/4π).
   */
  static double twoTheta(double q) {
    return Math.toDegrees(2 * Math.asin(q * frame.getSqData().getLambda() / (4 * Math.PI)));
  }

  @Test
  void intensityAgainstQAveragedOverChiShowsTheRingsInTheLinearPlotWindow() throws Exception {
    // Type 0 averaged over chi 0 to 360; Q from 0.01 to 0.28 in steps of 0.005 gives (0.28 −
    // 0.01)/0.005 = 54 points.
    PlotPanel2 plot = plot(0, false, 0.01, 0.28, 0.005, 0, 360);
    assertEquals(54, plot.pointCount);
    assertEquals("Q", plot.plotSettings.xLabel);
    // The windows 0.05–0.13 and 0.14–0.2 each hold one ring, so each peakAt finds its own ring.
    assertEquals(q1, PlotTestSupport.peakAt(plot, 0.05, 0.13), 0.005);
    assertEquals(q2, PlotTestSupport.peakAt(plot, 0.14, 0.2), 0.005);
    double h1 = PlotTestSupport.peakHeight(plot, 0.05, 0.13), h2 = PlotTestSupport.peakHeight(plot, 0.14, 0.2);
    // The rings rise 1000 and 500 above a background of 100; averaging over a bin 0.005 wide pulls
    // each peak below 1100 and 600, hence these bounds.
    assertTrue(h1 > 800 && h1 < 1100, "ring 1 height " + h1);
    assertTrue(h2 > 400 && h2 < 600, "ring 2 height " + h2);
    // Between Q 0.01 and 0.05 the image's ring tails truncate to nothing, so every pixel there,
    // and the highest point, is exactly the background 100.
    assertEquals(100, PlotTestSupport.peakHeight(plot, 0.01, 0.05), 1e-9);
    assertEquals("rings.tif: Plot Intensity versus Q", plot.frame.getTitle());
    assertTrue(plot.frame.isShowing());
    // the window draws the frame, the axes and a marker on the first ring's peak
    BufferedImage screen = PlotTestSupport.screen(plot);
    int i = PlotTestSupport.peakIndex(plot, 0.05, 0.13);
    // The axes' own transforms map the peak to window pixels, so the check follows any layout;
    // dark with radius 3 searches a 7x7 square around that pixel.
    int x = Math.round(plot.xAxis.toScreen(plot.plotData.points[i].plotX));
    int y = Math.round(plot.yAxis.toScreen(plot.plotData.points[i].plotY));
    assertTrue(dark(screen, x, y, 3), "marker at the peak");
    // One pixel above the bottom of the y axis at Q = 0.1 a tick mark is drawn.
    assertTrue(dark(screen, Math.round(plot.xAxis.toScreen(0.1)), Math.round(plot.yAxis.toScreen(plot.yAxis.tickStart)) - 1, 1),
        "x axis tick");
    // The x axis starts at 0 although the data start at 0.01.
    assertEquals(0.0, plot.xAxis.tickStart, 1e-9);
  }

  @Test
  void cursorReadsOutTheDataPositionWhereItIsDragged() throws Exception {
    PlotPanel2 plot = plot(0, false, 0.01, 0.28, 0.005, 0, 360);
    // The cursor is a private field of the plot panel, read by reflection.
    ControlPoint cursor = (ControlPoint) field(plot, "cursor");
    int x = Math.round(plot.xAxis.toScreen(q2));
    int y = Math.round(plot.yAxis.toScreen(300));
    // The press lands on the cursor's current screen position so that the drag grabs it; the drag
    // and release then go to the pixel of (q2, 300).
    mouse(plot, MouseEvent.MOUSE_PRESSED, new Point((int) cursor.getX(), (int) cursor.getY()));
    mouse(plot, MouseEvent.MOUSE_DRAGGED, new Point(x, y));
    mouse(plot, MouseEvent.MOUSE_RELEASED, new Point(x, y));
    // The cursor's screen x is polled until it lies within a pixel of the drop point.
    ProgramDriver.waitFor(() -> Math.abs(cursor.getX() - x) < 1, 10000);
    PlotTestSupport.screen(plot);
    // The drop lies on whole pixels, so the data position is checked within 0.003 in Q and 5 in
    // intensity.
    assertEquals(q2, cursor.position.getX(), 0.003);
    assertEquals(300, cursor.position.getY(), 5);
  }

  @Test
  void intensityAgainstQSquaredAndTwoTheta() throws Exception {
    // Type 1 plots Q^2; 0.0001 to 0.0784 is 0.01² to 0.28², the type 0 span squared, in steps of
    // 0.0005.
    PlotPanel2 plot = plot(1, false, 0.0001, 0.0784, 0.0005, 0, 360);
    assertEquals("Q^2", plot.plotSettings.xLabel);
    assertEquals(q1 * q1, PlotTestSupport.peakAt(plot, 0.002, 0.015), 0.0005);
    assertEquals(q2 * q2, PlotTestSupport.peakAt(plot, 0.02, 0.04), 0.0005);

    // Type 2 plots 2-theta in degrees from 0.1 to 4 in 0.05 steps; each peak lies at the 2-theta
    // of its ring's Q.
    plot = plot(2, false, 0.1, 4, 0.05, 0, 360);
    assertEquals("2Theta", plot.plotSettings.xLabel);
    assertEquals(twoTheta(q1), PlotTestSupport.peakAt(plot, 0.5, 1.8), 0.05);
    assertEquals(twoTheta(q2), PlotTestSupport.peakAt(plot, 1.9, 3), 0.05);
  }

  @Test
  void intensityAgainstChiOverAQTwoThetaOrQEllipseRangeFindsTheSpot() throws Exception {
    // A band 0.02 in Q either side of the spot's Q.
    double lo = qSpot - 0.02, hi = qSpot + 0.02;
    // Type 3 plots chi from 0 to 360 in 5 degree bins, 360/5 = 72 points, summed over the Q band.
    PlotPanel2 plot = plot(3, true, 0, 360, 5, lo, hi);
    assertEquals("Chi", plot.plotSettings.xLabel);
    assertEquals(72, plot.pointCount);
    // chi is 0 to the right of the centre, where the spot lies: the bin on either side of 0
    double chi = PlotTestSupport.peakAt(plot, 0, 360);
    // With 5 degree bins the centres are 2.5, 7.5, … 357.5, so a spot at chi 0 falls in the first
    // or the last bin.
    assertTrue(chi == 2.5 || chi == 357.5, "spot at chi " + chi);
    // The bin at chi 270 to 280 lies far from the spot and gives the band's background.
    double background = plot.plotData.points[PlotTestSupport.peakIndex(plot, 270, 280)].intensity;
    assertTrue(PlotTestSupport.peakHeight(plot, 0, 360) > 3 * background);

    // Type 4 takes the same band converted to 2-theta, so the same pixels fall in it and the peak
    // bin matches exactly.
    plot = plot(4, true, 0, 360, 5, twoTheta(lo), twoTheta(hi));
    assertEquals("Chi", plot.plotSettings.xLabel);
    assertEquals(chi, PlotTestSupport.peakAt(plot, 0, 360), 1e-9);

    PlotPanel panel = frame.getPlotPanel();
    // Selecting type 5 starts range selection; it shows four editable range fields.
    ProgramDriver.onEdt(() -> panel.plotTypeCombo.setSelectedIndex(5));
    ProgramDriver.waitFor(() -> PlotTestSupport.rangeFields(panel).size() == 4, 10000);
    List<JTextField> f = PlotTestSupport.rangeFields(panel);
    // chi step, then the ellipse's inner and outer first axis, and the outer second axis: a ring
    PlotTestSupport.type(f.get(0), "5");
    // The outer first axis is typed before the inner one, the max-before-min order
    // PlotTestSupport.plot also uses.
    PlotTestSupport.type(f.get(2), String.valueOf(hi));
    PlotTestSupport.type(f.get(1), String.valueOf(lo));
    PlotTestSupport.type(f.get(3), String.valueOf(hi));
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Done").doClick());
    // Done ends range selection and makePlot re-plots with the ellipse ring.
    plot = PlotTestSupport.makePlot(frame);
    double ellipseChi = PlotTestSupport.peakAt(plot, 0, 360);
    assertTrue(ellipseChi == 2.5 || ellipseChi == 357.5, "spot at chi " + ellipseChi);
  }

  @Test
  void intensityAgainstQxAndQyOverANarrowBand() throws Exception {
    // Type 6 plots Qx from -0.25 to 0.25 over Qy within ±0.005, a horizontal strip through the
    // centre that crosses each ring on both sides.
    PlotPanel2 plot = plot(6, false, -0.25, 0.25, 0.005, -0.005, 0.005);
    assertEquals("Qx", plot.plotSettings.xLabel);
    assertEquals(-q1, PlotTestSupport.peakAt(plot, -0.13, -0.05), 0.005);
    assertEquals(q1, PlotTestSupport.peakAt(plot, 0.05, 0.13), 0.005);
    assertEquals(-q2, PlotTestSupport.peakAt(plot, -0.2, -0.14), 0.005);
    // The spot lies on the centre row, so the strip holds it; only its distance from zero is
    // checked.
    assertEquals(qSpot, Math.abs(PlotTestSupport.peakAt(plot, -0.25, 0.25)), 0.005);

    // Type 7 plots Qy over Qx within ±0.005, a vertical strip through the centre.
    plot = plot(7, false, -0.25, 0.25, 0.005, -0.005, 0.005);
    assertEquals("Qy", plot.plotSettings.xLabel);
    assertEquals(q2, PlotTestSupport.peakAt(plot, 0.14, 0.2), 0.005);
    assertEquals(-q1, PlotTestSupport.peakAt(plot, -0.13, -0.05), 0.005);
    // The spot sits on the centre row, off this vertical strip, so beyond ring 2 only background
    // remains.
    assertTrue(PlotTestSupport.peakHeight(plot, 0.2, 0.25) < 150, "no spot off the x axis");
  }

  @Test
  void lineProfileAcrossTheCentre() throws Exception {
    // Type 8 is a line profile: x from 20 to 236 along row 128, width 3; the fraction runs 0 to 1
    // in 0.01 steps, giving 100 points.
    PlotPanel2 plot = plot(8, false, 20, 236, 0.01, 128, 128, 3);
    assertEquals("Fraction", plot.plotSettings.xLabel);
    assertEquals(100, plot.pointCount);
    // The line is 236 − 20 = 216 px long, so a feature at pixel x lies at fraction (x − 20)/216;
    // ring 2 left of the centre at x 48 gives 28/216 ≈ 0.13, and the spot at x 228 gives 208/216 ≈
    // 0.96.
    double span = 216;
    assertEquals((128 - 80 - 20) / span, PlotTestSupport.peakAt(plot, 0, 0.2), 0.011);
    assertEquals((128 - 40 - 20) / span, PlotTestSupport.peakAt(plot, 0.2, 0.5), 0.011);
    assertEquals((128 + 40 - 20) / span, PlotTestSupport.peakAt(plot, 0.5, 0.8), 0.011);
    assertEquals((128 + 100 - 20) / span, PlotTestSupport.peakAt(plot, 0.92, 1), 0.011);
    // Ring 1 at its crossing of the line rises 1000 above the background.
    assertTrue(PlotTestSupport.peakHeight(plot, 0.2, 0.5) > 900);
    // the first bin spans x 20 to 22; of its rows only 127 to 129 lie within half the width (1.5 px)
    assertEquals(9, plot.plotData.points[0].count, 1e-9);
  }

  @Test
  void sumAndLogAxes() throws Exception {
    // The same range is plotted averaged and then summed, so index i names the same bin in both.
    PlotPanel2 average = plot(0, false, 0.015, 0.28, 0.005, 0, 360);
    int i = PlotTestSupport.peakIndex(average, 0.05, 0.13);
    double mean = average.plotData.points[i].intensity;
    PlotPanel2 plot = plot(0, true, 0.015, 0.28, 0.005, 0, 360);
    FitPoint p = plot.plotData.points[i];
    // In sum mode the plotted intensity is the bin's sum, equal to its mean times its pixel count.
    assertEquals(p.intensitySum, p.intensity, 1e-9);
    assertEquals(mean * p.count, p.intensity, 1e-6 * p.intensity);
    double total = 0;
    for (int k = 0; k < plot.pointCount; k++)
      total += plot.plotData.points[k].intensity;
    // totalSum is the sum of every plotted point; the panel shows it in the field found below by
    // its tooltip.
    assertEquals(total, plot.plotSettings.totalSum, 1e-6 * total);
    FormattedNumberField sumInRange = null;
    for (java.awt.Component c : ProgramDriver.components(frame.getPlotPanel()))
      if (c instanceof FormattedNumberField && "Sum of all points inside plotting range".equals(((FormattedNumberField) c).getToolTipText()))
        sumInRange = (FormattedNumberField) c;
    assertEquals(total, sumInRange.getDoubleOr(-1), 1e-5 * total);

    PlotPanel panel = frame.getPlotPanel();
    // Turning both log boxes on; makePlot then re-plots with log axes.
    ProgramDriver.onEdt(() -> {
      panel.logXBox.logButton.setSelected(true);
      panel.logYBox.logButton.setSelected(true);
    });
    plot = PlotTestSupport.makePlot(frame);
    assertTrue(plot.logX);
    // Log axes change only the plotted coordinates: plotY and plotX become log10 of intensity and
    // x, while intensity and x keep their values.
    assertEquals(Math.log10(p.intensity), p.plotY, 1e-9);
    assertEquals(Math.log10(p.x), p.plotX, 1e-9);
    // each decade label lies on the axis: none past its end (log 0.28 rounds up to log 0.4)
    for (int k = 0; k < plot.xAxis.tickCount; k++)
      assertTrue(plot.xAxis.tickValue(k, 0) <= plot.xAxis.tickEnd, "label 10^" + plot.xAxis.tickValue(k, 0));
    // The first and second buttons labelled Linear (x, then y) turn log axes off again for later
    // tests.
    ProgramDriver.onEdt(() -> {
      find(panel, "Linear", 0).setSelected(true);
      find(panel, "Linear", 1).setSelected(true);
    });
    plot = PlotTestSupport.makePlot(frame);
    assertFalse(plot.logX);
  }

  @Test
  void draggingTheRangeMarkersOnTheImageSetsTheRange() throws Exception {
    // A range of Q 0.05 to 0.25 over chi 0 to 180; Start then shows the range markers on the
    // image.
    PlotPanel2 plot = plot(0, false, 0.05, 0.25, 0.005, 0, 180);
    PlotPanel panel = frame.getPlotPanel();
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Start").doClick());
    // The marker set is the panel's private activeMode, read by reflection; marker 3 is polled
    // until it has been placed.
    MarkerSet markers = (MarkerSet) field(panel, "activeMode");
    ProgramDriver.waitFor(() -> markers.getMarkers()[3].getX() != 0, 10000);
    Point2D from = markers.getMarkers()[3];
    Point2D to = frame.getImagePanel().getViewportTransform().pixelToView(0.15, 180);
    ImagePanel image = frame.getImagePanel();
    mouse(image, MouseEvent.MOUSE_PRESSED, new Point((int) Math.round(from.getX()), (int) Math.round(from.getY())));
    mouse(image, MouseEvent.MOUSE_DRAGGED, new Point((int) Math.round(to.getX()), (int) Math.round(to.getY())));
    mouse(image, MouseEvent.MOUSE_RELEASED, new Point((int) Math.round(to.getX()), (int) Math.round(to.getY())));
    JTextField max = PlotTestSupport.rangeFields(panel).get(1);
    // The max field updates after the drop; 0.003 of slack allows for the drop landing on a whole
    // screen pixel.
    ProgramDriver.waitFor(() -> Math.abs(Double.parseDouble(max.getText()) - 0.15) < 0.003, 10000);
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Done").doClick());
    plot = PlotTestSupport.makePlot(frame);
    assertEquals(0.15, plot.plotSettings.xMax, 0.003);
    // The min stays exactly 0.05 since only one marker was moved.
    assertEquals(0.05, plot.plotSettings.xMin, 1e-9);
  }

  @Test
  void aRangeWithNoPixelsInItPlotsZeros() throws Exception {
    // Q 0.5 to 0.6 holds no pixel of the image; (0.6 − 0.5)/0.01 = 10 points, each with count and
    // intensity 0.
    PlotPanel2 plot = plot(0, false, 0.5, 0.6, 0.01, 0, 360);
    assertEquals(10, plot.pointCount);
    for (int k = 0; k < plot.pointCount; k++) {
      assertEquals(0, plot.plotData.points[k].count, 1e-9);
      assertEquals(0, plot.plotData.points[k].intensity, 1e-9);
    }
    assertEquals(0, plot.plotSettings.totalSum, 1e-9);
    // The points are still drawn, on the zero line at Q 0.55.
    assertTrue(dark(PlotTestSupport.screen(plot), Math.round(plot.xAxis.toScreen(0.55)), Math.round(plot.yAxis.toScreen(0)), 3));
  }

  @Test
  void advancedPlotFeaturesSetAxesMarkersLineFontGridAndCorrections() throws Exception {
    PlotPanel2 plot = plot(0, false, 0.01, 0.28, 0.005, 0, 360);
    int i = PlotTestSupport.peakIndex(plot, 0.05, 0.13);
    double before = plot.plotData.points[i].intensity;
    double errorBefore = plot.plotData.points[i].error;
    // Opens the Advanced Plot Features window.
    javax.swing.JFrame window = advanced();
    try {
      List<JTextField> f = textFields(window);
      // 0 line width, 1 polarisation A, 2 B, 3 font size, then x and y axis: min, max, step, name
      ProgramDriver.onEdt(() -> {
        combo(window, 0).setSelectedIndex(2); // multiply by X^n, n = 2
        combo(window, 2).setSelectedIndex(7); // marker type: Filled Square
        combo(window, 1).setSelectedIndex(8); // marker size 4.0
        combo(window, 3).setSelectedItem("Monospaced");
        combo(window, 4).setSelectedIndex(2); // grid: Fine
        combo(window, 5).setSelectedIndex(1); // grid colour: Red
        find(window, "Multiply by  sin(theta)", 0).setSelected(true);
      });
      edit(f.get(0), "2.5");
      // Polarisation A and B both 0.5 give the divisor 0.5 + 0.5·cos²(2θ) traced below.
      edit(f.get(1), "0.5");
      edit(f.get(2), "0.5");
      edit(f.get(3), "16");
      // Apply re-plots, and apply returns once the calculation is done.
      apply(window, "Apply");
      // an axis field takes effect as soon as it is entered (Apply re-plots with automatic axes);
      // the poll loop then reads back all the axis fields, so each entry is awaited before the next
      edit(f.get(4), "0.05");
      ProgramDriver.waitFor(() -> Math.abs(plot.plotSettings.xRange.min - 0.05) < 1e-9, 10000);
      edit(f.get(5), "0.25");
      ProgramDriver.waitFor(() -> Math.abs(plot.plotSettings.xRange.max - 0.25) < 1e-9, 10000);
      edit(f.get(6), "0.05");
      ProgramDriver.waitFor(() -> Math.abs(plot.plotSettings.xRange.fallback - 0.05) < 1e-9, 10000);
      edit(f.get(7), "Scattering vector");
      ProgramDriver.waitFor(() -> "Scattering vector".equals(plot.plotSettings.xLabel), 10000);
      // Marker type index 7 selects the renderer class MarkerTypes.typeAt(7) returns; marker size
      // 4.0 appears as lineOffset.
      assertEquals(MarkerTypes.typeAt(7).getClass(), plot.plotRenderer.getClass());
      assertEquals(4.0, plot.lineOffset, 1e-9);
      assertEquals(2.5f, plot.lineWidth, 1e-6);
      assertEquals("Monospaced", plot.fontFamily);
      assertEquals(16, plot.fontSize);
      // lineStyle and colorIndex match the indices chosen in the grid combos, Fine and Red.
      assertEquals(2, plot.lineStyle);
      assertEquals(1, plot.colorIndex);
      assertEquals(0.05, plot.xAxis.tickStart, 1e-9);
      assertEquals(0.25, plot.xAxis.tickEnd, 1e-9);
      FitPoint p = plot.plotData.points[i];
      double t = Math.toRadians(p.twoTheta);
      // The expected factor: x² for n = 2, times sin(θ) with θ half the two-theta, divided by 0.5
      // + 0.5·cos²(2θ); at 2θ = 90 degrees the divisor is 0.5, doubling the value.
      double factor = p.x * p.x * Math.sin(t / 2) / (0.5 + 0.5 * Math.cos(t) * Math.cos(t));
      assertEquals(before * factor, p.intensity, 1e-6 * before * factor);
      // The error is scaled by the same factor as the intensity.
      assertEquals(errorBefore * factor, p.error, 1e-6 * errorBefore * factor);
      BufferedImage screen = PlotTestSupport.screen(plot);
      boolean red = false;
      // Scans the whole painting for a strongly red pixel (red over 200, green and blue under
      // 160), taken as the red grid.
      for (int x = 0; x < screen.getWidth(); x++)
        for (int y = 0; y < screen.getHeight(); y++) {
          int rgb = screen.getRGB(x, y);
          red |= ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 160 && (rgb & 255) < 160;
        }
      assertTrue(red, "red grid");
    } finally {
      // Restore Defaults runs in finally so later tests get the default settings even when an
      // assertion fails.
      apply(window, "Restore Defaults");
    }
    PlotTestSupport.makePlot(frame);
    // The same plot object and point index give back the uncorrected intensity and the label Q
    // after the re-plot.
    assertEquals(before, plot.plotData.points[i].intensity, 1e-9);
    assertEquals("Q", plot.plotSettings.xLabel);
  }

  @Test
  void errorBarsAreDrawnWhenShown() throws Exception {
    // a range with only background (100 everywhere): the bars span the y axis
    PlotPanel2 plot = plot(0, false, 0.115, 0.16, 0.005, 0, 360);
    javax.swing.JFrame window = advanced();
    try {
      ProgramDriver.onEdt(() -> find(window, "Show Error Bars", 0).setSelected(true));
      apply(window, "Apply");
      // The change is confirmed through plotSettings.integrateFlag before a fresh plot is made.
      ProgramDriver.waitFor(() -> plot.plotSettings.integrateFlag, 10000);
      PlotTestSupport.makePlot(frame);
      // Point 4 lies at Q 0.115 + 4·0.005 = 0.135, inside the background-only range.
      FitPoint p = plot.plotData.points[4];
      assertTrue(p.error > 0);
      int x = Math.round(plot.xAxis.toScreen(p.plotX));
      int top = Math.round(plot.yAxis.toScreen(p.plotY + p.error));
      int bottom = Math.round(plot.yAxis.toScreen(p.plotY - p.error));
      assertTrue(bottom - top > 20, "bar length " + (bottom - top));
      BufferedImage screen = PlotTestSupport.screen(plot);
      // Caps are checked 4 px right of the bar at its top and 4 px left at its bottom, and the bar
      // itself one sixth of its length above the bottom.
      assertTrue(dark(screen, x + 4, top, 1) && dark(screen, x - 4, bottom, 1), "caps");
      assertTrue(dark(screen, x, (top + 5 * bottom) / 6, 1), "bar");
    } finally {
      // The finally block turns error bars off again for later tests.
      ProgramDriver.onEdt(() -> find(window, "Show Error Bars", 0).setSelected(false));
      apply(window, "Apply");
    }
  }

  /** Opens Advanced Plot Features with the Plot tab's button. */
  static javax.swing.JFrame advanced() throws Exception {
    ProgramDriver.onEdt(() -> ProgramDriver.button(frame.getPlotPanel(), "Advanced Features").doClick());
    return (javax.swing.JFrame) ProgramDriver.window("Advanced Plot Features");
  }

  static void apply(javax.swing.JFrame window, String button) throws Exception {
    // The log is cleared first so only this click's Plot Calculation Done ends the wait; the empty
    // task on the event thread after it runs only once events already queued there are handled.
    LogArea log = ProgramDriver.find(frame.getImagePanel().getParent(), LogArea.class, 0);
    ProgramDriver.onEdt(() -> log.setText(""));
    ProgramDriver.onEdt(() -> ProgramDriver.button(window, button).doClick());
    ProgramDriver.waitFor(() -> log.getText().contains("Plot Calculation Done"), 20000);
    ProgramDriver.onEdt(() -> { });
  }

  /** Types into a field and leaves it, which is when the window takes the value. */
  static void edit(JTextField field, String text) throws Exception {
    ProgramDriver.onEdt(() -> {
      field.setText(text);
      // postActionEvent fires the field's action listeners as Enter would; the focus-lost call
      // then reaches listeners that take the value only on leaving.
      field.postActionEvent();
      java.awt.event.FocusEvent left = new java.awt.event.FocusEvent(field, java.awt.event.FocusEvent.FOCUS_LOST);
      for (java.awt.event.FocusListener l : field.getFocusListeners())
        l.focusLost(left);
    });
  }

  /**
   * Only editable fields count, so read-only displays do not shift the indices the tests use.
   */
  static List<JTextField> textFields(java.awt.Container c) {
    List<JTextField> all = new java.util.ArrayList<>();
    for (java.awt.Component k : ProgramDriver.components(c))
      if (k instanceof JTextField && ((JTextField) k).isEditable())
        all.add((JTextField) k);
    return all;
  }

  static javax.swing.JComboBox<?> combo(java.awt.Container c, int index) {
    return ProgramDriver.find(c, javax.swing.JComboBox.class, index);
  }

  /**
   * Returns the button at this 0-based index among those whose text matches exactly, in
   * ProgramDriver.components order, or null; n counts only matching buttons.
   */
  static javax.swing.AbstractButton find(java.awt.Container c, String text, int index) {
    int n = 0;
    for (java.awt.Component k : ProgramDriver.components(c))
      if (k instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) k).getText()) && n++ == index)
        return (javax.swing.AbstractButton) k;
    return null;
  }

  /**
   * True if any pixel in the (2·radius + 1)² square around (x, y) has all three channels below
   * 128, e.g. 49 pixels for radius 3; the square must lie inside the image, since getRGB throws
   * outside it.
   */
  static boolean dark(BufferedImage image, int x, int y, int radius) {
    for (int dx = -radius; dx <= radius; dx++)
      for (int dy = -radius; dy <= radius; dy++) {
        int rgb = image.getRGB(x + dx, y + dy) & 0xffffff;
        if ((rgb >> 16) < 128 && ((rgb >> 8) & 255) < 128 && (rgb & 255) < 128)
          return true;
      }
    return false;
  }

  /**
   * Reads a possibly private field declared on the object's own class, not an inherited one, by
   * reflection.
   */
  static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /**
   * Sends the event on the event thread, with the button-1 mask only on drags, then sleeps 300 ms
   * before the next event.
   */
  static void mouse(java.awt.Component c, int id, Point p) throws Exception {
    ProgramDriver.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.BUTTON1_DOWN_MASK : 0, p.x, p.y, 1, false, MouseEvent.BUTTON1)));
    Thread.sleep(300);
  }
}

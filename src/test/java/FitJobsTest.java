/*
 * Drives the running program through its Swing user interface to check curve fitting on the Fit
 * tab. One static frame is started on a generated ring TIFF and shared by every test. A listener
 * on each message area records the area's text after every insertion, so tests can wait for
 * messages the program posts later. Each test writes a data file from a known function, imports
 * it, constructs functions, types start values and Vary ticks, presses a fit window button, and
 * compares the shown values with the generating parameters. Helpers change widgets through
 * ProgramDriver.onEdt and poll with waitFor, because the program handles requests in its own loop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleUnaryOperator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Fit tab's jobs from the program's start: data come in through File > Import 1D Data (or a
 * plot of the image opened at start), functions are chosen and constructed on the Fit tab, and the
 * Least Squares Fit window's buttons run FitController's least squares. Also the fit parameter
 * file, the clipboard copy and the saved/restored fit environment.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FitJobsTest {
  /**
   * Shared by all tests: it holds the ring image, every generated data file and the files the
   * program saves.
   */
  @TempDir
  static File dir;
  /**
   * The program window started once in start; every test drives this same instance, so the fit
   * state one test leaves is where the next begins.
   */
  static dataFrame frame;
  static FitPanel fit;
  /**
   * Synchronized because entries are added on the event thread while tests read them on the test
   * thread. Each entry is the area's whole text after an insertion, so a message is matched only
   * when the area's text equals it exactly.
   */
  static final List<String> log = Collections.synchronizedList(new ArrayList<>());

  /** Ring image of the plot of an opened image: background 100, a ring of height 1000 at r=70 px. */
  @BeforeAll
  static void start() throws Exception {
    // 16-bit grey samples hold the peak of 1100 without clipping. Example: at 70 px from the
    // centre (128, 128) the sample is 100 + 1000 = 1100; at 74 px it is 100 + 1000·exp(-16/8) ≈
    // 235.
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster raster = image.getRaster();
    for (int y = 0; y < 256; y++)
      for (int x = 0; x < 256; x++)
        raster.setSample(x, y, 0, (int) (100 + 1000 * Math.exp(-Math.pow(Math.hypot(x - 128, y - 128) - 70, 2) / 8)));
    File tif = new File(dir, "ring.tif");
    ImageIO.write(image, "tiff", tif);
    // Starts the program with the image open, so its plot versus Q exists for the first ordered
    // test.
    frame = ProgramDriver.start(tif.getPath());
    fit = frame.getFitPanel();
    // Hooks the first LogArea of each window open at this point; windows opened later are not
    // watched.
    for (Window w : Window.getWindows()) {
      LogArea area = ProgramDriver.find(w, LogArea.class, 0);
      if (area != null)
        area.getDocument().addDocumentListener(new DocumentListener() {
          public void insertUpdate(DocumentEvent e) {
            log.add(area.getText());
          }

          public void removeUpdate(DocumentEvent e) {
          }

          public void changedUpdate(DocumentEvent e) {
          }
        });
    }
  }

  // ---- what a user does ----

  /** Writes x, f(x) (and sigma when given) lines for n points from x0 to x1. */
  static File data(String name, double x0, double x1, int n, DoubleUnaryOperator f, Double sigma) throws Exception {
    // The x values are evenly spaced with both ends included: x = x0 + (x1 - x0)·i/(n - 1). For
    // example 0.2 to 0.8 with n = 121 gives a step of 0.005, so point 60 is x = 0.5, the index the
    // tests read at the peak. n must be at least 2.
    File file = new File(dir, name);
    try (PrintWriter w = new PrintWriter(file)) {
      for (int i = 0; i < n; i++) {
        double x = x0 + (x1 - x0) * i / (n - 1);
        w.println(x + "\t" + f.applyAsDouble(x) + (sigma == null ? "" : "\t" + sigma));
      }
    }
    return file;
  }

  /**
   * Waits up to 20 s for the program's modal file chooser, selects and approves the file on the
   * event thread, then waits for the dialog to close so the next step sees the program's response.
   */
  static void choose(File file) throws Exception {
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    JFileChooser chooser = ProgramDriver.find(ProgramDriver.modalDialog(), JFileChooser.class, 0);
    ProgramDriver.onEdt(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() == null, 20000);
  }

  static void importData(File file) throws Exception {
    importData(file, "Q");
  }

  /** File > Import 1D Data: Browse, third column or not, independent variable, Read, Apply, Cancel/Done. */
  static void importData(File file, String variable) throws Exception {
    // The sigma column is detected from the first line: three tab-separated fields answer Yes to
    // the third-column question, two answer No.
    boolean sigma = Files.readAllLines(file.toPath()).get(0).split("\t").length == 3;
    ProgramDriver.menu(frame, "File", "Import 1D Data");
    Window window = ProgramDriver.window("Import 1D Data");
    Container c = ((JFrame) window).getContentPane();
    ProgramDriver.click(ProgramDriver.button(c, "Browse"));
    choose(file);
    // Read becomes enabled only after the chosen file is taken, so this wait keeps Read from being
    // clicked too early.
    ProgramDriver.waitFor(() -> ProgramDriver.button(c, "Read").isEnabled(), 20000);
    ProgramDriver.onEdt(() -> {
      ProgramDriver.button(c, sigma ? "Yes" : "No").doClick();
      // The independent-variable selector is the ValueComboBox whose third entry is "2Theta"; that
      // combo is set to the requested variable.
      for (Component k : ProgramDriver.components(c))
        if (k instanceof ValueComboBox && ((ValueComboBox) k).getItemAt(2).equals("2Theta"))
          ((ValueComboBox) k).setSelectedItem(variable);
    });
    ProgramDriver.click(ProgramDriver.button(c, "Read"));
    ProgramDriver.waitFor(() -> ProgramDriver.button(c, "Apply").isEnabled(), 20000);
    ProgramDriver.click(ProgramDriver.button(c, "Apply"));
    // Apply has finished when the plot names this file as its data source; the window is closed
    // only after that.
    ProgramDriver.waitFor(() -> file.getName().equals(frame.getPlotImagePanel().getDataSource()), 20000);
    ProgramDriver.click(ProgramDriver.button(c, "Cancel/Done"));
    ProgramDriver.waitFor(() -> !window.isShowing(), 20000);
  }

  static void tab(String name) throws Exception {
    // Selects a tab of the main window by its title.
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(name)));
  }

  /** Clicks a button whose request the program's poll loop handles, and waits until it has. */
  static void press(Container c, String text, BooleanSupplier pending) throws Exception {
    // The click runs on the event thread; the program's poll loop clears the pending flag when it
    // has handled the request, and this waits up to 120 s for that.
    AbstractButton b = ProgramDriver.button(c, text);
    ProgramDriver.onEdt(b::doClick);
    ProgramDriver.waitFor(() -> !pending.getAsBoolean(), 120000);
  }

  /** Fit tab: the number of functions, a function for each, Construct; returns the fit window. */
  static Container construct(String... functions) throws Exception {
    tab("Fit");
    // The combo's index is the count minus one, so two functions select index 1.
    ProgramDriver.onEdt(() -> fit.modelCountCombo.setSelectedIndex(functions.length - 1));
    for (int i = 0; i < functions.length; i++) {
      // A copy of the loop index, because the lambda may capture only an effectively final
      // variable.
      int slot = i;
      ProgramDriver.onEdt(() -> fit.model.getModelSelectionCombo(slot).setSelectedItem(functions[slot]));
    }
    press(fit, "Construct", () -> fit.calculateRequested);
    // The fit window is the one the program keeps in fitRunner after Construct.
    return fit.fitRunner.fitFrame.getContentPane();
  }

  static fitParameter parameter(int i) {
    return fit.model.getFpN(i);
  }

  /** Types start values into the first value fields of the fit window. */
  static void type(double... values) throws Exception {
    // Indices count across all constructed functions in order, so with Gaussian then Polynomial,
    // index 5 is the background constant the tests read. Only the text is set; the program reads
    // it when a button is pressed.
    for (int i = 0; i < values.length; i++) {
      String text = Double.toString(values[i]);
      fitParameter p = parameter(i);
      ProgramDriver.onEdt(() -> p.valueField.setText(text));
    }
  }

  /** Ticks the Vary boxes of these parameters and clears the others. */
  static void vary(int... varied) throws Exception {
    // Every parameter up to getNmax is set, so a call with no arguments clears all Vary boxes.
    for (int i = 0; i < fit.model.getNmax(); i++) {
      fitParameter p = parameter(i);
      boolean on = false;
      for (int v : varied)
        on |= v == i;
      boolean tick = on;
      ProgramDriver.onEdt(() -> p.getVaryCheckBox().setSelected(tick));
    }
  }

  static double value(int i) {
    // Parses the shown text; a field showing "---" would throw NumberFormatException.
    return Double.parseDouble(parameter(i).valueField.getText());
  }

  static String message(Container fitWindow) {
    // The first JTextArea of the fit window holds the fit's result text, such as "Fit converged".
    return ProgramDriver.find(fitWindow, JTextArea.class, 0).getText();
  }

  /** Waits for this message in the message bar (the program queues its text on the event thread). */
  static void assertLogged(String message) throws Exception {
    // The timeout error is replaced by one listing everything logged, to show what the program did
    // say.
    try {
      ProgramDriver.waitFor(() -> log.contains(message), 10000);
    } catch (AssertionError e) {
      throw new AssertionError("not logged: " + message + " in " + log);
    }
  }

  static void assertClose(double expected, double actual, double relative, String what) {
    // The tolerance is relative to the expected value, so an expected value of 0 requires exact
    // equality.
    assertTrue(Math.abs(actual - expected) <= relative * Math.abs(expected), what + ": " + actual + " instead of " + expected);
  }

  static double gauss(double x, double a, double pos, double hwhm) {
    // hwhm is the half width at half maximum: at x = pos ± hwhm the result is a/2. Its integral is
    // a·hwhm·sqrt(π/ln 2), the Area checked in the Gaussian test.
    return a * Math.exp(-Math.log(2) * Math.pow((x - pos) / hwhm, 2));
  }

  /** Sphere form-factor amplitude 3(sin u - u cos u)/u^3. */
  static double sphere(double u) {
    // At u = 0 this is 0/0 and gives NaN, so every q range used starts above zero.
    return 3 * (Math.sin(u) - u * Math.cos(u)) / (u * u * u);
  }

  // ---- the jobs ----

  @Test
  @Order(1)
  void ringOfTheOpenedImageIsFittedOnItsPlotVersusQ() throws Exception {
    // The image passed at start must be loaded before its plot can be made.
    ProgramDriver.waitFor(() -> frame.getSqData().fileLoaded, 30000);
    // Plot tab: Q from 0.1 to 0.22 in steps of 0.003, all Chi, Done, Make/Update Plot
    tab("Plot");
    PlotPanel panel = frame.getPlotPanel();
    ProgramDriver.waitFor(() -> panel.plotTypeCombo.isEnabled(), 20000);
    // Start shows the range fields; the wait below collects the showing, editable number fields
    // until five exist.
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Start").doClick());
    List<JTextField> range = new ArrayList<>();
    ProgramDriver.waitFor(() -> {
      range.clear();
      for (Component c : ProgramDriver.components(panel))
        if (c instanceof FormattedNumberField && c.isShowing() && ((JTextField) c).isEditable())
          range.add((JTextField) c);
      return range.size() >= 5;
    }, 10000);
    // Five range values, read from the fields at the same indices. From 0.1 to 0.22 in steps of
    // 0.003 gives 0.12/0.003 = 40 points, the count asserted below.
    double[] values = {0.1, 0.22, 0.003, 0, 360};
    for (int i : new int[] {1, 0, 2, 4, 3}) {
      String text = Double.toString(values[i]);
      ProgramDriver.onEdt(() -> {
        range.get(i).setText(text);
        // Posting an action event makes the field commit the typed text.
        range.get(i).postActionEvent();
      });
    }
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Done").doClick());
    // Cleared so that only a "Plot Calculation Done" posted by this plot ends the wait.
    log.clear();
    ProgramDriver.click(ProgramDriver.button(panel, "Make/Update Plot"));
    ProgramDriver.waitFor(() -> log.contains("Plot Calculation Done"), 30000);
    assertEquals(40, frame.getPlotImagePanel().getPlotData().pointCount);
    // Pixel (198, 128) lies 70 px right of the centre, on the ring's maximum, so its Q is where
    // the Gaussian should settle.
    double ringQ = frame.getSqData().pointToQ(new java.awt.geom.Point2D.Double(198, 128));
    Container w = construct("Gaussian", "Polynomial");
    type(900, 0.16, 0.004, 0, 0, 100);
    // Varied are the Gaussian's Ampl, Pos and Delta and the Polynomial's constant at index 5; the
    // start Pos of 0.16 is a rough guess.
    vary(0, 1, 2, 5);
    press(w, "Fit", () -> fit.refitRequested);
    assertTrue(message(w).startsWith("Fit converged"), message(w));
    assertEquals(ringQ, value(1), 5e-4, "ring position");
    assertEquals(100, value(5), 1, "background");
  }

  @Test
  void gaussianPeakOnAFlatBackgroundGivesBackItsParameters() throws Exception {
    // A Gaussian of height 100 at 0.52 with half width 0.04 on a constant 10, over 121 points.
    importData(data("peak.txt", 0.2, 0.8, 121, x -> gauss(x, 100, 0.52, 0.04) + 10, null));
    Container w = construct("Gaussian", "Polynomial");
    type(80, 0.5, 0.03, 0, 0, 5, 0, 0, 0, 0.5);
    vary(0, 1, 2, 5);
    ProgramDriver.onEdt(() -> fit.fitRunner.submodelCheckBox.setSelected(true));
    press(w, "Fit", () -> fit.refitRequested);

    assertTrue(message(w).startsWith("Fit converged"), message(w));
    assertClose(100, value(0), 1e-4, "Ampl");
    assertClose(0.52, value(1), 1e-4, "Pos");
    assertClose(0.04, value(2), 1e-4, "Delta");
    // Area = 100·0.04·sqrt(π/ln 2) ≈ 8.52.
    assertClose(100 * 0.04 * Math.sqrt(Math.PI / Math.log(2)), value(3), 1e-4, "Area");
    assertClose(10, value(5), 1e-4, "const");
    for (int i : new int[] {0, 1, 2, 5})
      assertTrue(Double.parseDouble(parameter(i).singleUncertaintyField.getText()) >= 0, "error bar of " + i);
    // Parameter 6 was not varied, so no standard error is shown for it.
    assertEquals("---", parameter(6).singleUncertaintyField.getText(), "held parameter has no error bar");

    // the plot shows the fitted curve, its two parts and the control points
    DataSet plotted = frame.getPlotImagePanel().getPlotData();
    assertTrue(plotted.showComponents && plotted.showControlPoints);
    for (int i = 0; i < plotted.pointCount; i++) {
      FitPoint p = plotted.points[i];
      // The fit reproduces each point to 1e-4 relative, and the second function alone (index 1)
      // gives the constant 10.
      assertEquals(p.intensity, p.modelValue, 1e-4 * p.intensity, "fit at x=" + p.x);
      assertEquals(10, p.modelValues[1], 1e-3, "background part at x=" + p.x);
    }
    ControlPoint peak = (ControlPoint) plotted.controlPoints.get(0);
    assertEquals("Gaussian", peak.label);
    assertEquals(0.52, peak.position.x, 1e-4);

    ProgramDriver.click(ProgramDriver.button(w, "Correlations"));
    Window correlations = ProgramDriver.window("Parameter Correlation Coefficients");
    JTable table = ProgramDriver.find((Container) correlations, JTable.class, 0);
    // One row per varied parameter: Ampl, Pos, Delta and the constant. Column 0 holds names, so
    // the diagonal of ones sits at column i + 1.
    assertEquals(4, table.getRowCount());
    assertEquals("Gauss(1): Ampl", table.getValueAt(0, 0));
    for (int i = 0; i < 4; i++)
      assertEquals("1.000", table.getValueAt(i, i + 1));
  }

  @Test
  void everyOfferedFunctionIsConstructedAndDrawn() throws Exception {
    importData(data("offered.txt", 0.01, 0.3, 60, q -> 1000 * Math.pow(sphere(20 * q), 2) + 1, null));
    ValueComboBox choices = fit.model.getModelSelectionCombo(0);
    // Twenty-two functions are offered; each is constructed alone below without a fit.
    assertEquals(22, choices.getItemCount());
    assertEquals("Polynomial", choices.getItemAt(0));
    for (int m = 0; m < 22; m++) {
      String name = (String) choices.getItemAt(m);
      Container w = construct(name);
      assertEquals(name, fit.model.getNthModelName(0));
      assertTrue(message(w).startsWith("No fit done, apply parameters only"), name + ": " + message(w));
      DataSet plotted = frame.getPlotImagePanel().getPlotData();
      // Every constructed function must give a finite value at every plotted point.
      for (int i = 0; i < plotted.pointCount; i++)
        assertTrue(Double.isFinite(plotted.points[i].modelValue), name + " at x=" + plotted.points[i].x);
      // Each control point a function defines must appear among the plot's control points;
      // functions returning null have none.
      ControlPoint[] own = fit.model.getSubModels()[0].getControlPoints();
      for (int i = 0; own != null && i < own.length; i++)
        assertTrue(plotted.controlPoints.contains(own[i]), name + " control point " + own[i].label);
    }
  }

  @Test
  void powerLawWithItsCentreHeldFixed() throws Exception {
    // 2·x^-3 sampled from 0.2, away from the pole at zero.
    importData(data("power.txt", 0.2, 5, 60, x -> 2 * Math.pow(x, -3), null));
    Container w = construct("Power Law");
    type(1.5, 0, -2.5);
    // Only Ampl and the exponent vary; the centre at index 1 stays at the typed 0, which the
    // message's adjustable count of 2 confirms.
    vary(0, 2);
    press(w, "Fit", () -> fit.refitRequested);

    assertTrue(message(w).startsWith("Fit converged"), message(w));
    assertTrue(message(w).contains("# Adjustable parameters = 2"), message(w));
    assertClose(2, value(0), 1e-4, "Ampl");
    assertClose(-3, value(2), 1e-4, "Alpha");
    assertEquals("0.00000", parameter(1).valueField.getText(), "held centre");
    assertEquals("---", parameter(1).singleUncertaintyField.getText());
  }

  @Test
  void coreShellFormFactorGivesBackAmplitudeAndBothRadii() throws Exception {
    // I = A [rho_s Rs^3 F(q Rs) + (rho_c - rho_s) Rc^3 F(q Rc)]^2, rho_c = 1, rho_s = 0.5
    importData(data("coreshell.txt", 0.01, 0.3, 100,
        q -> 1e-5 * Math.pow(0.5 * Math.pow(25, 3) * sphere(25 * q) + 0.5 * Math.pow(20, 3) * sphere(20 * q), 2), null));
    Container w = construct("Core-Shell");
    type(1.2e-5, 19, 1, 26, 0.5, 0);
    // Varied are Ampl, Rcore and Rshell; the densities at indices 2 and 4 stay at the typed 1 and
    // 0.5.
    vary(0, 1, 3);
    press(w, "Fit", () -> fit.refitRequested);

    assertTrue(message(w).startsWith("Fit converged"), message(w));
    assertClose(1e-5, value(0), 1e-4, "Ampl");
    assertClose(20, value(1), 1e-4, "Rcore");
    assertClose(25, value(3), 1e-4, "Rshell");
  }

  @Test
  void radialModelOnA2ThetaPlotIsFittedInQOnceTheWarningIsAnswered() throws Exception {
    // The data are generated at the program's own wavelength, so that its conversion q = 4π
    // sin(θ)/λ with θ = 2θ/2 recovers a sphere of radius 20.
    double lambda = frame.getSqData().settings.wavelength;
    importData(data("twotheta.txt", 0.1, 2.08, 100,
        t -> 1000 * Math.pow(sphere(20 * 4 * Math.PI * Math.sin(Math.toRadians(t / 2)) / lambda), 2), null), "2Theta");
    tab("Fit");
    ProgramDriver.onEdt(() -> fit.modelCountCombo.setSelectedIndex(0));
    ProgramDriver.onEdt(() -> fit.model.getModelSelectionCombo(0).setSelectedItem("Rayleigh"));
    // Construct is clicked directly rather than through press, because a modal warning appears
    // before the request completes.
    ProgramDriver.onEdt(ProgramDriver.button(fit, "Construct")::doClick);
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    JDialog warning = ProgramDriver.modalDialog();
    assertEquals("Warning", warning.getTitle());
    List<String> lines = new ArrayList<>();
    for (Component k : ProgramDriver.components(warning))
      if (k instanceof StyledLabel)
        lines.add(((StyledLabel) k).getText());
    assertTrue(lines.contains("Independent variable=Q is required for model(s)"), lines.toString());
    // Change switches the fit to Q; construction then finishes and clears calculateRequested.
    ProgramDriver.click(ProgramDriver.button(warning, "Change"));
    ProgramDriver.waitFor(() -> !fit.calculateRequested, 20000);
    try {
      assertTrue(fit.useQCheckBox.isSelected());
      Container w = fit.fitRunner.fitFrame.getContentPane();
      type(900, 19, 0);
      vary(0, 1);
      press(w, "Fit", () -> fit.refitRequested);
      assertTrue(message(w).startsWith("Fit converged"), message(w));
      assertClose(1000, value(0), 1e-4, "Ampl");
      assertClose(20, value(1), 1e-4, "Radius");
    } finally {
      // Q mode is switched off again whatever happens, so later tests fit in their imported
      // variable.
      ProgramDriver.onEdt(() -> fit.useQCheckBox.setSelected(false));
    }
  }

  @Test
  void applyRevertAndReset() throws Exception {
    // A Gaussian of height 100 at 0.5 with half width 0.05 and no background.
    importData(data("buttons.txt", 0.2, 0.8, 121, x -> gauss(x, 100, 0.5, 0.05), null));
    Container w = construct("Gaussian");
    type(90, 0.49, 0.04);
    vary(0, 1, 2);
    press(w, "Fit", () -> fit.refitRequested);
    assertClose(100, value(0), 1e-4, "fitted Ampl");

    // Revert: back to the values the fit started from
    ProgramDriver.onEdt(ProgramDriver.button(w, "Revert")::doClick);
    assertEquals(90, value(0), 1e-9);
    assertEquals(0.49, value(1), 1e-9);
    assertEquals(0.04, value(2), 1e-9);

    // Apply: the curve is calculated with the typed values, no fit
    type(50, 0.5, 0.05);
    press(w, "Apply", () -> fit.applyParametersRequested);
    assertTrue(message(w).startsWith("No fit done, apply parameters only"), message(w));
    DataSet plotted = frame.getPlotImagePanel().getPlotData();
    assertEquals(50, plotted.points[60].modelValue, 1e-9, "curve at the peak");
    assertEquals(50, value(0), 1e-9);

    // Reset: starting values guessed from the plot (one peak in the middle of the x range,
    // a tenth of the half range wide, as high as the y range)
    press(w, "Reset", () -> fit.resetRequested);
    assertEquals(0.5, value(1), 1e-9);
    assertEquals(0.03, value(2), 1e-9);
    assertEquals(100, value(0), 1e-4);
    assertLogged("Reset parameters");
  }

  @Test
  void cancelStopsARunningFit() throws Exception {
    // Ten thousand points make each iteration long enough for Cancel to arrive while the fit is
    // still running.
    importData(data("long.txt", 0.01, 0.3, 10000, q -> 1000 * Math.pow(sphere(20 * q), 2) + 1, null));
    Container w = construct("Cylinder");
    type(300, 21, 40, 2);
    vary(0, 1);
    log.clear();
    ProgramDriver.onEdt(ProgramDriver.button(w, "Fit")::doClick);
    // String.valueOf turns a not yet set label into "null", so the wait keeps polling until the
    // first iteration is reported.
    ProgramDriver.waitFor(() -> String.valueOf(fit.fitRunner.controller.label).startsWith("Calculating Fit Iteration"), 60000);
    ProgramDriver.onEdt(ProgramDriver.button(w, "Cancel")::doClick);
    ProgramDriver.waitFor(() -> !fit.refitRequested, 30000);

    assertLogged("Cancel fit");
    assertFalse(message(w).startsWith("Fit converged"), message(w));
    // After Cancel the typed start values are still shown.
    assertEquals(300, value(0), 1e-9, "Ampl not moved");
    assertEquals(21, value(1), 1e-9, "Radius not moved");
  }

  @Test
  void multiParameterErrorBarsBracketTheBestFitWhichStaysShown() throws Exception {
    // a Lorentzian fitted to a Gaussian peak with unit uncertainties: a fit with a real misfit
    importData(data("mpeb.txt", 0.2, 0.8, 121, x -> gauss(x, 100, 0.5, 0.05), 1.0));
    Container w = construct("Lorentzian");
    type(100, 0.5, 0.03);
    vary(0, 1, 2);
    // The first fit, without multi-parameter error bars, gives the best values the second run is
    // compared against.
    ProgramDriver.onEdt(() -> fit.fitRunner.mpebCheckBox.setSelected(false));
    press(w, "Fit", () -> fit.refitRequested);
    double[] best = {value(0), value(1), value(2)};

    ProgramDriver.onEdt(() -> fit.fitRunner.mpebCheckBox.setSelected(true));
    press(w, "Fit", () -> fit.refitRequested);
    assertTrue(message(w).startsWith("Fit converged"), message(w));
    DataSet plotted = frame.getPlotImagePanel().getPlotData();
    for (int i = 0; i < 3; i++) {
      double low = Double.parseDouble(parameter(i).lowerUncertaintyField.getText());
      double high = Double.parseDouble(parameter(i).upperUncertaintyField.getText());
      assertClose(best[i], value(i), 1e-5, "shown value of " + parameter(i).parmName);
      assertTrue(low < best[i] && best[i] < high, parameter(i).parmName + ": " + low + " " + best[i] + " " + high);
    }
    // Point 60 is the peak at x = 0.5, where the drawn curve must still come from the best fit,
    // not from an end of an error bar.
    assertEquals(best[0], plotted.points[60].modelValue, 1e-3 * best[0], "curve drawn with the best fit");
  }

  @Test
  void badChoicesAreReported() throws Exception {
    // the model refuses amplitude and both densities varied together
    importData(data("refused.txt", 0.01, 0.3, 50, q -> 1000 * Math.pow(sphere(20 * q), 2), null));
    Container w = construct("Core-Shell");
    type(1e-5, 20, 1, 25, 0.5, 0);
    // Indices 0, 2 and 4 are the amplitude and the two densities, the combination the model
    // refuses.
    vary(0, 2, 4);
    log.clear();
    press(w, "Fit", () -> fit.refitRequested);
    assertLogged("Cannot simultaneously fit amplitude and both densities, at least one must be fixed");
    // The refused fit leaves the typed amplitude in place.
    assertEquals(1e-5, value(0), 1e-12);

    // as many varied parameters as data points
    importData(data("three.txt", 0.4, 0.6, 3, x -> gauss(x, 100, 0.5, 0.05), null));
    w = construct("Gaussian");
    type(90, 0.5, 0.05);
    vary(0, 1, 2);
    log.clear();
    press(w, "Fit", () -> fit.refitRequested);
    assertEquals("# data points >= # of adjustable\nparameters--who are you trying to kid?", message(w));
    assertLogged("Errors generated during least-squares fit.  See Fit window for details.");
  }

  /** Fits a noise-free Gaussian and returns its fit window. */
  static Container fittedGaussian(String name) throws Exception {
    // A helper, not a test: the same noise-free Gaussian as the Apply/Revert/Reset test, fitted
    // from nearby start values.
    importData(data(name, 0.2, 0.8, 121, x -> gauss(x, 100, 0.5, 0.05), null));
    Container w = construct("Gaussian");
    type(90, 0.49, 0.04);
    vary(0, 1, 2);
    press(w, "Fit", () -> fit.refitRequested);
    return w;
  }

  @Test
  void fitParametersSavedAsAsciiFileAndCopied() throws Exception {
    fittedGaussian("saved.txt");
    File out = new File(dir, "saved_fit.txt");
    // The expected header and first row of the Row layout. The standard error is copied from the
    // fit window, so only the file's format is checked there; limits show "---" without
    // multi-parameter error bars.
    String rows = "Data File Name:\tsaved.txt\r\n"
        + "Name\tValue\tStandard Error\tLower Limit\tUpper Limit\r\n"
        + "Gauss(1): Ampl:\t100.00000\t" + parameter(0).singleUncertaintyField.getText() + "\t---\t---\r\n";

    ProgramDriver.menu(frame, "File", "Save Fitting Parameters as Ascii File");
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    // Row is chosen in the save dialog before the file chooser is answered.
    ProgramDriver.onEdt(() -> ProgramDriver.button(ProgramDriver.modalDialog(), "Row").doClick());
    choose(out);
    ProgramDriver.waitFor(() -> out.exists() && out.length() > 0, 20000);
    String saved = new String(Files.readAllBytes(out.toPath()));
    assertTrue(saved.startsWith(rows), saved);
    assertTrue(saved.contains("Gauss(1): Pos:\t0.50000\t"), saved);
    // Delta 0.05 is written in exponent form as 5.00000E-2; Sharpness is not written.
    assertTrue(saved.contains("Gauss(1): Delta:\t5.00000E-2\t"), saved);
    assertFalse(saved.contains("Sharpness"), saved);

    // an existing file is refused unless Append is ticked; then the columns are appended
    log.clear();
    ProgramDriver.menu(frame, "File", "Save Fitting Parameters as Ascii File");
    // The same file again, with Append still off: the program refuses and leaves the file
    // unchanged.
    choose(out);
    assertLogged("Appending is disabled");
    assertEquals(saved, new String(Files.readAllBytes(out.toPath())));
    ProgramDriver.menu(frame, "File", "Save Fitting Parameters as Ascii File");
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    JDialog chooser = ProgramDriver.modalDialog();
    ProgramDriver.onEdt(() -> {
      // doClick toggles, so Append becomes ticked here and is unticked below for later tests.
      ProgramDriver.button(chooser, "Column").doClick();
      ProgramDriver.button(chooser, "Append?").doClick();
    });
    choose(out);
    ProgramDriver.waitFor(() -> out.length() > saved.length(), 20000);
    // Only the text after the first save is checked. The Area value 1.06447E1 is
    // 100·0.05·sqrt(π/ln 2) ≈ 10.6447.
    String appended = new String(Files.readAllBytes(out.toPath())).substring(saved.length());
    assertTrue(appended.startsWith("Data File Name:\tsaved.txt\r\nName:\t\tGauss(1): Ampl\tGauss(1): Pos\tGauss(1): Delta\tGauss(1): Area\r\n"
        + "Value:\t\t100.00000\t0.50000\t5.00000E-2\t1.06447E1\r\n"), appended);
    ProgramDriver.onEdt(() -> fit.appendCheckBox.setSelected(false));

    ProgramDriver.menu(frame, "Edit", "Copy Fit Parameters");
    assertLogged("Fit parameters copied to clipboard.");
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(copied.contains("Name:\t\tGauss(1): Ampl\tGauss(1): Pos\tGauss(1): Delta\tGauss(1): Area\r\n"
        + "Value:\t\t100.00000\t0.50000\t5.00000E-2\t1.06447E1\r\n"), copied);
  }

  @Test
  void fitEnvironmentSavedAndRestored() throws Exception {
    Container w = fittedGaussian("environment.txt");
    File env = new File(dir, "fit_environment.txt");
    // Save Environment writes the functions, each parameter with its Vary state and value, and
    // whether to apply the fit.
    ProgramDriver.click(ProgramDriver.button(fit, "Save Environment"));
    choose(env);
    ProgramDriver.waitFor(() -> env.exists() && env.length() > 0, 20000);
    assertEquals(">FITVSQ false\r\n>NMODELS 1\r\n>SETMODEL 1 \"Gaussian\" \r\n>CONSTRUCTMODEL\r\n"
        + ">SETFITPARAMETER 1 1 true 100.00000\r\n>SETFITPARAMETER 1 2 true 0.50000\r\n"
        + ">SETFITPARAMETER 1 3 true 5.00000E-2\r\n>APPLYFIT false\r\n", new String(Files.readAllBytes(env.toPath())));

    // another set of functions, then Restore Environment brings the saved one back
    w = construct("Lorentzian", "Polynomial");
    // A different pair of functions with nothing varied, so the restore has to bring back both the
    // model and the Vary ticks.
    vary();
    ProgramDriver.click(ProgramDriver.button(fit, "Restore Environment"));
    choose(env);
    ProgramDriver.waitFor(() -> log.contains("Done Fit Restore"), 30000);
    // An empty task on the event thread runs after the work queued before the message, so the
    // widgets read below are current.
    ProgramDriver.onEdt(() -> { });
    assertEquals(0, fit.modelCountCombo.getSelectedIndex());
    assertEquals("Gaussian", fit.model.getNthModelName(0));
    assertEquals(100, value(0), 1e-9);
    assertEquals(0.5, value(1), 1e-9);
    assertEquals(0.05, value(2), 1e-9);
    for (int i = 0; i < 3; i++)
      assertTrue(parameter(i).getVaryCheckBox().isSelected(), "Vary " + i);
    // Point 60 is x = 0.5, where the restored Gaussian of height 100 peaks, showing the restored
    // parameters were applied to the curve.
    assertEquals(100, frame.getPlotImagePanel().getPlotData().points[60].modelValue, 1e-3, "curve applied");
  }
}

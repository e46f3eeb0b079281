/*
 * Runs six ordered tests on one program started once on a cosine-grating SMV image, with the
 * startup wizard's wavelength and pixel-size steps answered by typed values. State carries from
 * test to test: the centre, tilt, wavelength and length entered by hand in test 3 are what test 4
 * saves and checks in the file, and test 4 then retrieves them. Each test drives the windows
 * through CalibDriver and ProgramDriver, then checks the session's settings, the message bar or
 * the panel's own painting. paintImage and differing compare drawn pixels, enterWindow opens the
 * hand-entry dialog, and transform runs one Fourier transform.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The first-start wizard's wavelength and pixel-size steps, the Calibrate tab's rings from file,
 * saved parameters, hand-entered parameters and SAXS/WAXS switch, the Manipulate tab's Fourier
 * transform and the Q-S-D-Theta calculator. The image is a cosine grating of 32 periods across.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalibParametersTest {
  @TempDir
  static File dir;
  static dataFrame frame;
  static WaxsSession session;
  static SqCalib calib;

  @BeforeAll
  static void start() throws Exception {
    // 2π·32·col/512 gives a period of 16 pixels, so 32 periods across; the values run from 500 to
    // 1500, within unsigned short.
    File image = CalibDriver.writeImage(new File(dir, "grating.img"),
        (col, row) -> 1000 + 500 * Math.cos(2 * Math.PI * 32 * col / 512));
    // Keys are the wizard dialogs' titles; each value is typed into that step's number field
    // before Continue.
    frame = CalibDriver.start(Map.of("Set Default Wavelength", "1.0332", "Set Pixel Size If Known", "172"), image.getPath());
    // The session and panel are taken only after the file is read.
    ProgramDriver.waitFor(() -> frame.getSqData().fileLoaded, 20000);
    session = frame.getSqData();
    calib = frame.getCalibPanel();
  }

  @Test
  @Order(1)
  void firstStartWizardSetsWavelengthAndPixelSize() {
    assertEquals(1.0332, session.settings.wavelength, 1e-12);
    // the pixel size is kept when the 512-pixel image is read, so the width follows from it
    assertEquals(172.0, session.settings.pixelSize, 1e-9);
    // 172 × 512 / 10000 = 8.8064.
    assertEquals(172.0 * 512 / 10000, session.settings.diameter, 1e-9);
  }

  /** The image panel as drawn on screen. */
  static BufferedImage paintImage() throws Exception {
    // Gives pending repaints time to land before the snapshot.
    Thread.sleep(800);
    ImagePanel panel = frame.getImagePanel();
    BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    // Paints on the event thread into an off-screen image, so the comparison sees what the panel
    // draws.
    ProgramDriver.onEdt(() -> panel.paint(image.getGraphics()));
    return image;
  }

  /**
   * The loop keeps overwriting found, so the last button with this text wins.
   */
  static AbstractButton ringsButton(String text) {
    AbstractButton found = null;
    for (Component c : ProgramDriver.components(calib))
      if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
        found = (AbstractButton) c; // the second Start (and the only Done) are the rings'
    return found;
  }

  @Test
  @Order(2)
  void braggRingsFromFileAreDrawnOnTheImage() throws Exception {
    CalibDriver.tab(frame, "Calibrate");
    BufferedImage plain = paintImage();
    // First line is the standard's name, then one line per ring with its d-spacing first.
    File standards = CalibDriver.writeText(new File(dir, "agbeh.std"), "Silver behenate\n58.38 100.\n29.19 50.\n");
    ProgramDriver.click(ringsButton("Start"));
    CalibDriver.choose(standards);
    // The bar shows the standard's name once the file is read.
    assertEquals("Silver behenate", CalibDriver.message());
    BufferedImage rings = paintImage();
    // every changed pixel lies on one of the two rings, and both rings are drawn
    Point2D centre = frame.getConversionCalculator().pixelToView(0, 0);
    double[] r = new double[2];
    for (int i = 0; i < 2; i++)
      r[i] = frame.getConversionCalculator().pixelToView(2 * Math.PI / new double[] {58.38, 29.19}[i], 90).distance(centre);
    int[] onRing = new int[2];
    int off = 0;
    for (int y = 0; y < plain.getHeight(); y++)
      for (int x = 0; x < plain.getWidth(); x++)
        if (plain.getRGB(x, y) != rings.getRGB(x, y)) {
          double d = centre.distance(x, y);
          // A changed pixel within 3 view pixels of a radius counts as on that ring.
          if (Math.abs(d - r[0]) < 3)
            onRing[0]++;
          else if (Math.abs(d - r[1]) < 3)
            onRing[1]++;
          else
            off++;
        }
    // The larger d gives the smaller ring, so fewer of its pixels are expected.
    assertTrue(onRing[0] > 100 && onRing[1] > 200, onRing[0] + " " + onRing[1]);
    assertEquals(0, off);
    ProgramDriver.click(ringsButton("Done"));
    BufferedImage cleared = paintImage();
    // Done takes the rings off entirely.
    assertEquals(0, differing(plain, cleared));

    // a d-spacing of 0 is refused and nothing is drawn
    File bad = CalibDriver.writeText(new File(dir, "bad.std"), "Bad standard\n0 100.\n");
    ProgramDriver.click(ringsButton("Start"));
    CalibDriver.choose(bad);
    // messageNow adds "ERROR " when the bar is red.
    assertEquals("ERROR Bad data, d <= 0.", CalibDriver.message());
    assertFalse(calib.isRingCalibFileOpen());
    assertNull(calib.getQValueList());
    assertEquals(0, differing(plain, paintImage()));
  }

  /**
   * Counts pixels whose RGB differs; both images must be the panel's size.
   */
  static int differing(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int y = 0; y < a.getHeight(); y++)
      for (int x = 0; x < a.getWidth(); x++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          n++;
    return n;
  }

  static Window enterWindow() throws Exception {
    CalibDriver.tab(frame, "Calibrate");
    CalibDriver.press(calib, "Enter");
    Window w = ProgramDriver.window("Enter Calibration Parameters");
    // Gives the dialog time to be built before its fields are searched.
    Thread.sleep(300);
    return w;
  }

  /**
   * Finds the field by the start of its tool tip.
   */
  static NumericField field(Window w, String tip) {
    return CalibDriver.field(w, NumericField.class, tip);
  }

  @Test
  @Order(3)
  void parametersEnteredByHandWithTheCentreAndChiOffsetTools() throws Exception {
    Window w = enterWindow();
    NumericField x = field(w, "Set X"), y = field(w, "Set Y");
    // centring is off until enabled: typed values are not taken
    CalibDriver.type(x, "100");
    // The centre stays at 256, the middle of the 512-pixel image.
    assertEquals(256.0, session.settings.getDetectorCenter().getX());
    CalibDriver.press(w, "Enable Center Change");
    // Enabling fills the field with the current centre.
    ProgramDriver.waitFor(() -> "256.000".equals(x.getText()), 5000);
    CalibDriver.type(x, "200");
    CalibDriver.type(y, "300");
    assertEquals(new Point2D.Double(200, 300), session.settings.getDetectorCenter());
    CalibDriver.type(x, "9999");
    // 9999 is held to 511, the last pixel of the row.
    assertEquals(511.0, session.settings.getDetectorCenter().getX());
    CalibDriver.type(x, "200");
    // or the centre mark is dragged on the image
    ViewportTransform view = frame.getConversionCalculator();
    // Mouse events carry whole pixels, so the expected centre comes from the rounded drop point.
    Point2D mark = view.toView(new Point2D.Double(200, 300));
    Point2D to = new Point2D.Double(Math.round(mark.getX()) + 20, Math.round(mark.getY()) - 10);
    Point2D expected = view.toData(to);
    BeamCenterTool tool = CalibDriver.find(w, CalibrationPanel.class, 0).sampleParamsPanel;
    // The drag must start on the tool's centre mark or the press misses it.
    ProgramDriver.waitFor(() -> tool.centerPoint.distance(mark) < 0.5, 5000);
    CalibDriver.drag(frame, mark, to);
    assertEquals(expected, session.settings.getDetectorCenter());
    assertEquals(expected.getX(), x.getDoubleOr(0), 1e-3);
    CalibDriver.type(x, "200");
    CalibDriver.type(y, "300");
    CalibDriver.press(w, "Disable Center Change");
    ProgramDriver.waitFor(() -> !y.isEditable(), 5000);
    // Once disabled, a typed value changes nothing.
    CalibDriver.type(y, "50");
    assertEquals(new Point2D.Double(200, 300), session.settings.getDetectorCenter());

    CalibDriver.type(field(w, "Detector is tilted"), "5");
    CalibDriver.type(field(w, "Direction of detector tilt"), "30");
    assertEquals(5.0, session.settings.getTilt());
    assertEquals(30.0, session.settings.getTiltAzimuth());
    CalibDriver.type(field(w, "Detector is tilted"), "90");
    // A tilt of 90 is refused and 5 stays.
    assertEquals(5.0, session.settings.getTilt());
    CalibDriver.type(field(w, "Wavelength"), "1.5418");
    CalibDriver.type(field(w, "Detector Pixel Size"), "100");
    CalibDriver.type(field(w, "Sample-Detector"), "20");
    assertEquals(1.5418, session.settings.wavelength);
    // 100 × 512 / 10000 = 5.12.
    assertEquals(5.12, session.settings.diameter, 1e-9);
    // the Q at the edge of the image follows: 2.56 cm out at 20 cm
    double q = 4 * Math.PI / 1.5418 * Math.sin(Math.atan(2.56 / 20) / 2);
    assertEquals(q, session.settings.qRange, 1e-9);
    CalibDriver.type(field(w, "Sample-Detector"), "-3");
    // A negative length is refused and 20 stays.
    assertEquals(20.0, session.getLength(), 1e-9);

    NumericField offset = field(w, "Adjust the crosshairs");
    CalibDriver.press(w, "Set Chi Offset");
    // The offset field becomes editable only after Set Chi Offset.
    CalibDriver.editable(offset);
    // a crosshair dragged 20 degrees round sets the offset to the angle it is dropped at
    MarkerSet crosshairs = (MarkerSet) CalibDriver.handle(CalibDriver.find(w, CalibrationPanel.class, 0).flipPanel, "crosshairTool");
    Point2D hair = CalibDriver.drawn(crosshairs)[0];
    Point2D middle = view.toView(session.settings.getDetectorCenter());
    double radius = hair.distance(middle), angle = Math.atan2(hair.getY() - middle.getY(), hair.getX() - middle.getX());
    // Turns the hair 20 degrees round the centre in view space, rounded to whole pixels as a mouse
    // event would be.
    to = new Point2D.Double(Math.round(middle.getX() + radius * Math.cos(angle + Math.toRadians(20))),
        Math.round(middle.getY() + radius * Math.sin(angle + Math.toRadians(20))));
    // The expected chi is taken from the rounded drop point, so it is about -20 rather than
    // exactly.
    double chi = view.toPolar(to).getY();
    CalibDriver.drag(frame, hair, to);
    assertEquals(chi, session.settings.chiOffset, 1e-9);
    assertEquals(-20.0, chi, 0.5);
    assertEquals(chi, offset.getDoubleOr(0), 1e-3);
    CalibDriver.type(offset, "30");
    assertEquals(30.0, session.settings.chiOffset);
    CalibDriver.press(w, "Done Setting Offset");
    ProgramDriver.waitFor(() -> !offset.isEditable(), 5000);
    // After Done Setting Offset the field no longer takes values.
    CalibDriver.type(offset, "45");
    assertEquals(30.0, session.settings.chiOffset);
    CalibDriver.press(w, "Done");
    ProgramDriver.waitFor(() -> !w.isShowing(), 5000);
  }

  @Test
  @Order(4)
  void parametersAreSavedAndRetrievedAndTheModeSwitches() throws Exception {
    CalibDriver.tab(frame, "Calibrate");
    File saved = new File(dir, "params.txt");
    CalibDriver.press(calib, "Save Parameters");
    CalibDriver.choose(saved);
    assertEquals("Parameters saved in params.txt", CalibDriver.message());
    Properties p = new Properties();
    p.load(Files.newInputStream(saved.toPath()));
    // Values are written with eight decimals.
    assertEquals("1.54180000", p.getProperty("Lambda"));
    assertEquals("200.00000000", p.getProperty("XBeamcen"));
    assertEquals("300.00000000", p.getProperty("YBeamcen"));
    assertEquals("20.00000000", p.getProperty("Cameralength"));
    assertEquals("5.00000000", p.getProperty("Tilt"));
    assertEquals("30.00000000", p.getProperty("Azimuth"));
    assertEquals("30.00000000", p.getProperty("ChiOffset"));
    // The mode was never switched, so SAXS is saved.
    assertEquals("false", p.getProperty("WaxsMode"));

    // change things by hand, then retrieve the file
    Window w = enterWindow();
    CalibDriver.type(field(w, "Wavelength"), "0.7");
    CalibDriver.type(field(w, "Detector is tilted"), "0");
    CalibDriver.press(w, "Done");
    ProgramDriver.waitFor(() -> !w.isShowing(), 5000);
    // Changed by hand, so that retrieving the file has something to put back.
    assertEquals(0.7, session.settings.wavelength);
    CalibDriver.press(calib, "Retrieve Parameters");
    CalibDriver.choose(saved);
    assertEquals("Imported Parameters from " + saved.getPath(), CalibDriver.message());
    // the Calibrate tab stays in view, with no page of another tab shown over it
    assertTrue(calib.isShowing());
    // The File tab's page is not shown over the Calibrate tab.
    assertFalse(frame.getFileDiag().isShowing());
    assertEquals(1.5418, session.settings.wavelength);
    assertEquals(5.0, session.settings.getTilt());
    assertEquals(20.0, session.getLength(), 1e-6);
    assertEquals(new Point2D.Double(200, 300), session.settings.getDetectorCenter());

    // a file that is not a parameter file changes nothing
    File other = CalibDriver.writeText(new File(dir, "other.txt"), "Cameralength=3\n");
    CalibDriver.press(calib, "Retrieve Parameters");
    CalibDriver.choose(other);
    assertEquals("ERROR Read in failed--possibly " + other.getPath() + " is not a parameter file?", CalibDriver.message());
    assertEquals(20.0, session.getLength(), 1e-6);

    // SAXS/WAXS: with the detector arm at 2theta 30, the beam centre is at 2theta 0 in SAXS mode
    // and 30 degrees in WAXS mode
    Point2D centre = session.settings.getDetectorCenter();
    Window e = enterWindow();
    CalibDriver.type(field(e, "Magnitude of detector 2theta"), "30");
    CalibDriver.press(e, "Done");
    ProgramDriver.waitFor(() -> !e.isShowing(), 5000);
    // In SAXS mode the beam centre sits at Q 0 whatever the arm angle.
    assertEquals(0.0, session.pointToQ(centre), 1e-9);
    // 4π/1.5418 × sin 15° ≈ 8.151 × 0.2588 ≈ 2.110.
    double q30 = 4 * Math.PI / 1.5418 * Math.sin(Math.toRadians(15));
    ProgramDriver.click(ProgramDriver.button(calib, "WAXS Mode"));
    // Waits for both the mode and the centre's Q to change.
    ProgramDriver.waitFor(() -> session.isWaxsMode() && Math.abs(session.pointToQ(centre) - q30) < 1e-9, 5000);
    ProgramDriver.click(ProgramDriver.button(calib, "SAXS Mode"));
    ProgramDriver.waitFor(() -> !session.isWaxsMode() && Math.abs(session.pointToQ(centre)) < 1e-9, 5000);
    // the saved mode comes back with the file, on the tab's radios too
    File waxs = CalibDriver.writeText(new File(dir, "waxs.txt"), "Lambda=1.5418\nWaxsMode=true\n");
    CalibDriver.press(calib, "Retrieve Parameters");
    CalibDriver.choose(waxs);
    ProgramDriver.waitFor(() -> session.isWaxsMode(), 5000);
    ProgramDriver.waitFor(() -> ProgramDriver.button(calib, "WAXS Mode").isSelected(), 5000);
  }

  /**
   * Clears the bar first so that "Create FT Image" is known to come from this transform.
   */
  static FourierPanel transform(JComboBox<?> window, JComboBox<?> zoom, String windowName, int zoomIndex) throws Exception {
    ProgramDriver.onEdt(() -> {
      window.setSelectedItem(windowName);
      zoom.setSelectedIndex(zoomIndex);
    });
    CalibDriver.clearMessage();
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Transform"));
    ProgramDriver.waitFor(() -> CalibDriver.messageNow().equals("Create FT Image"), 60000);
    Window w = ProgramDriver.window("Fourier Transform Image");
    return CalibDriver.find(w, FourierPanel.class, 0);
  }

  @Test
  @Order(5)
  void fourierTransformOfTheImageWithItsWindowAndZoom() throws Exception {
    CalibDriver.tab(frame, "Manipulate");
    FourierTransformPanel controls = CalibDriver.find(frame.getContentPane(), FourierTransformPanel.class, 0);
    JComboBox<?> window = CalibDriver.find(controls, JComboBox.class, 0);
    JComboBox<?> zoom = CalibDriver.find(controls, JComboBox.class, 1);
    // 32 periods across 512 pixels: power at 32 bins either side of the centre (256, 256)
    FourierPanel ft = transform(window, zoom, "None", 1);
    // Row 256, column 224 is 32 bins left of the centre, where the grating's power lies.
    float peak = ft.floatPixels[256 * 512 + 224];
    // Without a window the next bin is far below the peak.
    assertTrue(peak > 1000 * ft.floatPixels[256 * 512 + 225], "no window: a single bin");
    // The mirror bin, 32 to the right at column 288, holds the same power.
    assertEquals(peak, ft.floatPixels[256 * 512 + 288], peak * 1e-3);
    ft = transform(window, zoom, "Hamming", 1);
    float hamming = ft.floatPixels[256 * 512 + 224];
    // Hamming spreads the peak into its two neighbours, each about a quarter of it.
    assertEquals(0.25, ft.floatPixels[256 * 512 + 225] / hamming, 0.02);
    assertEquals(0.25, ft.floatPixels[256 * 512 + 223] / hamming, 0.02);
    // magnification 2 spreads the pattern to 64 pixels from the centre
    ft = transform(window, zoom, "None", 2);
    // 256 − 64 = 192; the old place at 224 falls nearly to zero.
    assertTrue(ft.floatPixels[256 * 512 + 192] > 0.5 * peak);
    assertTrue(ft.floatPixels[256 * 512 + 224] < 1e-3 * peak);
  }

  @Test
  @Order(6)
  void qsdThetaCalculatorConvertsLive() throws Exception {
    ProgramDriver.menu(frame, "Tools", "Q-S-D-Theta Calc");
    Window w = ProgramDriver.window("Q - S - D - Theta Calculator");
    // The six fields are found in this order.
    FormattedNumberField[] f = new FormattedNumberField[6]; // wavelength, Q, S, D, theta, 2theta
    for (int i = 0; i < 6; i++)
      f[i] = CalibDriver.find(w, FormattedNumberField.class, i);
    CalibDriver.type(f[0], "1.5406");
    CalibDriver.type(f[3], "3.1356");
    // q = 2π/3.1356 ≈ 2.004 and θ = asin(1.5406/6.2712) ≈ 14.22°, so 2θ ≈ 28.44°.
    double q = 2 * Math.PI / 3.1356, theta = Math.toDegrees(Math.asin(1.5406 / (2 * 3.1356)));
    assertEquals(q, f[1].getDoubleOr(0), 1e-5);
    assertEquals(1 / 3.1356, f[2].getDoubleOr(0), 1e-5);
    assertEquals(theta, f[4].getDoubleOr(0), 1e-5);
    assertEquals(2 * theta, f[5].getDoubleOr(0), 1e-5);
    // 2theta drives: then a new wavelength keeps the angle and moves Q, S and D
    CalibDriver.type(f[5], "30");
    // 2θ of 30 gives θ of 15.
    assertEquals(15.0, f[4].getDoubleOr(0), 1e-9);
    CalibDriver.type(f[0], "1.0");
    // With λ = 1 and θ = 15°, Q = 4π sin 15° ≈ 3.252 and D = 1/(2 sin 15°) ≈ 1.932.
    assertEquals(4 * Math.PI * Math.sin(Math.toRadians(15)), f[1].getDoubleOr(0), 1e-5);
    assertEquals(1 / (2 * Math.sin(Math.toRadians(15))), f[3].getDoubleOr(0), 1e-5);
    assertEquals(30.0, f[5].getDoubleOr(0), 1e-9);
    // Q drives: a new wavelength keeps Q and moves the angles
    CalibDriver.type(f[1], "2");
    CalibDriver.type(f[0], "1.5406");
    assertEquals(2.0, f[1].getDoubleOr(0), 1e-9);
    // sin θ = 1.5406 × 2 / 4π ≈ 0.245, so θ ≈ 14.19°.
    assertEquals(Math.toDegrees(Math.asin(1.5406 * 2 / (4 * Math.PI))), f[4].getDoubleOr(0), 1e-5);
    // S drives too
    CalibDriver.type(f[2], "0.5");
    // S = 0.5 gives D = 1/S = 2 and Q = 2π/2 = π.
    assertEquals(Math.PI, f[1].getDoubleOr(0), 1e-5);
    assertEquals(2.0, f[3].getDoubleOr(0), 1e-5);
    // beyond the largest Q for the wavelength there is no angle
    CalibDriver.type(f[1], "9");
    // Q = 9 at λ 1.5406 needs sin θ ≈ 1.10, beyond 1, and the theta field then reads -180.
    assertEquals(-180.0, f[4].getDoubleOr(0), 1e-9);
  }
}

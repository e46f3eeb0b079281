/*
 * Drives the calibration wizard through its GUI on synthetic ring images of known geometry, and
 * checks that the refined values, the program state and the written files match that geometry. The
 * static setup writes a tilted SAXS image, starts the program on it and keeps the frame, session
 * and calibration panel in static fields that all four tests share. The tests run in a fixed
 * order, so later ones start from the state the earlier ones left. Every wizard step is reached by
 * pressing a button and then looking up the next window by its title. The WAXS test builds its
 * image and its expected ring positions from twoTheta and toRing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The least-squares calibration wizard on the Calibrate tab, run as a user runs it on images of
 * powder rings of known d-spacings, centre, wavelength and distance.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CalibWizardTest {
  // SAXS image: silver behenate rings, detector 20 cm away, 100 micron pixels, tilted by 10
  // degrees: the rings are stretched by 1/cos(10) along the tilt azimuth, 30 degrees
  static final double XC = 247.3, YC = 263.8, LAMBDA = 1.5418, DIST = 20.0, PIX = 100.0, TILT = 10, AZIMUTH = 30;
  /**
   * The second d-spacing is half the first, the second order of the same lattice; like LAB6, these
   * are in the unit of LAMBDA.
   */
  static final double[] AGBEH = {58.38, 29.19};
  // WAXS image: LaB6 rings on a detector swung 15 degrees to the right of the beam, its centre
  // (the point nearest the sample) 10 cm away, 400 micron pixels
  static final double WX = 240.6, WY = 270.2, WDIST = 10.0, WPIX = 400.0, ARM = Math.toRadians(15);
  static final double[] LAB6 = {4.1565, 2.9391, 2.3998};
  /**
   * L is the sample-to-detector distance in pixels: 10 cm over 0.04 cm per pixel gives 250. BEAM
   * is the column where the direct beam meets the tilted detector plane: 240.6 - 250·tan 15° ≈
   * 173.6.
   */
  static final double L = WDIST / (WPIX * 1e-4), BEAM = WX - L * Math.tan(ARM);

  /** Scattering angle (radians) at a pixel of the WAXS detector. */
  static double twoTheta(double col, double row) {
    // Rotates the pixel's offset from the detector centre into the beam frame, with z along the
    // beam. At col = BEAM, x = -L·sin + L·sin = 0, so the angle there is zero. At col = WX it is
    // 15°.
    double x = (col - WX) * Math.cos(ARM) + L * Math.sin(ARM), z = L * Math.cos(ARM) - (col - WX) * Math.sin(ARM);
    // The angle between the beam axis z and the ray to the pixel, combining the sideways x and the
    // row offset.
    return Math.atan2(Math.hypot(x, row - WY), z);
  }

  /** Distance (pixels) from the beam along the direction a (radians) to the ring of d-spacing d. */
  static double toRing(double d, double a) {
    // The target is the Bragg angle 2θ = 2·asin(λ/2d); for d = 4.1565 it is about 0.373 rad
    // (21.4°). The search assumes that 2θ grows with the distance m along the ray within 0 to 2000
    // pixels.
    double target = 2 * Math.asin(LAMBDA / (2 * d)), lo = 0, hi = 2000;
    // Sixty halvings shrink the 2000-pixel bracket far below a pixel, so lo and hi end up equal
    // for all practical purposes.
    for (int i = 0; i < 60; i++) {
      double m = (lo + hi) / 2;
      // The direction a turns from the +column axis toward +row, starting at the beam point (BEAM,
      // WY).
      if (twoTheta(BEAM + m * Math.cos(a), WY + m * Math.sin(a)) < target)
        lo = m;
      else
        hi = m;
    }
    // lo is the last distance still short of the ring. For a = 0 it gives about 94.9, 135.9 and
    // 170.4 pixels for the three LAB6 rings.
    return lo;
  }

  /**
   * A single static temp directory lives through all ordered tests, so files written in one test
   * stay readable in the next.
   */
  @TempDir
  static File dir;
  /**
   * These are shared across tests: test 2 snapshots the parameters that test 1 refined, and test 4
   * reuses the same frame with a new image.
   */
  static dataFrame frame;
  static WaxsSession session;
  static SqCalib calib;

  @BeforeAll
  static void start() throws Exception {
    // A unit vector along the tilt azimuth in image coordinates; its row component is negated, so
    // the azimuth turns against the direction in which rows increase.
    double ux = Math.cos(Math.toRadians(AZIMUTH)), uy = -Math.sin(Math.toRadians(AZIMUTH));
    // 1 - cos 10° ≈ 0.0152 is the fraction removed from the along-azimuth component.
    double shrink = 1 - Math.cos(Math.toRadians(TILT));
    File image = CalibDriver.writeImage(new File(dir, "agbeh.img"), (col, row) -> {
      double dx = col - XC, dy = row - YC, along = dx * ux + dy * uy;
      // Scales only the along-azimuth part by cos 10°. A pixel 100 pixels out along the azimuth
      // therefore gets r ≈ 98.48, so each ring reaches out by 1/cos 10° ≈ 1.015 in that direction.
      double r = Math.hypot(dx - shrink * along * ux, dy - shrink * along * uy);
      // Flat background 10 plus, for each ring, a Gaussian peak of height 1000 and width 2 pixels
      // in r.
      double v = 10;
      for (double d : AGBEH)
        v += 1000 * Math.exp(-0.5 * Math.pow((r - CalibDriver.ringRadius(d, LAMBDA, DIST, PIX)) / 2.0, 2));
      return v;
    });
    frame = ProgramDriver.start(image.getPath());
    // The session is read only after the image has loaded, and the Calibrate tab is opened last so
    // the wizard can start at once.
    ProgramDriver.waitFor(() -> frame.getSqData().fileLoaded, 20000);
    session = frame.getSqData();
    calib = frame.getCalibPanel();
    CalibDriver.tab(frame, "Calibrate");
  }

  /** Starts the wizard from the Calibrate tab and returns its first step. */
  static Window startWizard() throws Exception {
    CalibDriver.tab(frame, "Calibrate");
    CalibDriver.press(calib, "Start");
    // The first step is the scattering-mode choice; the tests press Next on it to keep or change
    // the mode.
    return CalibDriver.wizard("Choose Scattering Mode");
  }

  @Test
  @Order(1)
  void saxsWizardRefinesCentreDistanceAndTiltAndSavesTheFiles() throws Exception {
    // Three rings with intensities; only the first two are bracketed later, and only those two are
    // written back.
    File standards = CalibDriver.writeText(new File(dir, "agbeh.std"), "Silver behenate\n58.38 100.\n29.19 50.\n19.46 30.\n");
    Window w = startWizard();
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Wavelength");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "1.5418");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Pixel Size or Detector Dimensions");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "100");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Number of Rings");
    JComboBox<?> rings = CalibDriver.find(w, JComboBox.class, 0);
    // Set on the event thread, as Swing components must be changed there.
    ProgramDriver.onEdt(() -> rings.setSelectedIndex(1));
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check if calibration file exists");
    CalibDriver.select(w, "Yes");
    CalibDriver.press(w, "Next");
    CalibDriver.choose(standards);
    w = CalibDriver.wizard("Enter Bragg Ring Parameters");
    // Field 0 is the first ring's q = 2π/58.38 ≈ 0.10763. Fields 2 and 5 hold the d of the first
    // and second rings, so each ring takes three fields.
    assertEquals("0.10763", CalibDriver.find(w, FormattedNumberField.class, 0).getText());
    assertEquals("29.19000", CalibDriver.find(w, FormattedNumberField.class, 5).getText());
    Window spacings = w;
    CalibDriver.leave(w, "Next");
    // Back from Set Center shows the d-spacings step again
    w = CalibDriver.wizard("Set Center");
    CalibDriver.leave(w, "Back");
    w = CalibDriver.wizard("Enter Bragg Ring Parameters");
    // Going Back returns the very same window object, not a rebuilt step, so the entered values
    // are kept.
    assertTrue(w == spacings);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Center");
    CalibDriver.centring(w, session);
    CalibDriver.type(CalibDriver.find(w, NumericField.class, 0), "250");
    CalibDriver.type(CalibDriver.find(w, NumericField.class, 1), "260");
    // Typing in the centre fields moves the session's detector centre at once, before Next.
    assertEquals(new Point2D.Double(250, 260), session.settings.getDetectorCenter());
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Bracket Bragg Ring");
    // By the Bragg law with 20 cm and 100 micron pixels, the AgBeh rings lie near 53 and 106
    // pixels from the centre. The 30–80 and 80–130 bands hold one ring each, even with the 1.5%
    // stretch.
    CalibDriver.bracket(frame, w, 250, 260, 30, 80);
    Window first = w;
    CalibDriver.leave(w, "Next");
    // Back from the second ring returns to the first
    w = CalibDriver.wizard("Bracket Bragg Ring");
    CalibDriver.leave(w, "Back");
    w = CalibDriver.wizard("Bracket Bragg Ring");
    assertTrue(w == first);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Bracket Bragg Ring");
    CalibDriver.bracket(frame, w, 250, 260, 80, 130);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Fixed Parameters");
    // Before the fit, the fixed-parameters step still shows the typed X centre.
    assertEquals("250.00000", CalibDriver.find(w, FormattedNumberField.class, 0).getText());
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Optimize Parameters");
    String report = CalibDriver.refine(w);
    assertTrue(report.startsWith("Fit results:\nX Center set to "), report);
    Point2D centre = session.settings.getDetectorCenter();
    // The fit must recover the true centre, distance, tilt and azimuth from the wrong start of
    // (250, 260).
    assertEquals(XC, centre.getX(), 0.1);
    assertEquals(YC, centre.getY(), 0.1);
    assertEquals(DIST, session.getLength(), 0.05);
    assertEquals(TILT, session.settings.getTilt(), 0.5);
    assertEquals(AZIMUTH, session.settings.getTiltAzimuth(), 3);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check If Defaults");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check if we want to save calibration file");
    CalibDriver.select(w, "Yes");
    CalibDriver.press(w, "Next");
    File saved = new File(dir, "saved.std");
    CalibDriver.choose(saved);
    w = CalibDriver.wizard("Save Parameters in File?");
    CalibDriver.select(w, "Yes");
    CalibDriver.press(w, "Finish");
    File parameters = new File(dir, "params.txt");
    CalibDriver.choose(parameters);
    // Both file choosers have been answered, and the run is over when no wizard window is left.
    ProgramDriver.waitFor(() -> CalibDriver.wizardsShowing().isEmpty(), 20000);
    CalibDriver.settle();

    // The saved file uses CRLF line ends: a header plus one line per bracketed ring. Both rings
    // are written with intensity 100, though the input gave 50 for the second.
    String[] lines = new String(Files.readAllBytes(saved.toPath())).split("\r\n");
    assertTrue(lines[0].startsWith("D-spacings used "));
    assertEquals("58.3800   100.", lines[1]);
    assertEquals("29.1900   100.", lines[2]);
    assertEquals(3, lines.length);
    Properties p = new Properties();
    // The parameter file is read as Java properties; the keys below are the names it uses.
    p.load(Files.newInputStream(parameters.toPath()));
    assertEquals(XC, Double.parseDouble(p.getProperty("XBeamcen")), 0.1);
    assertEquals(YC, Double.parseDouble(p.getProperty("YBeamcen")), 0.1);
    assertEquals(DIST, Double.parseDouble(p.getProperty("Cameralength")), 0.05);
    assertEquals(LAMBDA, Double.parseDouble(p.getProperty("Lambda")), 1e-9);
    assertEquals(PIX, Double.parseDouble(p.getProperty("PixelSize")), 1e-9);
    assertEquals(TILT, Double.parseDouble(p.getProperty("Tilt")), 0.5);
    assertEquals(AZIMUTH, Double.parseDouble(p.getProperty("Azimuth")), 3);
    assertEquals("false", p.getProperty("WaxsMode"));
    // Yes on "Check If Defaults": the File tab now takes the calibration from the user, not the files
    assertTrue(frame.getFileDiag().retainCheckBox.isSelected());
  }

  @Test
  @Order(2)
  void restoreEndsTheRunAndPutsBackTheParameters() throws Exception {
    // Logging is enabled first, so the check at the end can show which commands reach the log.
    ProgramDriver.menu(frame, "Batch", "Enable Logging Commands");
    File log = new File(dir, "log.txt");
    CalibDriver.choose(log);
    // A copy of the centre and the plain values are kept to compare against after Restore.
    Point2D centre = (Point2D) session.settings.getDetectorCenter().clone();
    double qRange = session.settings.qRange, lambda = session.settings.wavelength, length = session.getLength();
    double tilt = session.settings.getTilt(), azimuth = session.settings.getTiltAzimuth();
    double pixel = session.settings.pixelSize, diameter = session.settings.diameter;

    Window w = startWizard();
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Wavelength");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "1.0");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Pixel Size or Detector Dimensions");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "150");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Number of Rings");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check if calibration file exists");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Bragg Ring Parameters");
    // Field 2 is the d of the first ring, the only ring entered here.
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 2), "58.38");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Center");
    CalibDriver.centring(w, session);
    CalibDriver.type(CalibDriver.find(w, NumericField.class, 0), "200");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Bracket Bragg Ring");
    // Brackets around the typed X of 200 and the refined Y from test 1.
    CalibDriver.bracket(frame, w, 200, centre.getY(), 30, 80);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Fixed Parameters");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Optimize Parameters");
    CalibDriver.refine(w);
    // While the run is open, the wizard's wavelength and pixel size are live in the session.
    assertEquals(1.0, session.settings.wavelength);
    assertEquals(150.0, session.settings.pixelSize);
    CalibDriver.leave(w, "Restore");
    ProgramDriver.waitFor(() -> CalibDriver.wizardsShowing().isEmpty(), 20000);

    // Restore must put back every value changed in the run, including the centre, which the fit
    // moved.
    assertEquals(centre, session.settings.getDetectorCenter());
    assertEquals(lambda, session.settings.wavelength);
    assertEquals(qRange, session.settings.qRange, 1e-9);
    assertEquals(length, session.getLength(), 1e-9);
    assertEquals(tilt, session.settings.getTilt(), 1e-9);
    assertEquals(azimuth, session.settings.getTiltAzimuth(), 1e-9);
    assertEquals(pixel, session.settings.pixelSize, 1e-9);
    assertEquals(diameter, session.settings.diameter, 1e-9);
    // the run no longer holds back the batch log: the next command is written to it
    CalibDriver.press(calib, "Save Parameters");
    CalibDriver.choose(new File(dir, "after.txt"));
    // Polls the log until the save command shows up; read gives an empty array while the file
    // can't be read.
    ProgramDriver.waitFor(() -> new String(read(log)).contains(">SAVEINSTRUMENTPARAMETERS"), 10000);
    // The wavelength of 1 typed in the wizard must not appear among the logged commands.
    assertTrue(!new String(read(log)).contains("LAMBDA 1\r\n"), "the wizard's own changes are not logged");
  }

  /**
   * Used inside waitFor polling, where an exception would end the wait, so a read failure yields
   * no bytes instead.
   */
  static byte[] read(File f) {
    try {
      return Files.readAllBytes(f.toPath());
    } catch (java.io.IOException e) {
      return new byte[0];
    }
  }

  @Test
  @Order(3)
  void badValuesAreRefusedAndNoRingsFromAFileWithoutEntries() throws Exception {
    double lambda = session.settings.wavelength;
    File empty = CalibDriver.writeText(new File(dir, "empty.std"), "No rings here\n");
    Window w = startWizard();
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Wavelength");
    FormattedNumberField wavelength = CalibDriver.find(w, FormattedNumberField.class, 0);
    // A zero wavelength is refused: the session keeps its value and the field shows it again, to
    // five decimals.
    CalibDriver.type(wavelength, "0");
    assertEquals(lambda, session.settings.wavelength);
    assertEquals(lambda, wavelength.getDoubleOr(-1), 1e-5);
    CalibDriver.type(wavelength, "-1.5");
    assertEquals(lambda, session.settings.wavelength);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Pixel Size or Detector Dimensions");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Number of Rings");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check if calibration file exists");
    CalibDriver.select(w, "Yes");
    CalibDriver.press(w, "Next");
    CalibDriver.choose(empty);
    w = CalibDriver.wizard("Enter Bragg Ring Parameters");
    // A standards file with a title but no ring lines gives this message and leaves no q list.
    assertEquals("ERROR Bad file format?  No entries.", CalibDriver.message());
    assertEquals(null, calib.getQValueList());
    // no ring from the file: the step starts from its own guess, d = 10
    FormattedNumberField q = CalibDriver.find(w, FormattedNumberField.class, 0);
    FormattedNumberField d = CalibDriver.find(w, FormattedNumberField.class, 2);
    assertEquals("10.00000", d.getText());
    // A d of zero is refused and the field keeps 10.00000.
    CalibDriver.type(d, "0");
    assertEquals("10.00000", d.getText());
    // q follows the kept d: 2π/10 ≈ 0.62832, and ring 0's scale holds the same value.
    assertEquals(2 * Math.PI / 10, q.getDoubleOr(-1), 1e-5);
    assertEquals(2 * Math.PI / 10, calib.getBraggRing(0).scale, 1e-12);
    // A negative q is refused too; the ring's scale is unchanged.
    CalibDriver.type(q, "-2");
    assertEquals(2 * Math.PI / 10, calib.getBraggRing(0).scale, 1e-12);
    // Restore ends this run; the wavelength is still the one from before it.
    CalibDriver.leave(w, "Restore");
    ProgramDriver.waitFor(() -> CalibDriver.wizardsShowing().isEmpty(), 20000);
    assertEquals(lambda, session.settings.wavelength);
  }

  @Test
  @Order(4)
  void waxsWizardRefinesCentreAndDistanceOfASwungDetector() throws Exception {
    File image = CalibDriver.writeImage(new File(dir, "lab6.img"), (col, row) -> {
      double v = 10;
      for (double d : LAB6)
        v += 1000 * Math.exp(-0.5 * Math.pow((twoTheta(col, row) - 2 * Math.asin(LAMBDA / (2 * d))) * L / 2.0, 2));
      return v;
    });
    File standards = CalibDriver.writeText(new File(dir, "lab6.std"), "LaB6\n4.1565 100.\n2.9391 50.\n2.3998 30.\n");
    CalibDriver.open(frame, image);

    Window w = startWizard();
    CalibDriver.select(w, "WAXS Mode");
    CalibDriver.leave(w, "Next");
    assertTrue(session.isWaxsMode());
    w = CalibDriver.wizard("Enter Wavelength");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "1.5418");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Enter Pixel Size or Detector Dimensions");
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "400");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Set Number of Rings");
    JComboBox<?> rings = CalibDriver.find(w, JComboBox.class, 0);
    ProgramDriver.onEdt(() -> rings.setSelectedIndex(1));
    CalibDriver.leave(w, "Next");
    // On this run, index 1 of the combo gives three rings.
    assertEquals(3, calib.getNRing());
    w = CalibDriver.wizard("Check if calibration file exists");
    CalibDriver.select(w, "Yes");
    CalibDriver.press(w, "Next");
    CalibDriver.choose(standards);
    w = CalibDriver.wizard("Enter Bragg Ring Parameters");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Establish Direction of Detector Rotation");
    // The step opens with rotation to the right already chosen; the image was built with +15°
    // toward higher columns.
    assertTrue(ProgramDriver.button(w, "Detector has been rotated to the right from beam zero").isSelected());
    CalibDriver.leave(w, "Next");
    // four points dragged onto the second ring, and that ring ticked: the beam is found near
    // where it passes the detector plane
    w = CalibDriver.wizard("Determine Approximate Beam Center");
    WaxsCenterChooser chooser = CalibDriver.find(w, WaxsCenterChooser.class, 0);
    CalibDriver.listening(frame, chooser);
    CalibDriver.settle();
    // The chooser's control points are taken from inside it so they can be dragged.
    Point2D[] points = (Point2D[]) CalibDriver.handle(chooser, "controlPoints");
    for (int i = 0; i < 4; i++) {
      // The four points go at -60°, -20°, 20° and 60° from the +column axis.
      double a = Math.toRadians(-60 + 40 * i);
      CalibDriver.drag(frame, points[i], CalibDriver.view(frame, BEAM, WY, toRing(LAB6[1], a), a));
    }
    // The radio button whose label starts with " 2 " marks the second ring, the one the points
    // were dragged onto.
    for (java.awt.Component c : ProgramDriver.components(w))
      if (c instanceof JRadioButton && ((JRadioButton) c).getText().startsWith(" 2 "))
        ProgramDriver.onEdt(() -> ((JRadioButton) c).setSelected(true));
    CalibDriver.leave(w, "Next");
    // This step puts the centre where the beam crosses the detector (column ≈ 173.6), not at the
    // detector centre.
    assertEquals(BEAM, session.settings.getDetectorCenter().getX(), 3.0);
    assertEquals(WY, session.settings.getDetectorCenter().getY(), 1.0);
    w = CalibDriver.wizard("Set Detector 2Theta");
    // The detector 2θ entered matches ARM.
    CalibDriver.type(CalibDriver.find(w, FormattedNumberField.class, 0), "15");
    CalibDriver.leave(w, "Next");
    // the two cursors onto the smallest- and largest-angle rings
    w = CalibDriver.wizard("Set Approximate Scale");
    SetWaxsScaleWizard scale = CalibDriver.find(w, SetWaxsScaleWizard.class, 0);
    CalibDriver.listening(frame, scale);
    MarkerSet cursors = (MarkerSet) CalibDriver.handle(scale, "scaleOverlay");
    // The first cursor goes onto the innermost ring along a = 0, at about BEAM + 94.9; the second
    // onto the outermost ring, at about BEAM + 170.4.
    CalibDriver.drag(frame, CalibDriver.drawn(cursors)[0], CalibDriver.view(frame, BEAM, WY, toRing(LAB6[0], 0), 0), scale, "cursorMoved");
    CalibDriver.drag(frame, CalibDriver.drawn(cursors)[1], CalibDriver.view(frame, BEAM, WY, toRing(LAB6[2], 0), 0), scale, "cursorMoved");
    CalibDriver.leave(w, "Next");
    for (int ring = 0; ring < 3; ring++) {
      w = CalibDriver.wizard("Bracket Bragg Ring");
      int n = ring;
      CalibDriver.bracket(frame, w, BEAM, WY, a -> {
        double[] r = new double[3];
        for (int k = 0; k < 3; k++)
          r[k] = toRing(LAB6[k], a);
        // Inner and outer limits lie halfway to the neighbouring rings; the end rings extend half
        // a spacing outward. For ring 0 at a = 0: inner = 1.5·94.9 - 0.5·135.9 ≈ 74.4 and outer =
        // (94.9 + 135.9)/2 ≈ 115.4.
        double inner = n == 0 ? 1.5 * r[0] - 0.5 * r[1] : (r[n - 1] + r[n]) / 2;
        double outer = n == 2 ? 1.5 * r[2] - 0.5 * r[1] : (r[n] + r[n + 1]) / 2;
        return new double[] {inner, outer};
      });
      CalibDriver.leave(w, "Next");
    }
    w = CalibDriver.wizard("Set Fixed Parameters");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Optimize Parameters");
    String report = CalibDriver.refine(w);
    // The fit keeps the 15° entered earlier and refines the centre and distance around it.
    assertTrue(report.contains("Detector 2Theta held fixed at 15.000"), report);
    Point2D centre = session.settings.getDetectorCenter();
    // After the fit, the centre moves from the beam crossing back to the detector centre, the
    // point nearest the sample.
    assertEquals(WX, centre.getX(), 0.1);
    assertEquals(WY, centre.getY(), 0.1);
    assertEquals(WDIST, session.getLength(), 0.01);
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check If Defaults");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Check if we want to save calibration file");
    CalibDriver.leave(w, "Next");
    w = CalibDriver.wizard("Save Parameters in File?");
    // Finish with the save questions left at their defaults; the checks below read only the
    // session.
    CalibDriver.leave(w, "Finish");
    ProgramDriver.waitFor(() -> CalibDriver.wizardsShowing().isEmpty(), 20000);
    assertTrue(session.isWaxsMode());
    // The entered angle is kept exactly, since the fit held it fixed.
    assertEquals(15.0, session.getDetectorTwoTheta());
    assertEquals(WDIST, session.getLength(), 0.01);
    // the Calibrate tab shows the mode the wizard chose
    assertTrue(ProgramDriver.button(calib, "WAXS Mode").isSelected());
  }
}

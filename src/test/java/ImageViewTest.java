import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The False Color Image window and the Image tab, run as a user runs them on a 256 x 256 TIFF opened
 * from the command line: four quadrants of 3, 20, 316 and 3000 counts (the view shows the data centre
 * at the panel centre, two screen pixels per data pixel), a 16-pixel square of 316 at (32..47) and a
 * 10-pixel square of 3000 at (100..109) in the 3-count quadrant.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageViewTest {
  static final int TL = 3, TR = 20, BL = 316, BR = 3000;
  @TempDir
  static Path dir;
  static dataFrame frame;
  static ImagePanel panel;
  static ColorScaleControls scale;

  @BeforeAll
  static void openImage() throws Exception {
    File file = dir.resolve("quadrants.tif").toFile();
    // Unsigned 16-bit samples hold 3000 without clipping.
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster r = image.getRaster();
    for (int y = 0; y < 256; y++)
      for (int x = 0; x < 256; x++) {
        // Rows below 128 are the top half, so the left and right halves hold 3 and 20 above, and
        // 316 and 3000 below.
        int v = y < 128 ? (x < 128 ? TL : TR) : (x < 128 ? BL : BR);
        if (x >= 32 && x < 48 && y >= 32 && y < 48)
          v = BL;
        if (x >= 100 && x < 110 && y >= 100 && y < 110)
          v = BR;
        r.setSample(x, y, 0, v);
      }
    // ImageIO.write returns false when no TIFF writer is available, and the test cannot run
    // without the file.
    assertTrue(ImageIO.write(image, "tiff", file));
    frame = ProgramDriver.start(file.getPath());
    // Waiting for the title as well as the data ensures the window shows this file.
    ProgramDriver.waitFor(() -> frame.getImagePanel() != null && frame.getImagePanel().isDataReady()
        && "quadrants.tif".equals(frame.getTitle()), 30000);
    panel = frame.getImagePanel();
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Image")));
    scale = frame.getAppearancePanel().colorScalePanel;
    // An enabled Linear button shows that the Image tab's controls are ready.
    ProgramDriver.waitFor(() -> ProgramDriver.button(scale, "Linear").isEnabled(), 10000);
  }

  /** The panel as the window paints it. */
  static BufferedImage shown() throws Exception {
    // The size is 256 data pixels times two screen pixels per data pixel at x1.
    BufferedImage b = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
    ProgramDriver.onEdt(() -> panel.paint(b.getGraphics()));
    return b;
  }

  /** Waits for the background render to show these colours at these screen points. */
  static void expectColors(int[][] points, int[] rgb) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    String got = "";
    while (System.currentTimeMillis() < end) {
      BufferedImage b = shown();
      StringBuilder s = new StringBuilder();
      boolean all = true;
      for (int i = 0; i < points.length; i++) {
        // Drops the alpha byte so the value can be compared with plain 0xRRGGBB constants.
        int c = b.getRGB(points[i][0], points[i][1]) & 0xffffff;
        s.append(String.format("%06x ", c));
        all &= c == rgb[i];
      }
      if (all)
        return;
      got = "limits " + panel.getMinValue() + ".." + panel.getMaxValue() + ": " + s;
      Thread.sleep(100);
    }
    StringBuilder want = new StringBuilder("limits " + panel.getMinValue() + ".." + panel.getMaxValue() + ": ");
    for (int c : rgb)
      want.append(String.format("%06x ", c));
    // The two strings differ only when the wait timed out, so the failure prints the wanted
    // colours beside the last ones seen.
    assertEquals(want.toString(), got);
  }

  /**
   * Waits for these data values to show at these screen points in "Reddish" at contrast 1, between
   * the limits the image uses.
   */
  static void expectValues(int[][] points, int[] values) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    int[] want = new int[values.length];
    // The expected colours are recomputed on each pass, because the limits can still change while
    // the background render runs.
    while (true) {
      for (int i = 0; i < values.length; i++)
        want[i] = reddish(index(values[i], panel.getMinValue(), panel.getMaxValue()), 1);
      BufferedImage b = shown();
      boolean all = true;
      for (int i = 0; i < points.length; i++)
        all &= (b.getRGB(points[i][0], points[i][1]) & 0xffffff) == want[i];
      if (all || System.currentTimeMillis() > end)
        break;
      Thread.sleep(100);
    }
    // Runs the final check through expectColors so that a failure reports both the limits and the
    // colours.
    expectColors(points, want);
  }

  static final int[][] QUADRANTS = {{128, 128}, {384, 128}, {128, 384}, {384, 384}};

  /** Colour of palette index i of "Reddish", the first palette, at this contrast. */
  static int reddish(int i, double contrast) {
    int r, g, b;
    if (i < 43) {
      // Each band climbs by 6 per index, so index 127 gives blue 6 * (127 - 85) = 252, that is
      // 0xfffffc.
      r = 6 * i;
      g = 0;
      b = 0;
    } else if (i < 85) {
      r = 255;
      g = 6 * (i - 43);
      b = 0;
    } else {
      r = 255;
      g = 255;
      b = 6 * (i - 85);
    }
    return (clamp(r, contrast) << 16) | (clamp(g, contrast) << 8) | clamp(b, contrast);
  }

  static int clamp(int v, double contrast) {
    // Contrast scales the distance from 128; at contrast 2, 252 becomes 376 and is clipped to 255,
    // while 0 becomes -128 and is clipped to 0.
    int t = (int) (contrast * (v - 128) + 128);
    return t < 0 ? 0 : t >= 255 ? 255 : t;
  }

  /** Palette index of a value between the limits, as the image maps it: 128 steps. */
  static int index(double v, double min, double max) {
    // With limits 0..400, 3 maps to 0.95 (index 0), 20 to 6.35 (index 6) and 316 to 100.3 (index
    // 100); 3000 maps to 952, which is clamped to 127.
    double t = 127.0 * (v - min) / (max - min);
    // Values below Min share index 0 and values above Max share index 127.
    return (int) Math.max(0, Math.min(127, t));
  }

  /** Types the zoom dialog's centre, the same value in x and y, and applies it. */
  static void applyCentre(Container z, NumericField x, NumericField y, String value) throws Exception {
    ProgramDriver.onEdt(() -> {
      x.setText(value);
      // postActionEvent commits each field's text the way Enter would, before Apply reads it.
      x.postActionEvent();
      y.setText(value);
      y.postActionEvent();
    });
    ProgramDriver.click(ProgramDriver.button(z, "Apply"));
  }

  static void type(int field, String text) throws Exception {
    // Field 0 is Max, field 1 is Min and field 2 is the contrast.
    FormattedNumberField f = ProgramDriver.find(scale, FormattedNumberField.class, field);
    ProgramDriver.onEdt(() -> {
      f.setText(text);
      f.postActionEvent();
    });
  }

  /**
   * Max is typed before Min, and each limit is waited on before the next is typed.
   */
  static void linearLimits(double max, double min) throws Exception {
    ProgramDriver.click(ProgramDriver.button(scale, "Linear"));
    ProgramDriver.waitFor(() -> panel.getScaleMode() == 0 && !panel.isContourScale(), 5000);
    // The new scale gets its own limits first.
    Thread.sleep(700);
    type(0, "" + max);
    ProgramDriver.waitFor(() -> panel.getMaxValue() == max, 5000);
    type(1, "" + min);
    ProgramDriver.waitFor(() -> panel.getMinValue() == min, 5000);
  }

  @Test
  @Order(1)
  void imageShowsEachValueInTheColourOfItsPlaceBetweenTypedMinAndMax() throws Exception {
    linearLimits(400, 0);
    expectColors(QUADRANTS, new int[] {reddish(index(TL, 0, 400), 1), reddish(index(TR, 0, 400), 1),
        reddish(index(BL, 0, 400), 1), reddish(index(BR, 0, 400), 1)});
    // 3 is the darkest colour, 3000 is above Max and takes the brightest.
    assertEquals(0x000000, reddish(index(TL, 0, 400), 1));
    assertEquals(0xfffffc, reddish(index(BR, 0, 400), 1));
  }

  @Test
  @Order(2)
  void cursorReadOutGivesThePixelItsQAndItsAngle() throws Exception {
    JFrame window = (JFrame) ProgramDriver.window("False Color Image");
    CursorTrackingArea area = ProgramDriver.find(window.getContentPane(), CursorTrackingArea.class, 0);
    double[][] at = new double[3][];
    // At two screen pixels per data pixel, these points are data (128,128), data (192,128) 64
    // pixels to the right, and data (128,64) 64 pixels up.
    int[][] screen = {{256, 256}, {384, 256}, {256, 128}};
    for (int i = 0; i < 3; i++) {
      int[] p = screen[i];
      ProgramDriver.onEdt(() -> panel.dispatchEvent(
          new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, p[0], p[1], 0, false)));
      // The groups are X, Y, 2Theta, Q and Chi, and they are stored at[i][0] to at[i][4] in that
      // order.
      Matcher m = Pattern.compile("\\(X,Y\\)=\\((\\d+),(\\d+)\\)\\s+2Theta = (\\S+) Q = (\\S+) Chi = (\\S+)")
          .matcher(area.getText());
      assertTrue(m.find(), area.getText());
      at[i] = new double[5];
      for (int k = 0; k < 5; k++)
        at[i][k] = Double.parseDouble(m.group(k + 1));
    }
    // The beam centre of a TIFF is the data centre: 2Theta and Q are 0 there.
    assertEquals(128, at[0][0]);
    assertEquals(128, at[0][1]);
    assertEquals(0.0, at[0][3], 1e-6);
    // 64 data pixels to the right and 64 up: same 2Theta and Q, at chi 0 and 90 degrees.
    assertEquals(192, at[1][0]);
    assertEquals(128, at[1][1]);
    assertEquals(128, at[2][0]);
    assertEquals(64, at[2][1]);
    assertEquals(0.0, at[1][4], 1e-4);
    assertEquals(90.0, at[2][4], 1e-4);
    assertEquals(at[1][3], at[2][3], 1e-5);
    // Q = 4 pi sin(theta) / lambda.
    double q = 4 * Math.PI * Math.sin(Math.toRadians(at[1][2] / 2)) / frame.getSqData().getLambda();
    assertEquals(q, at[1][3], 1e-4);
    assertTrue(at[1][3] > 0);
  }

  @Test
  @Order(3)
  void logScaleColoursByTheDecadeOfTheValue() throws Exception {
    ProgramDriver.click(ProgramDriver.button(scale, "Logarithmic"));
    ProgramDriver.waitFor(() -> panel.getScaleMode() == 1, 5000);
    Thread.sleep(500);
    double min = panel.getMinValue(), max = panel.getMaxValue();
    // Whole decades, at least two of them.
    assertEquals(Math.rint(min), min);
    assertTrue(max - min >= 2);
    int[] want = new int[4];
    int[] values = {TL, TR, BL, BR};
    for (int i = 0; i < 4; i++)
      want[i] = reddish(index(Math.log10(values[i]), min, max), 1);
    expectColors(QUADRANTS, want);
    // 3 and 20 counts are told apart on the log scale.
    assertTrue(want[0] != want[1]);
    // The Max field shows the log limit in use.
    FormattedNumberField maxField = ProgramDriver.find(scale, FormattedNumberField.class, 0);
    assertEquals(max, Double.parseDouble(maxField.getText()), 1e-9);
  }

  @Test
  @Order(4)
  void backToLinearTheFieldsShowTheLimitsTheImageUses() throws Exception {
    ProgramDriver.click(ProgramDriver.button(scale, "Linear"));
    ProgramDriver.waitFor(() -> panel.getScaleMode() == 0, 5000);
    Thread.sleep(500);
    FormattedNumberField maxField = ProgramDriver.find(scale, FormattedNumberField.class, 0);
    FormattedNumberField minField = ProgramDriver.find(scale, FormattedNumberField.class, 1);
    assertEquals(panel.getMaxValue(), Double.parseDouble(maxField.getText()), 0.5);
    assertEquals(panel.getMinValue(), Double.parseDouble(minField.getText()), 0.5);
    double min = panel.getMinValue(), max = panel.getMaxValue();
    expectColors(QUADRANTS, new int[] {reddish(index(TL, min, max), 1), reddish(index(TR, min, max), 1),
        reddish(index(BL, min, max), 1), reddish(index(BR, min, max), 1)});
    // A palette change keeps those limits.
    ProgramDriver.onEdt(() -> scale.paletteChooser.setSelectedIndex(1));
    ProgramDriver.waitFor(() -> panel.getColorMapId() == 1, 5000);
    Thread.sleep(500);
    assertEquals(max, panel.getMaxValue());
    // Palette 0 is put back so that later tests can expect the "Reddish" colours.
    ProgramDriver.onEdt(() -> scale.paletteChooser.setSelectedIndex(0));
    ProgramDriver.waitFor(() -> panel.getColorMapId() == 0, 5000);
  }

  @Test
  @Order(5)
  void paletteAndContrastChangeTheColours() throws Exception {
    linearLimits(400, 0);
    // "White/Black": a grey ramp, entry i is 2i.
    ProgramDriver.onEdt(() -> scale.paletteChooser.setSelectedIndex(6));
    int[] grey = new int[4];
    int[] values = {TL, TR, BL, BR};
    for (int i = 0; i < 4; i++) {
      // Index 100 for 316 gives grey 200, which is 0xc8c8c8.
      int g = 2 * index(values[i], 0, 400);
      grey[i] = g << 16 | g << 8 | g;
    }
    expectColors(QUADRANTS, grey);
    ProgramDriver.onEdt(() -> scale.paletteChooser.setSelectedIndex(0));
    // The new palette is shown before the contrast is typed, so the palette's update, which also
    // passes the contrast on, is over.
    int[] contrastOne = {reddish(index(TL, 0, 400), 1), reddish(index(TR, 0, 400), 1),
        reddish(index(BL, 0, 400), 1), reddish(index(BR, 0, 400), 1)};
    expectColors(QUADRANTS, contrastOne);
    // Contrast 2 stretches each colour about 128.
    type(2, "2");
    ProgramDriver.waitFor(() -> panel.getContrast() == 2.0, 5000);
    expectColors(QUADRANTS, new int[] {reddish(index(TL, 0, 400), 2), reddish(index(TR, 0, 400), 2),
        reddish(index(BL, 0, 400), 2), reddish(index(BR, 0, 400), 2)});
    type(2, "1");
    ProgramDriver.waitFor(() -> panel.getContrast() == 1.0, 5000);
    expectColors(QUADRANTS, contrastOne);
  }

  @Test
  @Order(6)
  void contourScaleShowsTheLevelsAndTheLevelsDialogAppliesNewOnes() throws Exception {
    ProgramDriver.click(ProgramDriver.button(scale, "Contour"));
    ProgramDriver.waitFor(() -> panel.isContourScale(), 5000);
    // Default levels 2, 3, 6, 10, 18, 32, 56, 100, 178, 316: a block at a level shows that level's
    // colour (level 2 is 3: dark red; level 10 is 316: greyish pink), one crossed by none is white.
    expectColors(QUADRANTS, new int[] {0xaf0000, 0xffffff, 0xc88c8c, 0xffffff});
    ProgramDriver.click(ProgramDriver.button(scale, "Levels"));
    JFrame levels = (JFrame) ProgramDriver.window("Set Contour Levels");
    Container c = levels.getContentPane();
    // Level 2 is the third level field, set to 20: the 20-count quadrant now takes level 2's colour.
    FormattedNumberField level2 = ProgramDriver.find(c, FormattedNumberField.class, 2);
    assertEquals("3", level2.getText().trim());
    ProgramDriver.onEdt(() -> level2.setText("20"));
    ProgramDriver.click(ProgramDriver.button(c, "Apply"));
    expectColors(QUADRANTS, new int[] {0xffffff, 0xaf0000, 0xc88c8c, 0xffffff});
    ProgramDriver.click(ProgramDriver.button(c, "Close"));
    ProgramDriver.waitFor(() -> !levels.isShowing(), 5000);
    ProgramDriver.onEdt(() -> level2.setText("3"));
    ProgramDriver.click(ProgramDriver.button(c, "Apply"));
    expectColors(QUADRANTS, new int[] {0xaf0000, 0xffffff, 0xc88c8c, 0xffffff});
    linearLimits(400, 0);
    expectColors(QUADRANTS, new int[] {reddish(index(TL, 0, 400), 1), reddish(index(TR, 0, 400), 1),
        reddish(index(BL, 0, 400), 1), reddish(index(BR, 0, 400), 1)});
  }

  @Test
  @Order(7)
  void zoomFromTheViewMenuAndTheZoomDialog() throws Exception {
    // At x1 a data pixel is 128 + (screen - 256) / 2, so 164 gives 82, 72 gives 36 and 20 gives
    // 10; at x2 it is 128 + (screen - 256) / 4, so 164 gives 105.
    int[][] at = {{164, 164}, {72, 72}, {20, 20}};
    // x1: (164,164) is data (82,82), plain; (72,72) is data (36,36), in the 16-pixel square.
    expectValues(at, new int[] {TL, BL, TL});
    ProgramDriver.menu(frame, "View", "Zoom In");
    ProgramDriver.waitFor(() -> panel.getMagnification() == 2, 5000);
    // x2: (164,164) is data (105,105), in the 10-pixel square.
    expectValues(at, new int[] {BR, TL, TL});
    ProgramDriver.menu(frame, "View", "Zoom Out");
    ProgramDriver.menu(frame, "View", "Zoom Out");
    ProgramDriver.waitFor(() -> panel.getMagnification() == -1, 5000);
    // x0.5: (164,164) is data (36,36); the data fill the middle half, (20,20) lies outside them.
    expectValues(at, new int[] {BL, TL, 0});
    // A further Zoom Out leaves the magnification at -1; there is no state to wait on, hence the
    // fixed sleep.
    ProgramDriver.menu(frame, "View", "Zoom Out");
    Thread.sleep(300);
    assertEquals(-1, panel.getMagnification());
    // The Max and Min fields follow the limits the new view was given.
    FormattedNumberField maxField = ProgramDriver.find(scale, FormattedNumberField.class, 0);
    assertEquals(panel.getMaxValue(), Double.parseDouble(maxField.getText()), 0.5);

    ProgramDriver.click(ProgramDriver.button(scale, "Zoom"));
    JFrame zoom = (JFrame) ProgramDriver.window("Set Zoom Parameters");
    JComboBox<?> box = ProgramDriver.find(zoom.getContentPane(), JComboBox.class, 0);
    ProgramDriver.waitFor(() -> box.getSelectedIndex() == 0, 5000);
    // Index 3 of the zoom box is the x4 magnification, as the wait after Apply shows.
    ProgramDriver.onEdt(() -> box.setSelectedIndex(3));
    // Nothing changes before Apply.
    Thread.sleep(500);
    assertEquals(-1, panel.getMagnification());
    ProgramDriver.click(ProgramDriver.button(zoom.getContentPane(), "Apply"));
    ProgramDriver.waitFor(() -> panel.getMagnification() == 4, 5000);
    // x4: (72,72) is data (105,105).
    expectValues(at, new int[] {TL, BR, TL});
    // A user-defined centre: (40,40), in the 16-pixel square, comes to the middle of the panel.
    Container z = zoom.getContentPane();
    ProgramDriver.onEdt(() -> box.setSelectedIndex(1));
    ProgramDriver.click(ProgramDriver.button(z, "User Defined"));
    ProgramDriver.click(ProgramDriver.button(z, "Enable Center Change"));
    NumericField x = ProgramDriver.find(z, NumericField.class, 0), y = ProgramDriver.find(z, NumericField.class, 1);
    ProgramDriver.waitFor(() -> x.isEditable(), 5000);
    applyCentre(z, x, y, "40");
    ProgramDriver.waitFor(() -> panel.getMagnification() == 1, 5000);
    // The new magnification, x1, stays when the centre editor is done.
    expectValues(new int[][] {{256, 256}, {256 + 2 * 88, 256 + 2 * 88}}, new int[] {BL, BR});
    assertEquals(1, panel.getMagnification());
    // Beam (Q=0) Center: the view comes back to the beam centre (the data centre of a TIFF), not
    // to the point still in the centre fields.
    ProgramDriver.click(ProgramDriver.button(z, "Beam (Q=0) Center"));
    ProgramDriver.click(ProgramDriver.button(z, "Apply"));
    expectValues(at, new int[] {TL, BL, TL});
    ProgramDriver.click(ProgramDriver.button(z, "Data Center"));
    ProgramDriver.click(ProgramDriver.button(z, "Apply"));
    expectValues(at, new int[] {TL, BL, TL});
    ProgramDriver.click(ProgramDriver.button(zoom.getContentPane(), "Close"));
    ProgramDriver.waitFor(() -> !zoom.isShowing() && panel.getMagnification() == 1, 5000);
    expectValues(at, new int[] {TL, BL, TL});
  }

  /** Pure white pixels in the dark 3-count quadrant, away from the two squares. */
  static int whiteInDarkQuadrant() {
    BufferedImage b;
    try {
      b = shown();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    int n = 0;
    for (int y = 120; y < 250; y++)
      for (int x = 0; x < 250; x++)
        if ((b.getRGB(x, y) & 0xffffff) == 0xffffff && !(x > 190 && y < 230))
          n++;
    return n;
  }

  @Test
  @Order(8)
  void gridOverlaysDrawTheirLinesAndNoGridRemovesThem() throws Exception {
    GridPanel2 grid = frame.getAppearancePanel().contrastPanel;
    assertEquals(0, whiteInDarkQuadrant());
    for (int type = 1; type <= 3; type++) {
      int t = type;
      Object before = panel.getOutline();
      ProgramDriver.onEdt(() -> grid.gridTypeCombo.setSelectedIndex(t));
      // A new outline object, not just a non-null one, shows that the newly chosen grid type was
      // applied.
      ProgramDriver.waitFor(() -> panel.getOutline() != null && panel.getOutline() != before, 5000);
      ProgramDriver.waitFor(() -> whiteInDarkQuadrant() > 300, 5000);
    }
    ProgramDriver.onEdt(() -> grid.gridTypeCombo.setSelectedIndex(0));
    ProgramDriver.waitFor(() -> panel.getOutline() == null, 5000);
    assertEquals(0, whiteInDarkQuadrant());
  }

  @Test
  @Order(9)
  void aMinimumAboveTheMaximumRaisesTheMaximumAndAContrastAbove4IsRefused() throws Exception {
    linearLimits(400, 0);
    // Min 500 over Max 400: Max goes to 500 plus the smallest gap (a fiftieth of the range, at
    // most 1), so 316 is below the range and 3000 above it.
    type(1, "500");
    ProgramDriver.waitFor(() -> panel.getMinValue() == 500, 5000);
    // The range was 400, and a fiftieth of it is 8, which is capped to 1, so Max becomes 500 + 1 =
    // 501.
    ProgramDriver.waitFor(() -> panel.getMaxValue() == 501, 5000);
    FormattedNumberField maxField = ProgramDriver.find(scale, FormattedNumberField.class, 0);
    ProgramDriver.waitFor(() -> Double.parseDouble(maxField.getText()) == 501, 5000);
    // Screen (128,384) holds 316, below Min 500, so it takes index 0; screen (384,384) holds 3000,
    // above Max 501, so it takes index 127.
    expectColors(new int[][] {{128, 384}, {384, 384}}, new int[] {reddish(0, 1), reddish(127, 1)});
    type(2, "5");
    // A refused contrast changes nothing, so a fixed pause is all that can be waited for.
    Thread.sleep(1000);
    assertEquals(1.0, panel.getContrast());
    // Nor can Max go below Min.
    type(0, "400");
    Thread.sleep(1000);
    assertEquals(501, panel.getMaxValue());
  }

  @Test
  @Order(10)
  void logLimitsFollowTheDataShownAndRestoreDefaultsResetsThePalette() throws Exception {
    // x4 about (192,192): the view shows the 3000-count quadrant only.
    ProgramDriver.click(ProgramDriver.button(scale, "Zoom"));
    JFrame zoom = (JFrame) ProgramDriver.window("Set Zoom Parameters");
    Container z = zoom.getContentPane();
    JComboBox<?> box = ProgramDriver.find(z, JComboBox.class, 0);
    ProgramDriver.onEdt(() -> box.setSelectedIndex(3));
    ProgramDriver.click(ProgramDriver.button(z, "User Defined"));
    ProgramDriver.click(ProgramDriver.button(z, "Enable Center Change"));
    NumericField x = ProgramDriver.find(z, NumericField.class, 0), y = ProgramDriver.find(z, NumericField.class, 1);
    // The fields take the current centre once centring is on: type after that.
    ProgramDriver.waitFor(() -> x.isEditable() && x.getDoubleOr(0) == 128 && y.getDoubleOr(0) == 128, 5000);
    applyCentre(z, x, y, "192");
    ProgramDriver.waitFor(() -> panel.getMagnification() == 4, 5000);
    ProgramDriver.click(ProgramDriver.button(z, "Close"));
    // Log scale, automatic limits: the decade of 3000, 3 to 4, and the middle of it as Max.
    ProgramDriver.click(ProgramDriver.button(scale, "Logarithmic"));
    ProgramDriver.waitFor(() -> panel.getScaleMode() == 1, 5000);
    Thread.sleep(500);
    // log10(3000) is about 3.477, and 127 * 0.477 / 0.5 is about 121.2, giving index 121; at x4
    // about (192,192), both screen points fall in the 3000 quadrant.
    int bright = reddish(index(Math.log10(BR), 3, 3.5), 1);
    expectColors(new int[][] {{256, 256}, {100, 400}}, new int[] {bright, bright});
    assertEquals(3.0, panel.getMinValue());
    assertEquals(3.5, panel.getMaxValue());

    // Restore Defaults puts the first palette back, in the chooser and on the image.
    ProgramDriver.onEdt(() -> scale.paletteChooser.setSelectedIndex(4));
    ProgramDriver.waitFor(() -> panel.getColorMapId() == 4, 5000);
    ProgramDriver.click(ProgramDriver.button(frame.getAppearancePanel(), "Restore Defaults"));
    // It goes back to x1 after it has reloaded the Image tab's controls.
    ProgramDriver.waitFor(() -> panel.getMagnification() == 1, 10000);
    Thread.sleep(500);
    assertEquals(0, scale.paletteChooser.getSelectedIndex());
    assertEquals(0, panel.getColorMapId());
  }
}

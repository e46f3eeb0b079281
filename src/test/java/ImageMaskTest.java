/*
 * Checks masks through the running program on a generated 128 × 128 image whose two halves hold 10
 * and 100 counts. The image is opened once, and the tests run in a fixed order that shares the
 * program's mask list, so each one starts from the masks the previous one left. The effect of
 * masks is read from the Plot tab's bins, from View > Statistics, and from the mask outline drawn
 * on the image. Expected pixel counts come from count, which tests each pixel against the mask
 * geometry directly. The mask editor is replaced by a new window after each Apply, so helpers
 * follow it through reopened.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Masks, run from the Mask menu on a 128 x 128 TIFF whose left half (x < 64) holds 10 counts and
 * whose right half holds 100: what each mask removes from the plot's integration and from View >
 * Statistics, the mask outlines on the image, and the mask files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageMaskTest {
  /**
   * Side length of the square test image in pixels; the halves split at x = N/2 = 64.
   */
  static final int N = 128;
  @TempDir
  static Path dir;
  static dataFrame frame;
  static JTabbedPane tabs;

  @BeforeAll
  static void openImage() throws Exception {
    File file = dir.resolve("halves.tif").toFile();
    BufferedImage image = new BufferedImage(N, N, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster r = image.getRaster();
    for (int y = 0; y < N; y++)
      for (int x = 0; x < N; x++)
        r.setSample(x, y, 0, x < N / 2 ? 10 : 100);
    assertTrue(ImageIO.write(image, "tiff", file));
    frame = ProgramDriver.start(file.getPath());
    // The image counts as open once the panel has data and the frame's title shows the file name.
    ProgramDriver.waitFor(() -> frame.getImagePanel() != null && frame.getImagePanel().isDataReady()
        && "halves.tif".equals(frame.getTitle()), 30000);
    tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
  }

  /** Make/Update Plot on the Plot tab; returns the mean intensity and summed pixel count of each bin. */
  static double[][] integrate() throws Exception {
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Plot")));
    PlotPanel2 plot = PlotTestSupport.makePlot(frame);
    ProgramDriver.waitFor(() -> plot.getPlotData() != null, 20000);
    DataSet d = plot.getPlotData();
    // One row per plotted point: the bin's mean intensity and how many pixels it summed.
    double[][] bins = new double[d.pointCount][];
    for (int i = 0; i < d.pointCount; i++)
      bins[i] = new double[] {d.points[i].intensity, d.points[i].count};
    return bins;
  }

  /** View > Statistics: {average, minimum, pixels counted, dispersion} of the whole file. */
  static double[] statistics() throws Exception {
    ProgramDriver.menu(frame, "View", "Statistics");
    JFrame w = (JFrame) ProgramDriver.window("Statistics");
    StatisticsDialog d = (StatisticsDialog) w;
    // the menu's action shows the window before it asks for the recalculation
    ProgramDriver.onEdt(() -> { });
    ProgramDriver.waitFor(() -> !d.needsRecalc, 20000);
    Thread.sleep(300);
    Container c = w.getContentPane();
    double pixels = 0;
    // Each of the 20 rows has six fields, and the third one holds that row's pixel count; only
    // rows whose first field is visible are added to the total.
    for (int b = 0; b < 20; b++) {
      FormattedNumberField count = ProgramDriver.find(c, FormattedNumberField.class, 6 * b + 2);
      if (ProgramDriver.find(c, FormattedNumberField.class, 6 * b).isVisible())
        pixels += Double.parseDouble(count.getText());
    }
    double average = Double.parseDouble(ProgramDriver.find(c, FormattedNumberField.class, 124).getText());
    double min = Double.parseDouble(ProgramDriver.find(c, FormattedNumberField.class, 120).getText());
    double dispersion = Double.parseDouble(ProgramDriver.find(c, FormattedNumberField.class, 125).getText());
    ProgramDriver.click(ProgramDriver.button(c, "Close"));
    ProgramDriver.waitFor(() -> !w.isShowing(), 5000);
    return new double[] {average, min, pixels, dispersion};
  }

  static JFrame editor() throws Exception {
    ProgramDriver.menu(frame, "Mask", "Edit Masks");
    return (JFrame) ProgramDriver.window("Edit Masks");
  }

  /** Types into the value fields of the mask editor, counted from the last field back. */
  static void typeLast(JFrame editor, double... values) throws Exception {
    Container c = editor.getContentPane();
    int n = 0;
    // Counts the editor's number fields; the mask added last owns the last ones.
    while (ProgramDriver.find(c, FormattedNumberField.class, n) != null)
      n++;
    for (int i = 0; i < values.length; i++) {
      // With four values, for example, the last four fields get them in order.
      FormattedNumberField f = ProgramDriver.find(c, FormattedNumberField.class, n - values.length + i);
      String v = "" + values[i];
      ProgramDriver.onEdt(() -> {
        f.setText(v);
        f.postActionEvent();
      });
    }
  }

  static void type(JFrame editor, int field, double value) throws Exception {
    FormattedNumberField f = ProgramDriver.find(editor.getContentPane(), FormattedNumberField.class, field);
    ProgramDriver.onEdt(() -> {
      f.setText("" + value);
      f.postActionEvent();
    });
  }

  static void done(JFrame editor) throws Exception {
    Thread.sleep(300);
    ProgramDriver.click(ProgramDriver.button(editor.getContentPane(), "Done"));
    ProgramDriver.waitFor(() -> !editor.isShowing(), 5000);
  }

  /** Adds a mask of this kind ("Exclude Points In Row", ...) with Apply; the editor shows it last. */
  static JFrame addMask(JFrame editor, String kind) throws Exception {
    // The first combo of the editor lists the mask kinds that Apply adds.
    JComboBox<?> box = ProgramDriver.find(editor.getContentPane(), JComboBox.class, 0);
    ProgramDriver.onEdt(() -> {
      for (int i = 0; i < box.getItemCount(); i++)
        if (kind.equals(box.getItemAt(i)))
          box.setSelectedIndex(i);
    });
    // Fails here if the editor does not offer this kind.
    assertEquals(kind, box.getSelectedItem());
    ProgramDriver.click(ProgramDriver.button(editor.getContentPane(), "Apply"));
    return reopened(box);
  }

  /** The editor the program shows again after Apply: a new window with new controls. */
  static JFrame reopened(JComboBox<?> oldBox) throws Exception {
    JFrame[] shown = new JFrame[1];
    // After Apply the old window may still be showing for a moment; the new editor is recognised
    // by a combo that is not the old one.
    ProgramDriver.waitFor(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w.isShowing() && w instanceof JFrame && "Edit Masks".equals(((JFrame) w).getTitle())
            && ProgramDriver.find(((JFrame) w).getContentPane(), JComboBox.class, 0) != oldBox)
          shown[0] = (JFrame) w;
      return shown[0] != null;
    }, 5000);
    return shown[0];
  }

  /**
   * kept returns 1 for a pixel that stays and 0 for a masked one; the sum is compared with the
   * statistics' pixel total.
   */
  static int count(IntBinaryOperator kept) {
    int n = 0;
    for (int y = 0; y < N; y++)
      for (int x = 0; x < N; x++)
        n += kept.applyAsInt(x, y);
    return n;
  }

  @Test
  @Order(1)
  void aMinimumXMaskRemovesTheLeftHalfFromTheIntegrationAndTheStatistics() throws Exception {
    double[][] before = integrate();
    double[] statsBefore = statistics();
    // Half the pixels hold 10 and half 100, so the mean is 55 and every pixel is counted.
    assertEquals(55.0, statsBefore[0], 1e-3);
    assertEquals(10.0, statsBefore[1]);
    assertEquals(N * N, statsBefore[2]);
    // only the pixels at x = 64 differ from their diagonal neighbours (10, 10, 100, 100); pixels
    // outside the image are no neighbours
    assertEquals(128 * 45.0 * 45 / 55 / (N * N / 2), statsBefore[3], 1e-3);
    for (double[] bin : before)
      if (bin[1] > 0)
        assertEquals(55.0, bin[0], 2.0);

    JFrame editor = editor();
    // The four default masks: X <=, Y <=, X >=, Y >=; the first one gets 64: x < 64 goes.
    type(editor, 0, 64);
    // Waits until the program's first mask layer holds 64 before closing the editor.
    ProgramDriver.waitFor(() -> frame.getSqData().layers[0].getValues()[0] == 64, 5000);
    done(editor);

    double[][] after = integrate();
    assertEquals(before.length, after.length);
    for (int i = 0; i < after.length; i++) {
      if (after[i][1] > 0)
        assertEquals(100.0, after[i][0], 1e-9);
      // About half of each ring's pixels are left.
      assertEquals(before[i][1] / 2, after[i][1], before[i][1] / 5 + 1);
    }
    double[] stats = statistics();
    assertEquals(100.0, stats[0], 1e-3);
    assertEquals(100.0, stats[1]);
    assertEquals(N * N / 2, stats[2]);
    // Only pixels of 100 remain, so the dispersion is zero.
    assertEquals(0.0, stats[3]);
  }

  @Test
  @Order(2)
  void showMasksDrawsTheMaskOutlinesOnTheImageAndHideRemovesThem() throws Exception {
    ImagePanel panel = frame.getImagePanel();
    ProgramDriver.menu(frame, "Mask", "Show Masks");
    ProgramDriver.waitFor(() -> yellow(panel) > 100, 5000);
    ProgramDriver.menu(frame, "Mask", "Hide Masks");
    ProgramDriver.waitFor(() -> yellow(panel) == 0, 5000);
  }

  static int yellow(ImagePanel panel) {
    // The panel paints into an off-screen 512 × 512 image; the scan below counts pure yellow
    // pixels in a 32-pixel-wide strip around its middle column.
    BufferedImage b = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
    try {
      ProgramDriver.onEdt(() -> panel.paint(b.getGraphics()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    int n = 0;
    // The x = 64 line runs down the middle of the image.
    for (int y = 0; y < 512; y++)
      for (int x = 240; x < 272; x++)
        if ((b.getRGB(x, y) & 0xffffff) == 0xffff00)
          n++;
    return n;
  }

  @Test
  @Order(3)
  void rowColumnPixelBoxAndCircleMasksEachRemoveTheirPixels() throws Exception {
    JFrame editor = editor();
    // Setting the first default mask to -1 masks no pixel, so the left half counts again.
    type(editor, 0, -1);
    editor = addMask(editor, "Exclude Points In Row");
    typeLast(editor, 5);
    editor = addMask(editor, "Exclude Points In Column");
    typeLast(editor, 7);
    editor = addMask(editor, "Exclude Points In One Pixel");
    typeLast(editor, 100, 101);
    editor = addMask(editor, "Exclude Points Inside Box");
    typeLast(editor, 20, 30, 29, 49);
    editor = addMask(editor, "Exclude Points Inside Circle");
    typeLast(editor, 90, 40, 10);
    editor = addMask(editor, "Exclude Points Outside Circle");
    typeLast(editor, 64, 64, 80);
    JFrame e = editor;
    // Ten layers mean four defaults and six added; the outside-circle radius of 80, typed last,
    // shows that all typing has reached the program.
    ProgramDriver.waitFor(() -> frame.getSqData().layers.length == 10
        && frame.getSqData().layers[9].getValues()[2] == 80, 5000);
    done(e);
    // Circles use strict comparisons: inside radius 10 masks (x-90)² + (y-40)² < 100, and outside
    // radius 80 masks distances above 6400. Box bounds are inclusive.
    int kept = count((x, y) -> y == 5 || x == 7 || x == 100 && y == 101 || x >= 20 && x <= 29 && y >= 30
        && y <= 49 || (x - 90) * (x - 90) + (y - 40) * (y - 40) < 100
        || (x - 64) * (x - 64) + (y - 64) * (y - 64) > 6400 ? 0 : 1);
    assertEquals(kept, statistics()[2]);
    // Remove ticks take the row and the box out again.
    editor = editor();
    Container c = editor.getContentPane();
    AbstractButton[] remove = new AbstractButton[6];
    // The Remove boxes follow the added masks in order, so 0 is the row and 3 the box.
    for (int i = 0; i < 6; i++)
      remove[i] = ProgramDriver.find(c, javax.swing.JCheckBox.class, i);
    ProgramDriver.onEdt(() -> {
      remove[0].setSelected(true);
      remove[3].setSelected(true);
    });
    JComboBox<?> box = ProgramDriver.find(c, JComboBox.class, 0);
    ProgramDriver.click(ProgramDriver.button(c, "Apply"));
    done(reopened(box));
    kept = count((x, y) -> x == 7 || x == 100 && y == 101 || (x - 90) * (x - 90) + (y - 40) * (y - 40) < 100
        || (x - 64) * (x - 64) + (y - 64) * (y - 64) > 6400 ? 0 : 1);
    assertEquals(kept, statistics()[2]);
  }

  /** Answers the file chooser the program shows with this file. */
  static void choose(File file) throws Exception {
    // Unlike FitJobsTest's choose, this one does not wait for the dialog to close; callers wait on
    // the program's response instead.
    JFileChooser[] chooser = new JFileChooser[1];
    ProgramDriver.waitFor(() -> {
      JDialog d = ProgramDriver.modalDialog();
      return d != null && (chooser[0] = ProgramDriver.find(d.getContentPane(), JFileChooser.class, 0)) != null;
    }, 10000);
    ProgramDriver.onEdt(() -> {
      chooser[0].setSelectedFile(file);
      chooser[0].approveSelection();
    });
  }

  @Test
  @Order(4)
  void saveMasksWritesOneLinePerMaskAndImportMasksBringsThemBack() throws Exception {
    double masked = statistics()[2];
    File file = dir.resolve("masks.txt").toFile();
    ProgramDriver.menu(frame, "Mask", "Save Masks");
    choose(file);
    // the masks are written line by line
    ProgramDriver.waitFor(() -> {
      try {
        // Eight lines are four defaults plus the column, pixel and two circle masks left by the
        // previous test.
        return Files.readString(file.toPath()).split("\n").length == 8;
      } catch (java.io.IOException e) {
        return false;
      }
    }, 10000);
    LogArea bar = AppSteps.messageBar();
    ProgramDriver.waitFor(() -> bar.getText().equals("Mask Parameters saved in file " + file.getPath()), 5000);
    String[] lines = Files.readString(file.toPath()).split("\n");
    assertEquals(8, lines.length);
    String[] kinds = {"MINXMASK", "MINYMASK", "MAXXMASK", "MAXYMASK", "COLUMNMASK", "PIXELMASK",
        "INSIDECIRCLEMASK", "OUTSIDECIRCLEMASK"};
    // The defaults read -1, -1, 128, 128; the first holds the -1 typed in the previous test.
    double[][] values = {{-1}, {-1}, {128}, {128}, {7}, {100, 101}, {90, 40, 10}, {64, 64, 80}};
    for (int i = 0; i < 8; i++) {
      // The -1 limit keeps the empty field after the trailing tab, so a line has two more fields
      // than values.
      String[] fields = lines[i].split("\t", -1);
      assertEquals(kinds[i], fields[0]);
      assertEquals(values[i].length + 2, fields.length, lines[i]);
      for (int k = 0; k < values[i].length; k++)
        assertEquals(values[i][k], Double.parseDouble(fields[k + 1]), 1e-9, lines[i]);
    }

    // Removing the four added masks leaves the defaults, which mask nothing.
    JFrame editor = editor();
    Container c = editor.getContentPane();
    ProgramDriver.onEdt(() -> {
      // Remove boxes 0 to 3 are the four added masks.
      for (int i = 0; i < 4; i++)
        ProgramDriver.find(c, javax.swing.JCheckBox.class, i).setSelected(true);
    });
    JComboBox<?> box = ProgramDriver.find(c, JComboBox.class, 0);
    ProgramDriver.click(ProgramDriver.button(c, "Apply"));
    done(reopened(box));
    // With only the defaults every pixel is counted again.
    assertEquals(N * N, statistics()[2]);

    ProgramDriver.menu(frame, "Mask", "Import Masks");
    choose(file);
    // Importing restores all eight layers, so the masked total matches the one measured before
    // saving.
    ProgramDriver.waitFor(() -> frame.getSqData().layers.length == 8, 10000);
    ProgramDriver.waitFor(() -> bar.getText().equals("Mask Parameters imported from " + file.getPath()), 5000);
    assertEquals(masked, statistics()[2]);
  }

  @Test
  @Order(5)
  void aMaskFileWithAnUnknownKindOrTooFewLinesIsNotImported() throws Exception {
    double masked = statistics()[2];
    ImageOverlay[] before = frame.getSqData().layers;
    File unknown = dir.resolve("unknown.txt").toFile();
    // Four valid lines followed by an unknown kind, and a file of a single line.
    Files.writeString(unknown.toPath(), "MINXMASK\t10\t\nMINYMASK\t-1\t\nMAXXMASK\t128\t\nMAXYMASK\t128\t\n"
        + "STARMASK\t5\t\n");
    File shortFile = dir.resolve("short.txt").toFile();
    Files.writeString(shortFile.toPath(), "MINXMASK\t10\t\n");
    for (File bad : new File[] {unknown, shortFile}) {
      ProgramDriver.menu(frame, "Mask", "Import Masks");
      choose(bad);
      // After the chooser closes, the sleep gives the program time to reject the file before the
      // layers are checked.
      ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() == null, 5000);
      Thread.sleep(1000);
      // The same array object shows the program kept its layers rather than replacing them.
      assertTrue(before == frame.getSqData().layers);
      // The message bar says why, in red.
      assertEquals((bad == unknown ? "Could not parse " : "Bad file length: ") + bad.getPath(), AppSteps.message());
      assertTrue(AppSteps.messageIsRed());
      assertEquals(masked, statistics()[2]);
    }
  }

  static String[] kinds() {
    // The kind name of each mask layer, in the program's order.
    ImageOverlay[] layers = frame.getSqData().layers;
    String[] kinds = new String[layers.length];
    for (int i = 0; i < layers.length; i++)
      kinds[i] = layers[i].getKind();
    return kinds;
  }

  @Test
  @Order(6)
  void aMaskFileWithoutTheDefaultLinesIsImportedAfterTheDefaults() throws Exception {
    File file = dir.resolve("added.txt").toFile();
    // No default lines and no outside-circle mask: after import the four defaults come first and
    // the earlier outside circle is gone, so only these five masks remove pixels.
    Files.writeString(file.toPath(), "ROWMASK\t5\t\nCOLUMNMASK\t7\t\nPIXELMASK\t100\t101\t\n"
        + "BOXMASK\t20\t30\t29\t49\t\nINSIDECIRCLEMASK\t90\t40\t10\t\n");
    ProgramDriver.menu(frame, "Mask", "Import Masks");
    choose(file);
    LogArea bar = AppSteps.messageBar();
    ProgramDriver.waitFor(() -> bar.getText().equals("Mask Parameters imported from " + file.getPath()), 10000);
    assertArrayEquals(new String[] {"MINXMASK", "MINYMASK", "MAXXMASK", "MAXYMASK", "ROWMASK", "COLUMNMASK",
        "PIXELMASK", "BOXMASK", "INSIDECIRCLEMASK"}, kinds());
    int kept = count((x, y) -> y == 5 || x == 7 || x == 100 && y == 101 || x >= 20 && x <= 29 && y >= 30
        && y <= 49 || (x - 90) * (x - 90) + (y - 40) * (y - 40) < 100 ? 0 : 1);
    assertEquals(kept, statistics()[2]);
  }
}

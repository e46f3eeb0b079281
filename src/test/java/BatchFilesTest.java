/*
 * Checks the statistics file, Process Multiple Files and the 2D data saves against values computed
 * from the open image's pixels. One program instance, started with a ring image, is shared by
 * seven tests that run in @Order sequence; test 7 fits with the Gaussian that test 2 constructs.
 * The helpers read every pixel into a row-major array and split statistics files into lines. They
 * also recount every bin from the pixels. processMultipleFiles ticks the step boxes in the batch
 * chooser, picks files and returns the summary in the confirmation dialog, which the test then
 * checks and confirms.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * View > Statistics with Save Dataset Statistics, Batch > Process Multiple Files, and the File menu's
 * Save 2D Data as Ascii File / as Tiff File.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BatchFilesTest {
  /**
   * Static, so one folder holds every image and output file of the class.
   */
  @TempDir
  static File dir;
  /**
   * Shared by every test; started in startProgram.
   */
  static dataFrame frame;

  @BeforeAll
  static void startProgram() throws Exception {
    // Starts the program with a ring image open, which the first test's statistics describe.
    frame = BatchTestSupport.start(BatchTestSupport.ring(dir, "start.png", 60));
  }

  /** The pixel values of the open image, row by row. */
  static float[][] pixels() {
    WaxsSession session = frame.getSqData();
    // The image is square, getSize() pixels on a side; the tests below assume 200.
    int n = session.getSize();
    float[][] v = new float[n][n];
    Point p = new Point();
    for (p.y = 0; p.y < n; p.y++)
      for (p.x = 0; p.x < n; p.x++)
        v[p.y][p.x] = session.getPointValue(p);
    return v;
  }

  static String[] statisticsLines(File f) throws Exception {
    // Statistics files end their lines with CRLF.
    return BatchTestSupport.read(f).split("\r\n");
  }

  static void assertBinsCountThePixels(String[] lines, float[][] v, int bins) {
    // Nine header lines come before one line per bin.
    assertEquals(9 + bins, lines.length);
    double total = 0;
    for (int b = 0; b < bins; b++) {
      // Each bin line holds low, high, count, percent, and a fifth number.
      String[] cells = lines[9 + b].split("\t");
      int low = Integer.parseInt(cells[0]);
      int high = Integer.parseInt(cells[1]);
      int count = 0;
      for (float[] row : v)
        for (float value : row)
          if (value >= low && value <= high)
            count++;
      assertEquals(count, Double.parseDouble(cells[2]), lines[9 + b]);
      // The percent is of all n * n pixels, e.g. 4000 of 40000 gives 10.0.
      assertEquals(100.0 * count / (v.length * v.length), Double.parseDouble(cells[3]), 0.001);
      // The fifth column never exceeds the bin's count; summed over all bins it must be positive.
      assertTrue(Double.parseDouble(cells[4]) <= count);
      total += Double.parseDouble(cells[4]);
    }
    assertTrue(total > 0, "pixels in the plot region");
  }

  @Test
  @Order(1)
  void statisticsOfTheImageAndTheirFile() throws Exception {
    // Minimum, maximum and sum of the pixels, which the statistics file must reproduce.
    float[][] v = pixels();
    float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
    double sum = 0;
    for (float[] row : v)
      for (float value : row) {
        min = Math.min(min, value);
        max = Math.max(max, value);
        sum += value;
      }

    // Saved before the Statistics window ever calculated: the save calculates them first.
    File first = new File(dir, "first_stat.txt");
    // The statistics window has never calculated yet, so this save has to compute them itself.
    BatchTestSupport.menu(frame, "File", "Save Dataset Statistics as Ascii File");
    BatchTestSupport.choose(first);
    BatchTestSupport.waitForMessage("Statistics saved in file " + first);
    String[] lines = statisticsLines(first);
    assertTrue(lines[0].endsWith("start.png"), lines[0]);
    assertEquals(sum / (200 * 200), Double.parseDouble(lines[1].split(" = ")[1]), 0.001);
    // The maximum and minimum are written truncated to int.
    assertEquals("File Maximum = " + (int) max, lines[2]);
    assertEquals("File Minimum = " + (int) min, lines[3]);
    // A first save, with no bins chosen, uses 20 bins.
    assertBinsCountThePixels(lines, v, 20);

    // View > Statistics, four bins, Autocalc, then saved again
    BatchTestSupport.menu(frame, "View", "Statistics");
    Container window = BatchTestSupport.windowContent("Statistics");
    JComboBox<?> bins = ProgramDriver.find(window, JComboBox.class, 0);
    // Index 3 selects four bins.
    ProgramDriver.onEdt(() -> bins.setSelectedIndex(3));
    ProgramDriver.click(ProgramDriver.button(window, "Autocalc"));
    StatisticsDialog dialog = frame.getDataBinner();
    String top = "" + (int) max;
    // Autocalc splits min to max into four ranges; bin 0 tops out at min + (max - min) / 4 - 1,
    // e.g. min 0 and max 400 give 99, and the last bin tops out at max.
    String firstTop = "" + (int) (min + (max - min) / 4 - 1);
    ProgramDriver.waitFor(() -> dialog.highFields[3].getText().equals(top) && dialog.highFields[0].getText().equals(firstTop), 20000);
    File second = new File(dir, "second_stat.txt");
    BatchTestSupport.menu(frame, "File", "Save Dataset Statistics as Ascii File");
    BatchTestSupport.choose(second);
    BatchTestSupport.waitForMessage("Statistics saved in file " + second);
    lines = statisticsLines(second);
    // The first bin starts at the truncated minimum.
    assertEquals((int) min + "", lines[9].split("\t")[0]);
    assertBinsCountThePixels(lines, v, 4);
  }

  @Test
  @Order(2)
  void processMultipleFilesRunsEachStepOnEachFile() throws Exception {
    // The fit model: one Gaussian constructed on the current plot, its parameters free to vary.
    BatchTestSupport.selectTab(frame, "Plot");
    BatchTestSupport.messages.clear();
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Make/Update Plot"));
    // A plot is made first, because constructing a model and fitting both need one.
    BatchTestSupport.waitForMessage("Plot Calculation Done");
    // PNG chosen in Save Plot Image: the batch saves every file's images as PNG, movie frames or not.
    File chosen = new File(dir, "chosen_plot.png");
    BatchTestSupport.menu(frame, "File", "Save Plot Image");
    ImageOutputTest.choose(chosen, "PNG");
    ProgramDriver.written(chosen);
    BatchTestSupport.selectTab(frame, "Fit");
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    // The second combo box on the Fit tab is the function selector.
    JComboBox<?> function = ProgramDriver.find((Container) tabs.getComponentAt(tabs.indexOfTab("Fit")), JComboBox.class, 1);
    ProgramDriver.onEdt(() -> function.setSelectedItem("Gaussian"));
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Construct"));
    Container fitWindow = BatchTestSupport.windowContent("Least Squares Fit");
    // Each parameter's vary box is found by its tooltip and clicked, which ticks it because these
    // boxes start unticked.
    for (Component c : ProgramDriver.components(fitWindow))
      if (c instanceof JCheckBox && "Check to allow this parameter to vary during the fit".equals(((JCheckBox) c).getToolTipText()))
        ProgramDriver.onEdt(((JCheckBox) c)::doClick);

    File a = BatchTestSupport.ring(dir, "a.png", 57);
    File b = BatchTestSupport.ring(dir, "b.png", 63);
    // The lookahead ticks every box whose text contains neither "Print" nor "Same", so printing
    // and all-same-file output stay off.
    String summary = processMultipleFiles("(?!.*(Print|Same)).*", a, b);
    JDialog confirm = ProgramDriver.modalDialog();
    assertTrue(summary.contains("Will fit each plot") && summary.contains(a.getPath()) && summary.contains(b.getPath()), summary);
    ProgramDriver.click(ProgramDriver.button(confirm.getContentPane(), "OK"));
    BatchTestSupport.waitForMessage("Done Multiple File Processing");

    String imageSuffix = ".png";
    double[] fitted = new double[2];
    double[] peaks = new double[2];
    for (int i = 0; i < 2; i++) {
      // Each output's name is built from the input's path without ".png" plus a fixed suffix.
      String base = new File(dir, i == 0 ? "a" : "b").getPath();
      double[][] plot = BatchTestSupport.columns(new File(base + "_plot.txt"));
      peaks[i] = plot[BatchTestSupport.peak(plot, 1)][0];
      String parameters = BatchTestSupport.read(new File(base + "_fitp.txt"));
      assertTrue(parameters.startsWith("Data File Name:\t" + base + ".png"), parameters);
      // The fitted position is the number after "Gauss(1): Pos:" and a tab.
      fitted[i] = Double.parseDouble(parameters.split("Gauss\\(1\\): Pos:\t")[1].split("\t")[0]);
      // It must lie within 1.5 plot steps of the Q where the data peaks.
      assertEquals(peaks[i], fitted[i], 1.5 * (plot[1][0] - plot[0][0]), parameters);
      assertNotNull(ImageIO.read(new File(base + "_plot_img" + imageSuffix)));
      assertNotNull(ImageIO.read(new File(base + "_img" + imageSuffix)));
      assertTrue(BatchTestSupport.read(new File(base + "_stat.txt")).startsWith("Statistics for " + base + ".png"));
    }
    // The larger ring peaks at the larger Q.
    assertTrue(peaks[0] < peaks[1] && fitted[0] < fitted[1], peaks[0] + " " + peaks[1] + " " + fitted[0] + " " + fitted[1]);
    // Each processed file added one movie frame.
    assertEquals(2, frame.getMovieController().movie.tempFiles.size());
  }

  @Test
  @Order(3)
  void processKeepsExistingOutputsAndStopsAtAFileItCannotOpen() throws Exception {
    // named in the order they are processed, as the chooser lists them
    File b = BatchTestSupport.ring(dir, "p1.png", 65);
    File broken = new File(dir, "p2.png");
    File c = BatchTestSupport.ring(dir, "p3.png", 50);
    // Not a valid image, so opening it in the batch fails.
    Files.write(broken.toPath(), "not an image".getBytes());
    File kept = new File(dir, "p1_stat.txt");
    // A pre-existing statistics output for p1, which the batch must leave as it is.
    Files.write(kept.toPath(), "keep".getBytes());
    // More Files: the chooser comes back and its files join the list
    String summary = processMultipleFiles(" (Save Statistics|Fit|Save Fit Parms)", b, broken);
    // A fit needs a plot, and a fit-parameter file needs a fit.
    assertTrue(summary.contains("Plot not performed so fit not done.") && summary.contains("Fit not done, so fit parameters not saved."), summary);
    ProgramDriver.click(ProgramDriver.button(ProgramDriver.modalDialog().getContentPane(), "More Files"));
    BatchTestSupport.choose(c);
    // After More Files the confirmation comes back with the new file added to the list.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null
        && "Double-Checking Processing Parameters".equals(ProgramDriver.modalDialog().getTitle()), 20000);
    JDialog confirm = ProgramDriver.modalDialog();
    summary = ProgramDriver.find(confirm.getContentPane(), JEditorPane.class, 0).getText();
    assertTrue(summary.contains(broken.getPath()) && summary.contains(c.getPath()), summary);
    ProgramDriver.click(ProgramDriver.button(confirm.getContentPane(), "OK"));
    BatchTestSupport.waitForMessage("Done Multiple File Processing");

    assertEquals("keep", BatchTestSupport.read(kept));
    assertTrue(BatchTestSupport.logged(kept + " exists, not overwritten"), BatchTestSupport.messages.toString());
    // The unreadable p2 stops the whole sequence, so p3 never gets a statistics file.
    assertTrue(BatchTestSupport.logged("Error opening " + broken + " as data file"));
    assertTrue(BatchTestSupport.logged("Sequence Aborted"));
    assertFalse(new File(dir, "p3_stat.txt").exists());
    // With no plot there is no fit, so no fit-parameter file is written.
    assertFalse(new File(dir, "p1_fitp.txt").exists());
  }

  @Test
  @Order(4)
  void twoDDataSavedAsAsciiHasEveryPixel() throws Exception {
    // A fresh ring image is opened, so the save covers a known grid.
    BatchTestSupport.open(frame, BatchTestSupport.ring(dir, "ascii.png", 45));
    float[][] v = pixels();
    File ascii = new File(dir, "ascii_data.txt");
    BatchTestSupport.menu(frame, "File", "Save 2D Data as Ascii File");
    BatchTestSupport.choose(ascii);
    BatchTestSupport.waitForMessage("Data saved in file " + ascii);
    List<String> lines = Files.readAllLines(ascii.toPath());
    assertEquals(200 * 200, lines.size());
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 200; x++)
        assertEquals(x + "\t" + y + "\t" + (int) v[y][x], lines.get(y * 200 + x));
  }

  @Test
  @Order(5)
  void twoDDataSavedAsTiffReadsBackWithTheSamePixels() throws Exception {
    BatchTestSupport.open(frame, BatchTestSupport.ring(dir, "tiff.png", 70));
    float[][] v = pixels();
    File tiff = new File(dir, "tiff_converted.tif");
    BatchTestSupport.menu(frame, "File", "Save 2D Data as Tiff File");
    BatchTestSupport.choose(tiff);
    BatchTestSupport.waitForMessage("Data saved in " + tiff);
    BatchTestSupport.open(frame, tiff);
    // Reopening the saved file yields the Tiff format, with each pixel equal to the truncated
    // original.
    assertEquals("Tiff", frame.getSqData().getFormatName());
    float[][] back = pixels();
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 200; x++)
        assertEquals((int) v[y][x], back[y][x], "pixel " + x + "," + y);
  }

  @Test
  @Order(6)
  void tiffOfDataAbove32767IsHalvedUntilItFits() throws Exception {
    // Opened with every pixel multiplied by 100, so the ring's top reaches beyond 65535.
    File image = BatchTestSupport.ring(dir, "bright.png", 70);
    // READFILE with a multiplier of 100, so the data exceed the 16-bit range.
    BatchTestSupport.runCommandFile(frame, new File(dir, "bright.txt"),
        ">READFILE 0 \"" + image + "\" \"GrayScale Image\" false 0 100 -1\r\n");
    float[][] v = pixels();
    assertTrue(frame.getSqData().getMaxValue() >= 65536);
    File tiff = new File(dir, "bright.tif");
    BatchTestSupport.menu(frame, "File", "Save 2D Data as Tiff File");
    BatchTestSupport.choose(tiff);
    // Halving repeats until the maximum fits under 32768, e.g. 70000 becomes 35000, then 17500,
    // which is a division by 4.
    BatchTestSupport.waitForMessage("Warning:  data divided by 4 to remain in integer range");
    // Reopened with multiplier 1, so the stored values are read unchanged.
    BatchTestSupport.runCommandFile(frame, new File(dir, "reopen.txt"),
        ">READFILE 0 \"" + tiff + "\" \"Tiff\" false 0 1 -1\r\n");
    float[][] back = pixels();
    for (int y = 0; y < 200; y++)
      for (int x = 0; x < 200; x++)
        assertEquals((int) v[y][x] / 4, back[y][x], "pixel " + x + "," + y);
  }

  @Test
  @Order(7)
  void allSameFileCollectsTheFitParametersOfEveryFile() throws Exception {
    // The Gaussian model constructed in processMultipleFilesRunsEachStepOnEachFile fits each plot.
    File a = BatchTestSupport.ring(dir, "same1.png", 55);
    File b = BatchTestSupport.ring(dir, "same2.png", 65);
    // Ticks Plot, Fit, Save Fit Parms and the "-----All Same File" box.
    String summary = processMultipleFiles(" (Plot|Fit|Save Fit Parms)|-----All Same File", a, b);
    JDialog confirm = ProgramDriver.modalDialog();
    assertTrue(summary.contains("(all results in same initial file.)"), summary);
    ProgramDriver.click(ProgramDriver.button(confirm.getContentPane(), "OK"));
    BatchTestSupport.waitForMessage("Done Multiple File Processing");

    // Both files' parameters are in the first file's FILENAME_fitp.txt, the second gets none of its own.
    String parameters = BatchTestSupport.read(new File(dir, "same1_fitp.txt"));
    assertTrue(parameters.contains("Data File Name:\t" + a) && parameters.contains("Data File Name:\t" + b), parameters);
    // All results go to the first file's output, so the second file gets no fit-parameter file of
    // its own.
    assertFalse(new File(dir, "same2_fitp.txt").exists());
  }
  /**
   * Batch > Process Multiple Files on these files, with the step boxes whose text matches ticked and
   * the others not; returns the summary the confirmation shows.
   */
  static String processMultipleFiles(String boxes, File... files) throws Exception {
    // Cleared, so the caller's message waits see only this run.
    BatchTestSupport.messages.clear();
    BatchTestSupport.menu(frame, "Batch", "Process Multiple Files");
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 20000);
    // The file chooser sits in a modal dialog, with the step boxes in its accessory.
    JFileChooser chooser = ProgramDriver.find(ProgramDriver.modalDialog().getContentPane(), JFileChooser.class, 0);
    for (Component box : ProgramDriver.components(chooser.getAccessory()))
      if (box instanceof JCheckBox)
        ProgramDriver.onEdt(() -> ((JCheckBox) box).setSelected(((JCheckBox) box).getText().matches(boxes)));
    BatchTestSupport.choose(files);
    // Choosing the files leads to the confirmation dialog; the summary is its editor pane's text.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null
        && "Double-Checking Processing Parameters".equals(ProgramDriver.modalDialog().getTitle()), 20000);
    return ProgramDriver.find(ProgramDriver.modalDialog().getContentPane(), JEditorPane.class, 0).getText();
  }
}

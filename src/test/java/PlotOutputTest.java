/*
 * Checks the plot output paths, saving and exporting plot data, saving and copying the plot image,
 * and page setup and printing, on a summed 2-theta plot of the generated ring image. start opens
 * the program once, computes the first ring's 2-theta and makes the plot: 60 points, (3.475 −
 * 0.475)/0.05. The tests work on that plot through the File and Edit menus and read back what was
 * written to disk, to the clipboard or onto a painted page, polling the log, the file or the
 * showing dialogs until each step is done.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File menu: Save Plot Data as Ascii File, Export Plot Data in each format, Save Plot Image, Edit >
 * Copy Plot Image, Page Setup and Print, on a 2-Theta plot of the ring image.
 */
class PlotOutputTest {
  static dataFrame frame;
  static File dir;
  /**
   * 2-theta of the first ring in degrees, from its Q by Bragg's law with the image's wavelength.
   */
  static double ring1;

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("plotout").toFile();
    frame = PlotTestSupport.startWithRings(dir);
    double q = PlotTestSupport.q(frame, PlotTestSupport.RING1);
    ring1 = Math.toDegrees(2 * Math.asin(q * frame.getSqData().getLambda() / (4 * Math.PI)));
    // 60 points, the first at 0.5 degrees, a whole number of centidegrees as GSAS wants; summed,
    // so the counts are whole numbers as DBWS wants
    PlotTestSupport.plot(frame, 2, true, 0.475, 3.475, 0.05, 0, 360);
  }

  /**
   * The whole text of the program's log area, polled for completion messages.
   */
  static String log() {
    return ProgramDriver.find(frame.getImagePanel().getParent(), LogArea.class, 0).getText();
  }

  @Test
  void savePlotDataAsAsciiWithTheChosenDelimiter() throws Exception {
    File out = new File(dir, "saved.txt");
    ProgramDriver.menu(frame, "File", "Save Plot Data as Ascii File");
    JFileChooser chooser = chooser();
    // The Comma button in the chooser sets the delimiter before the file is approved.
    ProgramDriver.onEdt(() -> ProgramDriver.button(chooser, "Comma").doClick());
    PlotTestSupport.chooseFile(out);
    ProgramDriver.waitFor(out::isFile, 10000);
    // The file can exist before writing ends; the log message marks completion.
    ProgramDriver.waitFor(() -> log().startsWith("Data saved in file"), 10000);
    List<String> lines = Files.readAllLines(out.toPath());
    // One line per plotted point.
    assertEquals(60, lines.size());
    PlotPanel2 plot = frame.getPlotImagePanel();
    String[] first = lines.get(0).split(",");
    assertEquals(3, first.length);
    // The first bin spans 0.475 to 0.525, so its x is 0.5.
    assertEquals(0.5, Double.parseDouble(first[0]), 1e-9);
    assertEquals(plot.plotData.points[0].intensity, Double.parseDouble(first[1]), 1e-9);
    int i = PlotTestSupport.peakIndex(plot, 0.5, 1.8);
    String[] peak = lines.get(i).split(",");
    assertEquals(ring1, Double.parseDouble(peak[0]), 0.05);
    // Intensity is compared within a relative tolerance of one part in a thousand.
    assertEquals(plot.plotData.points[i].intensity, Double.parseDouble(peak[1]), 1e-3 * plot.plotData.points[i].intensity);
  }

  @Test
  void exportPlotDataInEachFormatWithTheAnode() throws Exception {
    // Per format: a name for messages, the anode to select, then strings the file must contain;
    // rows follow the order of formatBox and formatExtensions.
    String[][] expected = {
        {"CPI", "Mo", "SIETRONICS XRD SCAN", "Mo", "SCANDATA"},
        {"CSV", "Cu", "2Theta,Counts,Err"},
        {"GSAS", "Cu", "BANK 1 60 60 CONST 50 5 0 0 FXYE"},
        {"PLV", "Au", "Datasqueeze Conversion. PLV file format Ver. 3.0", "Anode= Au", "Start 2-theta scan= 0.5"},
        {"DBWS", "Cu"},
        {"ASCII-PROFILE", "Cu"},
        {"ASCII2COLUMN", "Synch", "#Datasqueeze export of ", ", "}};
    for (int f = 0; f < expected.length; f++) {
      String[] e = expected[f];
      File out = new File(dir, "export" + f + ExportOptions.formatExtensions[f]);
      ProgramDriver.menu(frame, "File", "Export Plot Data ");
      JFileChooser chooser = chooser();
      // A final copy of f for use in the lambda.
      int format = f;
      ProgramDriver.onEdt(() -> {
        ExportOptions.formatBox.setSelectedIndex(format);
        ExportOptions.anodeBox.setSelectedItem(e[1]);
      });
      // the suggested name is the image's name with the format's extension
      try {
        ProgramDriver.waitFor(() -> chooser.getSelectedFile() != null
            && chooser.getSelectedFile().getName().equals("rings" + ExportOptions.formatExtensions[format]), 5000);
      } catch (AssertionError x) {
        // A timeout is rethrown naming the format and the file actually suggested.
        throw new AssertionError(e[0] + " suggested " + chooser.getSelectedFile());
      }
      PlotTestSupport.chooseFile(out);
      ProgramDriver.waitFor(out::isFile, 10000);
      ProgramDriver.waitFor(() -> log().startsWith("Data saved in file"), 10000);
      String text = new String(Files.readAllBytes(out.toPath()));
      for (int k = 2; k < e.length; k++)
        assertTrue(text.contains(e[k]), e[0] + " has " + e[k] + ":\n" + text);
      // At least 3 characters for each of the 60 points.
      assertTrue(text.length() > 60 * 3, e[0]);
    }
  }

  @Test
  void saveAndCopyPlotImage() throws Exception {
    PlotPanel2 plot = frame.getPlotImagePanel();
    File out = new File(dir, "plotimage.png");
    ProgramDriver.menu(frame, "File", "Save Plot Image");
    chooser();
    PlotTestSupport.chooseFile(out);
    // The saved image is read back and must be as wide as the plot panel.
    BufferedImage saved = ProgramDriver.written(out);
    assertNotNull(saved, "readable image");
    assertEquals(plot.getWidth(), saved.getWidth());

    ProgramDriver.menu(frame, "Edit", "Copy Plot Image");
    // The copy is checked by polling the system clipboard for an image flavour.
    ProgramDriver.waitFor(() -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor), 10000);
    java.awt.Image copied = (java.awt.Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
    assertEquals(plot.getWidth(), copied.getWidth(null));
    ProgramDriver.waitFor(() -> log().contains("copied"), 10000);
  }

  @Test
  void pageSetupAndPrintEachOption() throws Exception {
    // no printer here: the job's own dialogs tell so, and the page is drawn by the printable
    ProgramDriver.menu(frame, "File", "Page Setup");
    dismissMessage();
    // Page Setup leaves its result in the static PlotPrinter.pageFormat, used as the page below.
    ProgramDriver.waitFor(() -> PlotPrinter.pageFormat != null, 10000);
    PageFormat page = PlotPrinter.pageFormat;
    String[] options = {"summary", "image only", "plot only"};
    BufferedImage[] pages = new BufferedImage[3];
    for (int o = 0; o < 3; o++) {
      ProgramDriver.menu(frame, "File", "Print");
      // Each option is chosen by index in the first combo, in the order of options.
      JDialog setUp = (JDialog) ProgramDriver.window("Set Up Printing");
      int option = o;
      ProgramDriver.onEdt(() -> ProgramDriver.find(setUp, JComboBox.class, 0).setSelectedIndex(option));
      // The printer is read by reflection from the Done button's first action listener, so print
      // can be called on it directly after the job is aborted.
      PlotPrinter printer = (PlotPrinter) PlotJobsTest.field(
          ProgramDriver.button(setUp, "Done").getActionListeners()[0], "printer");
      ProgramDriver.onEdt(() -> ProgramDriver.button(setUp, "Done").doClick());
      dismissMessage();
      ProgramDriver.waitFor(() -> !setUp.isShowing(), 10000);
      // Printing Aborted in the log marks the end of the job.
      ProgramDriver.waitFor(() -> log().contains("Printing Aborted"), 10000);
      // Each option is drawn onto a white page-sized image; page 1 must report NO_SUCH_PAGE, so
      // each option prints a single page.
      BufferedImage image = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = image.createGraphics();
      g.setColor(java.awt.Color.white);
      g.fillRect(0, 0, image.getWidth(), image.getHeight());
      int[] result = new int[2];
      ProgramDriver.onEdt(() -> {
        result[0] = printer.print(g, page, 0);
        result[1] = printer.print(g, page, 1);
      });
      assertEquals(java.awt.print.Printable.PAGE_EXISTS, result[0], options[o]);
      assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, result[1], options[o]);
      pages[o] = image;
    }
    // the false-colour image (coloured pixels) is on the summary and image pages, not on the plot page
    assertTrue(coloured(pages[0]) > 1000, "summary has the image");
    assertTrue(coloured(pages[1]) > 1000, "image page has the image");
    assertEquals(0, coloured(pages[2]), "plot page has no image");
    // the plot fills the lower part of the summary and plot pages, not of the image page
    int low = pages[0].getHeight() * 3 / 4;
    assertTrue(dark(pages[0], low) > 100, "summary has the plot");
    assertTrue(dark(pages[2], low) > 100, "plot page has the plot");
    assertEquals(0, dark(pages[1], low), "image page has no plot");
  }

  static JFileChooser chooser() throws Exception {
    // Polls every window for a showing dialog holding a file chooser; found[0] is set inside the
    // condition.
    JFileChooser[] found = new JFileChooser[1];
    ProgramDriver.waitFor(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && (found[0] = ProgramDriver.find((JDialog) w, JFileChooser.class, 0)) != null)
          return true;
      return false;
    }, 20000);
    return found[0];
  }

  /** Clicks OK on the message the print job shows when there is no print service. */
  static void dismissMessage() throws Exception {
    JDialog[] message = new JDialog[1];
    try {
      ProgramDriver.waitFor(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && "Message".equals(((JDialog) w).getTitle()))
            message[0] = (JDialog) w;
        return message[0] != null;
      }, 20000);
    } catch (AssertionError e) {
      // On timeout the failure lists the showing windows and the log text.
      StringBuilder b = new StringBuilder();
      for (java.awt.Window w : java.awt.Window.getWindows())
        if (w.isShowing())
          b.append(w.getClass().getName()).append(' ').append(w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "").append("; ");
      throw new AssertionError("no message: " + b + " log=" + log());
    }
    ProgramDriver.onEdt(() -> ProgramDriver.button(message[0], "OK").doClick());
  }

  static int coloured(BufferedImage image) {
    int n = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        int rgb = image.getRGB(x, y);
        int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        // Counts pixels whose channels spread more than 60 apart: (200, 50, 50) spreads 150 and
        // counts, while grey, black and white spread 0 and do not.
        if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60)
          n++;
      }
    return n;
  }

  /** Dark pixels below this row. */
  static int dark(BufferedImage image, int fromRow) {
    int n = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = fromRow; y < image.getHeight(); y++)
        if (((image.getRGB(x, y) >> 16) & 255) + ((image.getRGB(x, y) >> 8) & 255) + (image.getRGB(x, y) & 255) < 384)
          n++;
    return n;
  }
}

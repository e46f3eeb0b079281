import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The image's windows and outputs, run from the menus and tabs on a 256 x 256 TIFF: in the top half
 * (y < 128) stripes 1000 + 500 cos(2 pi 16 x / 256), 16 periods across; the bottom half 100, with
 * one hot pixel of 60000 at (200,200). The view shows the data centre at the panel centre, two
 * screen pixels per data pixel.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageOutputTest {
  @TempDir
  static Path dir;
  static dataFrame frame;
  static ImagePanel panel;
  static JTabbedPane tabs;

  static int value(int x, int y) {
    if (x == 200 && y == 200)
      return 60000;
    // The stripes have a period of 16 pixels: crests of 1500 at x = 0, 16, 32, ... and troughs of
    // 500 at x = 8, 24, .... The hot pixel is checked first, so it overrides the bottom half.
    return y < 128 ? (int) Math.round(1000 + 500 * Math.cos(2 * Math.PI * 16 * x / 256.0)) : 100;
  }

  @BeforeAll
  static void openImage() throws Exception {
    File file = dir.resolve("stripes.tif").toFile();
    BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster r = image.getRaster();
    for (int y = 0; y < 256; y++)
      for (int x = 0; x < 256; x++)
        r.setSample(x, y, 0, value(x, y));
    assertTrue(ImageIO.write(image, "tiff", file));
    frame = ProgramDriver.start(file.getPath());
    ProgramDriver.waitFor(() -> frame.getImagePanel() != null && frame.getImagePanel().isDataReady()
        && "stripes.tif".equals(frame.getTitle()), 30000);
    panel = frame.getImagePanel();
    tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    Thread.sleep(1000);
  }

  static Container tab(String name) throws Exception {
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(name)));
    return (Container) tabs.getSelectedComponent();
  }

  /** The panel as its window paints it. */
  static BufferedImage painted(javax.swing.JComponent c, int w, int h) {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    try {
      // Failures are rethrown unchecked so that this can run inside the waitFor conditions.
      ProgramDriver.onEdt(() -> c.paint(b.getGraphics()));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    return b;
  }

  /** The image drawn into a 256-colour indexed image, as the program's copies and saves are. */
  static BufferedImage indexed(Image image, int w, int h) {
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED);
    b.getGraphics().drawImage(image, 0, 0, null);
    return b;
  }

  static int rgb(BufferedImage b, int x, int y) {
    // Dropping alpha lets values compare with 0xRRGGBB constants.
    return b.getRGB(x, y) & 0xffffff;
  }

  static int brightness(int rgb) {
    // This ranges from 0 for black to 765 for white; above 600 is near white and below 100 near
    // black.
    return (rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255);
  }

  /** Answers the file chooser the program shows: picks the format (if given) and this file. */
  static void choose(File file, String format) throws Exception {
    JFileChooser[] chooser = new JFileChooser[1];
    ProgramDriver.waitFor(() -> {
      JDialog d = ProgramDriver.modalDialog();
      return d != null && (chooser[0] = ProgramDriver.find(d.getContentPane(), JFileChooser.class, 0)) != null;
    }, 10000);
    ProgramDriver.onEdt(() -> {
      if (format != null) {
        JComboBox<?> formats = ProgramDriver.find(chooser[0].getAccessory(), JComboBox.class, 0);
        for (int i = 0; i < formats.getItemCount(); i++)
          if (formats.getItemAt(i).toString().startsWith(format))
            formats.setSelectedIndex(i);
      }
      chooser[0].setSelectedFile(file);
      chooser[0].approveSelection();
    });
  }

  /** The message bar above the image. */
  static String log() {
    try {
      JFrame w = (JFrame) ProgramDriver.window("False Color Image");
      JTextArea area = ProgramDriver.find(w.getContentPane(), LogArea.class, 0);
      return area.getText();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  @Order(1)
  void fourierTransformImageShowsThePowerAtTheStripeFrequency() throws Exception {
    Container manipulate = tab("Manipulate");
    ProgramDriver.click(ProgramDriver.button(manipulate, "Transform"));
    JFrame window = (JFrame) ProgramDriver.window("Fourier Transform Image");
    FourierPanel ft = ProgramDriver.find(window.getContentPane(), FourierPanel.class, 0);
    // 16 periods in 256 pixels: spatial frequency +-16 of 256, shown 2 screen pixels per step
    // from the zero frequency in the middle, i.e. 32 pixels left and right of it, on the middle row.
    ProgramDriver.waitFor(() -> brightness(rgb(painted(ft, 512, 512), 288, 256)) > 600, 20000);
    BufferedImage b = painted(ft, 512, 512);
    assertTrue(brightness(rgb(b, 224, 256)) > 600);
    // None at the same distance up and down, nor beside the peak.
    assertTrue(brightness(rgb(b, 256, 224)) < 100, Integer.toHexString(rgb(b, 256, 224)));
    assertTrue(brightness(rgb(b, 256, 288)) < 100);
    // 64 pixels to the right is frequency 32, twice that of the stripes.
    assertTrue(brightness(rgb(b, 320, 256)) < 100);
  }

  @Test
  @Order(2)
  void copyFourierTransformImagePutsTheSpectrumOnTheClipboard() throws Exception {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    // A string goes on the clipboard first, so the image flavour only turns up once the program
    // has copied.
    ProgramDriver.onEdt(() -> clipboard.setContents(new StringSelection("nothing yet"), null));
    ProgramDriver.menu(frame, "Edit", "Copy Fourier Transform Image");
    ProgramDriver.waitFor(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor), 10000);
    Image copied = (Image) clipboard.getData(DataFlavor.imageFlavor);
    BufferedImage b = indexed(copied, 512, 512);
    assertTrue(brightness(rgb(b, 288, 256)) > 600);
    assertTrue(brightness(rgb(b, 256, 288)) < 100);
  }

  @Test
  @Order(3)
  void saveFalseColorImageWritesTheImageAsShown() throws Exception {
    File file = dir.resolve("saved.png").toFile();
    ProgramDriver.menu(frame, "File", "Save False Color Image");
    choose(file, "PNG");
    BufferedImage saved = ProgramDriver.written(file);
    // "Low" saved image resolution: 512 x 512, the image as the window shows it.
    assertEquals(512, saved.getWidth());
    assertEquals(512, saved.getHeight());
    BufferedImage shown = indexed(painted(panel, 512, 512), 512, 512);
    int differ = 0;
    // Every 4th pixel each way is sampled, 128 x 128 points in all.
    for (int y = 0; y < 512; y += 4)
      for (int x = 0; x < 512; x += 4)
        if (rgb(saved, x, y) != rgb(shown, x, y))
          differ++;
    assertEquals(0, differ);
    // The stripes are there: a crest at data x = 0, 16, ... and a trough between.
    assertTrue(brightness(rgb(saved, 256, 100)) > brightness(rgb(saved, 272, 100)));
  }

  @Test
  @Order(4)
  void savedImageResolutionSetsTheSizeOfTheSavedImage() throws Exception {
    Container image = tab("Image");
    for (String[] choice : new String[][] {{"Medium", "1024"}, {"High", "256"}}) {
      ProgramDriver.click(ProgramDriver.button(image, choice[0]));
      ProgramDriver.waitFor(() -> ProgramDriver.button(image, choice[0]).isSelected(), 5000);
      File file = dir.resolve("saved" + choice[1] + ".png").toFile();
      ProgramDriver.menu(frame, "File", "Save False Color Image");
      choose(file, "PNG");
      BufferedImage saved = ProgramDriver.written(file);
      int edge = Integer.parseInt(choice[1]);
      assertEquals(edge, saved.getWidth());
      assertEquals(edge, saved.getHeight());
      // The same view at the new size: stripes on top, the flat 100 below.
      assertTrue(brightness(rgb(saved, edge / 2, edge / 5)) > brightness(rgb(saved, edge / 2 + edge / 32, edge / 5)));
      // These are data (64,192) and (96,224): both in the flat bottom half, away from the hot
      // pixel.
      assertEquals(rgb(saved, edge / 4, 3 * edge / 4), rgb(saved, 3 * edge / 8, 7 * edge / 8));
    }
    // This goes back to Low, the setting that gave 512 x 512 above.
    ProgramDriver.click(ProgramDriver.button(image, "Low"));
  }

  @Test
  @Order(5)
  void copyFalseColorImagePutsTheImageOnTheClipboard() throws Exception {
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    ProgramDriver.onEdt(() -> clipboard.setContents(new StringSelection("nothing yet"), null));
    ProgramDriver.menu(frame, "Edit", "Copy False Color Image");
    ProgramDriver.waitFor(() -> clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor), 10000);
    Image copied = (Image) clipboard.getData(DataFlavor.imageFlavor);
    BufferedImage b = indexed(copied, 512, 512);
    BufferedImage shown = indexed(painted(panel, 512, 512), 512, 512);
    // Every 8th pixel each way is sampled, 64 x 64 points in all.
    for (int y = 0; y < 512; y += 8)
      for (int x = 0; x < 512; x += 8)
        assertEquals(rgb(shown, x, y), rgb(b, x, y), x + "," + y);
    ProgramDriver.waitFor(() -> log().contains("False color image copied to clipboard."), 5000);
  }

  @Test
  @Order(6)
  void threeDViewDrawsTheWholeSurfaceAndSave3DImageWritesIt() throws Exception {
    Container image = tab("Image");
    // 768, the size the tab starts with: a 929 x 704 picture, the data seen at a slant.
    assertTrue(ProgramDriver.button(image, "768").isSelected());
    ProgramDriver.click(ProgramDriver.button(image, "Make/Refresh Display"));
    JFrame window = (JFrame) ProgramDriver.window("3D Data Image");
    Image3DPanel view = ProgramDriver.find(window.getContentPane(), Image3DPanel.class, 0);
    // More than 2000 pixels below brightness 300 means the surface has been drawn.
    ProgramDriver.waitFor(() -> dark(painted(view, 929, 704)) > 2000, 20000);
    // The coloured stripes of the top half run across the whole width of the data, up to the
    // right-hand edge of the slanted surface.
    BufferedImage shown = painted(view, 929, 704);
    int[] extent = coloured(shown);
    // The colour must start within 30 columns of the left edge and end within 40 columns of the
    // right.
    assertTrue(extent[0] < 30 && extent[1] > 929 - 40, extent[0] + ".." + extent[1]);
    // Columns 850..909 are 60 wide, so this needs more than 180 coloured pixels per column on
    // average.
    assertTrue(colouredIn(shown, 850, 910) > 180 * 60, "" + colouredIn(shown, 850, 910));
    File file = dir.resolve("surface.png").toFile();
    ProgramDriver.menu(frame, "File", "Save 3D Image");
    choose(file, "PNG");
    BufferedImage saved = ProgramDriver.written(file);
    assertEquals(929, saved.getWidth());
    assertEquals(704, saved.getHeight());
    int[] savedExtent = coloured(saved);
    // The saved picture may differ from the painted one by up to 3 columns.
    assertEquals(extent[0], savedExtent[0], 3);
    assertEquals(extent[1], savedExtent[1], 3);
  }

  /** Coloured (not grey) pixels in these columns. */
  static int colouredIn(BufferedImage b, int from, int to) {
    int n = 0;
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = from; x < to; x++) {
        // A pixel counts as grey when all three channels are within 40 of each other.
        int c = rgb(b, x, y), r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
        if (Math.abs(r - g) > 40 || Math.abs(g - bl) > 40)
          n++;
      }
    return n;
  }

  /** Leftmost and rightmost columns holding a coloured (not grey) pixel. */
  static int[] coloured(BufferedImage b) {
    // With no coloured pixel, the result stays {Integer.MAX_VALUE, -1}.
    int min = Integer.MAX_VALUE, max = -1;
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = 0; x < b.getWidth(); x++) {
        int c = rgb(b, x, y), r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
        if (Math.abs(r - g) > 40 || Math.abs(g - bl) > 40) {
          min = Math.min(min, x);
          max = Math.max(max, x);
        }
      }
    return new int[] {min, max};
  }

  @Test
  @Order(7)
  void examineShowsTheMagnifiedViewAroundTheChosenPixel() throws Exception {
    Container examine = tab("Examine");
    ProgramDriver.click(ProgramDriver.button(examine, "Start"));
    FormattedNumberField x = ProgramDriver.find(examine, FormattedNumberField.class, 0),
        y = ProgramDriver.find(examine, FormattedNumberField.class, 1);
    ProgramDriver.waitFor(() -> x.isEditable() && !"-1".equals(x.getText().trim()), 5000);
    // The hot pixel.
    ProgramDriver.onEdt(() -> {
      x.setText("200");
      x.postActionEvent();
      y.setText("200");
      y.postActionEvent();
    });
    DiffractionPanel view = frame.getBlownUpImage();
    JTextArea info = ProgramDriver.find(examine, JTextArea.class, 0);
    // Chi = -45 shows that the view has moved to (200,200).
    ProgramDriver.waitFor(() -> info.getText().contains("Chi = -45"), 5000);
    // One data pixel per 32 screen pixels: the middle cell is the hot pixel, brightest; the cells
    // beside it hold 100, the darkest (below the values written in each cell).
    ProgramDriver.waitFor(() -> brightness(rgb(painted(view, 352, 352), 176, 188)) > 700, 5000);
    BufferedImage b = painted(view, 352, 352);
    assertTrue(brightness(rgb(b, 176 + 32, 188)) < 50);
    assertTrue(brightness(rgb(b, 176, 188 - 32)) < 50);
    // 2Theta and Q of (200,200), 72 pixels right of and below the beam centre.
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("2Theta = (\\S+)\\s+Q = (\\S+)").matcher(info.getText());
    assertTrue(m.find(), info.getText());
    // Q = 4 pi sin(2Theta / 2) / lambda, worked out from the shown 2Theta and the data's
    // wavelength.
    double q = 4 * Math.PI * Math.sin(Math.toRadians(Double.parseDouble(m.group(1)) / 2)) / frame.getSqData().getLambda();
    assertEquals(q, Double.parseDouble(m.group(2)), 1e-4);
    ProgramDriver.click(ProgramDriver.button(examine, "Done"));
    ProgramDriver.waitFor(() -> !x.isEditable(), 5000);
  }

  @Test
  @Order(8)
  void printImageOnlyPutsTheFalseColourImageOnThePage() throws Exception {
    ProgramDriver.menu(frame, "File", "Print");
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null, 10000);
    JDialog setUp = ProgramDriver.modalDialog();
    assertEquals("Set Up Printing", setUp.getTitle());
    JComboBox<?> options = ProgramDriver.find(setUp.getContentPane(), JComboBox.class, 0);
    ProgramDriver.onEdt(() -> options.setSelectedItem("Print Image Only"));
    assertEquals("Print Image Only", options.getSelectedItem());
    // The page the print job would print, drawn by the program's own printable.
    java.lang.reflect.Field field = ProgramDriver.button(setUp.getContentPane(), "Done").getActionListeners()[0]
        .getClass().getDeclaredField("printer");
    field.setAccessible(true);
    PlotPrinter printer = (PlotPrinter) field.get(ProgramDriver.button(setUp.getContentPane(), "Done")
        .getActionListeners()[0]);
    ProgramDriver.click(ProgramDriver.button(setUp.getContentPane(), "Done"));
    // No printer here: the print dialog says so, and the print is called off.
    ProgramDriver.waitFor(() -> ProgramDriver.modalDialog() != null && ProgramDriver.modalDialog() != setUp, 10000);
    JDialog message = ProgramDriver.modalDialog();
    ProgramDriver.click(ProgramDriver.button(message.getContentPane(), "OK"));
    ProgramDriver.waitFor(() -> log().contains("Printing Aborted"), 10000);

    java.awt.print.PageFormat page = PlotPrinter.pageFormat;
    // The sheet has one pixel per page unit.
    BufferedImage sheet = new BufferedImage((int) page.getWidth(), (int) page.getHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = sheet.createGraphics();
    g.setColor(java.awt.Color.white);
    // The paper is white, so any pixel that is not white was drawn by the printable.
    g.fillRect(0, 0, sheet.getWidth(), sheet.getHeight());
    int[] result = new int[1];
    ProgramDriver.onEdt(() -> result[0] = printer.print(g, page, 0));
    assertEquals(java.awt.print.Printable.PAGE_EXISTS, result[0]);
    // A square of false colour: the stripes across its top half, the flat 100 below.
    int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
    for (int y = 0; y < sheet.getHeight(); y++)
      for (int x = 0; x < sheet.getWidth(); x++) {
        int c = rgb(sheet, x, y);
        // False colour means not white, with red and green more than 40 apart; grey and black are
        // left out.
        if (c != 0xffffff && Math.abs((c >> 16 & 255) - (c >> 8 & 255)) > 40) {
          left = Math.min(left, x);
          right = Math.max(right, x);
          top = Math.min(top, y);
          bottom = Math.max(bottom, y);
        }
      }
    int w = right - left + 1;
    assertTrue(w > 200, "image width " + w);
    java.util.Set<Integer> row = new java.util.HashSet<>();
    for (int x = left; x <= right; x++)
      row.add(rgb(sheet, x, top + w / 4));
    assertTrue(row.size() > 5, "" + row.size());
    // Its bottom edge lies a full image width below its top: the flat half is black.
    assertEquals(0x000000, rgb(sheet, left + w / 2, top + 3 * w / 4));
  }

  @Test
  @Order(9)
  void withTheDisplayDisabledNothingIsCopied() throws Exception {
    tab("Image");
    BufferedImage before = painted(panel, 512, 512);
    javax.swing.JCheckBox disable = frame.getAppearancePanel().disableDisplayCheck;
    ProgramDriver.onEdt(() -> disable.setSelected(true));
    ProgramDriver.waitFor(() -> !panel.isPanelVisible(), 5000);
    // The disabled panel paints a different colour at this stripe point.
    assertTrue(rgb(painted(panel, 512, 512), 256, 100) != rgb(before, 256, 100));
    ProgramDriver.menu(frame, "Edit", "Copy False Color Image");
    ProgramDriver.waitFor(() -> log().contains("Image display disabled--nothing to copy"), 5000);
    ProgramDriver.onEdt(() -> disable.setSelected(false));
    ProgramDriver.waitFor(() -> panel.isPanelVisible(), 5000);
    // This waits until the stripe point looks as it did before.
    ProgramDriver.waitFor(() -> rgb(painted(panel, 512, 512), 256, 100) == rgb(before, 256, 100), 10000);
  }

  @Test
  @Order(10)
  void filtersDeZingCondenseRotateAndFlipTheData() throws Exception {
    Container manipulate = tab("Manipulate");
    // De-Zing: the hot pixel at (200,200), on screen at (400,400), is gone.
    ProgramDriver.waitFor(() -> brightness(rgb(painted(panel, 512, 512), 400, 400)) > 700, 5000);
    ProgramDriver.click(ProgramDriver.button(manipulate, "De-Zing"));
    // Screen (420,420) is data (210,210), which is flat 100. The two pixels match once the hot
    // pixel is gone.
    ProgramDriver.waitFor(() -> rgb(painted(panel, 512, 512), 400, 400) == rgb(painted(panel, 512, 512), 420, 420),
        10000);
    double max = maxValue();
    // The stripes' crests are 1500, so any maximum under 2000 means the 60000 is gone.
    assertTrue(max < 2000, "" + max);
    // View > Information gives the new maximum too.
    assertEquals(max, informationMax(), 1);
    // Smooth: the stripes' crests come down.
    ProgramDriver.click(ProgramDriver.button(manipulate, "Smooth"));
    ProgramDriver.waitFor(() -> maxValue() < max, 10000);
    assertEquals(maxValue(), informationMax(), 1);
    // Condensing sums 2 x 2 pixels: the stripes will run from 2000 to 6000. With automatic colour
    // limits off, limits typed on the Image tab stay through the next changes. (With them on, the
    // top of the scale would be the condensed data's mean, 2200, and the stripes nearly one colour.)
    tab("Image");
    javax.swing.JCheckBox noAutoRescale = frame.getAppearancePanel().autoRescaleCheck;
    ProgramDriver.onEdt(() -> noAutoRescale.setSelected(true));
    ProgramDriver.waitFor(() -> log().contains("Disable Automatic Color Scale Calculation"), 5000);
    ColorScaleControls scale = frame.getAppearancePanel().colorScalePanel;
    for (String[] limit : new String[][] {{"0", "6000"}, {"1", "0"}}) {
      // Field 0 is the top of the scale and field 1 the bottom; the wait below confirms 6000 and
      // 0.
      FormattedNumberField f = ProgramDriver.find(scale, FormattedNumberField.class, Integer.parseInt(limit[0]));
      ProgramDriver.onEdt(() -> {
        f.setText(limit[1]);
        f.postActionEvent();
      });
    }
    ProgramDriver.waitFor(() -> panel.getMaxValue() == 6000 && panel.getMinValue() == 0, 5000);
    // Screen row 128 is data row 64, in the stripes. With crests of at most 1500 out of 6000, the
    // row stays dark.
    ProgramDriver.waitFor(() -> brightest(painted(panel, 512, 512), 128) < 300, 5000);
    tab("Manipulate");
    // Condense 2X2: half the size; the view shows stripes on top, flat below, their crests now
    // bright (before, below 1500 of 6000: dark red). The old picture stays on screen until the
    // condensed data are drawn.
    JComboBox<?> n = ProgramDriver.find(manipulate, JComboBox.class, 0);
    assertEquals("2X2", n.getSelectedItem());
    ProgramDriver.click(ProgramDriver.button(manipulate, "Condense"));
    // 256 / 2 = 128 pixels per side.
    ProgramDriver.waitFor(() -> frame.getSqData().getSize() == 128, 10000);
    ProgramDriver.waitFor(() -> stripesAt(0, -1) && brightest(painted(panel, 512, 512), 128) > 600, 10000);
    // Rotate 90 degrees counterclockwise: the stripes go to the left half.
    ProgramDriver.click(ProgramDriver.button(manipulate, "Rotate"));
    ProgramDriver.waitFor(() -> stripesAt(-1, 0), 10000);
    // Flip horizontal: to the right half.
    ProgramDriver.click(ProgramDriver.button(manipulate, "Flip Horizontal"));
    ProgramDriver.waitFor(() -> stripesAt(1, 0), 10000);
    // Flip vertical leaves them there.
    ProgramDriver.click(ProgramDriver.button(manipulate, "Flip Vertical"));
    // Nothing changes on screen to wait for, so this is a fixed pause.
    Thread.sleep(1500);
    assertTrue(stripesAt(1, 0));
    // With automatic limits off, the typed top limit survives condense, rotate and both flips.
    assertEquals(6000, panel.getMaxValue());
  }

  /** Largest data value, read from View > Statistics. */
  static double maxValue() {
    try {
      ProgramDriver.menu(frame, "View", "Statistics");
      JFrame w = (JFrame) ProgramDriver.window("Statistics");
      StatisticsDialog d = (StatisticsDialog) w;
      ProgramDriver.onEdt(() -> { });
      ProgramDriver.waitFor(() -> !d.needsRecalc, 20000);
      Thread.sleep(300);
      // Field 121, next to the minimum at 120, holds the maximum.
      double max = Double.parseDouble(ProgramDriver.find(w.getContentPane(), FormattedNumberField.class, 121).getText());
      ProgramDriver.click(ProgramDriver.button(w.getContentPane(), "Close"));
      ProgramDriver.waitFor(() -> !w.isShowing(), 5000);
      return max;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The maximum that View > Information (Current File) gives. */
  static double informationMax() throws Exception {
    ProgramDriver.menu(frame, "View", "Information (Current File)");
    JFrame w = (JFrame) ProgramDriver.window("Data File Information");
    String text = ProgramDriver.find(w.getContentPane(), JTextArea.class, 0).getText();
    ProgramDriver.onEdt(w::dispose);
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("Maximum value = (\\S+),").matcher(text);
    assertTrue(m.find(), text);
    return Double.parseDouble(m.group(1));
  }

  /**
   * True when the half of the view in this direction (dx, dy: -1, 0 or 1 from the middle) shows
   * stripes (many colours along a line across them) and the opposite half one colour.
   */
  static boolean stripesAt(int dx, int dy) {
    BufferedImage b = painted(panel, 512, 512);
    java.util.Set<Integer> there = new java.util.HashSet<>(), opposite = new java.util.HashSet<>();
    // This samples every 2nd pixel from 40 to 470, 216 per line, staying 40 pixels clear of each
    // edge; both lines run 128 pixels from the middle.
    for (int t = 40; t < 472; t += 2) {
      there.add(dx != 0 ? rgb(b, 256 + dx * 128, t) : rgb(b, t, 256 + dy * 128));
      opposite.add(dx != 0 ? rgb(b, 256 - dx * 128, t) : rgb(b, t, 256 - dy * 128));
    }
    // The opposite side must show exactly one colour, which means flat data.
    return there.size() > 5 && opposite.size() == 1;
  }

  /** The brightness of the brightest pixel along this row of the view. */
  static int brightest(BufferedImage b, int y) {
    int max = 0;
    for (int x = 40; x < 472; x++)
      max = Math.max(max, brightness(rgb(b, x, y)));
    return max;
  }

  static int dark(BufferedImage b) {
    int n = 0;
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = 0; x < b.getWidth(); x++)
        if (brightness(rgb(b, x, y)) < 300)
          n++;
    return n;
  }
}

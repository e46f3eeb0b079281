import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * What the plot tests share: the ring image they open, and the steps a user takes on the Plot tab
 * (choose a plot type, type the range, Done, Make/Update Plot) and in a file chooser.
 */
final class PlotTestSupport {
  /** Image size and centre, ring radii (pixels) and the spot's position, right of the centre. */
  static final int SIZE = 256, CENTRE = 128, RING1 = 40, RING2 = 80, SPOT = 100;

  private PlotTestSupport() {
  }

  /**
   * A 256x256 16-bit TIFF: background 100, a ring of height 1000 at r=40, one of height 500 at
   * r=80 (both Gaussian, sigma 2 px), and a spot of height 2000 (sigma 3 px) at r=100 right of the
   * centre, on the centre row.
   */
  static File ringImage(File dir) throws Exception {
    BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_USHORT_GRAY);
    WritableRaster raster = image.getRaster();
    for (int y = 0; y < SIZE; y++)
      for (int x = 0; x < SIZE; x++) {
        // The distance from the centre pixel (128, 128). The rings depend on it alone.
        double r = Math.hypot(x - CENTRE, y - CENTRE);
        double spot = Math.pow(x - CENTRE - SPOT, 2) + Math.pow(y - CENTRE, 2);
        // Each exp term peaks at its height. The rings fall off with sigma sqrt(8 / 2) = 2 px and
        // the spot with sqrt(18 / 2) = 3 px, so 2 px off ring 1 adds 1000 * e^-0.5, about 607. The
        // largest value, about 2100 at the spot, fits in 16 bits, and the cast truncates.
        raster.setSample(x, y, 0, (int) (100 + 1000 * Math.exp(-Math.pow(r - RING1, 2) / 8)
            + 500 * Math.exp(-Math.pow(r - RING2, 2) / 8) + 2000 * Math.exp(-spot / 18)));
      }
    File file = new File(dir, "rings.tif");
    ImageIO.write(image, "tiff", file);
    return file;
  }

  /** Starts the program on the ring image and shows the Plot tab once the image is open. */
  static dataFrame startWithRings(File dir) throws Exception {
    dataFrame frame = ProgramDriver.start(ringImage(dir).getPath());
    // The program opens the file on its own threads, so the tab is switched only once loading has
    // finished.
    ProgramDriver.waitFor(() -> frame.getSqData().fileLoaded, 30000);
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab("Plot")));
    ProgramDriver.waitFor(() -> frame.getPlotPanel().plotTypeCombo.isEnabled(), 20000);
    return frame;
  }

  /** Q of the point this many pixels right of the centre, as the open image's calibration gives it. */
  static double q(dataFrame frame, double pixels) {
    // The point lies on the centre row, so pixels is its distance from the centre.
    return frame.getSqData().pointToQ(new java.awt.geom.Point2D.Double(CENTRE + pixels, CENTRE));
  }

  /** The editable range fields the Plot tab shows for the current plot type, in screen order. */
  static List<JTextField> rangeFields(PlotPanel panel) {
    List<JTextField> fields = new ArrayList<>();
    // Only showing, editable number fields count. The fields of other plot types are present but
    // are left out.
    for (Component c : ProgramDriver.components(panel))
      if (c instanceof FormattedNumberField && c.isShowing() && ((JTextField) c).isEditable())
        fields.add((JTextField) c);
    return fields;
  }

  /** Types a value into a field and presses Enter, as a user does. */
  static void type(JTextField field, String value) throws Exception {
    ProgramDriver.onEdt(() -> {
      field.setText(value);
      // setText alone commits nothing. The action event is what the field's Enter handling reacts
      // to.
      field.postActionEvent();
    });
  }

  /**
   * Chooses a plot type on the Plot tab (which starts range selection), types the range, clicks
   * Done and Make/Update Plot, and waits for the plot. values go min, max, step of the plotted
   * variable, then min, max (and step where shown) of the other; a max is typed before its min
   * when the new min lies above the old max, as a user must do.
   */
  static PlotPanel2 plot(dataFrame frame, int type, boolean sum, double... values) throws Exception {
    PlotPanel panel = frame.getPlotPanel();
    // Choosing the type that is already selected changes no selection, so Start is clicked instead
    // to begin range selection again.
    ProgramDriver.onEdt(() -> {
      (sum ? panel.sumRadio : find(panel, "Average")).setSelected(true);
      if (panel.plotTypeCombo.getSelectedIndex() != type)
        panel.plotTypeCombo.setSelectedIndex(type);
      else
        ProgramDriver.button(panel, "Start").doClick();
    });
    ProgramDriver.waitFor(() -> rangeFields(panel).size() >= values.length, 10000);
    List<JTextField> fields = rangeFields(panel);
    // Pairs start at 0 (the plotted variable) and 3 (the other). Example: if the old range is 0 to
    // 1 and the new one is 2 to 3, the max 3 is typed first, so min never rises above max.
    for (int pair : new int[] {0, 3}) {
      // With three values there is only the first pair and its step.
      if (pair + 1 >= values.length)
        break;
      // This is read before typing, while the field still shows the previous max.
      double oldMax = Double.parseDouble(fields.get(pair + 1).getText());
      boolean maxFirst = values[pair] > oldMax;
      type(fields.get(pair + (maxFirst ? 1 : 0)), String.valueOf(values[pair + (maxFirst ? 1 : 0)]));
      type(fields.get(pair + (maxFirst ? 0 : 1)), String.valueOf(values[pair + (maxFirst ? 0 : 1)]));
    }
    // The steps are fields 2 and 5, and field 5 is typed only when six values are given.
    type(fields.get(2), String.valueOf(values[2]));
    if (values.length > 5)
      type(fields.get(5), String.valueOf(values[5]));
    ProgramDriver.onEdt(() -> ProgramDriver.button(panel, "Done").doClick());
    return makePlot(frame);
  }

  /** Clicks Make/Update Plot and waits until the plot has been calculated and drawn. */
  static PlotPanel2 makePlot(dataFrame frame) throws Exception {
    // The log is cleared first, so the message waited for comes from this click and not from an
    // earlier plot.
    LogArea log = ProgramDriver.find(frame.getImagePanel().getParent(), LogArea.class, 0);
    ProgramDriver.onEdt(() -> log.setText(""));
    ProgramDriver.onEdt(() -> ProgramDriver.button(frame.getPlotPanel(), "Make/Update Plot").doClick());
    ProgramDriver.waitFor(() -> log.getText().contains("Plot Calculation Done"), 20000);
    // This runs after the events already queued, such as the redraw that follows the calculation.
    ProgramDriver.onEdt(() -> { });
    return frame.getPlotImagePanel();
  }

  static javax.swing.AbstractButton find(java.awt.Container c, String text) {
    return ProgramDriver.button(c, text);
  }

  /** The x of the highest plotted point whose x lies in [from, to]. */
  static double peakAt(PlotPanel2 plot, double from, double to) {
    return plot.plotData.points[peakIndex(plot, from, to)].x;
  }

  /** The intensity of the highest plotted point whose x lies in [from, to]. */
  static double peakHeight(PlotPanel2 plot, double from, double to) {
    return plot.plotData.points[peakIndex(plot, from, to)].intensity;
  }

  /**
   * Ties keep the first point, and only the first pointCount points are looked at. The result is
   * -1 when none lies in range, which peakAt and peakHeight turn into an
   * ArrayIndexOutOfBoundsException.
   */
  static int peakIndex(PlotPanel2 plot, double from, double to) {
    int best = -1;
    FitPoint[] points = plot.plotData.points;
    for (int i = 0; i < plot.pointCount; i++)
      if (points[i].x >= from && points[i].x <= to && (best < 0 || points[i].intensity > points[best].intensity))
        best = i;
    return best;
  }

  /** What the Linear Plot window shows, painted into an image. */
  static BufferedImage screen(PlotPanel2 plot) throws Exception {
    // A panel not yet laid out has size 0, which BufferedImage rejects.
    BufferedImage image = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
    ProgramDriver.onEdt(() -> plot.paint(image.createGraphics()));
    return image;
  }

  /** Waits for the modal file chooser and approves this file in it, as a user does. */
  static void chooseFile(File file) throws Exception {
    JFileChooser[] chooser = new JFileChooser[1];
    ProgramDriver.waitFor(() -> {
      // The first showing dialog that holds a chooser is taken.
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          JFileChooser c = ProgramDriver.find((JDialog) w, JFileChooser.class, 0);
          if (c != null) {
            chooser[0] = c;
            return true;
          }
        }
      return false;
    }, 20000);
    // This is not waited for, because after approval the program may go on working on the event
    // thread or open another modal dialog.
    SwingUtilities.invokeLater(() -> {
      chooser[0].setSelectedFile(file);
      chooser[0].approveSelection();
    });
  }
}

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.DoubleBinaryOperator;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Drives the calibration windows as a user does (buttons, typed fields, drags on the image, the
 * file chooser) and writes the test images: SMV (ADSC) files of 16-bit pixels that the program
 * reads.
 */
final class CalibDriver {
  /**
   * Every wizard window title begins with this, two spaces included.
   */
  static final String PREFIX = "Calibration:  ";

  private CalibDriver() {
  }

  /**
   * Starts the program as ProgramDriver.start does, but answers the Startup Wizard steps named in
   * answers (dialog title -> text typed into the step's number field) before pressing Continue.
   */
  static dataFrame start(java.util.Map<String, String> answers, String... args) throws Exception {
    // Each wizard dialog whose title is in answers gets its first number field filled; the others
    // are left as they are.
    ProgramDriver.answering = dialog -> {
      String answer = answers.get(dialog.getTitle());
      if (answer != null)
        try {
          type(find(dialog, FormattedNumberField.class, 0), answer);
        } catch (Exception e) {
          // Wrapped because the hook cannot throw checked exceptions.
          throw new AssertionError(e);
        }
    };
    return ProgramDriver.start(args);
  }

  /** A 512 x 512 SMV image with no geometry in its header; intensity(column, row) per pixel. */
  static File writeImage(File file, DoubleBinaryOperator intensity) throws IOException {
    int n = 512;
    StringBuilder header = new StringBuilder("{\nHEADER_BYTES=512;\nDIM=2;\nBYTE_ORDER=little_endian;\n"
        + "TYPE=unsigned_short;\nSIZE1=" + n + ";\nSIZE2=" + n + ";\n}\n");
    // Pads the header to the 512 bytes it declares, so pixel data starts at byte 512.
    while (header.length() < 512)
      header.append(' ');
    // 512 + 2 * 512 * 512 = 524800 bytes.
    ByteBuffer b = ByteBuffer.allocate(512 + 2 * n * n).order(ByteOrder.LITTLE_ENDIAN);
    b.put(header.toString().getBytes("US-ASCII"));
    for (int row = 0; row < n; row++)
      for (int col = 0; col < n; col++)
        b.putShort((short) Math.round(intensity.applyAsDouble(col, row)));
    Files.write(file.toPath(), b.array());
    return file;
  }

  /** Radius in pixels of the ring of d-spacing d on a detector normal to the beam. */
  static double ringRadius(double d, double lambda, double distance, double pixel) {
    // 2θ = 2 asin(λ / 2d); distance and pixel * 1e-4 must share a unit. E.g. λ 1, d 2, distance
    // 10, pixel 100: 10 * tan(28.96°) / 0.01 ≈ 553.5. λ over 2d gives NaN.
    return distance * Math.tan(2 * Math.asin(lambda / (2 * d))) / (pixel * 1e-4);
  }

  static File writeText(File file, String text) throws IOException {
    Files.write(file.toPath(), text.getBytes("US-ASCII"));
    return file;
  }

  /** The wizard step with this title, once it is built (its Cancel button reads Restore). */
  static Window wizard(String title) throws Exception {
    Window w = ProgramDriver.window(PREFIX + title);
    // The Restore button marks the step as built.
    ProgramDriver.waitFor(() -> ProgramDriver.button(w, "Restore") != null, 20000);
    return w;
  }

  static void press(Container c, String text) {
    AbstractButton b = ProgramDriver.button(c, text);
    if (b == null)
      throw new AssertionError("no button " + text);
    ProgramDriver.click(b);
  }

  /**
   * Presses a wizard button and waits for the step's window to go and for the poll pass that
   * closed it to end: the step acts on the button after it hides its window (e.g. onNext, or
   * Restore putting the parameters back as it closes the steps above).
   */
  static void leave(Window w, String text) throws Exception {
    press(w, text);
    ProgramDriver.waitFor(() -> !w.isShowing(), 20000);
    settle();
  }

  static void select(Container c, String text) throws Exception {
    AbstractButton b = ProgramDriver.button(c, text);
    if (b == null)
      throw new AssertionError("no button " + text);
    // setSelected does not fire an action event, as a click would.
    ProgramDriver.onEdt(() -> b.setSelected(true));
  }

  /** Waits until the program lets the user edit the field. */
  static void editable(JTextField field) throws Exception {
    ProgramDriver.waitFor(field::isEditable, 10000);
  }

  /**
   * Waits until the Set Center step's tool is on. It turns on at the step's first poll, which makes
   * the fields editable before it fills them with the centre: a value typed in between is written
   * over or, while they are filled, dropped.
   */
  static void centring(Window step, WaxsSession session) throws Exception {
    // Read by reflection from the step's own field.
    CenterTool tool = (CenterTool) handle(find(step, SetCenterWizard.class, 0), "beamCenterTool");
    ProgramDriver.waitFor(() -> {
      Point2D c = session.settings.getDetectorCenter();
      // getDoubleOr(-1) makes an empty or partly filled field fail the check.
      return tool.resetConstraints() && tool.xCenterField.isEditable()
          && Math.abs(tool.xCenterField.getDoubleOr(-1) - c.getX()) < 0.01
          && Math.abs(tool.yCenterField.getDoubleOr(-1) - c.getY()) < 0.01;
    }, 10000);
  }

  /** Types the text into the field and presses Enter. */
  static void type(JTextField field, String text) throws Exception {
    ProgramDriver.onEdt(() -> {
      field.setText(text);
      // postActionEvent acts as Enter on the field.
      field.postActionEvent();
    });
    // Gives the program time to take the value.
    Thread.sleep(200);
  }

  static <T extends Component> T find(Container c, Class<T> type, int index) {
    T t = ProgramDriver.find(c, type, index);
    if (t == null)
      throw new AssertionError("no " + type.getSimpleName() + " #" + index);
    return t;
  }

  /** The field whose tool tip starts with this text. */
  static <T extends JTextField> T field(Container c, Class<T> type, String tip) {
    // The first field of the type whose tool tip starts so; fields without a tool tip are skipped.
    for (Component x : ProgramDriver.components(c))
      if (type.isInstance(x) && ((JTextField) x).getToolTipText() != null
          && ((JTextField) x).getToolTipText().startsWith(tip))
        return type.cast(x);
    throw new AssertionError("no field " + tip);
  }

  /** Answers the file chooser the program opens with this file. */
  static void choose(File file) throws Exception {
    JDialog[] d = new JDialog[1];
    ProgramDriver.waitFor(() -> (d[0] = ProgramDriver.modalDialog()) != null
        && ProgramDriver.find(d[0], JFileChooser.class, 0) != null, 20000);
    JFileChooser chooser = ProgramDriver.find(d[0], JFileChooser.class, 0);
    LogArea log = messageBar();
    ProgramDriver.onEdt(() -> {
      // Cleared before approving, so the old message cannot pass for the answer to this file.
      log.setText("");
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    // Returns only once the chooser has closed.
    ProgramDriver.waitFor(() -> !d[0].isShowing(), 20000);
  }

  static void tab(dataFrame frame, String name) throws Exception {
    JTabbedPane tabs = ProgramDriver.find(frame.getContentPane(), JTabbedPane.class, 0);
    ProgramDriver.onEdt(() -> tabs.setSelectedIndex(tabs.indexOfTab(name)));
    Thread.sleep(200);
  }

  /** Opens the file through the File tab: its name in the first row, then Open Files. */
  static void open(dataFrame frame, File file) throws Exception {
    tab(frame, "File");
    JTextField name = field(frame.getContentPane(), FontSwitchTextField.class, "Enter name of file here");
    ProgramDriver.onEdt(() -> name.setText(file.getPath()));
    press(frame.getContentPane(), "Open Files");
    // Waits for the title to show the file and for the load to have ended.
    ProgramDriver.waitFor(() -> file.getName().equals(frame.getTitle()) && frame.getSqData().fileLoaded, 20000);
    Thread.sleep(500);
  }

  /** The latest line of the message bar over the image, and whether it is shown as an error. */
  /** The message the program writes after the file chosen last, once it has come. */
  static String message() throws Exception {
    LogArea log = messageBar();
    // A chosen file's path is shown first, as "Selecting ...", while the file is read or written.
    ProgramDriver.waitFor(() -> !log.getText().isEmpty() && !log.getText().startsWith("Selecting "), 10000);
    return messageNow();
  }

  static String messageNow() {
    LogArea log = messageBar();
    String[] text = new String[1];
    try {
      // Read on the event thread, where the program writes it.
      ProgramDriver.onEdt(() -> text[0] = log.getText());
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // A red background marks an error.
    return (log.getBackground().equals(java.awt.Color.red) ? "ERROR " : "") + text[0];
  }

  /** Empties the message bar, so that the next message can be waited for. */
  static void clearMessage() throws Exception {
    LogArea log = messageBar();
    ProgramDriver.onEdt(() -> log.setText(""));
  }

  /**
   * The first LogArea in a showing frame.
   */
  private static LogArea messageBar() {
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof Frame)
        for (Component c : ProgramDriver.components(w))
          if (c instanceof LogArea)
            return (LogArea) c;
    throw new AssertionError("no message bar");
  }

  private static void mouse(Component c, int id, Point2D p) throws Exception {
    // Button 1 held, with the mouse button set, as a real press or drag reports it.
    ProgramDriver.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
        InputEvent.BUTTON1_DOWN_MASK, (int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false,
        MouseEvent.BUTTON1)));
  }

  /** Drags on the image from one view point to another, as the mouse does. */
  static void drag(dataFrame frame, Point2D from, Point2D to) throws Exception {
    ImagePanel panel = frame.getImagePanel();
    Point2D start = new Point2D.Double(from.getX(), from.getY());
    mouse(panel, MouseEvent.MOUSE_PRESSED, start);
    // Four equal steps, e.g. from (0, 0) to (40, 20): (10, 5), (20, 10), (30, 15), (40, 20).
    for (int i = 1; i <= 4; i++)
      mouse(panel, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(start.getX() + (to.getX() - start.getX()) * i / 4,
          start.getY() + (to.getY() - start.getY()) * i / 4));
    mouse(panel, MouseEvent.MOUSE_RELEASED, to);
    Thread.sleep(400);
  }

  /**
   * Drags on the image as the mouse does, for a step that takes each move in at its next poll: the
   * move raises the step's flag (e.g. shapeChanged), and the poll takes the handle's new place and
   * lowers it. Each move waits for that and for the image drawn after it, as a user's eye follows
   * the handle: drawing the shape rebuilds its handles from what the poll last took, so a move
   * that the poll has not taken yet is put back, and a drop made then is lost.
   */
  static void drag(dataFrame frame, Point2D from, Point2D to, Object step, String moved) throws Exception {
    ImagePanel panel = frame.getImagePanel();
    Point2D start = new Point2D.Double(from.getX(), from.getY());
    mouse(panel, MouseEvent.MOUSE_PRESSED, start);
    for (int i = 1; i <= 4; i++) {
      mouse(panel, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(start.getX() + (to.getX() - start.getX()) * i / 4,
          start.getY() + (to.getY() - start.getY()) * i / 4));
      // Each step waits for the poll to take the move before the next one is made.
      ProgramDriver.waitFor(() -> !flag(step, moved), 20000);
      settle();
    }
    mouse(panel, MouseEvent.MOUSE_RELEASED, to);
  }

  /**
   * Waits until the poll loop has ended its pass (its thread sleeps between passes) and the event
   * thread has drawn what the pass asked for (a repaint asked from another thread takes two turns).
   */
  static void settle() throws Exception {
    Thread poll = null;
    // The poll loop runs on the thread named "program".
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("program"))
        poll = t;
    Thread loop = poll;
    // TIMED_WAITING means the thread sleeps between passes.
    ProgramDriver.waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING, 20000);
    ProgramDriver.onEdt(() -> {
    });
    ProgramDriver.onEdt(() -> {
    });
  }

  /** Waits until the step listens to the mouse on the image (some start at their first poll). */
  static void listening(dataFrame frame, Object step) throws Exception {
    // The step itself is the listener added to the image panel.
    ProgramDriver.waitFor(() -> java.util.Arrays.asList(frame.getImagePanel().getMouseMotionListeners()).contains(step), 20000);
  }

  /** A drawn handle of a wizard step (where the user sees it on the image). */
  static Object handle(Object step, String name) throws Exception {
    // getDeclaredField finds only fields declared in the step's own class.
    java.lang.reflect.Field f = step.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(step);
  }

  /** A flag of a step as it is now (e.g. one the poll lowers). */
  static boolean flag(Object step, String name) {
    try {
      // The named field must hold a boolean.
      return (Boolean) handle(step, name);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The view point of a data point at radius r (pixels) from (xc, yc) in the direction angle (radians). */
  static Point2D view(dataFrame frame, double xc, double yc, double r, double angle) {
    return frame.getConversionCalculator().toView(new Point2D.Double(xc + r * Math.cos(angle), yc + r * Math.sin(angle)));
  }

  /**
   * Brackets a ring on the Bracket Bragg Ring step: drags the inner circle's handle to radius r0
   * and the outer one's to r1 around (xc, yc), along the direction the handles are drawn in.
   */
  static void bracket(dataFrame frame, Window step, double xc, double yc, double r0, double r1) throws Exception {
    // The same radii in every direction.
    bracket(frame, step, xc, yc, angle -> new double[] {r0, r1});
  }

  /** As above, with the radii {inner, outer} for the direction (radians) of the handles. */
  static void bracket(dataFrame frame, Window step, double xc, double yc,
      java.util.function.DoubleFunction<double[]> radii) throws Exception {
    IdentifyRingWizard ring = find(step, IdentifyRingWizard.class, 0);
    listening(frame, ring);
    Point2D[] m = drawn((MarkerSet) handle(ring, "annulusShape"));
    // The inner handle's data point sets the direction that both drags keep.
    Point2D at = frame.getConversionCalculator().toData(m[1]);
    double angle = Math.atan2(at.getY() - yc, at.getX() - xc);
    double[] r = radii.apply(angle);
    drag(frame, m[1], view(frame, xc, yc, r[0], angle), ring, "shapeChanged");
    // Read again: drawing after the first drag rebuilds the handles.
    m = ((MarkerSet) handle(ring, "annulusShape")).getMarkers();
    drag(frame, m[3], view(frame, xc, yc, r[1], angle), ring, "shapeChanged");
  }

  /** The handles of a shape, once the image panel has drawn it. */
  static Point2D[] drawn(MarkerSet shape) throws Exception {
    Point2D origin = new Point2D.Double();
    ProgramDriver.waitFor(() -> {
      for (Point2D p : shape.getMarkers())
        if (p.equals(origin))
          return false;
      return true;
    }, 20000);
    Thread.sleep(300);
    return shape.getMarkers();
  }

  /** Presses Refine on the Optimize Parameters step and waits for the fit to end. */
  static String refine(Window step) throws Exception {
    javax.swing.JTextArea report = find(step, javax.swing.JTextArea.class, 0);
    press(step, "Refine");
    // Up to three minutes; the report must ask for Next and the Next button must be enabled.
    ProgramDriver.waitFor(() -> report.getText().contains("Click Next") && ProgramDriver.button(step, "Next").isEnabled(),
        180000);
    return report.getText();
  }

  /** Titles of the calibration wizard windows on screen. */
  static String wizardsShowing() {
    StringBuilder s = new StringBuilder();
    // Titles joined with ';', for failure messages.
    for (Window w : Window.getWindows())
      if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().startsWith(PREFIX))
        s.append(((Frame) w).getTitle()).append(';');
    return s.toString();
  }
}

/*
 * Drives the running program through its Batch menu to check two things: logging writes the user's
 * actions to a file as command lines, and reading a command file replays them. One program
 * instance is started once and shared by all six tests, which run in their @Order sequence, so
 * each test sees the lambda, open file, fit model and windows the earlier ones left behind. A test
 * either records a log or runs a command file. To record, it enables logging, acts through the
 * GUI, disables logging and reads the text. To replay, it checks the messages, session values and
 * output files that the run produces.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Batch menu: Enable/Disable Logging Commands records what the user does as commands, and Batch (Read
 * from Command File) replays a command file, every command family included.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BatchCommandFileTest {
  /**
   * Static, so JUnit creates one folder for the whole class; every generated image, log and output
   * file of every test lands here.
   */
  @TempDir
  static File dir;
  /**
   * The program's main frame, shared by every test in order; later tests rely on the state earlier
   * ones leave in it.
   */
  static dataFrame frame;

  @BeforeAll
  static void startProgram() throws Exception {
    // Starts the program with a ring image already open, so the first test already has data to
    // plot and log.
    frame = BatchTestSupport.start(BatchTestSupport.ring(dir, "start.png", 60));
  }

  /**
   * Polls the log file's text until it contains the line, for up to 20 seconds.
   */
  static void waitForLine(File log, String line) throws Exception {
    ProgramDriver.waitFor(() -> {
      try {
        // A read that fails while the program is still writing counts as not yet, so polling
        // continues instead of failing the test.
        return BatchTestSupport.read(log).contains(line);
      } catch (Exception e) {
        return false;
      }
    }, 20000);
  }

  @Test
  @Order(1)
  void loggingWritesTheUsersActionsAsCommands() throws Exception {
    File log = new File(dir, "log.txt");
    BatchTestSupport.menu(frame, "Batch", "Enable Logging Commands");
    BatchTestSupport.choose(log);
    // A non-empty log shows that the program has started recording, so the actions below are not
    // lost before logging is active.
    ProgramDriver.waitFor(() -> log.length() > 0, 20000);
    File image = BatchTestSupport.ring(dir, "logged.png", 50);
    BatchTestSupport.open(frame, image);
    BatchTestSupport.selectTab(frame, "Plot");
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Make/Update Plot"));
    // Logging is disabled only after the PLOT line has appeared, so the disable cannot overtake
    // the plot's recording.
    waitForLine(log, ">PLOT ");
    BatchTestSupport.menu(frame, "Batch", "Disable Logging Commands");
    File later = BatchTestSupport.ring(dir, "later.png", 45);
    // Opened after logging stopped, so its name must be absent from the log, as the last assertion
    // checks.
    BatchTestSupport.open(frame, later);

    String text = BatchTestSupport.read(log);
    assertTrue(text.startsWith(">"), text);
    // The log starts with CHIOFFSET 0 and a LAMBDA line, each ending in CRLF, before anything the
    // user did.
    assertTrue(text.matches("(?s)>CHIOFFSET 0\r\n>LAMBDA [0-9.]+\r\n.*"), text);
    // The recorded READFILE has two spaces before the quoted path; an index above 0 also shows it
    // is not the first line.
    int read = text.indexOf(">READFILE 0  \"" + image.getPath() + "\"");
    assertTrue(read > 0, text);
    // A PLOT line holds three booleans, a Q range of numbers, then a CHI part; it must follow the
    // READFILE.
    assertTrue(text.matches("(?s).*\r\n>PLOT (true|false) (true|false) (true|false) Q [-0-9.E]+ .*CHI .*"), text);
    assertTrue(text.indexOf(">PLOT ") > read, text);
    assertFalse(text.contains("later.png"), text);
  }

  @Test
  @Order(2)
  void statisticsBinsTypedByTheUserReplayIntoTheSameBins() throws Exception {
    File log = new File(dir, "bins.txt");
    BatchTestSupport.menu(frame, "Batch", "Enable Logging Commands");
    BatchTestSupport.choose(log);
    ProgramDriver.waitFor(() -> log.length() > 0, 20000);
    BatchTestSupport.menu(frame, "View", "Statistics");
    Container window = BatchTestSupport.windowContent("Statistics");
    // Opening the Statistics window itself logs CALCSTATISTICS false; waiting for that line keeps
    // it apart from the later Recalculate.
    waitForLine(log, ">CALCSTATISTICS false");
    StatisticsDialog dialog = frame.getDataBinner();
    JComboBox<?> bins = ProgramDriver.find(window, JComboBox.class, 0);
    // Combo index 2 selects three bins, each with a typed low and high bound.
    int[][] typed = {{60, 99}, {100, 299}, {300, 660}};
    ProgramDriver.onEdt(() -> {
      bins.setSelectedIndex(2);
      for (int b = 0; b < 3; b++) {
        dialog.lowFields[b].setText("" + typed[b][0]);
        dialog.highFields[b].setText("" + typed[b][1]);
        // postActionEvent fires the field's action listeners as Enter would, so the dialog takes
        // each typed bound.
        dialog.highFields[b].postActionEvent();
      }
    });
    ProgramDriver.click(ProgramDriver.button(window, "Recalculate"));
    waitForLine(log, ">CALCSTATISTICS true");
    BatchTestSupport.menu(frame, "Batch", "Disable Logging Commands");
    // After logging stops, five bins and Autocalc change the dialog, so the replay has to restore
    // the typed state rather than find it untouched.
    ProgramDriver.onEdt(() -> bins.setSelectedIndex(4));
    ProgramDriver.click(ProgramDriver.button(window, "Autocalc"));
    ProgramDriver.waitFor(() -> !dialog.highFields[0].getText().equals("99"), 20000);

    // Cleared, so the waits and assertions below see only messages from the replay.
    BatchTestSupport.messages.clear();
    BatchTestSupport.menu(frame, "Batch", "Batch (Read from Command File)");
    BatchTestSupport.choose(log);
    BatchTestSupport.waitForMessage("Done Batch Processing");
    // The replay brings back three bins (index 2) and each typed low and high.
    assertEquals(2, bins.getSelectedIndex(), BatchTestSupport.messages.toString());
    for (int b = 0; b < 3; b++) {
      assertEquals(typed[b][0] + "", dialog.lowFields[b].getText(), "bin " + b);
      assertEquals(typed[b][1] + "", dialog.highFields[b].getText(), "bin " + b);
    }
    // Hides the Statistics window so it does not stay open over the later tests.
    ProgramDriver.onEdt(() -> ((java.awt.Window) window).setVisible(false));
  }

  @Test
  @Order(3)
  void commandFileOpensPlotsFitsAndSavesThePlotData() throws Exception {
    File image = BatchTestSupport.ring(dir, "batch.png", 60);
    File out = new File(dir, "batch_plot.txt");
    // Reads an image and plots Q 0.122 to 0.244 in 4.060E-3 steps. It then builds one Gaussian
    // whose three parameters are free, starting at 300, 0.19 and 0.01, fits it, and saves the plot
    // with spaces as separators.
    BatchTestSupport.runCommandFile(frame, new File(dir, "fit.txt"),
        ">READFILE 0 \"" + image + "\"\r\n"
            + ">PLOT false false false Q 0.122 0.244 4.060E-3 CHI 10.000 170.000 2.500  0\r\n"
            + ">NMODELS 1\r\n>SETMODEL 1 \"Gaussian\"\r\n>CONSTRUCTMODEL\r\n"
            + ">SETFITPARAMETER 1 1 true 300\r\n>SETFITPARAMETER 1 2 true 0.19\r\n>SETFITPARAMETER 1 3 true 0.01\r\n"
            + ">DOFIT false false\r\n"
            + ">SAVEPLOT \"" + out + "\" SPACE\r\n");

    assertTrue(BatchTestSupport.logged("Saved Plot in  " + out), BatchTestSupport.messages.toString());
    assertTrue(frame.getSqData().getFileName().endsWith("batch.png"));
    // x, intensity, error, fitted model, residual for each plotted point from Q 0.122 to 0.244
    double[][] rows = BatchTestSupport.columns(out);
    // (0.244 - 0.122) / 0.00406 is about 30 plotted points, allowing one either way.
    assertEquals(30, rows.length, 1);
    assertEquals(0.122, rows[0][0], 0.005);
    assertEquals(5, rows[0].length);
    // The fit started at Q 0.19 and has moved onto the ring's peak.
    int dataPeak = BatchTestSupport.peak(rows, 1);
    // The data peak must lie more than three points from either end, so the ring is inside the Q
    // range.
    assertTrue(dataPeak > 3 && dataPeak < rows.length - 3, "ring inside the plot");
    // Column 3, the model, peaks within one point of column 1's peak.
    assertEquals(dataPeak, BatchTestSupport.peak(rows, 3), 1);
    double background = rows[0][1];
    // The first row's intensity stands for the background; the model's height at its peak must be
    // within 25% of the data peak above that background.
    assertEquals(rows[dataPeak][1] - background, rows[BatchTestSupport.peak(rows, 3)][3], 0.25 * (rows[dataPeak][1] - background));
  }

  @Test
  @Order(4)
  void badCommandFilesAreReportedAndStopTheRun() throws Exception {
    // Kept so that, after each bad file, the test can show that the LAMBDA 2.5 lines never ran.
    double lambda = frame.getSqData().getLambda();

    File unknown = new File(dir, "unknown.txt");
    // COMMENT is executed and logged, the unknown BOGUS command marks the file invalid and stops
    // the run, and LAMBDA 2.5 is never reached.
    BatchTestSupport.runCommandFile(frame, unknown, ">COMMENT first\r\n>BOGUS 1 2\r\n>LAMBDA 2.5\r\n");
    assertTrue(BatchTestSupport.logged("COMMENT first"));
    assertTrue(BatchTestSupport.logged(unknown + " does not appear to be valid command file"));
    assertFalse(BatchTestSupport.logged("Lambda Set to 2.5"));
    assertEquals(lambda, frame.getSqData().getLambda());

    // ZOOM 3 is outside -1, 1 and 2, so a usage message is shown and the run stops before LAMBDA.
    BatchTestSupport.runCommandFile(frame, new File(dir, "zoom.txt"), ">ZOOM 3\r\n>LAMBDA 2.5\r\n");
    assertTrue(BatchTestSupport.logged("Usage: ZOOM zoomval, zoom value must be -1, 1, 2"), BatchTestSupport.messages.toString());
    assertEquals(lambda, frame.getSqData().getLambda());

    File empty = new File(dir, "empty.txt");
    // An empty command file is reported the same way as one with an unknown command.
    BatchTestSupport.runCommandFile(frame, empty, "");
    assertTrue(BatchTestSupport.logged(empty + " does not appear to be valid command file"));
  }

  @Test
  @Order(5)
  void everyCommandFamilyRuns() throws Exception {
    File image = BatchTestSupport.ring(dir, "families.png", 60);
    File calib = new File(dir, "calib.txt");
    File csv = new File(dir, "plot.csv");
    File fitEnvironment = new File(dir, "fitenv.txt");
    File data = new File(dir, "data.txt");
    File tiff = new File(dir, "data.tif");
    File falseColor = new File(dir, "image.png");
    File plotImage = new File(dir, "plotimage.png");
    File stats = new File(dir, "stats.txt");
    File movie = new File(dir, "movie.avi");
    // Each command family runs once, and the checks below depend on their order. RETRIEVE restores
    // the lambda of 1.5 that was saved before LAMBDA 1.8. RESTOREFITENVIRONMENT runs the saved
    // file after NMODELS 2. The four masks come before every save, and SETCOLOR and ZOOM come
    // before the image saves. The statistics use two bins, and two movie frames come before
    // SAVEMOVIE.
    BatchTestSupport.runCommandFile(frame, new File(dir, "families.txt"),
        ">COMMENT every family\r\n"
            + ">READFILE 0 \"" + image + "\"\r\n"
            + ">LAMBDA 1.5\r\n>LENGTH 120\r\n>BEAMCEN 100 100\r\n"
            + ">SAVEINSTRUMENTPARAMETERS \"" + calib + "\"\r\n"
            + ">LAMBDA 1.8\r\n>RETRIEVEINSTRUMENTPARAMETERS \"" + calib + "\"\r\n"
            + ">PLOT false false false Q 0.1 0.2 4.0E-3 CHI 10 170 2.5  0\r\n"
            + ">EXPORTPLOT \"" + csv + "\" CSV\r\n"
            + ">NMODELS 1\r\n>SETMODEL 1 \"Gaussian\"\r\n>CONSTRUCTMODEL\r\n"
            + ">SAVEFITENVIRONMENT \"" + fitEnvironment + "\"\r\n"
            + ">NMODELS 2\r\n>RESTOREFITENVIRONMENT \"" + fitEnvironment + "\"\r\n"
            + ">NMASK 4\r\n>MASK MINXMASK 0 -1\r\n>MASK MINYMASK 1 -1\r\n>MASK MAXXMASK 2 150\r\n"
            + ">MASK MAXYMASK 3 200\r\n>APPLYMASK\r\n"
            + ">SAVEDATA \"" + data + "\" TAB\r\n"
            + ">SAVEDATAASTIFF \"" + tiff + "\"\r\n"
            + ">SETCOLOR 2\r\n>LOGSCALE\r\n>ZOOM 2\r\n"
            + ">SAVEIMAGE \"" + falseColor + "\" png 512\r\n"
            + ">SAVEPLOTIMAGE \"" + plotImage + "\" png\r\n"
            + ">NUMSTATBINS 2\r\n>CALCSTATISTICS false\r\n>SAVESTATISTICS \"" + stats + "\"\r\n"
            + ">INITIALIZEMOVIE\r\n>ADDMOVIEFRAME\r\n>ADDMOVIEFRAME\r\n>SAVEMOVIE 250 \"" + movie + "\"\r\n"
            + ">COMMENT end\r\n");
    String log = BatchTestSupport.messages.toString();
    assertTrue(BatchTestSupport.logged("COMMENT end"), log);
    // Any usage or implementation error message anywhere in the run fails the test.
    assertFalse(BatchTestSupport.logged("Usage:") || BatchTestSupport.logged("Error implementing"), log);
    WaxsSession session = frame.getSqData();
    assertTrue(session.getFileName().endsWith("families.png"));

    // calibration parameters: saved with LAMBDA 1.5, then retrieved over LAMBDA 1.8
    assertTrue(BatchTestSupport.read(calib).contains("Lambda=1.50000000"), BatchTestSupport.read(calib));
    assertTrue(BatchTestSupport.read(calib).contains("Cameralength=120.00000000"), BatchTestSupport.read(calib));
    // The retrieved file, saved under LAMBDA 1.5, overrides the later LAMBDA 1.8.
    assertEquals(1.5, session.getLambda(), 1e-9);

    // plot
    List<String> csvLines = Files.readAllLines(csv.toPath());
    assertTrue(csvLines.get(0).startsWith("Q,Counts,Err"), csvLines.get(0));
    // Q 0.1 to 0.2 in 0.004 steps gives about 25 data lines below the header, allowing one either
    // way.
    assertEquals(25, csvLines.size() - 1, 1);

    // fit: the restored environment brings back one Gaussian after NMODELS 2
    assertTrue(BatchTestSupport.read(fitEnvironment).contains("SETMODEL 1 \"Gaussian\""));
    // The saved fit environment is itself a command file; restoring it runs it nested, so "Define
    // 1 models" must be logged after that file's name.
    int nested = log.indexOf("Running from command file " + fitEnvironment);
    assertTrue(nested > 0 && log.indexOf("Define 1 models", nested) > nested, log);

    // masks: pixels right of x = 150 are masked out
    assertFalse(session.isPointAccepted(new Point(180, 100)));
    assertTrue(session.isPointAccepted(new Point(100, 100)));
    // Counts the accepted pixels and their maximum over the 200 x 200 grid; the statistics file
    // below must agree with both.
    int accepted = 0;
    float max = 0;
    Point p = new Point();
    for (p.y = 0; p.y < 200; p.y++)
      for (p.x = 0; p.x < 200; p.x++)
        if (session.isPointAccepted(p)) {
          accepted++;
          max = Math.max(max, session.getPointValue(p));
        }

    // saves: every pixel as "x y value", the grid as a 16-bit TIFF, the images as PNG
    List<String> dataLines = Files.readAllLines(data.toPath());
    assertEquals(200 * 200, dataLines.size());
    assertEquals("140\t100\t" + (int) session.getPointValue(new Point(140, 100)), dataLines.get(100 * 200 + 140));
    byte[] tiffBytes = Files.readAllBytes(tiff.toPath());
    // "MM" marks a big-endian TIFF.
    assertEquals("MM", new String(tiffBytes, 0, 2, "US-ASCII"));
    // An 8-byte header, 2 bytes for each of the 40000 pixels, a 2-byte entry count, 14 entries of
    // 12 bytes and a 4-byte next offset: 80182 bytes.
    assertEquals(8 + 2 * 200 * 200 + 2 + 14 * 12 + 4, tiffBytes.length);
    // SAVEIMAGE's 512 sets the width of the saved false-colour image.
    assertEquals(512, ImageIO.read(falseColor).getWidth());
    assertNotNull(ImageIO.read(plotImage));

    // image display
    assertEquals(2, frame.getImagePanel().getColorMapId());
    assertEquals(2, frame.getImagePanel().getZoomFactor());

    // statistics of the accepted pixels in two bins
    String statistics = BatchTestSupport.read(stats);
    // The maximum comes from the masked set, so it is compared with the maximum of the accepted
    // pixels only.
    assertTrue(statistics.contains("File Maximum = " + (int) max), statistics);
    String[] lines = statistics.split("\r\n");
    // Nine header lines, then one line per bin; NUMSTATBINS 2 gives two bin lines.
    assertEquals(2, lines.length - 9, statistics);
    // Column 2 of each bin line is its pixel count; the two counts must add up to the accepted
    // pixels.
    double counted = Double.parseDouble(lines[9].split("\t")[2]) + Double.parseDouble(lines[10].split("\t")[2]);
    assertEquals(accepted, counted);

    // movie: two frames at 250 ms each
    ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(movie.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(avi.array(), 0, 4, "US-ASCII"));
    assertEquals("avih", new String(avi.array(), 24, 4, "US-ASCII"));
    // Microseconds per frame at byte 32: SAVEMOVIE 250 ms gives 250000.
    assertEquals(250000, avi.getInt(32));
    // The total frame count at byte 48 equals the two ADDMOVIEFRAME commands.
    assertEquals(2, avi.getInt(48));
  }

  @Test
  @Order(6)
  void modelConstructedOnTheFitTabIsLoggedBeforeItsParameters() throws Exception {
    File log = new File(dir, "fitlog.txt");
    FitPanel fit = frame.getFitPanel();
    BatchTestSupport.selectTab(frame, "Fit");
    ProgramDriver.onEdt(() -> {
      // Index 0 selects one model, whose function is set to Lorentzian before Construct.
      fit.modelCountCombo.setSelectedIndex(0);
      fit.model.getModelSelectionCombo(0).setSelectedItem("Lorentzian");
    });
    ProgramDriver.onEdt(ProgramDriver.button(fit, "Construct")::doClick);
    // calculateRequested clears once the construction is done; setting the values before then
    // could be lost.
    ProgramDriver.waitFor(() -> !fit.calculateRequested, 20000);
    // These values are typed before logging starts, so only the later Construct can put them into
    // the log.
    double[] typed = {321, 0.13, 0.007};
    ProgramDriver.onEdt(() -> {
      for (int i = 0; i < 3; i++)
        fit.model.getFpN(i).valueField.setText("" + typed[i]);
    });
    // logged: a plot, then Construct again, which keeps the typed values
    BatchTestSupport.menu(frame, "Batch", "Enable Logging Commands");
    BatchTestSupport.choose(log);
    ProgramDriver.waitFor(() -> log.length() > 0, 20000);
    BatchTestSupport.selectTab(frame, "Plot");
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Make/Update Plot"));
    waitForLine(log, ">PLOT ");
    BatchTestSupport.selectTab(frame, "Fit");
    // A Construct while logging records SETMODEL, then CONSTRUCTMODEL, then the SETFITPARAMETER
    // lines; the APPLYFIT line marks the end of the recording.
    ProgramDriver.click(ProgramDriver.button(fit, "Construct"));
    waitForLine(log, ">CONSTRUCTMODEL");
    waitForLine(log, ">APPLYFIT ");
    BatchTestSupport.menu(frame, "Batch", "Disable Logging Commands");
    String text = BatchTestSupport.read(log);
    int construct = text.indexOf(">CONSTRUCTMODEL");
    assertTrue(construct > text.indexOf(">SETMODEL 1 \"Lorentzian\""), text);
    // CONSTRUCTMODEL must come before the parameters, or a replay would rebuild the model over the
    // typed values.
    assertTrue(construct < text.indexOf(">SETFITPARAMETER 1 1 "), text);

    // another function, then the replayed log brings back the Lorentzian with the typed values
    ProgramDriver.onEdt(() -> fit.model.getModelSelectionCombo(0).setSelectedItem("Gaussian"));
    ProgramDriver.onEdt(ProgramDriver.button(fit, "Construct")::doClick);
    ProgramDriver.waitFor(() -> !fit.calculateRequested, 20000);
    BatchTestSupport.messages.clear();
    BatchTestSupport.menu(frame, "Batch", "Batch (Read from Command File)");
    BatchTestSupport.choose(log);
    BatchTestSupport.waitForMessage("Done Batch Processing");
    // After the replay, model 0 is the Lorentzian again and each of its three parameters equals
    // its typed value.
    assertEquals("Lorentzian", fit.model.getNthModelName(0));
    for (int i = 0; i < 3; i++)
      assertEquals(typed[i], Double.parseDouble(fit.model.getFpN(i).valueField.getText()), 1e-9, "parameter " + i);
  }
}

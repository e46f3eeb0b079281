/*
 * Checks the movie feature end to end by driving the running program through its Movie Control
 * window and then parsing the saved AVI byte by byte. The program is started once, and both tests
 * share its window and controls, so the order set by the Order annotations matters. The first test
 * checks that the controls keep responding after a premature Play and a failed Save. The second
 * test builds a two-frame movie, plays it, stops it and saves it. It then walks the RIFF headers,
 * the movi chunks and the idx1 index, and decodes each frame as JPEG.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Movies: the Movie Control window (Image tab, Show Movie Controls) makes, plays and stops a movie of
 * false colour images, and File > Save Movie writes it as a Motion-JPEG AVI.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AviWriterTest {
  /**
   * Static because the BeforeAll method writes its image here, and both tests read the same
   * directory.
   */
  @TempDir
  static File dir;
  static dataFrame frame;
  static Container controls;

  @BeforeAll
  static void startProgram() throws Exception {
    frame = BatchTestSupport.start(BatchTestSupport.ring(dir, "small.png", 40));
    BatchTestSupport.selectTab(frame, "Image");
    ProgramDriver.click(ProgramDriver.button(frame.getContentPane(), "Show Movie Controls"));
    controls = BatchTestSupport.windowContent("Movie Control");
  }

  /**
   * Buttons are looked up by label inside the Movie Control window on every press, not cached.
   */
  static void press(String button) {
    ProgramDriver.click(ProgramDriver.button(controls, button));
  }

  /**
   * Polls for a label whose text is exactly "Frames in Buffer = n", so a count of 10 does not
   * satisfy a wait for 1.
   */
  static void waitForFrames(int n) throws Exception {
    ProgramDriver.waitFor(() -> {
      for (Component c : ProgramDriver.components(controls))
        if (c instanceof JLabel && ("Frames in Buffer = " + n).equals(((JLabel) c).getText()))
          return true;
      return false;
    }, 20000);
  }

  @Test
  @Order(1)
  void playBeforeAnyMovieLeavesTheControlsWorking() throws Exception {
    // Play comes before any movie exists, and the following New Movie and Add Frame must still
    // take effect.
    press("Play");
    press("New Movie");
    press("Add Frame");
    waitForFrames(1);
    // Save of a new movie with no frame fails, and later requests are still done.
    BatchTestSupport.messages.clear();
    press("New Movie");
    waitForFrames(0);
    press("Save");
    BatchTestSupport.waitForMessage("Save Movie Failed");
    // A red message holds the poll loop for a second, and a request made in that pass is dropped.
    Thread.sleep(1500);
    CalibDriver.settle();
    press("Add Frame");
    waitForFrames(1);
  }

  @Test
  @Order(2)
  void movieIsMadePlayedStoppedAndSavedAsMotionJpegAvi() throws Exception {
    MovieControl movie = frame.getMovieController();
    press("New Movie");
    waitForFrames(0);
    press("Add Frame");
    waitForFrames(1);
    BatchTestSupport.open(frame, BatchTestSupport.ring(dir, "large.png", 80));
    press("Add Frame");
    waitForFrames(2);
    JComboBox<?> rate = ProgramDriver.find(controls, JComboBox.class, 0);
    ProgramDriver.onEdt(() -> rate.setSelectedIndex(3));
    // Index 3 is expected to be the 500 ms rate, which the header checks below rely on.
    assertTrue(rate.getSelectedItem().toString().startsWith("L = 500 "));

    press("Play");
    // Both conditions are needed: the movie must be playing and must have advanced through at
    // least two frames before Stop is pressed.
    ProgramDriver.waitFor(() -> movie.playing && movie.movie.frameCount >= 2, 20000);
    press("Stop");
    ProgramDriver.waitFor(() -> !movie.playing, 20000);

    File avi = new File(dir, "movie.avi");
    BatchTestSupport.menu(frame, "File", "Save Movie");
    BatchTestSupport.choose(avi);
    BatchTestSupport.waitForMessage("Saved Movie");

    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", tag(b, 0));
    assertEquals(b.capacity() - 8, b.getInt(4));
    assertEquals("AVI ", tag(b, 8));
    assertEquals("LIST", tag(b, 12));
    assertEquals("hdrl", tag(b, 20));
    assertEquals("avih", tag(b, 24));
    // The avih data begins at byte 32, so total frames lies 16 bytes further on, and width and
    // height lie at 64 and 68.
    assertEquals(500000, b.getInt(32)); // microseconds per frame at 500 ms a frame
    assertEquals(2, b.getInt(48)); // frames
    assertEquals(512, b.getInt(64));
    assertEquals(512, b.getInt(68));
    assertEquals("strl", tag(b, 96));
    assertEquals("strh", tag(b, 100));
    assertEquals("vids", tag(b, 108));
    assertEquals("MJPG", tag(b, 112));
    // 500 ms per frame gives 2 frames per second, whatever scale the writer picks.
    assertEquals(2.0, (double) b.getInt(132) / b.getInt(128), 1e-9); // rate / scale = frames per second
    assertEquals("strf", tag(b, 172));
    assertEquals("MJPG", tag(b, 196));
    // Skips the 12-byte RIFF header plus the hdrl LIST's 8-byte header and its size, landing on
    // the chunk that follows.
    int movi = 12 + 8 + b.getInt(16);
    assertEquals("JUNK", tag(b, movi));
    movi += 8 + b.getInt(movi + 4);
    assertEquals("LIST", tag(b, movi));
    assertEquals("movi", tag(b, movi + 8));
    int end = movi + 8 + b.getInt(movi + 4);

    List<Integer> chunks = new ArrayList<>();
    // Each chunk spans an 8-byte tag-and-size header plus its size, so this steps from chunk to
    // chunk until the movi list ends.
    for (int at = movi + 12; at < end; at += 8 + b.getInt(at + 4)) {
      assertEquals("00db", tag(b, at));
      chunks.add(at);
    }
    assertEquals(2, chunks.size());
    assertEquals("idx1", tag(b, end));
    // Each idx1 entry is 16 bytes (tag, flags, offset, size), so two frames give 32, and the index
    // must end the file.
    assertEquals(2 * 16, b.getInt(end + 4));
    assertEquals(end + 8 + 32, b.capacity());
    BufferedImage[] frames = new BufferedImage[2];
    for (int i = 0; i < 2; i++) {
      int entry = end + 8 + 16 * i;
      assertEquals("00db", tag(b, entry));
      // The offset stored in the index must equal the chunk's absolute position in the file.
      assertEquals((int) chunks.get(i), b.getInt(entry + 8));
      assertEquals(b.getInt(chunks.get(i) + 4), b.getInt(entry + 12));
      frames[i] = ImageIO.read(new ByteArrayInputStream(b.array(), chunks.get(i) + 8, b.getInt(chunks.get(i) + 4)));
      assertEquals(512, frames[i].getWidth());
      assertEquals(512, frames[i].getHeight());
    }
    // The two frames show the two images: the rings lie at different radii.
    long difference = 0;
    for (int y = 0; y < 512; y += 4)
      for (int x = 0; x < 512; x += 4)
        difference += Math.abs((frames[0].getRGB(x, y) & 0xff) - (frames[1].getRGB(x, y) & 0xff));
    assertTrue(difference > 128 * 128 * 5, "frames differ by " + difference);
    // A movie that cannot be written is not reported as saved.
    BatchTestSupport.messages.clear();
    BatchTestSupport.menu(frame, "File", "Save Movie");
    // The parent directory does not exist, so the write fails.
    BatchTestSupport.choose(new File(dir, "missing/movie.avi"));
    BatchTestSupport.waitForMessage("Save Movie Failed");
  }

  /**
   * Reads four ASCII bytes at an absolute index without moving the buffer's position, which works
   * because the wrapped array starts at offset zero.
   */
  private static String tag(ByteBuffer b, int at) {
    return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
  }
}

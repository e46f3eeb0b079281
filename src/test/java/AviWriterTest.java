import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Save Movie: the frames go into a Motion-JPEG AVI whose RIFF chunks a player can walk. */
class AviWriterTest {
  @TempDir
  File dir;

  @Test
  void writesRiffWithIndexedJpegFrames() throws Exception {
    File f = new File(dir, "movie.avi");
    AviWriter writer = new AviWriter(f, 100, 80, 0.5, 2);
    for (Color c : new Color[] {Color.RED, Color.BLUE}) {
      BufferedImage im = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = im.createGraphics();
      g.setColor(c);
      g.fillRect(0, 0, 100, 80);
      g.dispose();
      writer.writeImage(im);
    }
    writer.finish();

    ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", tag(b, 0));
    assertEquals(b.capacity() - 8, b.getInt(4));
    assertEquals("AVI ", tag(b, 8));
    int idx = b.capacity() - 8 - 2 * 16;
    assertEquals("idx1", tag(b, idx));
    assertEquals(32, b.getInt(idx + 4));
    for (int i = 0; i < 2; i++) {
      int entry = idx + 8 + 16 * i;
      assertEquals("00db", tag(b, entry));
      int offset = b.getInt(entry + 8);
      assertEquals("00db", tag(b, offset));
      int length = b.getInt(offset + 4);
      BufferedImage frame = ImageIO.read(new ByteArrayInputStream(b.array(), offset + 8, length));
      assertNotNull(frame);
      assertEquals(512, frame.getWidth());
      assertEquals(512, frame.getHeight());
    }
  }

  private static String tag(ByteBuffer b, int at) {
    return new String(b.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
  }
}

/*
 * Decodes a one-second GSM file made by sox with hm20gsmtask, frame by frame, and compares the
 * result with sox's own mu-law decoding, then drives the task's stream, play and shutdown paths
 * and asserts its state codes as plain numbers. makeSound runs once, and all tests share its
 * files.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GSM 06.10 decoding and playing through the audio player, on a file made by sox. Headless.
 */
public class GsmTaskTest {

  static File dir, gsm, ulaw;

  @BeforeClass
  public static void makeSound() throws Exception {
    dir = Files.createTempDirectory("gsm").toFile();
    gsm = new File(dir, "tone.gsm");
    ulaw = new File(dir, "tone.ul");
    // one second of a falling tone, then sox's own decoding of it as 8 kHz mu-law
    sox("-n", "-r", "8000", "-c", "1", gsm.getPath(), "synth", "1", "sine", "600-300");
    sox(gsm.getPath(), "-t", "ul", ulaw.getPath());
  }

  static void sox(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = "sox";
    System.arraycopy(args, 0, command, 1, args.length);
    Process p = new ProcessBuilder(command).inheritIO().start();
    assertEquals(0, p.waitFor());
  }

  @AfterClass
  public static void clean() {
    // Files go before the directory, which File.delete cannot remove while it still holds them.
    gsm.delete();
    ulaw.delete();
    dir.delete();
  }

  /**
   * Expands a G.711 mu-law byte to linear: the bits are inverted, the 4-bit mantissa plus the bias
   * 0x84 is shifted by the 3-bit exponent, and the bias is removed again; 0xFF gives 132 - 132 =
   * 0, and 0x00 gives 132 - 252 * 128 = -32124.
   */
  static int linear(int u) {
    u = ~u & 0xff;
    int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
    return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
  }

  @Test
  public void decodesLikeSox() throws Exception {
    byte[] in = Files.readAllBytes(gsm.toPath());
    byte[] ref = Files.readAllBytes(ulaw.toPath());
    // GSM 06.10 frames are 33 bytes for 160 samples at 8 kHz, so one second is 50 frames;
    // decodeFrame writes one mu-law byte per sample.
    assertEquals(50 * 33, in.length);
    hm20gsmtask task = new hm20gsmtask(null);
    byte[] out = new byte[50 * 160];
    for (int i = 0; i < 50; i++)
      assertTrue(task.decodeFrame(in, i * 33, out, i * 160));
    task.shutdown();
    // the same waveform, after the fade-in of the first 13 frames
    double xy = 0, xx = 0, yy = 0;
    for (int i = 13 * 160; i < out.length; i++) {
      int x = linear(out[i] & 0xff), y = linear(ref[i] & 0xff);
      xy += x * y;
      xx += x * x;
      yy += y * y;
    }
    // Normalised correlation above 0.95 checks the shape, and the RMS ratio within 0.2 of 1 checks
    // the level.
    assertTrue("correlation " + xy / Math.sqrt(xx * yy), xy / Math.sqrt(xx * yy) > 0.95);
    assertEquals(1.0, Math.sqrt(xx / yy), 0.2);
  }

  @Test
  public void playsTheFileToTheAudioPlayer() throws Exception {
    Vector<Integer> updates = new Vector<>();
    hm20gsmtask task = new hm20gsmtask((o, arg) -> updates.add(((int[]) arg)[0]));
    try {
      assertEquals(-4, task.play());
      assertEquals(-3, task.openStream(new DataInputStream(new FileInputStream(gsm)), (int) gsm.length()));
      long start = System.currentTimeMillis();
      assertEquals(-3, task.play());
      // the task stops (-17) once the player has read the 8000 bytes of the second, at 8 a millisecond
      assertEquals(8000, task.playLimit);
      assertTrue(HotMediaPage.waitFor(() -> task.getState() == -17, 10000));
      assertTrue(System.currentTimeMillis() - start > 900);
      assertTrue(updates.contains(-12));
      assertTrue(updates.contains(-13));
      assertTrue(updates.contains(hm20gsmtask.OBSERVATOR_FIM[0]));
      assertTrue(!updates.contains(hm20gsmtask.OBSERVATOR_ERRO[0]));
    } finally {
      task.shutdown();
    }
  }

  @Test
  public void shutdownWithAFullBufferEndsTheDecoder() throws Exception {
    // eleven seconds, one more than the ring buffer holds
    byte[] second = Files.readAllBytes(gsm.toPath());
    byte[] in = new byte[11 * second.length];
    for (int i = 0; i < 11; i++)
      System.arraycopy(second, 0, in, i * second.length, second.length);
    hm20gsmtask task = new hm20gsmtask(null);
    // The thread is taken before shutdown, which the test then expects to end it.
    Thread decoder = task.decodeThread;
    assertEquals(-3, task.openStream(new DataInputStream(new ByteArrayInputStream(in)), in.length));
    // Waits until the ring buffer is full; with a second of input still unread, the decoder is
    // mid-stream when shutdown is called.
    assertTrue(HotMediaPage.waitFor(() -> task.bytesAvailable == task.byteRingBuffer.length, 10000));
    task.shutdown();
    decoder.join(5000);
    assertTrue(!decoder.isAlive());
  }

  @Test
  public void refusesStreamsShorterThanAFrame() throws Exception {
    hm20gsmtask task = new hm20gsmtask(null);
    try {
      // 32 bytes is one short of a single 33-byte frame.
      assertEquals(-6, task.openStream(new DataInputStream(new FileInputStream(gsm)), 32));
      assertEquals(-11, task.getState());
    } finally {
      task.shutdown();
    }
  }
}

/*
 * Drives hm20pan and hm20animator inside a HotMediaPage on media built here: strip and
 * openAnimator pack records and images into frames with HotMediaPage.frame, and page.open starts
 * the named player. Tests move the mouse or call stop and start on the event thread, then watch
 * public player fields and the page's shown and status lists, polling with waitFor where results
 * come later. The close hook shuts the page after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/**
 * The pan player's tour and hotlink, and the animator's frame sequence, each in its master.
 * Needs a display (Xvfb).
 */
public class PanAnimatorTest {

  static final int YELLOW = 0xffff00, GREEN = 0x00ff00, RED = 0xff0000, BLUE = 0x0000ff;

  HotMediaPage page;

  @After
  public void close() throws Exception {
    if (page != null)
      page.close();
  }

  /**
   * Each record is five shorts, ten bytes: an id, a fixed 10 and three values.
   */
  static void record(DataOutputStream d, int id, int a, int b, int c) throws Exception {
    d.writeShort(id);
    d.writeShort(10);
    d.writeShort(a);
    d.writeShort(b);
    d.writeShort(c);
  }

  /** A 720x180 strip, yellow on its left half, green on its right; the view starts at 90 degrees. */
  static byte[] strip(int turnRate) throws Exception {
    // 720 columns over 360 degrees give 2 columns a degree, so the starting 90 degrees sits at
    // column 180, inside the yellow half below column 360.
    BufferedImage image = HotMediaPage.filled(720, 180, GREEN);
    for (int y = 0; y < 180; y++)
      for (int x = 0; x < 360; x++)
        image.setRGB(x, y, YELLOW);
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(media);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // The turn rate goes in the first record; 0 leaves the view standing, which the hotlink tests
    // rely on for an azimuth of exactly 90.
    record(d, 4, turnRate, 0, 1000);
    record(d, 5, 9000, 0, 6000);
    HotMediaPage.frame(out, 0, 2, 0, b.toByteArray());
    b.reset();
    d.writeInt(0);
    byte[] png = HotMediaPage.png(image);
    d.writeInt(png.length);
    d.write(png);
    HotMediaPage.frame(out, 1, 0, 1, b.toByteArray());
    return media.toByteArray();
  }

  hm20pan openPan(int turnRate, String... actions) throws Exception {
    page = new HotMediaPage();
    hm20master m = page.open("hm20pan", strip(turnRate), actions);
    assertTrue(HotMediaPage.waitFor(() -> m.ready, 10000));
    return (hm20pan) m.player;
  }

  static int centre(hm20pan pan) {
    // Row-major lookup of pixel (160, 120) in the projected image, icW pixels to a row.
    return pan.projectedImageArrayInt[120 * pan.icW + 160] & 0xffffff;
  }

  @Test
  public void panTourTurnsTheView() throws Exception {
    hm20pan pan = openPan(200);
    assertEquals(320, pan.icW);
    assertEquals(YELLOW, centre(pan));
    double start = pan.fAzimuth;
    // 0.2 of the 60 degree view a second: 12 degrees a second
    assertTrue(HotMediaPage.waitFor(() -> pan.fAzimuth - start > 3, 5000));
    assertEquals(3, page.master.playerMode);
    assertEquals(3, page.master.controlState[11]);
  }

  @Test
  public void panHotlinkIsFollowedOnClick() throws Exception {
    // the hotlink holds the view's centre (column 180 of 720) but not its right edge (column 240)
    hm20pan pan = openPan(0, "6,2,0 2000 2900 2000 2900 8000 0 8000,left.html");
    assertEquals(90, pan.fAzimuth, 1e-9);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_ENTERED, 160, 120);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_MOVED, 319, 120);
    // At the right edge, column 240, no hotlink is found; at the centre, column 180, hotlink 0 is.
    assertEquals(-1, pan.icHotlinkIndex);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_MOVED, 160, 120);
    assertEquals(0, pan.icHotlinkIndex);
    assertTrue(HotMediaPage.waitFor(() -> page.master.getCursorId() == Frame.HAND_CURSOR, 5000));

    HotMediaPage.mouse(pan, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_RELEASED, 161, 120);
    assertEquals(1, page.shown.size());
    assertTrue(page.shown.get(0).toString().endsWith("/left.html"));
  }

  @Test
  public void panDestroyedBeforeTheEndOfDataReturns() throws Exception {
    hm20master m = new hm20master();
    m.setStub(new HotMediaPage());
    hm20pan pan = new hm20pan();
    pan.init(m);
    // The pan is never given media, so destroy runs in its own thread and must return within 5 s
    // instead of waiting for data.
    Thread destroy = new Thread(pan::destroy);
    destroy.start();
    destroy.join(5000);
    assertTrue(!destroy.isAlive());
  }

  @Test
  public void aClickOnNestedPanHotlinksFollowsOneLink() throws Exception {
    // Both rectangles cover the centre, and a click must still show exactly one page.
    hm20pan pan = openPan(0, "6,2,0 0 9999 0 9999 9999 0 9999,all.html", "6,2,0 2000 2900 2000 2900 8000 0 8000,left.html");
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_ENTERED, 160, 120);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_MOVED, 160, 120);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(pan, MouseEvent.MOUSE_RELEASED, 161, 120);
    assertEquals(1, page.shown.size());
  }

  @Test
  public void animatorLoopsItsFramesAndAClickPauses() throws Exception {
    // option 1: loop (2), a frame every 100 ms
    hm20animator a = openAnimator(2, png(RED), png(GREEN), png(BLUE));
    hm20master m = page.master;
    assertTrue(HotMediaPage.waitFor(() -> m.ready && a.icNumImages == 3 && a.bcEndOfData, 10000));
    assertEquals(100, a.icAnimInterval);

    // the 160x120 frames are drawn to fill the 320x240 applet
    Set<Integer> seen = new HashSet<>();
    assertTrue(HotMediaPage.waitFor(() -> {
      // Pixel (300, 220) lies outside a 160x120 frame drawn at the origin, so it takes a frame's
      // colour only when frames are scaled up; colours are gathered until all three have appeared.
      if (a.imcOffScrImage != null)
        seen.add(((BufferedImage) a.imcOffScrImage).getRGB(300, 220) & 0xffffff);
      return seen.contains(RED) && seen.contains(GREEN) && seen.contains(BLUE);
    }, 20000));

    HotMediaPage.mouse(a, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(a, MouseEvent.MOUSE_RELEASED, 160, 120);
    assertTrue(a.bcAnimPaused);
    int frame = a.icFrameNum;
    // 300 ms is three frame intervals, none of which may advance the frame.
    Thread.sleep(300);
    assertEquals(frame, a.icFrameNum);
  }

  static byte[] png(int rgb) throws Exception {
    return HotMediaPage.png(HotMediaPage.filled(160, 120, rgb));
  }

  /**
   * Hotlink actions for openAnimator; a test sets them before calling it.
   */
  String[] actions = {};

  /** The animator on one record of the images given, then option 1: the behaviour given, a frame every 100 ms. */
  hm20animator openAnimator(int behavior, byte[]... images) throws Exception {
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(media);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // First record: each image as its index, its byte length and its bytes, followed by 20 zero
    // bytes.
    for (int i = 0; i < images.length; i++) {
      d.writeInt(i);
      d.writeInt(images[i].length);
      d.write(images[i]);
    }
    d.write(new byte[20]);
    HotMediaPage.frame(out, 0, 0, 0, b.toByteArray());
    b.reset();
    // Second record: option 1 with the behaviour and the 100 ms interval that icAnimInterval must
    // report.
    d.writeShort(1);
    d.writeShort(0);
    d.writeShort(behavior);
    d.writeInt(100);
    d.writeInt(0);
    HotMediaPage.frame(out, 1, 2, 0, b.toByteArray());
    page = new HotMediaPage();
    return (hm20animator) page.open("hm20animator", media.toByteArray(), actions).player;
  }

  @Test
  public void aStoppedAnimatorStandsStillUntilStartedAgain() throws Exception {
    hm20animator a = openAnimator(2, png(RED), png(GREEN), png(BLUE));
    assertTrue(HotMediaPage.waitFor(() -> a.bcEndOfData && a.icFrameNum > 0, 10000));
    // stop and start run on the event thread through invokeAndWait; 200 ms let a frame in progress
    // finish, then 500 ms, five intervals, must show no change.
    EventQueue.invokeAndWait(page.master::stop);
    Thread.sleep(200);
    int frame = a.icFrameNum;
    Thread.sleep(500);
    assertEquals(frame, a.icFrameNum);
    EventQueue.invokeAndWait(page.master::start);
    assertTrue(HotMediaPage.waitFor(() -> a.icFrameNum != frame, 5000));
  }

  @Test
  public void aClickReplaysAFinishedPlayOnceAnimation() throws Exception {
    hm20animator a = openAnimator(1, png(RED), png(GREEN), png(BLUE));
    assertTrue(HotMediaPage.waitFor(() -> a.bcAnimPaused, 10000));
    // Played once through, the animation pauses on its last frame, index 2 of 3.
    assertEquals(2, a.icFrameNum);
    HotMediaPage.mouse(a, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(a, MouseEvent.MOUSE_RELEASED, 160, 120);
    // A click restarts it from frame 0, and it runs again until it pauses on frame 2.
    assertTrue(HotMediaPage.waitFor(() -> a.icFrameNum == 0, 5000));
    assertTrue(HotMediaPage.waitFor(() -> a.bcAnimPaused && a.icFrameNum == 2, 5000));
  }

  @Test
  public void aClickOnNestedAnimatorHotlinksFollowsTheInnerOne() throws Exception {
    actions = new String[] { "6,2,0 0 9999 0 9999 9999 0 9999,all.html", "6,2,4000 4000 6000 4000 6000 6000 4000 6000,inner.html" };
    hm20animator a = openAnimator(1, png(RED));
    assertTrue(HotMediaPage.waitFor(() -> a.bcAnimPaused, 10000));
    HotMediaPage.mouse(a, MouseEvent.MOUSE_ENTERED, 160, 120);
    HotMediaPage.mouse(a, MouseEvent.MOUSE_MOVED, 160, 120);
    // The centre lies in both rectangles, and hotlink 1, the inner one, is the one selected.
    assertTrue(HotMediaPage.waitFor(() -> a.icHotlinkIndex == 1, 5000));
    HotMediaPage.mouse(a, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(a, MouseEvent.MOUSE_RELEASED, 160, 120);
    assertEquals(1, page.shown.size());
    assertTrue(page.shown.get(0).toString().endsWith("/inner.html"));
  }

  @Test
  public void anUndecodableImageEndsTheData() throws Exception {
    hm20animator a = openAnimator(2, png(RED), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, png(BLUE));
    assertTrue(HotMediaPage.waitFor(() -> a.bcEndOfData, 5000));
    // Only the image before the undecodable one is kept, and the data is ended early with a status
    // message.
    assertEquals(1, a.icNumImages);
    assertTrue(page.status.contains("Bad frame 0 in media.hm"));
  }
}

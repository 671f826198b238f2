/*
 * Runs hm20ipix inside a HotMediaPage on a generated panorama and inspects the viewer's fields and
 * rendered view directly. panorama builds the media bytes, open starts the player and waits until
 * its viewer is active, and the close hook shuts the page after each test. IpixCamera is also
 * checked on its own, without a page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Test;

/**
 * The panorama viewer in its master: shows a panorama made here, pans and zooms by keys and
 * dragging, outlines and follows a hotspot. Needs a display (Xvfb).
 */
public class IpixViewerTest {

  static final int RED = 0xff0000, YELLOW = 0xffff00, GREEN = 0x00ff00, WHITE = 0xffffff, BLUE = 0x0000ff;

  // seam-crossing square of yaw 9700..10300, pitch 4700..5300 around straight ahead
  static final String SQUARE = "9700 4700 10300 4700 10300 5300 9700 5300";

  HotMediaPage page;

  @After
  public void close() throws Exception {
    if (page != null)
      page.close();
  }

  /** Front hemisphere yellow on its left, green on its right, white in its centre; back all blue. */
  static byte[] panorama(boolean whole) throws Exception {
    // Blue 256x128 base; the left 128 columns are painted yellow below column 64 and green from it
    // on, with a white 32-pixel square in the middle.
    BufferedImage image = HotMediaPage.filled(256, 128, BLUE);
    for (int y = 0; y < 128; y++)
      for (int x = 0; x < 128; x++)
        image.setRGB(x, y, (x >= 48 && x < 80 && y >= 48 && y < 80) ? WHITE : x < 64 ? YELLOW : GREEN);
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(header);
    d.writeFloat(0);
    d.writeFloat(0);
    d.writeFloat(0);
    d.writeFloat(0);
    d.writeFloat(1);
    d.writeInt(0);
    byte[] png = HotMediaPage.png(image);
    d.writeInt(png.length);
    // When not whole, the declared PNG length stays full but only half the bytes follow, so the
    // image cannot load.
    d.write(png, 0, whole ? png.length : png.length / 2);
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    HotMediaPage.frame(new DataOutputStream(media), 0, 0, 1, header.toByteArray());
    return media.toByteArray();
  }

  hm20ipixb open(String... actions) throws Exception {
    page = new HotMediaPage();
    hm20ipix player = (hm20ipix) page.open("hm20ipix", panorama(true), actions).player;
    // Allows up to 10 s for loading and decoding the panorama before the viewer goes active.
    assertTrue(HotMediaPage.waitFor(() -> player.viewer != null && player.viewer.active, 10000));
    return player.viewer;
  }

  /**
   * Colour at pixel (160, 120) of the view, with alpha masked off.
   */
  static int centre(hm20ipixb v) {
    return ((BufferedImage) v.mainImage).getRGB(160, 120) & 0xffffff;
  }

  @Test
  public void showsPanoramaAndKeysPanAndZoom() throws Exception {
    hm20ipixb v = open();
    BufferedImage view = (BufferedImage) v.mainImage;
    assertEquals(320, view.getWidth());
    assertEquals(WHITE, centre(v));
    assertEquals(YELLOW, view.getRGB(5, 120) & 0xffffff);
    assertEquals(GREEN, view.getRGB(315, 120) & 0xffffff);

    for (int i = 0; i < 10; i++)
      HotMediaPage.key(v, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
    // Ten steps reach 0.5, so at zoom 1 a key pans by 0.05.
    assertEquals(0.5, v.view[0], 1e-4);
    assertEquals(GREEN, centre(v));

    HotMediaPage.key(v, KeyEvent.VK_PLUS, '+');
    assertEquals(1.1, v.view[2], 1e-4);
    // half a turn away the back hemisphere shows
    for (int i = 0; i < 60; i++)
      HotMediaPage.key(v, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
    // The asserted pan fits steps of 0.05 / 1.1 at the new zoom: 0.5 - 60 * 0.04545 = -2.227.
    assertEquals(-2.227, v.view[0], 1e-3);
    assertEquals(BLUE, centre(v));
  }

  @Test
  public void holdingTheMouseDraggedRightPansRight() throws Exception {
    hm20ipixb v = open();
    HotMediaPage.mouse(v, MouseEvent.MOUSE_PRESSED, 160, 120);
    HotMediaPage.mouse(v, MouseEvent.MOUSE_DRAGGED, 260, 120);
    // Holding the drag off-centre keeps the view panning with no further events until the pan
    // passes 0.5.
    assertTrue(HotMediaPage.waitFor(() -> v.view[0] > 0.5, 5000));
    HotMediaPage.mouse(v, MouseEvent.MOUSE_RELEASED, 260, 120);
    // After release, 100 ms let any pending step finish; the pan must then stay fixed for 200 ms,
    // and pitch stays 0 for a horizontal drag.
    Thread.sleep(100);
    float pan = v.view[0];
    Thread.sleep(200);
    assertEquals(pan, v.view[0], 0);
    assertEquals(0, v.view[1], 0);
    assertEquals(GREEN, centre(v));
  }

  @Test
  public void hotspotIsOutlinedUnderTheMouseAndFollowedOnClick() throws Exception {
    // Both actions use the same square; only the second names a link.
    hm20ipixb v = open("6,0," + SQUARE + ",", "6,2," + SQUARE + ",ahead.html");
    HotMediaPage.mouse(v, MouseEvent.MOUSE_ENTERED, 160, 120);
    HotMediaPage.mouse(v, MouseEvent.MOUSE_MOVED, 160, 120);
    // the outline stays pending, the link under the mouse is shown in the status line
    assertEquals(1, v.pendingActions.size());
    assertEquals("ahead.html", page.status.lastElement());
    // the outline is drawn into the view on the next paint, 12 pixels left and right of the centre, 6 above and below
    assertTrue(HotMediaPage.waitFor(() -> (((BufferedImage) v.mainImage).getRGB(160, 113) & 0xffffff) == RED, 5000));

    HotMediaPage.mouse(v, MouseEvent.MOUSE_PRESSED, 160, 120);
    // A release one pixel from the press still counts as a click that follows the link.
    HotMediaPage.mouse(v, MouseEvent.MOUSE_RELEASED, 161, 120);
    assertEquals(1, page.shown.size());
    assertTrue(page.shown.get(0).toString().endsWith("/ahead.html"));

    // away from the square nothing is pending and the outline is gone
    HotMediaPage.mouse(v, MouseEvent.MOUSE_MOVED, 20, 20);
    assertEquals(0, v.pendingActions.size());
    // The pixel 7 above the centre is back to the white of the panorama's square once the outline
    // is gone.
    assertEquals(WHITE, ((BufferedImage) v.mainImage).getRGB(160, 113) & 0xffffff);
  }

  @Test
  public void unprojectedCentreLiesNextToItsNeighbour() throws Exception {
    // a view panned half a radian off the lens axis
    IpixCamera c = new IpixCamera();
    c.setCameraParams(new float[] { 0.5F, 0, 1 });
    float[] centre = new float[2], next = new float[2];
    assertTrue(c.unproject(1, new float[] { 0, 0 }, centre));
    assertTrue(c.unproject(1, new float[] { 0.01F, 0 }, next));
    // Points 0.01 apart on the view must unproject to within 0.1 of each other, so the mapping
    // holds together away from the lens axis.
    assertEquals(next[0], centre[0], 0.1);
    assertEquals(next[1], centre[1], 0.1);
  }

  @Test
  public void truncatedPanoramaFailsWithMessage() throws Exception {
    page = new HotMediaPage();
    hm20ipix player = (hm20ipix) page.open("hm20ipix", panorama(false)).player;
    // A load failure shows up as status -1, and the viewer never turns active.
    assertTrue(HotMediaPage.waitFor(() -> player.viewer.status == -1, 10000));
    assertEquals(-1, player.viewer.constants.loadState);
    assertEquals("Unable to load IPIX image", player.viewer.getStatusText());
    assertTrue(!player.viewer.active);
  }

  @Test
  public void overviewImageDecodesItsRuns() throws Exception {
    hm20ipixb v = open();
    int[] pixels = new int[206 * 26];
    assertTrue(new PixelGrabber(v.overviewImage, 0, 0, 206, 26, pixels, 0, 206).grabPixels());
    // rows start with white runs; the first black run sits at x = 22 of row 0
    assertEquals(0xffffffff, pixels[21]);
    assertEquals(0xff000000, pixels[22]);
    assertEquals(0xffffffff, pixels[23]);
    assertEquals(0xffffffff, pixels[206 * 26 - 1]);
  }
}

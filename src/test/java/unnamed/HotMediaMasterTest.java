package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The master's action handler and frame routing. Needs a display (Xvfb).
 */
public class HotMediaMasterTest {

  HotMediaPage page;

  @After
  public void close() throws Exception {
    if (page != null)
      page.close();
  }

  /**
   * Vectors of Integer, to compare with what handleMediaEvent returns.
   */
  static Vector<Integer> v(int... values) {
    Vector<Integer> r = new Vector<>();
    for (int i : values)
      r.add(i);
    return r;
  }

  /**
   * Corners in order (x1,y1), (x2,y1), (x2,y2), (x1,y2). Points is passed through as given.
   */
  static Vector query(hm20master m, int event, int points, int x1, int y1, int x2, int y2) {
    return m.handleMediaEvent(m.player, (byte) 0, (byte) event, 0, points, v(x1, x2, x2, x1), v(y1, y1, y2, y2));
  }

  @Test
  public void actionsAnswerTheEventsOfTheirArea() throws Exception {
    page = new HotMediaPage();
    // Each action is type, subtype, corner list and argument. The third has no area.
    hm20master m = page.open("hm20player", new byte[0],
        "6,2,0 0 100 0 100 100 0 100,a.html",
        "6,0,0 0 300 0 300 100 100 100 100 300 0 300,",
        "1,0,,loaded");
    assertEquals(6, m.getActionType(0));
    assertEquals(2, m.getActionSubType(0));
    // the L of 6 corners is followed by its bounding rectangle
    assertEquals(Arrays.asList(0, 300, 300, 100, 100, 0, 0, 300, 300, 0), m.getSpatialVector(1, 0));
    assertEquals(Arrays.asList(0, 0, 100, 100, 300, 300, 0, 0, 300, 300), m.getSpatialVector(1, 1));

    // (50,50) lies in the square and in the L.
    assertEquals(v(0, 1), query(m, 100, 2, 50, 50, 0, 0));
    // (50,200) lies only in the L, below the square's 100.
    assertEquals(v(1), query(m, 0, 2, 50, 200, 0, 0));
    // inside the L's bounding rectangle but not the L
    assertEquals(v(), query(m, 100, 2, 200, 200, 0, 0));
    // a rectangle meets the areas whose bounding rectangles it meets
    assertEquals(v(1), query(m, 101, 4, 150, 150, 400, 400));
    // end of data concerns only the action without an area
    assertEquals(v(2), m.handleMediaEvent(m.player, (byte) 0, (byte) 21, 0, 0, null, null));
  }

  @Test
  public void linksAreShownWhenPointedAtAndFollowedWhenClicked() throws Exception {
    page = new HotMediaPage();
    hm20master m = page.open("hm20player", new byte[0], "6,2,0 0 100 0 100 100 0 100,a.html", "1,0,,loaded");
    hm20player p = m.player;
    // Pointing (event 100) at the link only puts its target in the status line.
    p.handleAction((Integer) p.handleMediaEvent(p, (byte) 0, (byte) 100, 0, 2, v(50, 0), v(50, 0)).get(0));
    assertEquals("a.html", page.status.lastElement());
    assertTrue(page.shown.isEmpty());

    // Clicking (event 0) opens the target, resolved against the document base.
    p.handleAction((Integer) p.handleMediaEvent(p, (byte) 0, (byte) 0, 0, 2, v(50, 0), v(50, 0)).get(0));
    assertEquals(page.getDocumentBase() + "a.html", page.shown.get(0).toString());

    p.handleAction(1);
    assertEquals("loaded", page.status.lastElement());
    // Action -1 adds neither a status line nor a document.
    p.handleAction(-1);
    assertEquals(1, page.shown.size());
    assertEquals(2, page.status.size());
  }

  @Test
  public void framesOfOtherTracksAreSkippedAndABadFrameEndsTheData() throws Exception {
    ByteArrayOutputStream media = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(media);
    // Laid out as HotMediaPage.frame writes it, but with media id 1: index 3, type 2, subtype 0, 4
    // data bytes, time 0.
    out.writeByte(1);
    out.writeInt(3);
    out.writeByte(2);
    out.writeShort(0);
    out.writeInt(4);
    out.writeInt(0);
    out.writeInt(-1);
    // a pan record shorter than its own header
    HotMediaPage.frame(out, 7, 2, 0, new byte[] { 0, 0, 0, 2 });
    page = new HotMediaPage();
    hm20master m = page.open("hm20pan", media.toByteArray());
    assertTrue(HotMediaPage.waitFor(() -> page.status.contains("Bad frame 7 in media.hm"), 5000));
    // Only frame 7 is reported, so the frame of track 1 raised nothing.
    assertEquals(1, page.status.size());
    assertTrue(HotMediaPage.waitFor(() -> ((hm20pan) m.player).bcEndOfData, 5000));
    // fxMaxVel is still 10.0 after the bad record.
    assertEquals(10.0, ((hm20pan) m.player).fxMaxVel, 0);
  }
}

/*
 * Example launcher for the HotMedia component:  does the browser's part for the master applet
 * unnamed.hm20master.  It packs the media files given into a media stream next to them, puts the
 * applet with its parameters in a Frame and starts it.  Links the applet shows are printed.
 *
 *   java -cp <classes> examples/panorama/PanoramaExample.java hm20ipix pano.jpg [thumb.gif]
 *   java -cp <classes> examples/panorama/PanoramaExample.java hm20pan strip.jpg
 *   java -cp <classes> examples/panorama/PanoramaExample.java hm20animator frame1.gif frame2.gif ...
 */

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * One object is both the AppletStub and the AppletContext of the hosted applet: getAppletContext
 * returns this, so the applet's parameter lookups, image loads and link requests all end up in the
 * methods below.
 */
@SuppressWarnings("removal")
public class PanoramaExample implements AppletStub, AppletContext {

  /**
   * Filled by main before the applet is created and read through getParameter; a name that was
   * never put gives null.
   */
  private final Map<String, String> params = new HashMap<>();
  /**
   * The directory of the first media file, used as both document base and code base, so the bare
   * file name in the Media parameter points at the stream written next to that file.
   */
  private final URL base;
  /**
   * Assigned in main only after the frame is showing; getImage and the window close handler both
   * dereference it.
   */
  private Applet applet;

  PanoramaExample(URL base) {
    this.base = base;
  }

  public static void main(String[] args) throws Exception {
    String player = args[0];
    File first = new File(args[1]).getAbsoluteFile();
    // The stream is named after the player, so hm20pan with /pics/strip.jpg writes
    // /pics/hm20pan.hm, and an earlier stream of that name is overwritten.
    File stream = new File(first.getParentFile(), player + ".hm");
    PanoramaExample page = new PanoramaExample(first.getParentFile().toURI().toURL());
    page.params.put("Player", player);
    page.params.put("Media", stream.getName());

    // A frame header needs the payload length first, so each payload is built in bytes through
    // data, and frame then writes it to the file through out.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    DataOutputStream out = new DataOutputStream(new FileOutputStream(stream));
    if (player.equals("hm20ipix")) {
      // lens facing yaw 0, view facing it at zoom 1.5
      data.writeFloat(0);
      data.writeFloat(0);
      data.writeFloat(0);
      data.writeFloat(0);
      data.writeFloat(1.5F);
      // Without a third argument the thumbnail block is only a length of 0 with no bytes after it.
      block(data, args.length > 2 ? Files.readAllBytes(new File(args[2]).toPath()) : new byte[0]);
      block(data, Files.readAllBytes(first.toPath()));
      frame(out, 0, (byte) 0, 1, bytes.toByteArray());
      // the white square ahead, 21 degrees each way: outlined under the mouse, a link when
      // clicked. Yaw in 10000 units a turn, written past 10000 where it crosses the seam at 0;
      // pitch from 0 up to 10000 down.
      page.params.put("Action0", "6,0,9417 3833 10583 3833 10583 6167 9417 6167,");
      page.params.put("Action1", "6,2,9417 3833 10583 3833 10583 6167 9417 6167,ahead.html");
    } else if (player.equals("hm20pan")) {
      record(data, 4, 200, 0, 1000);     // tour: turn at 0.2 of the view a second
      record(data, 5, 4500, 0, 6000);    // start at azimuth 45, level, 60 degree view
      frame(out, 0, (byte) 2, 0, bytes.toByteArray());
      // The records are already in frame 0; resetting bytes starts the next payload empty, while
      // data goes on writing into the same buffer.
      bytes.reset();
      data.writeInt(0);
      block(data, Files.readAllBytes(first.toPath()));
      frame(out, 1, (byte) 0, 1, bytes.toByteArray());
      // the box at 45 degrees (x and y in 0..9999 of the strip)
      page.params.put("Action0", "6,2,694 2777 1805 2777 1805 7222 694 7222,north.html");
    } else {
      // Images go in argument order and each is tagged with its argument position, so the first
      // image gets 1. Twenty zero bytes follow the last one.
      for (int i = 1; i < args.length; i++) {
        data.writeInt(i);
        block(data, Files.readAllBytes(new File(args[i]).toPath()));
      }
      data.write(new byte[20]);
      frame(out, 0, (byte) 0, 0, bytes.toByteArray());
      bytes.reset();
      // This second payload is three shorts and two ints, 14 bytes, and it goes out as frame 1
      // with type 2.
      data.writeShort(1);                // loop, a frame every 300 ms
      data.writeShort(0);
      data.writeShort(2);
      data.writeInt(300);
      data.writeInt(0);
      frame(out, 1, (byte) 2, 0, bytes.toByteArray());
      page.params.put("Action0", "6,2,0 0 5000 0 5000 5000 0 5000,corner.html");
    }
    // Closing before the applet is created leaves the whole stream on disk by the time the applet
    // starts.
    out.close();

    Frame f = new Frame("HotMedia " + player);
    // With a null layout the panel leaves the applet at the bounds that setBounds gives it.
    Panel panel = new Panel(null);
    f.add(panel);
    f.setSize(420, 340);
    // Stop comes before destroy, and only then does the process end.
    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        page.applet.stop();
        page.applet.destroy();
        System.exit(0);
      }
    });
    // Showing the frame first lays it out, so panel.getWidth and getHeight return the real size
    // rather than 0 when the applet bounds are set.
    f.setVisible(true);
    // Loaded by name, so this file compiles without the player classes; they must be on the class
    // path at run time, or main ends with ClassNotFoundException.
    page.applet = (Applet) Class.forName("unnamed.hm20master").getDeclaredConstructor().newInstance();
    // The stub is set before init, so getParameter and getDocumentBase already answer during init.
    page.applet.setStub(page);
    page.applet.setBounds(0, 0, panel.getWidth(), panel.getHeight());
    panel.add(page.applet);
    page.applet.init();
    page.applet.start();
    page.applet.validate();
  }

  // panorama record: id, length, three values
  private static void record(DataOutputStream d, int id, int a, int b, int c) throws IOException {
    // The length field is always 10, the record's own size: five shorts of two bytes each, id and
    // length included. Each value keeps only its low 16 bits, and every value passed here fits.
    d.writeShort(id);
    d.writeShort(10);
    d.writeShort(a);
    d.writeShort(b);
    d.writeShort(c);
  }

  private static void block(DataOutputStream d, byte[] b) throws IOException {
    // A four-byte big-endian length, then the bytes; an empty array writes only the length 0.
    d.writeInt(b.length);
    d.write(b);
  }

  // frame header: media id, frame index, type, subtype, length, time stamp
  private static void frame(DataOutputStream out, int index, byte type, int subType, byte[] b) throws IOException {
    // The header is 16 bytes (1 + 4 + 1 + 2 + 4 + 4) in front of the payload; the media id and the
    // time stamp are always 0 here.
    out.writeByte(0);
    out.writeInt(index);
    out.writeByte(type);
    out.writeShort(subType);
    out.writeInt(b.length);
    out.writeInt(0);
    out.write(b);
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return base; }
  public URL getCodeBase() { return base; }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  /**
   * Size requests are ignored, so the applet keeps the size of the panel.
   */
  public void appletResize(int width, int height) { }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  /**
   * Uses the applet's toolkit, so it works only once the applet field has been set.
   */
  public Image getImage(URL url) { return applet.getToolkit().getImage(url); }
  /**
   * No other applets share this page: getApplet gives null and getApplets gives an empty
   * enumeration.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
  /**
   * Links are printed rather than opened, and the two-argument form drops the target.
   */
  public void showDocument(URL url) { System.out.println("showDocument " + url); }
  public void showDocument(URL url, String target) { showDocument(url); }
  public void showStatus(String status) { System.out.println("status " + status); }
  /**
   * Streams are not stored: setStream discards what it gets, and getStream and getStreamKeys
   * return null.
   */
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}

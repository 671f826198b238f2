package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The browser's part for the tests: a Frame holding the master applet, its parameters, and a
 * record of the links and status lines it shows. Needs a display (the applet cannot be made
 * headless).
 */
@SuppressWarnings("removal")
class HotMediaPage implements AppletStub, AppletContext {

  final Map<String, String> params = new HashMap<>();
  /**
   * Vectors synchronise each call, since the tests poll them while the applet adds to them.
   */
  final Vector<URL> shown = new Vector<>();
  final Vector<String> status = new Vector<>();
  final File dir;
  Frame frame;
  hm20master master;

  HotMediaPage() throws IOException {
    dir = Files.createTempDirectory("hotmedia").toFile();
    dir.deleteOnExit();
  }

  /** Writes the media stream, then shows the master with the player and actions given. */
  hm20master open(String player, byte[] media, String... actions) throws Exception {
    File f = new File(dir, "media.hm");
    // deleteOnExit deletes in reverse order of registration, so this file goes before its
    // directory, which can then be deleted empty.
    f.deleteOnExit();
    Files.write(f.toPath(), media);
    params.put("Player", player);
    // A name relative to the document base, which is dir.
    params.put("Media", f.getName());
    for (int i = 0; i < actions.length; i++)
      params.put("Action" + i, actions[i]);
    // Built and started on the event thread. invokeAndWait returns only after init and start, so
    // master is set when open returns.
    EventQueue.invokeAndWait(() -> {
      frame = new Frame("test");
      Panel page = new Panel(null);
      frame.add(page);
      frame.setSize(340, 280);
      frame.setVisible(true);
      master = new hm20master();
      // Applet reads parameters and its context through the stub, so the stub must be set before
      // init.
      master.setStub(this);
      master.setBounds(0, 0, 320, 240);
      page.add(master);
      master.init();
      master.start();
    });
    return master;
  }

  void close() throws Exception {
    EventQueue.invokeAndWait(() -> {
      master.stop();
      master.destroy();
      frame.dispose();
    });
  }

  /** Media stream frame: header (media id 0, index, type, subtype, length, time 0) and data. */
  static void frame(DataOutputStream out, int index, int type, int subType, byte[] data) throws IOException {
    // The header is 16 bytes: 1 + 4 + 1 + 2 + 4 + 4.
    out.writeByte(0);
    out.writeInt(index);
    out.writeByte(type);
    out.writeShort(subType);
    out.writeInt(data.length);
    out.writeInt(0);
    out.write(data);
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    ImageIO.write(image, "png", b);
    return b.toByteArray();
  }

  static BufferedImage filled(int w, int h, int rgb) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++)
        image.setRGB(x, y, rgb);
    return image;
  }

  /**
   * Polls every 20 ms. The condition is checked at least once, even with millis 0, and a last time
   * after the deadline.
   */
  static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        return false;
      Thread.sleep(20);
    }
    return true;
  }

  static void mouse(Component c, int id, int x, int y) throws Exception {
    // Modifiers 0, click count 1, not a popup trigger.
    post(c, new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
  }

  static void key(Component c, int code, char ch) throws Exception {
    post(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
  }

  static void post(Component c, AWTEvent e) throws Exception {
    // Dispatched synchronously on the event thread, so the handlers have run when post returns.
    EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
  }

  // AppletStub
  public boolean isActive() { return true; }
  /**
   * toURI of an existing directory ends in "/", so relative names such as "a.html" resolve inside
   * dir.
   */
  public URL getDocumentBase() {
    try {
      return dir.toURI().toURL();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
  public URL getCodeBase() { return getDocumentBase(); }
  public String getParameter(String name) { return params.get(name); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) { }

  // AppletContext
  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return null; }
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return new Vector<Applet>().elements(); }
  public void showDocument(URL url) { shown.add(url); }
  public void showDocument(URL url, String target) { shown.add(url); }
  public void showStatus(String s) { status.add(s); }
  public void setStream(String key, InputStream stream) { }
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}

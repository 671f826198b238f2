/*
 * Shows a fisheye panorama on an AWT canvas and lets the user navigate it. The thread running
 * run() loads the header and images through the hm20ipixd reader, grabs the panorama's pixels and
 * sets the camera radius. It then loops, panning while the mouse is held. Every change of pan,
 * tilt or zoom goes through moveView, which clamps the values, hands the shared view array to
 * IpixGeometry and re-renders each screen pixel by projecting it into one of the two hemisphere
 * discs. The constants field must be set before run starts, because loading begins by calling its
 * load method.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Panorama viewer:  loads the panorama through its data reader, renders the view of its two fisheye
 * hemispheres through IpixGeometry, and pans and zooms the view by mouse and keys.  Holding the
 * mouse down pans at a speed that grows with the distance dragged from the press point;  the arrow
 * keys pan and + and - zoom.
 *
 * @see       IpixNavigator
 * @see       hm20ipixd
 */
public abstract class IpixBase extends Canvas implements Runnable {

  /**
   * Set on a single-processor machine, where the viewer redraws less often.
   */
  public static boolean lowPower = Runtime.getRuntime().availableProcessors() < 2;

  /**
   * Data reader of the panorama, null until the header frame arrives.
   */
  public hm20ipixd constants;

  /**
   * 0 = fine, -1 = the panorama could not be loaded.
   */
  public int status;

  /**
   * 0 = reading the header, 1 = loading the panorama, 2 = showing it.
   */
  public int loadStage;

  /**
   * Text shown under the thumbnail while loading.
   */
  public String statusText;

  /**
   * Component whose size the viewer takes.
   */
  public Applet displayPanel;

  /**
   * Starts as the one-pixel placeholder made by initOverviewImage. It is replaced only if a
   * decoded thumbnail loads without error.
   */
  public Image thumbnail;

  /**
   * Rendered view, drawn by paint.
   */
  public Image mainImage;

  /**
   * Pixels of the panorama image, null until it is loaded.
   */
  public int[] panorama;

  /**
   * Set together with panoramaHeight just before panorama itself, so any code that sees a non-null
   * panorama also sees its size.
   */
  public int panoramaWidth;

  public int panoramaHeight;

  /**
   * View camera:  radius is that of a hemisphere in the panorama image, camera parameters are the
   * view's pan, tilt and zoom.
   */
  public IpixCamera IpixGeometry = new IpixCamera();

  /**
   * Source of the lens orientation.
   */
  public hm20ipixd IpixViewState;

  /**
   * Pan, tilt and zoom of the view;  IpixGeometry keeps this array as its camera parameters.
   */
  public float[] view = { 0, 0, 1 };

  /**
   * Centre of the view on screen.
   */
  public float[] origin = { 0, 0 };

  /**
   * True while the panorama can be navigated.
   */
  public boolean active;

  /**
   * 0 = still, 1 = panning with the mouse held.
   */
  public int state;

  /**
   * True from mouseDown until mouseUp. Leaving the canvas does not clear it, so panning goes on
   * while the button stays down outside.
   */
  public boolean mouseHeld;

  /**
   * Wall-clock time in milliseconds of the latest press.
   */
  public long lastClickTime;

  /**
   * Point where the button went down; the pan speed comes from how far lastPoint has moved from
   * it.
   */
  public Point downPoint = new Point(0, 0);

  /**
   * Latest pointer position, updated by the enter, move, drag, down and up events.
   */
  public Point lastPoint = new Point(0, 0);

  // zoom limits; zoom 1 shows about 115 degrees across a view twice the lens radius wide
  public static final float MIN_ZOOM = 0.5F, MAX_ZOOM = 8.0F;


  /**
   * Only stores the panel and the text. The reader, the thumbnail and the panorama all arrive
   * later.
   */
  public IpixBase(Applet applet, String loadStatusText) {

    displayPanel = applet;
    statusText = loadStatusText;
  }


  /**
   * @return                  the image decoded from the data
   */
  public abstract Image decodeImage(byte[] b);


  public void setColors(Color foreground, Color background) {

    setForeground(foreground);
    setBackground(background);
  }


  /**
   * Make an image from run-length coded pixels.  The bytes of each int are taken from the most
   * significant;  a byte below 0xE0 is a run of that many pixels of colour 0, a byte from 0xE0 up a
   * run of (byte &amp; 0x1F) pixels of colour (byte &gt;&gt; 5) &amp; 3.
   *
   * @param  palette          ARGB colours
   */
  public Image createIndexedImage(int[] palette, int width, int height, int[] runs) {

    // Unwritten pixels stay 0, and the p < pixels.length check drops runs past the end. For
    // example, the int 1 is read as bytes 0, 0, 0, 1: three runs of length 0 and then one pixel of
    // palette[0].
    int[] pixels = new int[width * height];
    int p = 0;
    for (int i = 0; i < runs.length; i++) {
      for (int shift = 24; shift >= 0; shift -= 8) {
        int b = (runs[i] >> shift) & 0xff;
        int count = (b < 0xe0) ? b : b & 0x1f;
        int colour = (b < 0xe0) ? palette[0] : palette[(b >> 5) & 3];
        for (int n = 0; n < count && p < pixels.length; n++) {
          pixels[p++] = colour;
        }
      }
    }
    // The scan width equals the image width, so rows are packed with no padding.
    return createImage(new MemoryImageSource(width, height, pixels, 0, width));
  }


  /**
   * Until a thumbnail is loaded, a single pixel of colour 0 stands in for it.
   */
  public void initOverviewImage(int[] palette) {

    // The single run value 1 decodes to exactly one pixel of palette[0], which fills the 1×1
    // image.
    thumbnail = createIndexedImage(palette, 1, 1, new int[] { 1 });
  }


  /**
   * @return                  the status line:  a loading message, or an empty line once the panorama shows
   */
  public String getStatusText() {

    // A load failure takes priority over every stage message.
    if (status < 0)
      return "Unable to load IPIX image";
    // The dots cycle every two seconds. At 1250 ms, 1250/500 = 2 and 2 % 4 = 2, giving "Loading
    // IPIX..". At a multiple of 2000 ms no dots are shown.
    if (loadStage == 0)
      return "Loading IPIX" + "...".substring(0, (int) (System.currentTimeMillis() / 500 % 4));
    if (loadStage == 1)
      return "Loading IPIX image";
    return "";
  }


  /**
   * Load the panorama, then keep panning while the mouse is held.
   */
  @Override
  public void run() {

    // On failure the status becomes -1 and the thread ends without entering the pan loop, so
    // getStatusText keeps reporting the failure.
    if (!loadPanorama()) {
      status = -1;
      repaint();
      return;
    }
    while (true) {
      try {
        // The step is 30 ms, or 60 ms when lowPower is set. An interrupt is the only way out of
        // this loop.
        Thread.sleep(lowPower ? 60 : 30);
      } catch (InterruptedException e) {
        return;
      }
      // The view moves every tick while the press is held, even if the pointer stays still, so
      // holding the pointer 100 pixels out keeps turning the view. Dividing by zoom slows panning
      // when zoomed in: at zoom 2 the same 100 pixels give 0.02 a step. Dragging downward gives a
      // positive dy, which tilts by a negative amount.
      if (isClickPending()) {
        int dx = lastPoint.x - downPoint.x;
        int dy = lastPoint.y - downPoint.y;
        if (dx != 0 || dy != 0) {
          // 100 pixels from the press point turn the view by 0.04 radians a step at zoom 1
          moveView(dx * 0.0004F / view[2], -dy * 0.0004F / view[2], 1);
        }
      }
    }
  }


  /**
   * Blocks the calling thread through reading, decoding and pixel grabbing. It returns false
   * unless loadState ends at 3 and both the image load and the grab succeed.
   */
  private boolean loadPanorama() {

    constants.load();
    if (constants.loadState != 3)
      return false;
    IpixViewState = constants;

    loadStage = 1;
    // The thumbnail is optional; a failed or empty one leaves the placeholder in place.
    if (constants.thumbnailData.length > 0) {
      Image t = loadImage(decodeImage(constants.thumbnailData));
      if (t != null)
        thumbnail = t;
    }
    // Repaints before the much larger panorama decodes, so the thumbnail and the "Loading IPIX
    // image" text show in the meantime.
    repaint();

    Image image = loadImage(decodeImage(constants.panoramaData));
    if (image == null)
      return false;
    int w = image.getWidth(null);
    int h = image.getHeight(null);
    int[] pixels = new int[w * h];
    try {
      // grabPixels waits for the whole image, and false means the grab did not complete.
      if (!new PixelGrabber(image, 0, 0, w, h, pixels, 0, w).grabPixels())
        return false;
    } catch (InterruptedException e) {
      return false;
    }
    panoramaWidth = w;
    panoramaHeight = h;
    // The hemisphere radius is half the image height, so each disc spans the full height. For
    // example, h = 512 gives radius 256.
    IpixGeometry.setRadius(h / 2.0F);
    IpixGeometry.setPitchYaw(IpixViewState.getPitchYaw());
    // Assigned last because refreshActions, renderView and resetState treat a non-null panorama as
    // a sign that the size and camera are ready.
    panorama = pixels;

    // Must come after panorama is set, since resetState returns early while it is null.
    resetState();
    return true;
  }


  /**
   * Waits until the image has fully loaded. It returns null if the wait is interrupted or the
   * tracker reports an error.
   */
  private Image loadImage(Image image) {

    MediaTracker tracker = new MediaTracker(this);
    tracker.addImage(image, 0);
    try {
      tracker.waitForID(0);
    } catch (InterruptedException e) {
      return null;
    }
    return tracker.isErrorID(0) ? null : image;
  }


  /**
   * Return to the initial view of the panorama.
   */
  public void resetState() {

    // The press state is cleared even before loading, so a press made while loading does not carry
    // over.
    state = 0;
    mouseHeld = false;
    if (panorama == null)
      return;
    // Copies into the existing view array instead of replacing it, because IpixGeometry keeps this
    // array as its camera parameters.
    System.arraycopy(constants.initialView, 0, view, 0, 3);
    // A zero move still clamps the initial values, passes them to the camera and renders the first
    // frame.
    moveView(0, 0, 1);
    // Stage 2 makes getStatusText return an empty line.
    loadStage = 2;
    active = true;
  }


  /**
   * Pan and tilt the view by the angles given and multiply its zoom, within limits, then redraw.
   */
  public final void moveView(float aPan, float aTilt, float aZoom) {

    synchronized (this) {
      // The remainder keeps the pan within −π..π. For example, 3.5 wraps to 3.5 − 2π ≈ −2.78.
      view[0] = (float) Math.IEEEremainder(view[0] + aPan, 2 * Math.PI);
      // Tilt stops at ±1.5707964 instead of wrapping.
      view[1] = Math.max(-1.5707964F, Math.min(1.5707964F, view[1] + aTilt));
      // Zoom is multiplicative and clamped. For example, 7.5 × 1.1 = 8.25 is clamped to MAX_ZOOM
      // 8, and 0.52 / 1.1 ≈ 0.47 is raised to 0.5.
      view[2] = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, view[2] * aZoom));
      // The update and the camera call share the lock on this, so the pan loop and key events
      // cannot interleave partial updates.
      IpixGeometry.setCameraParams(view);
    }
    refreshActions();
  }


  /**
   * Render the view afresh, dropping anything drawn over it, and repaint.
   */
  public synchronized void refreshActions() {

    // Does nothing before the panorama loads, so early moves do not repaint.
    if (panorama != null) {
      renderView();
      repaint();
    }
  }


  /**
   * Map each screen pixel through IpixGeometry into the fisheye hemisphere it sees.  The back
   * hemisphere is mirrored, as a camera facing back sees it.
   */
  private void renderView() {

    int w = size().width;
    int h = size().height;
    if (w <= 0 || h <= 0)
      return;
    // The buffer is reallocated only when the canvas size changes.
    if (mainImage == null || mainImage.getWidth(null) != w || mainImage.getHeight(null) != h)
      mainImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // Writes straight into the int buffer of the TYPE_INT_RGB image made above, so no copy step is
    // needed before paint.
    int[] pixels = ((DataBufferInt) ((BufferedImage) mainImage).getRaster().getDataBuffer()).getData();
    // Integer halves: a 641-pixel-wide canvas centres at 320.
    origin[0] = w / 2;
    origin[1] = h / 2;

    float radius = IpixGeometry.radius;
    int r = (int) radius;
    // Two discs side by side need a width of four radii. For example, r = 256 needs a width of at
    // least 1024, otherwise back-facing pixels are left black.
    boolean twoHemispheres = panoramaWidth >= 4 * r;
    float[] vec = new float[2];
    float[] out = new float[2];
    int p = 0;
    for (int y = 0; y < h; y++) {
      vec[1] = y - origin[1];
      for (int x = 0; x < w; x++) {
        vec[0] = x - origin[0];
        // A non-negative depth means the screen pixel sees the front hemisphere, centred at
        // (radius, radius) in the image.
        float depth = IpixGeometry.project(vec, out);
        int sx, sy = (int) (radius + out[1]);
        // The back disc is centred at 3·radius and its x offset is negated to mirror it. For
        // example, out[0] = 10 with r = 256 reads column 758.
        if (depth >= 0)
          sx = (int) (radius + out[0]);
        else if (twoHemispheres)
          sx = (int) (3 * radius - out[0]);
        else
          sx = -1;
        // Coordinates outside the image become 0, which is black in RGB.
        pixels[p++] = (sx < 0 || sx >= panoramaWidth || sy < 0 || sy >= panoramaHeight) ? 0 : panorama[sy * panoramaWidth + sx];
      }
    }
  }


  /**
   * Turn a point relative to the view centre into a point on screen.
   */
  public final void adjustPoint(float[] point) {

    // Uses the origin set by the last render, so it is only valid after a frame has been drawn.
    point[0] += origin[0];
    point[1] += origin[1];
  }


  /**
   * @return                  true while a press is held on the panorama
   */
  public boolean isClickPending() {

    // Both conditions are needed: a press held during loading does not pan until active is set.
    return mouseHeld && active;
  }


  @Override
  public void update(Graphics g) {

    // a rendered view covers the whole area, so it needs no clearing
    if (panorama == null)
      g.clearRect(0, 0, size().width, size().height);
    // Once the panorama is loaded, painting goes straight to paint with no clearing, which avoids
    // a blank flash between frames.
    paint(g);
  }


// Mouse and key events


  @Override
  public boolean mouseEnter(Event e, int x, int y) {

    // Records where the pointer entered, so the next pan measures from a current position.
    lastPoint = new Point(x, y);
    return true;
  }


  @Override
  public boolean mouseExit(Event e, int x, int y) {

    // Consumes the event without ending the press; only mouseUp clears mouseHeld.
    return true;
  }


  @Override
  public boolean mouseMove(Event e, int x, int y) {

    lastPoint = new Point(x, y);
    return true;
  }


  @Override
  public boolean mouseDown(Event e, int x, int y) {

    // Takes focus so the arrow and zoom keys reach keyDown.
    requestFocus();
    // downPoint and lastPoint start equal, so the first tick sees dx = dy = 0 and does not move.
    downPoint = new Point(x, y);
    lastPoint = new Point(x, y);
    lastClickTime = System.currentTimeMillis();
    mouseHeld = true;
    // A press during loading still sets mouseHeld but leaves state at 0.
    if (active)
      state = 1;
    return true;
  }


  @Override
  public boolean mouseDrag(Event e, int x, int y) {

    lastPoint = new Point(x, y);
    return true;
  }


  @Override
  public boolean mouseUp(Event e, int x, int y) {

    lastPoint = new Point(x, y);
    // Clearing mouseHeld stops the pan loop on its next tick.
    mouseHeld = false;
    state = 0;
    return true;
  }


  /**
   * The arrow keys pan by 0.05 radians at zoom 1, + and - zoom in and out by a tenth.
   */
  @Override
  public boolean keyDown(Event e, int key) {

    // Returns false while inactive, so the key is passed on unhandled.
    if (!active)
      return false;
    // The step shrinks with zoom: at zoom 4 an arrow key turns the view 0.0125.
    float step = 0.05F / view[2];
    switch (key) {
      case Event.LEFT:
        moveView(-step, 0, 1);
        break;
      case Event.RIGHT:
        moveView(step, 0, 1);
        break;
      case Event.UP:
        moveView(0, step, 1);
        break;
      case Event.DOWN:
        moveView(0, -step, 1);
        break;
      case '+':
      // = shares the + case, so zooming in also works without shift.
      case '=':
        moveView(0, 0, 1.1F);
        break;
      case '-':
        // Dividing by 1.1 undoes one + press, unless a clamp cut the earlier step short.
        moveView(0, 0, 1 / 1.1F);
        break;
      default:
        // Any other key returns false, leaving it for other handlers.
        return false;
    }
    return true;
  }
}

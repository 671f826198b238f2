/*
 * Shows a cylindrical panorama as an interactive view. consumeFrame reads the panorama image and
 * viewing parameters from the media stream, and loadImage pulls the decoded pixels into
 * pixelsSource through the ImageConsumer methods. renderFrame projects those pixels for the
 * current azimuth, elevation and field of view into projectedImageArrayInt and hands each result
 * to consumerPan as a new frame of windowImage. A thread started by init waits in initialize for
 * the end of data, then loops through tick and advanceFrame, applying velocities set by the mouse,
 * zoom and play, or drag distances accumulated by mouseDrag. Hotlinks are found by scaling the
 * mouse position to 0..9999 panorama units for handleMediaEvent, and update outlines the hit.
 */
package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves as both ends of the image pipeline: as a consumer it receives the decoded panorama, and
 * as a producer it supplies each rendered view to windowImage.
 */
public class hm20pan extends hm20player implements Runnable, ImageProducer, ImageConsumer {

  // thread states: 0 = destroyed, 1 = idle, 2 = running
  public byte bycThreadState = 1;

  /**
   * Stays true until tick first finds windowImage created; meanwhile the mouse handlers return at
   * once and update draws nothing.
   */
  public boolean bLogoPresent = true;

  /**
   * fRateFactor turns the squared drag distance into a rate; panFactorY gives vertical drags an
   * elevation rate of opposite sign, and panFactorZ with the factor 600 gives ctrl or meta drags a
   * zoom rate.
   */
  public final double fRateFactor = 0.001D, panFactorX = 0.50D, panFactorY = -0.25D, panFactorZ = 0.01D;

  /**
   * Defaults until consumeFrame's type 2 records replace them; angles are in degrees, and zoom
   * velocities are per-second factors where 1 means no zoom.
   */
  public double fInitFOV = 60.0D, fInitAzVel = 0.2D, fInitZmVel = 1.0D, fPlayVel = 0.2D, fZoomVel = 1.3D,
      fxMousePan = 1.0D, fyMousePan = 1.0D, fMouseZoom = 1.0D, fMinFOV = 20.0D, fMaxFOV = 70.0D, fxMaxVel = 10.0D,
      fyMaxVel = 10.0D, fMaxZoom = 10.0D;

  /**
   * mouseDown is 0 when up, 1 while pressed, and 2 after a velocity-mode release until
   * advanceFrame ends the drag. icW and icH start at 1 so divisions by the viewport size never
   * divide by zero before initialize reads the real size.
   */
  public int mouseDown, icX, icY, icW = 1, icH = 1, icOldHotlink, icHotlinkIndex = -1;

  /**
   * bcOutside makes refreshHotlink do nothing while the mouse is outside; bcEndOfData releases the
   * wait in initialize.
   */
  public boolean bcOutside = true, bShowALink = true, bcCursorOverHot = false, bcEndOfData = false;

  public long totalTime, logoTime, lastTime;

  public boolean bShowATrackSwitch = false;

  public hm20pan() {

  }

  /**
   * Once the state is 0 it never changes, so a tick finishing after destroy cannot revive the
   * loop.
   */
  private synchronized void setThreadState(byte bycNewState) {
    if (bycThreadState != 0)
      bycThreadState = bycNewState;
  }

  /**
   * NaN passes through unchanged, since both comparisons are false.
   */
  private double clamp(double x, double xMin, double xMax) {
    if (x < xMin)
      return (xMin);
    else if (x > xMax)
      return (xMax);
    else
      return (x);
  }

  /**
   * Azimuth and elevation velocities are in fields of view per second; fFOVVelocity is a
   * per-second zoom factor, so 1.0 stands still.
   */
  public double fAzimuthVelocity, fFOVVelocity, fElevationVelocity;

  /**
   * In velocity mode the drag origin is the viewport centre, so the distance from the centre sets
   * the rate; in drag mode it is the previous drag point.
   */
  public int startDragX;

  public int startDragY;

  public int imagesRendered;

  public int velRendered;

  /**
   * True when motion comes from the velocity fields; false when advanceFrame applies the distances
   * accumulated in nRightLeft, nUpDown and nInOut.
   */
  public boolean bVelocityMode;

  public long velStart;

  public long velDur;

  public void start() {
    setThreadState((byte) 2);
    velRendered = 0;
    velDur = 0;
    imagesRendered = 0;
    totalTime = 0;
    requestFocus();
  }

  public void stop() {
    setThreadState((byte) 1);
  }

  /**
   * Setting state 0 makes run return at its next check; the join loop then waits in 50 ms steps,
   * ignoring interruptions, before the buffers are dropped.
   */
  public void destroy() {
    stop();
    setThreadState((byte) 0);
    while ((appletThread != null) && (appletThread.isAlive()))
      try {
        appletThread.join(50);
      } catch (InterruptedException ie) {
      }
    appletThread = null;
    windowImage = null;
    imgSource = null;
    pixelsSource = null;
    System.gc();
  }

  // Keeps the vertical view inside the source image, shrinking the field of view if needed.
  private double clampElevation(double dH, double diY, double f) {
    // dH is half the source height, diY half the view height in source pixels, f the pixels per
    // radian. The view edges lie at diY minus and plus dH*s/f, where s = tan(elevation)*f. If one
    // edge passes dH, s is reset to put that edge exactly on dH; if the other edge then also
    // passes, the view is taller than the source.
    double s, sB, T;
    T = Math.tan(fElevation * 0.017453292519943295);
    s = T * f;
    boolean bElSlocal = false;
    boolean bFOVlocal = false;
    sB = diY - dH * s / f;
    if (sB > dH) {
      s = (diY - dH) * f / dH;
      bElSlocal = true;
      if (dH * s / f + diY > dH)
        bFOVlocal = true;
    } else if (dH * s / f + diY > dH) {
      s = (dH - diY) * f / dH;
      bElSlocal = true;
      if (diY - dH * s / f > dH)
        bFOVlocal = true;
    }

    if (bFOVlocal) {
      bElSlocal = true;
      s = 0;
      // tan(l) is f/dH, so the new horizontal FOV is 2*atan(icW*dH/(f*icH)) degrees (360/π
      // converts the doubled angle), the width at which the view's half height equals dH, with
      // elevation set to 0.
      double l = Math.atan2(f, dH);
      double A = icW;
      double B = icH;
      setFOVAngle(Math.atan2(A, Math.tan(l) * B) * 114.59155902616465);
    }
    if (bElSlocal) {
      // Elevation is rederived from the clamped offset as atan(s/f), in degrees.
      T = Math.atan2(s, f);
      fElevation = T * 57.29577951308232;
    }
    return (s);
  }

  // Projects a point of the source panorama onto the viewport.
  private Point toScreenPoint(int x, int y) {
    // Undoes toSourcePoint: the column's angle from the view centre gives x through (tan + s)/ds,
    // and y removes the cosine row scaling that renderFrame applies.
    double fEL = fElevation * 0.017453292519943295;
    double fAZ = fAzimuth * 0.017453292519943295;
    double fFOV = fFOVAngle * 0.017453292519943295;
    double fPanoramaAngle = 0.017453292519943295 * fMaxAzimuth;
    double fHalfHeight = heightSource * 0.5;
    double fPixelsPerRadian = widthSource / fPanoramaAngle;
    double s = Math.tan(fFOV / 2.0);
    double ds = 2.0 * s / icW;
    double dVL = fPixelsPerRadian * ds;
    // Equals fTop in renderFrame, the offset of the top viewport row from the source's middle row.
    double dY = Math.tan(fEL) * fPixelsPerRadian * fHalfHeight / fPixelsPerRadian - 0.5 * dVL * icH;
    // Longitude is not wrapped but limited to ±1.5 radians, keeping tan finite;
    // computeHotlinkLines also projects a copy one panorama width to the left.
    double fLongitude = clamp(x / fPixelsPerRadian - fAZ, -1.5, 1.5);
    double fTan = Math.tan(fLongitude);
    int iy = (int) (((y - fHalfHeight) / Math.cos(fLongitude) - dY) / dVL);
    return new Point((int) ((fTan + s) / ds), iy);
  }

  // Maps a viewport point to coordinates in the source panorama.
  private Point toSourcePoint(int x, int y) {
    // Follows renderFrame's formulas, so a viewport pixel maps to the source pixel drawn there;
    // e.g. 3600 pixels over 360 degrees gives about 573 pixels per radian.
    double fEL = fElevation * 0.017453292519943295;
    double fAZ = fAzimuth * 0.017453292519943295;
    double fFOV = fFOVAngle * 0.017453292519943295;
    double fPixelsPerRadian = widthSource / 6.283185307179586 * 360.0 / fMaxAzimuth;
    double s = Math.tan(fFOV / 2.0);
    double ds = 2.0 * s / icW;
    double dVL = fPixelsPerRadian * ds;
    double fHalfHeight = heightSource * 0.5;
    double dY = fPixelsPerRadian * Math.tan(fEL);
    double fLongitude = Math.atan(-s + x * ds);
    double fSrcLongitude = fLongitude + fAZ;
    // Only negative longitudes are wrapped, by adding 2π.
    int sx = (int) ((fSrcLongitude < 0.0 ? fSrcLongitude + 6.283185307179586 : fSrcLongitude) * fPixelsPerRadian);
    int sy = (int) ((fHalfHeight * dY / fPixelsPerRadian - 0.5 * dVL * icH + y * dVL) * Math.cos(fLongitude)
        + fHalfHeight);
    return new Point(sx, sy);
  }

  private void setFOVAngle(double fNewFOV) {
    // Clamps to [fMinFOV, fMaxFOV], resetting fFOVVelocity to 1 at a limit so zooming stops,
    // clears bit 0x20 at the minimum or 0x10 at the maximum (setting both otherwise) and passes
    // any change to setControlState with code 48.
    int fOldSensitive = fSensitive;
    if (Double.isNaN(fNewFOV))
      System.out.println("@@@ NAN");
    fFOVAngle = fNewFOV;
    if (fFOVAngle <= fMinFOV) {
      fFOVAngle = fMinFOV;
      fFOVVelocity = 1.0;
      fSensitive &= ~0x20;
    } else if (fFOVAngle >= fMaxFOV) {
      fFOVAngle = fMaxFOV;
      fFOVVelocity = 1.0;
      fSensitive &= ~0x10;
    } else
      fSensitive |= 0x30;
    if (fSensitive != fOldSensitive)
      setControlState(this, 48, fSensitive);
    // Vertical FOV = 2*atan(icH*tan(FOV/2)/icW); e.g. FOV 60 in a 400x300 view gives 0.577*0.75 =
    // 0.433, atan 23.4°, so about 46.8°.
    fVertFOV = Math.atan(icH * Math.tan(fFOVAngle * 0.008726646259971648) / icW) * 114.59155902616465;
  }

  private void zoomBy(double fFactor) {
    setFOVAngle(fFOVAngle * fFactor);
  }

  private void moveElevation(double dEL) {
    // A positive dEL lowers fElevation; the ±89 limit keeps tan(elevation) finite in the
    // projection.
    fElevation -= dEL;
    if (fElevation < -89.0)
      fElevation = -89.0;
    if (fElevation > 89.0)
      fElevation = 89.0;
  }

  private void moveAzimuth(double dAZ) {
    // One correction wraps into [0, 360), which suffices while |dAZ| stays under 360.
    fAzimuth += dAZ;
    if (fAzimuth < 0.0)
      fAzimuth += 360.0;
    if (fAzimuth >= 360.0)
      fAzimuth -= 360.0;
  }

  private void setView(double fNewAzimuth, double fNewFOV, double fNewElevation) {
    // FOV is set first so clampAzimuth inside updateView measures the limits with the new width.
    setFOVAngle(fNewFOV);
    fAzimuth = fNewAzimuth;
    fElevation = fNewElevation;
    updateView();
  }

  // Keeps the horizontal view inside a partial panorama.
  private void clampAzimuth(double fPanAngle) {
    // A view wider than the panorama shrinks to it and centres. For a partial panorama the centre
    // stays in [FOV/2, pan - FOV/2]; an azimuth past the right limit by more than half the gap
    // (2*az > pan + 360) counts as wrapped from the left. E.g. pan 180, FOV 60: azimuth 200
    // becomes 150, azimuth 300 becomes 30.
    if (fFOVAngle > fPanAngle) {
      setFOVAngle(fPanAngle);
      fAzimuth = 0.5 * fPanAngle;
    } else if (!(fPanAngle >= 360.0)) {
      if (fAzimuth > fPanAngle - fFOVAngle * 0.5) {
        if (2.0 * fAzimuth > fPanAngle + 360.0)
          fAzimuth = fFOVAngle * 0.5;
        else
          fAzimuth = fPanAngle - fFOVAngle * 0.5;
      } else if (fAzimuth < fFOVAngle * 0.5)
        fAzimuth = fFOVAngle * 0.5;
    }
  }

  private void updateView() {
    // Azimuth is clamped first because it can shrink the FOV, which changes dVL, the source pixels
    // per viewport pixel; icH*dVL/2 is the view's half height in source pixels.
    clampAzimuth(fMaxAzimuth);
    double fPixelsPerRadian = widthSource / 6.283185307179586 * 360.0 / fMaxAzimuth;
    double dVL = 2.0 * Math.tan(fFOVAngle * 0.008726646259971648) / icW * fPixelsPerRadian;
    clampElevation(heightSource * 0.5, icH * (dVL * 0.5), fPixelsPerRadian);
  }

  public boolean endOfData(byte mediaId) {return bcEndOfData = true;}

  public Thread appletThread;

  public boolean mouseEnter(Event e, int x, int y) {
    // Reports entry as event 4 in panorama coordinates, then runs mouseMove to refresh the
    // hotlink.
    Point pt = toPanPoint(x, y);
    sendMediaEvent((byte) 4, pt.x, pt.y, 0, 0);
    return mouseMove(e, x, y);
  }

  public boolean mouseDrag(Event e, int x, int y) {
    icMouseX = x;
    icMouseY = y;
    if (bLogoPresent)
      return true;
    if (mouseDown == 1) {
      int dx, dy;
      dx = x - startDragX;
      dy = y - startDragY;
      if (bVelocityMode) {
        double df, du, dl;
        // The rate grows with the square of the distance but keeps its sign; e.g. dx 100 in a
        // 400-wide view gives 0.025, dl 0.0125, and at FOV 60 an azimuth velocity of 0.75, which
        // advanceFrame turns into 45 degrees per second.
        df = fRateFactor * dx / icW * Math.abs(dx);
        du = fRateFactor * dy / icH * Math.abs(dy);
        dl = fxMousePan * df * panFactorX;
        {
          fAzimuthVelocity = clamp(fFOVAngle * dl, -fxMaxVel, fxMaxVel);
          if (e.controlDown() || e.metaDown()) {
            // The rate becomes a factor, 1+v for v ≥ 0 and 1/(1-v) below, so equal opposite drags
            // give reciprocal factors: v 0.2 gives 1.2, v -0.2 gives 1/1.2.
            fFOVVelocity = fMouseZoom * du * panFactorZ * 600;
            if (fFOVVelocity >= 0)
              fFOVVelocity = 1 + fFOVVelocity;
            else
              fFOVVelocity = 1 / (1 - fFOVVelocity);
            fFOVVelocity = clamp(fFOVVelocity, 1 / fMaxZoom, fMaxZoom);
            fElevationVelocity = 0;
          } else {
            fFOVVelocity = 1.0D;
            fElevationVelocity = panFactorY * (fyMousePan * fFOVAngle * du);
            fElevationVelocity = clamp(fElevationVelocity, -fyMaxVel, fyMaxVel);
          }
        }
      } else {
        // The movement since the last event is added to the accumulators, which advanceFrame
        // applies and zeroes; resetting the start point keeps earlier movement from counting
        // twice.
        nRightLeft += dx;
        if (e.controlDown() || e.metaDown())
          nInOut += dy;
        else
          nUpDown += dy;

        startDragX = x;
        startDragY = y;
      }
      setControlState(this, 11, 9);
    }
    return true;
  }

  public boolean mouseMove(Event evt, int mx, int my) {
    bcOutside = false;
    icMouseX = mx;
    icMouseY = my;
    if (!bLogoPresent) {
      refreshHotlink();
      updateHotlinkCursor();
    }
    return true;
  }

  public boolean mouseDown(Event e, int x, int y) {
    bcOutside = false;
    if (bLogoPresent)
      return true;
    // Press position and the hotlink under it are kept for mouseUp's click test.
    icMouseDownX = x;
    icMouseDownY = y;
    icMouseDownActionIndex = icHotlinkIndex;
    bcMouseDownFrameNotDisturbed = true;
    bcLeftMouseWasDown = !(e.controlDown() || e.metaDown());

    mouseDown = 1;
    setControlState(this, 11, 9);
    repaint(0);
    // Shift selects drag mode; otherwise mouseDrag runs at once from the centre so the velocity
    // applies from the press.
    bVelocityMode = !e.shiftDown();
    velStart = System.currentTimeMillis();
    if (bVelocityMode) {
      startDragX = icW / 2;
      startDragY = icH / 2;
      mouseDrag(e, x, y);
    } else {
      startDragX = x;
      startDragY = y;
    }

    return true;
  }

  /**
   * icMouseDownActionIndex is the hotlink under the press, -1 if none; icMousePanX is the last
   * source x from toPanPoint, used to detect crossing the seam.
   */
  public int icMouseDownX, icMouseDownY, icMouseDownActionIndex = -1, icMouseX, icMouseY, icMousePanX;

  public boolean bcMouseDownFrameNotDisturbed = false, bcLeftMouseWasDown = false;

  public boolean mouseUp(Event e, int x, int y) {
    if (bLogoPresent)
      return true;
    // In velocity mode, 2 lets advanceFrame end the drag on its next tick.
    mouseDown = bVelocityMode ? 2 : 0;
    int nClickMaxMove = 7;
    // A click is sent as event 0 only when pressed without ctrl or meta, released without shift,
    // started over a hotlink and moved under 7 pixels in x plus y; e.g. 3 right and 3 down counts,
    // 4 and 3 does not.
    if (bcLeftMouseWasDown
        && (!e.shiftDown())
        && icMouseDownActionIndex != -1
        && (Math.abs(x - icMouseDownX) + Math.abs(y - icMouseDownY)
        < nClickMaxMove)
        && bcMouseDownFrameNotDisturbed) {
      // Cleared so the same press cannot send a second click.
      icMouseDownActionIndex = -1;
      bcMouseDownFrameNotDisturbed = false;
      Point pt = toPanPoint(x, y);
      sendMediaEvent((byte) 0, pt.x, pt.y, 0, 0);
    }
    return true;
  }

  public boolean mouseExit(Event e, int mx, int my) {
    bcOutside = true;
    if (bLogoPresent)
      return true;
    // Reports leaving as event 5 and drops the hotlink so update stops outlining it.
    sendMediaEvent((byte) 5, 0, 0, 0, 0);
    icHotlinkIndex = -1;
    updateHotlinkCursor();
    return true;
  }

  private void updateHotlinkCursor() {
    // Repaints only when the hotlink index changed, not on every move.
    bcCursorOverHot = icHotlinkIndex != -1;
    if (icOldHotlink != icHotlinkIndex) {
      icOldHotlink = icHotlinkIndex;
      repaint();
    }
  }

  public void run() {
    // Blocks until the media data has ended or destroy is called.
    initialize();

    while (true) {
      // The state is read once per pass, since other threads change it.
      byte bycState = bycThreadState;
      if (bycState == 0)
        return;
      switch (bycState) {
        case 1:
          try {
            // Idle passes still tick every 200 ms, so the first frame after loading and new drag
            // input are picked up.
            Thread.sleep(200);
          } catch (InterruptedException e) {
          }
          tick();

          break;

        case 2:
          // Running passes tick back to back; advanceFrame sleeps after each frame.
          tick();

          break;
      }
    }
  }

  private void tick() {
    try {
      // On the first tick after windowImage exists: hides the logo, picks player mode 2 when play,
      // elevation and zoom velocities are all neutral and 3 otherwise, and either returns to the
      // initial view or reports state 3.
      if (windowImage != null && bLogoPresent) {
        bLogoPresent = false;
        if ((fPlayVel == 0) && (fyMinPan == 0) && (fZoomVel == 1))
          setPlayerMode(this, 2, 0);
        else {
          setPlayerMode(this, 3, 0);
          if ((fInitAzVel == 0) && (fInitElVel == 0) && (fInitZmVel == 1))
            play(0);
          else
            setControlState(this, 11, 3);
        }
        playerReady();
        repaint();

        // Reset so the first dt does not include the logo wait.
        lastTime = System.currentTimeMillis();
      }
      long currTime = System.currentTimeMillis();
      // dt is in seconds, limited to 0..5 so a long stall or a clock step back cannot jump the
      // view; e.g. 50 ms gives 0.05.
      double dt = clamp(.001 * (currTime - lastTime), 0, 5);
      lastTime = currTime;

      boolean bFrameRendered = (!bLogoPresent) && advanceFrame(dt);

      // A rendered frame keeps the loop running; otherwise it idles, unless destroy already set
      // state 0.
      byte bycNewState = bFrameRendered ? (byte) 2 : (byte) 1;

      setThreadState(bycNewState);
    } catch (Exception ie) {
    }
  }

  private synchronized void refreshHotlink() {
    // Event 100 reports the position as mouse over; the -1 probe then sets icHotlinkIndex and its
    // outline.
    if (!bcOutside) {
      Point pt = toPanPoint(icMouseX, icMouseY);
      sendMediaEvent((byte) 100, pt.x, pt.y, 0, 0);
      sendMediaEvent((byte) -1, pt.x, pt.y, 0, 0);
    }
  }

  public ImageProducer prodSource;

  private synchronized boolean loadImage(ImageProducer ip) {
    // wait releases the lock so the synchronized imageComplete can set done and notify; the loop
    // also covers delivery that finishes before wait is reached. Only a completed frame returns
    // true.
    prodSource = ip;
    done = 0;
    ip.startProduction(this);

    try {
      while (done == 0)
        wait();
    } catch (InterruptedException e) {
      return false;
    }
    /*  >0 successful completion  */
    return done > 0;
  }

  public synchronized void imageComplete(int status) {
    // Any other status, such as IMAGEERROR or IMAGEABORTED, marks failure with -1.
    switch (status) {
      case ImageConsumer.SINGLEFRAMEDONE:
      case ImageConsumer.STATICIMAGEDONE:
        done = 1;
        break;
      default:
        done = -1;
        break;
    }
    // Detaches so no further frames arrive, then wakes loadImage.
    prodSource.removeConsumer(this);
    notifyAll();
  }

  public void setPixels(int x, int y, int w, int h, ColorModel model, int pix[], int off,
                        int scansize) {
    // Destination index doff selects block doff>>19 and slot doff & 0x7FFFF; e.g. doff 600000
    // lands in block 1, slot 75712. Alpha is forced to 0xFF.
    for (int sy = 0; sy < h; sy++) {
      int soff = off + sy * scansize;
      int doff = x + (y + sy) * widthSource;
      for (int sx = 0; sx < w; sx++) {
        pixelsSource[doff >> 19][doff & 0x7FFFF] = pix[soff++] | 0xFF000000;
        doff++;
      }
    }
  }

  public void setPixels(int x, int y, int w, int h, ColorModel model, byte pix[], int off,
                        int scansize) {
    // Each byte is read as 0..255 and expanded through the model into ARGB, keeping the model's
    // alpha.
    for (int sy = 0; sy < h; sy++) {
      int soff = off + sy * scansize;
      int doff = x + (y + sy) * widthSource;
      for (int sx = 0; sx < w; sx++) {
        pixelsSource[doff >> 19][doff & 0x7FFFF] =
            (model.getAlpha(pix[soff] & 0xFF) << 24) | (model.getRed(pix[soff] & 0xFF) << 16) |
                (model.getGreen(pix[soff] & 0xFF) << 8) | (model.getBlue(pix[soff] & 0xFF));
        soff++;
        doff++;
      }
    }
  }

  // The source pixels are kept in blocks of 2^19 pixels each.
  public void setDimensions(int w, int h) {
    // w*h>>19 full blocks plus a last block for the remainder, empty when w*h is a multiple of
    // 2^19; e.g. 2000x1000 gives 3 full blocks and a last of 427,136 pixels. w*h must fit in an
    // int.
    widthSource = w;
    heightSource = h;
    pixelsSource = new int[(w * h >> 19) + 1][];
    int y = 0;
    for (; y < w * h >> 19; y++)
      pixelsSource[y] = new int[1 << 19];
    pixelsSource[y] = new int[w * h & ((1 << 19) - 1)];
  }

  public synchronized boolean isConsumer(ImageConsumer ic) {
    return ic == consumerPan;
  }

  public synchronized void addConsumer(ImageConsumer ic) {
    // Only the first consumer is kept, and sendDimensions and renderFrame skip others. Each call
    // renders a frame at once; a failure reports IMAGEERROR to the kept consumer.
    if (consumerPan == null)
      consumerPan = ic;
    try {
      sendDimensions(ic);
      renderFrame();
    } catch (Exception e) {
      if (isConsumer(ic))
        ic.imageComplete(ImageConsumer.IMAGEERROR);
    }
  }

  public synchronized void removeConsumer(ImageConsumer ic) {
    if (ic == consumerPan)
      consumerPan = null;
  }

  public void startProduction(ImageConsumer ic) {
    addConsumer(ic);
  }

  public void requestTopDownLeftRightResend(ImageConsumer ic) {
  }

  private void sendDimensions(ImageConsumer ic) {
    // isConsumer is checked before each call since a consumer may remove itself from within a
    // callback.
    if (isConsumer(ic))
      ic.setDimensions(icW, icH);
    if (isConsumer(ic))
      ic.setColorModel(ColorModel.getRGBdefault());
    if (isConsumer(ic))
      ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
  }

  private void initialize() {
    try {
      // Polls every 100 ms; returns without setting up if destroy was called meanwhile.
      while (!bcEndOfData && bycThreadState != 0)
        Thread.sleep(100);
    } catch (Exception e) {
    }
    if (bycThreadState == 0)
      return;
    try {
      // Order matters: the viewport size feeds allocateBuffers, loadImage fills widthSource and
      // pixelsSource, and both precede createImage(this), whose frames come from renderFrame. Any
      // exception ends setup silently, and if windowImage stays null tick never hides the logo.
      sendMediaEvent((byte) 21, 0, 0, 0, 0);

      icW = masterObject.mainApplet.size().width;
      icH = masterObject.mainApplet.size().height;
      icX = 0;
      icY = 0;

      loadImage(imgSource.getSource());
      allocateBuffers();

      windowImage = createImage(this);

      play(0);
      if (!bLogoPresent)
        repaint();

      // A nonzero initial azimuth velocity starts turning at once in velocity mode.
      fAzimuthVelocity = fInitAzVel;
      if (fAzimuthVelocity != 0) {
        bVelocityMode = true;
        velStart = System.currentTimeMillis();
      }

      if (logoTime == 0)
        logoTime = System.currentTimeMillis();
    } catch (Exception e) {
    }
  }

  /**
   * Shift in source pixels that sendMediaEvent adds to x, a multiple of widthSource counting seam
   * crossings while a hotlink is active.
   */
  public int offset = 0;

  private Point toPanPoint(int x, int y) {
    Point pt = toSourcePoint(x, y);

    // A jump of more than half the width since the last call is a seam crossing; e.g. width 4000,
    // last x 3990, new x 10 gives -3980, so offset grows by 4000 and sendMediaEvent sees 4010.
    if (fMaxAzimuth != 360 || icHotlinkIndex == -1)
      offset = 0;
    else if (pt.x - icMousePanX < -widthSource / 2)
      offset += widthSource;
    else if (pt.x - icMousePanX > widthSource / 2)
      offset -= widthSource;
    icMousePanX = pt.x;

    return (pt);
  }

  // Event codes: -1 hotlink probe, 0 click, 4 enter, 5 exit, 21 initialize, 100 mouse over, 101 range.
  private int sendMediaEvent(byte bycEvent, int x, int y, int x2, int y2) {
    // Without a master or action handler nothing can be hit, so the hotlink clears and 0 is
    // returned.
    if ((masterObject == null) || (masterObject.actionHandler == null)) {
      icHotlinkIndex = -1;
      return 0;
    }

    byte bycEventIntl = bycEvent;

    // The probe goes to handleMediaEvent as event 0 but keeps its own handling below through
    // bycEvent.
    if (bycEventIntl == -1)
      bycEventIntl = 0;

    if ((bycEventIntl == 4) || (bycEvent == 5) ||
        (bycEventIntl == 0) || (bycEventIntl == 100) || (bycEventIntl == 101)) {
      // A missing source size falls back to the viewport size, or gives 0 if that is also unknown.
      if ((widthSource == 0) || (heightSource == 0)) {
        System.out.println("@@@ source size=[" + widthSource + "," + heightSource + "]");
        if ((icW == 0) || (icH == 0))
          return 0;
        widthSource = icW;
        heightSource = icH;
      }

      if (bycEventIntl == 101) {
        // Scaled to 0..9999 of the source size by integer division; e.g. x 2000 in a 4000-wide
        // source gives 4999. Event 5 stays unscaled.
        x = (x - icX) * 9999 / widthSource;
        y = (y - icY) * 9999 / heightSource;
        x2 = (x2 - icX) * 9999 / widthSource;
        y2 = (y2 - icY) * 9999 / heightSource;
      } else if (bycEventIntl != 5) {
        x = (x - icX + offset) * 9999 / widthSource;
        y = (y - icY) * 9999 / heightSource;
      }
    }

    // Corners (x,y), (x2,y), (x2,y2), (x,y2); handleMediaEvent uses the first two for point events
    // and all four for event 101.
    Vector xVector = new Vector();
    Vector yVector = new Vector();

    xVector.addElement(new Integer(x));
    yVector.addElement(new Integer(y));
    xVector.addElement(new Integer(x2));
    yVector.addElement(new Integer(y));
    xVector.addElement(new Integer(x2));
    yVector.addElement(new Integer(y2));
    xVector.addElement(new Integer(x));
    yVector.addElement(new Integer(y2));

    int nPoints = (bycEventIntl == 101) ? 4 : 2;
    Vector v = handleMediaEvent(this, trackID, bycEventIntl, 0, nPoints, xVector, yVector);
    // On a full panorama, a probe or mouse over that hits nothing is retried one scaled width to
    // the right: with offset 0, x becomes x + 9999, reaching shapes stored past 9999.
    if (icHotlinkIndex == -1 && fMaxAzimuth == 360 && v.size() == 0 && (
        bycEvent == -1 || bycEvent == 100)) {
      offset = (widthSource - offset);
      xVector.setElementAt(new Integer(offset / widthSource * 9999 + x), 0);
      v = handleMediaEvent(this, trackID, bycEventIntl, 0, nPoints, xVector, yVector);
    }

    int hotlinkIndexTentative = -1;
    // hotlinkDist only marks whether a point-and-click hit was found; the last such hit wins.
    int hotlinkDist = 100000000;

    for (int i = 0; i < v.size(); i++) {
      int actionIndex = ((Integer) v.elementAt(i)).intValue();
      int iActionType = getActionType(actionIndex);
      int iActionSubType = getActionSubType(actionIndex);

      // a hotlink probe treats every hit as a point-and-click hotlink
      if (bycEvent == -1) {
        iActionSubType = 2;
        iActionType = 6;
      }

      switch (iActionType) {

        // For real events the action fires only when the hit is already the current hotlink, such
        // as a click on it; the probe only records the candidate.
        case 6:
          if (iActionSubType == 2) {
            hotlinkDist = 0;
            if (bycEvent != -1 && actionIndex == icHotlinkIndex)
              handleAction(icHotlinkIndex);
            hotlinkIndexTentative = actionIndex;
          }
          break;
        default:
          // Other action types fire for every event that hits them.
          handleAction(actionIndex);
      }
    }
    if (bycEvent == -1) {
      if (!bcOutside && (hotlinkDist != 100000000)) {
        icHotlinkIndex = hotlinkIndexTentative;
        computeHotlinkLines(icHotlinkIndex, rDraw);
      } else
        icHotlinkIndex = -1;
    }
    return 1;
  }

  synchronized private void computeHotlinkLines(int nActionIndex, int[][] rDraw) {
    // Points are in 0..9999 units; e.g. sx 5000 with widthSource 4000 maps to source x 2000.
    Vector x_pts = getSpatialVector(nActionIndex, 0);
    Vector y_pts = getSpatialVector(nActionIndex, 1);
    int nPoints = x_pts.size();
    // Each copy of the outline yields nPoints segments, so 2*nPoints fits; arrays are reused when
    // big enough.
    if (rDraw[0] == null || rDraw[0].length < nPoints * 2) {
      for (int j = 0; j < 4; j++)
        rDraw[j] = new int[nPoints * 2];
    }

    nDraw = 0;
    Point ptTmpS;
    Point ptTmpLast = null, ptTmpFirst = null;
    // the outline is drawn twice: once as is and once shifted one panorama width to the left
    for (int i = 0; i < nPoints + 1; i++) {
      // nPoints+1 steps revisit the first point through i % nPoints, closing the polygon; the
      // first step only sets the previous points.
      int sx = ((Integer) x_pts.elementAt(i % nPoints)).intValue();
      int sy = ((Integer) y_pts.elementAt(i % nPoints)).intValue();
      ptTmpS = toScreenPoint(widthSource * sx / 9999, heightSource * sy / 9999);
      if (ptTmpS != null)
        if (ptTmpLast != null) {
          rDraw[0][nDraw] = ptTmpLast.x;
          rDraw[1][nDraw] = ptTmpLast.y;
          rDraw[2][nDraw] = ptTmpS.x;
          rDraw[3][nDraw] = ptTmpS.y;
          nDraw += 1;
        }
      ptTmpLast = ptTmpS;
      ptTmpS = toScreenPoint(widthSource * (sx - 10000) / 9999, heightSource * sy / 9999);
      if (ptTmpS != null)
        if (ptTmpFirst != null) {
          rDraw[0][nDraw] = ptTmpFirst.x;
          rDraw[1][nDraw] = ptTmpFirst.y;
          rDraw[2][nDraw] = ptTmpS.x;
          rDraw[3][nDraw] = ptTmpS.y;
          nDraw += 1;
        }
      ptTmpFirst = ptTmpS;
    }
  }

  private void allocateBuffers() {
    // Equal or reversed edges wrap by 360, so both 0 give a full panorama; left 300 and right 60
    // give 120 degrees.
    fMaxAzimuth = (fRightAzimuth - fLeftAzimuth);
    if (fMaxAzimuth <= 0)
      fMaxAzimuth += 360;
    pColumnTable = new int[icW + 1];
    pCosTable = new double[icW / 2 + 1];
    projectedImageArrayInt = new int[icW * icH];
  }

  // Projects the cylindrical source panorama onto the viewport. Both halves of each row are
  // filled together since the projection is symmetric about the vertical centre line.
  private void renderFrame() {
    // Viewport columns sit at equal steps ds of tan(longitude) from -s to s; e.g. FOV 60 and W 400
    // give s 0.577, ds 0.00289 and column 0 at -30 degrees. Source rows scale by cos(longitude),
    // so edge columns reach less far from the middle row.
    try {
      int W, H;
      W = icW;
      H = icH;

      int iSourceLineLength = widthSource;

      // e.g. a 3600-pixel full panorama gives about 573 pixels per radian, and with the values
      // above dVL ≈ 1.65 source rows per viewport row.
      double fPixelsPerRadian = iSourceLineLength / 6.283185307179586 * 360.0 / fMaxAzimuth;
      double s = Math.tan(fFOVAngle * 0.008726646259971648);
      double ds = 2 * s / W;
      double dVL = fPixelsPerRadian * ds;
      double fAZ = 3.141592653589793 * fAzimuth / 180.0;
      double fHalfHeight = heightSource * 0.5;
      double dY = fPixelsPerRadian * Math.tan(fElevation * 0.017453292519943295);
      double fHalfView = 0.5 * dVL * H;
      double fTopOffset = fHalfView - dY;
      double fBottomOffset = fHalfView + dY;

      int[] iLineToLeftOfCenter = pColumnTable;
      double[] pHalfLineCosines = pCosTable;

      double mxa = -s;
      // W/2+1 steps cover the middle for odd and even widths; a column reached from both sides is
      // written twice with its own source column.
      int nHalfWidth = W / 2 + 1;
      for (int nx = 0; nx < W; nx++) {
        double fLongitude = Math.atan(mxa);
        int iColumn = (int) ((fLongitude + fAZ) * fPixelsPerRadian);
        if (iColumn < 0)
          iColumn += iSourceLineLength;
        if (iColumn >= iSourceLineLength)
          iColumn -= iSourceLineLength;
        iLineToLeftOfCenter[nx] = iColumn;
        if (nx < nHalfWidth)
          pHalfLineCosines[nx] = Math.cos(fLongitude);
        mxa += ds;
      }
      mxa = -s;

      int[][] ppSrcMap = pixelsSource;

      int NxW = widthSource * heightSource;

      int[] DstMap = projectedImageArrayInt;

      double fTop = fHalfHeight * dY / fPixelsPerRadian - 0.5 * dVL * H;
      for (int ny = 0; ny < H; ny++) {
        double fRow = ny * dVL + fTop;
        int iOutLeft = W * ny;
        int iOutRight = iOutLeft + W - 1;
        int nLeft = 0;
        int nRight = W - 1;
        while (nLeft < nHalfWidth) {
          // The right pixel reuses the left pixel's cosine and row.
          int iRowOffset = (int) (pHalfLineCosines[nLeft] * fRow + fHalfHeight) * iSourceLineLength;
          int iSrcPosnFirst = iLineToLeftOfCenter[nLeft] + iRowOffset;
          // The bounds check uses the left index for both pixels; outside the source both become
          // opaque black.
          if (iSrcPosnFirst >= 0 && iSrcPosnFirst < NxW) {
            DstMap[iOutLeft] = ppSrcMap[iSrcPosnFirst >> 19][iSrcPosnFirst & 0x7FFFF];
            int iSrcPosnLast = iRowOffset + iLineToLeftOfCenter[nRight];
            DstMap[iOutRight] = ppSrcMap[iSrcPosnLast >> 19][iSrcPosnLast & 0x7FFFF];
          } else {
            DstMap[iOutRight] = 0xff000000;
            DstMap[iOutLeft] = 0xff000000;
          }
          iOutLeft++;
          iOutRight--;
          nLeft++;
          nRight--;
        }
      }

      // Without a consumer only the buffer is updated; otherwise the whole frame is sent and
      // marked done so windowImage shows it.
      if (consumerPan != null) {
        consumerPan.setPixels(0, 0, icW, icH, ColorModel.getRGBdefault(),
            projectedImageArrayInt, 0, icW);
        consumerPan.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
      }
      return;
    } catch (Error ee) {
      ee.printStackTrace();
    } catch (Exception ee) {
      ee.printStackTrace();
    }
  }

  public void setColorModel(ColorModel model) {
  }

  public void setHints(int hintFlags) {
  }

  public void setProperties(Hashtable props) {
  }

  /**
   * Draws the latest frame without clearing first, outlines the hotlink in red when allowed, and
   * sets the cursor only when it differs.
   */
  public void update(Graphics g) {
    if (windowImage != null && !bLogoPresent) {
      g.drawImage(windowImage, 0, 0, this);
      if (bcCursorOverHot && bShowALink) {
        g.setColor(Color.red);
        for (int i = 0; i < nDraw; i++)
          g.drawLine(rDraw[0][i], rDraw[1][i], rDraw[2][i], rDraw[3][i]);
      }
      int iCursor = bcCursorOverHot ? Frame.HAND_CURSOR : Frame.DEFAULT_CURSOR;
      if (masterObject.getCursorId() != iCursor)
        masterObject.setCursorId(iCursor);
    }
  }

  /**
   * After 4 skipped bytes comes a big-endian int length and exactly that many bytes, read in
   * pieces of up to 8192; a negative length, early end or any exception gives null.
   */
  private byte[] readImageBytes(DataInputStream dis) {
    byte[] bycResult;

    try {
      dis.skipBytes(4);

      int dwSize = dis.readInt();
      if (dwSize < 0)
        throw new IOException();

      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int remaining = dwSize;
      while (remaining > 0) {
        int n = dis.read(buf, 0, Math.min(buf.length, remaining));
        if (n < 0)
          throw new EOFException();
        bos.write(buf, 0, n);
        remaining -= n;
      }
      bycResult = bos.toByteArray();
    } catch (Exception e) {
      bycResult = null;
    }

    return bycResult;
  }

  public int init(hm20master master) {
    super.init(master);

    for (Container parent = getParent(); parent != null; parent = parent.getParent())
      if (parent instanceof Frame)
        break;
    // Read in mixed case, then upper case; only Y, y, N or n change the default.
    String s = getMainApplet().getParameter("ShowALink");
    if (s == null)
      s = getMainApplet().getParameter("SHOWALINK");
    if (s != null) {
      if (s.equals("Y") || s.equals("y"))
        bShowALink = true;
      if (s.equals("N") || s.equals("n"))
        bShowALink = false;
    }
    s = getMainApplet().getParameter("ShowATrackSwitch");
    if (s == null)
      s = getMainApplet().getParameter("SHOWATRACKSWITCH");
    if (s != null) {
      if (s.equals("Y") || s.equals("y"))
        bShowATrackSwitch = true;
      if (s.equals("N") || s.equals("n"))
        bShowATrackSwitch = false;
    }

    // Created only once; marking it running before start lets it tick at full rate after
    // initialize.
    if (appletThread == null) {
      appletThread = new Thread(this);
      setThreadState((byte) 2);
      appletThread.start();
    }

    return 1;
  }

  public boolean advanceFrame(double dt) {
    boolean bFrameRendered = false;
    // rate_factor is 1.0 for a 400x220 view; az_factor makes drags turn less when zoomed in.
    double rate_factor = 620.0 / (icW + icH);
    double az_factor = fFOVAngle / 60.0;
    long timeStart = System.currentTimeMillis();

    if (bVelocityMode) {
      // releasing the mouse ends a velocity drag
      if (mouseDown == 2) {
        // Velocity mode ends here, but this tick still applies the current velocities.
        mouseDown = 0;
        bVelocityMode = false;
        velDur += System.currentTimeMillis() - velStart;
      }

      // With all velocities neutral nothing renders, and tick lets the loop idle.
      boolean bMove = fAzimuthVelocity != 0 ||
          fFOVVelocity != 1 ||
          fElevationVelocity != 0;

      if (bMove) {
        moveAzimuth(fAzimuthVelocity * fFOVAngle * dt);
        moveElevation(fElevationVelocity * fVertFOV * dt);
        // Raising the factor to dt keeps zoom speed independent of tick length; 1.3 over 0.5 s
        // gives about 1.14.
        if (fFOVVelocity != 1)
          zoomBy(Math.pow(fFOVVelocity, dt));
        updateView();

        refreshHotlink();

        // Set directly, without the repaint updateHotlinkCursor would request.
        bcCursorOverHot = icHotlinkIndex != -1;
        icOldHotlink = icHotlinkIndex;

        renderFrame();

        velRendered += 1;
        long timeEnd = System.currentTimeMillis();
        long diffTime = timeEnd - timeStart;
        // Sleeps 3/7 of the render time, e.g. 30 ms after a 70 ms render.
        long lTime = 300 * diffTime;
        bFrameRendered = true;

        try {
          Thread.sleep(lTime / 7 / 100);
        } catch (InterruptedException ie) {
        }
      }
    } else {
      bFrameRendered = false;
      double drag_factor = rate_factor * 2.0;

      if (nRightLeft != 0) {
        // e.g. 10 pixels in a 400x220 view at FOV 60 turns 10 degrees.
        moveAzimuth(fxMousePan * drag_factor * az_factor *
            nRightLeft * (.5));

        nRightLeft = 0;
        bFrameRendered = true;
      }

      if (nInOut != 0) {
        // 1% per pixel: 20 pixels give 1.2, -20 give 1/1.2.
        double fz = (fMouseZoom * nInOut * 0.01);
        if (fz >= 0)
          fz = 1 + fz;
        else
          fz = 1 / (1 - fz);
        zoomBy(fz);
        nInOut = 0;
        bFrameRendered = true;
      }

      if (nUpDown != 0) {
        // A quarter of the azimuth rate; with moveElevation's subtraction, 10 pixels in the
        // example raise fElevation by 5.
        moveElevation(fyMousePan * drag_factor * az_factor *
            nUpDown * (-.25));
        nUpDown = 0;
        bFrameRendered = true;
      }

      if (bFrameRendered) {
        updateView();

        refreshHotlink();

        bcCursorOverHot = icHotlinkIndex != -1;
        icOldHotlink = icHotlinkIndex;

        renderFrame();

        imagesRendered += 1;
        long timeEnd = System.currentTimeMillis();
        long diffTime = timeEnd - timeStart;
        totalTime += diffTime;

        long lTime = 300 * diffTime;

        try {
          Thread.sleep(lTime / 7 / 100);
        } catch (InterruptedException ie) {
        }
      }
    }
    return bFrameRendered;
  }

  @Override
  public int zoom(boolean bStart, int nDirection) {
    // Starting a zoom stops panning; with fZoomVel 1.3 a positive direction multiplies the FOV by
    // 1/1.3 per second (60 to about 46), a negative one by 1.3. Direction 0 returns -1, and with
    // fZoomVel 1 a positive direction leaves fFOVVelocity as it was.
    int nResult = 0;
    setControlState(this, 11, 9);
    if (!bStart) {
      bVelocityMode = false;
      fFOVVelocity = 1.0;
    } else {
      fAzimuthVelocity = 0.0;
      fElevationVelocity = 0.0;
      bVelocityMode = true;
      if (nDirection > 0) {
        if (fZoomVel != 1.0)
          fFOVVelocity = 1.0 / fZoomVel;
      } else if (nDirection < 0)
        fFOVVelocity = fZoomVel;
      else
        nResult = -1;
    }
    return nResult;
  }

  @Override
  public int togglePlay() {
    // Velocities are kept; resuming reports state 3 or 10 only when the azimuth velocity is
    // exactly ±fPlayVel.
    bVelocityMode = !bVelocityMode;
    if (!bVelocityMode)
      setControlState(this, 11, 9);
    else if (fAzimuthVelocity == fPlayVel)
      setControlState(this, 11, 3);
    else if (fAzimuthVelocity == -fPlayVel)
      setControlState(this, 11, 10);
    return 0;
  }

  // -1 plays backwards, 0 returns to the initial view, 1 plays forwards
  @Override
  public int play(int nDirection) {
    // Direction 0 resets the view through setView's clamps and renders at once; a direction other
    // than -1, 0 or 1 only zeroes the elevation velocity.
    boolean bMoving = true;
    fElevationVelocity = 0.0;
    if (nDirection == -1) {
      fAzimuthVelocity = -fPlayVel;
      fElevationVelocity = -fyMinPan;
      fFOVVelocity = 1.0;
      setControlState(this, 11, 10);
    } else if (nDirection == 0) {
      setView(fInitAzimuth, fInitFOV, fInitElev);
      fElevationVelocity = fInitElVel;
      fAzimuthVelocity = fInitAzVel;
      fFOVVelocity = 1.0 / fInitZmVel;
      setControlState(this, 11, 9);
      renderFrame();
    } else if (nDirection == 1) {
      fAzimuthVelocity = fPlayVel;
      fElevationVelocity = fyMinPan;
      fFOVVelocity = 1.0;
      setControlState(this, 11, 3);
    }
    // Velocity mode stays off when all three velocities are neutral, so advanceFrame falls back to
    // drag input.
    bVelocityMode = fAzimuthVelocity == 0.0 && fElevationVelocity == 0.0 && fFOVVelocity == 1.0 ? false : bMoving;
    return 0;
  }

  public int consumeFrame(byte mediaId, int frameIndex, byte frameType,
                          short frameSubType, int nDataLength, int timeStamp,
                          DataInputStream inputStream) {
    // Returns nDataLength, 0 once data has ended, or -1 after any read failure.
    if (bcEndOfData)
      nDataLength = 0;
    else
      try {
        switch (frameType) {
          case 0: {
            // Waits for full decoding before keeping the image, so initialize finds it complete.
            byte[] bycImage = readImageBytes(inputStream);
            Image image = createImage(mediaSubType, bycImage);
            MediaTracker mt = new MediaTracker(this);
            mt.addImage(image, 0);
            mt.waitForID(0);
            imgSource = image;
            break;
          }
          /* visual behavior data */
          case 1: {
            byte modeState = inputStream.readByte();
            inputStream.readByte();
            // Azimuths are unsigned hundredths of a degree (36000 is 360.00), the next three
            // signed hundredths; extentToRead extension bytes follow and are skipped.
            fLeftAzimuth = (inputStream.readUnsignedShort()) / 100.0D;
            fRightAzimuth = (inputStream.readUnsignedShort()) / 100.0D;
            fUpperFOV = (inputStream.readShort()) / 100.0D;
            fLowerFOV = (inputStream.readShort()) / 100.0D;
            fHorizonEl = (inputStream.readShort()) / 100.0D;
            int extentToRead = inputStream.readUnsignedShort();
            inputStream.skipBytes(extentToRead);

            if (modeState == 0 && fLeftAzimuth == 0) {
            }
            break;
          }
          case 2: {
            short recordID;
            short recordLength;

            // records of a 4 byte header (id, length) followed by their values
            for (int samplesRemaining = nDataLength; samplesRemaining > 0; samplesRemaining -= recordLength) {
              // Each length counts its 4-byte header; lengths under 4 are rejected, so the loop
              // always advances. Record 0 of length 10 holds three shorts with nothing left over.
              recordID = inputStream.readShort();
              recordLength = inputStream.readShort();
              if (recordLength < 4)
                throw new IOException();
              switch (recordID) {
                case 0:
                  // Thousandths, so 1500 reads as 1.5; angles and mouse scales below are in
                  // hundredths.
                  fxMaxVel = (inputStream.readShort()) / 1000.0;
                  fyMaxVel = (inputStream.readShort()) / 1000.0;
                  fMaxZoom = (inputStream.readShort()) / 1000.0;
                  inputStream.skipBytes(recordLength - 10);
                  break;
                case 1:
                  fMinFOV = (inputStream.readShort()) / 100.0;
                  fMaxFOV = (inputStream.readShort()) / 100.0;
                  inputStream.skipBytes(recordLength - 8);
                  break;
                case 2:
                  fPlayVel = (inputStream.readShort()) / 1000.0;
                  fyMinPan = (inputStream.readShort()) / 1000.0;
                  fZoomVel = (inputStream.readShort()) / 1000.0;
                  inputStream.skipBytes(recordLength - 10);
                  break;
                case 3:
                  fxMousePan = (inputStream.readShort()) / 100.0;
                  fyMousePan = (inputStream.readShort()) / 100.0;
                  fMouseZoom = (inputStream.readShort()) / 100.0;
                  inputStream.skipBytes(recordLength - 10);
                  break;
                case 4:
                  fInitAzVel = (inputStream.readShort()) / 1000.0;
                  fInitElVel = (inputStream.readShort()) / 1000.0;
                  fInitZmVel = (inputStream.readShort()) / 1000.0;
                  inputStream.skipBytes(recordLength - 10);
                  break;
                case 5:
                  fInitAzimuth = (inputStream.readShort()) / 100.0;
                  // Negated, so the stream's elevation has the opposite sign of fElevation.
                  fInitElev = -(inputStream.readShort()) / 100.0;
                  fInitFOV = (inputStream.readShort()) / 100.0;
                  inputStream.skipBytes(recordLength - 10);
                  break;

                default:
                  // Unknown records are skipped whole, keeping the stream aligned.
                  inputStream.skipBytes(recordLength - 4);
                  break;
              }
            }

            break;
          }

          default:
            inputStream.skipBytes(nDataLength);
            break;
        }
      } catch (Exception e) {
        nDataLength = -1;
      }

    return nDataLength;

  }

  public void paint(Graphics g) {
    update(g);
  }

  public final double fPI = 3.141592653589793;

  /**
   * Rows 0..3 hold x1, y1, x2, y2 of each outline segment; nDraw is how many update draws.
   */
  public int nDraw;
  public int[][] rDraw = new int[4][];

  public int[] pColumnTable;
  public double[] pCosTable;

  public int[] projectedImageArrayInt;

  public double fElevation;
  /**
   * fMaxAzimuth is the panorama width in degrees, 360 until allocateBuffers sets it.
   */
  public double fAzimuth = 60, fFOVAngle = 60, fMaxAzimuth = 360;

  public Image imgSource, windowImage;
  //source width in pixels
  public int widthSource;
  //source height in pixels
  public int heightSource;
  //source pixels buffer
  public int[][] pixelsSource;

  /**
   * Degrees from type 1 frames; the left and right edges set fMaxAzimuth.
   */
  public double fLeftAzimuth;
  public double fRightAzimuth;
  public double fUpperFOV;
  public double fLowerFOV;
  public double fHorizonEl;

  public double fVertFOV;

  public double fInitAzimuth, fInitElev, fInitElVel;

  public double fyMinPan;

  /**
   * done is 0 while loadImage waits, 1 on success, -1 on failure; the last three are drag
   * accumulators.
   */
  public int done, fSensitive, nInOut, nRightLeft, nUpDown;

  public int icTentativeHotlinkIndex = -1;

  public ImageConsumer consumerPan;

}

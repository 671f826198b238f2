package unnamed;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Launcher class for the HotMedia component.
 *
 *
 * @see       hm20player
 */
public class hm20ipix extends hm20player {

  public Thread playerThread;


  /**
   * Viewer panel of the component.
   */
  public hm20ipixb viewer;


// HotMedia player functions


  /**
   * Initialise the HotMedia component and add the viewer panel.
   *
   * @return                  always 0
   *
   * @param  master           master controller for the component
   */
  @Override
  public final int init(hm20master master) {

    super.init(master);
    setBackground(Color.white);
    repaint();

    viewer = new hm20ipixb(this, super.getMainApplet(), "Copyright \u00a9 1999 Vistaplex - v2.2");

    // four grey levels, from white to black
    viewer.initOverviewImage(new int[] { 0xffffffff, 0xff999999, 0xff333333, 0xff000000 });
    viewer.setColors(Color.black, Color.white);
    add(viewer);

    // fill the bounds of the main applet
    validate();
    // Sized after validate() to the main applet's bounds.
    Rectangle bounds = super.getMainApplet().bounds();
    viewer.reshape(bounds.x, bounds.y, bounds.width, bounds.height);
    return 0;
  }


// HotMedia interface functions


  /**
   * Create the viewer thread;  it is started when the header frame arrives.
   */
  @Override
  public final void start() {

    // Created but not started; consumeFrame starts it on the first header frame, so start() must
    // run before that frame.
    if (playerThread == null) {
      playerThread = new Thread(viewer);
    }
  }


  /**
   * Stop the HotMedia component.
   */
  @Override
  public final void stop() {

    if (viewer.constants != null)
      viewer.constants.close();
    if (playerThread != null) {
      // Nulled so the next start() creates a new thread, as a Thread can be started only once.
      playerThread.stop();
      playerThread = null;
    }
  }


  /**
   * Consume frame of data sent by the HotMedia server.  The first header frame sets up the component.
   *
   * @return                  the length read, 0 for a repeated header frame, -1 on error
   *
   * @param  aMediaId         id of the media stream
   * @param  aFrameIndex      index of the frame within the media stream
   * @param  aType            the type of frame; 0 = header frame
   * @param  aSubType         the subtype of the frame
   * @param  aLength          the length of the frame
   * @param  aSkip            unused
   * @param  aStream          data stream from which to read the frame data
   */
  @Override
  public final int consumeFrame(byte aMediaId, int aFrameIndex, byte aType, short aSubType, int aLength, int aSkip, DataInputStream aStream) {

    int flowFlag = hm20ipixd.flowFlag;
    try {

      // read the data into the component
      if (aType == 0) {

        // header frame
        if (viewer.constants == null) {
          headerLoad: {
            // A string comparison, so "1.0.2" sorts below "1.1"; such runtimes read the whole
            // frame into memory first.
            if ((System.getProperty("java.version")).compareTo("1.1") < 0) {
              byte streamBuffer[] = new byte[aLength];
              aStream.readFully(streamBuffer);
              viewer.constants = new hm20ipixd(viewer, null, new ByteArrayInputStream(streamBuffer));
              // With flowFlag 0 the buffered copy is kept; otherwise an hm20ipixd is built on
              // aStream as well.
              if (flowFlag == 0) {
                break headerLoad;
              }
            }
            viewer.constants = new hm20ipixd(viewer, null, aStream);
          }
          viewer.status = 0;
          playerThread.start();
          repaint();
          if (flowFlag != 0) {
            Thread.sleep(100L);
          }

          // wait while the header is being loaded
          while (viewer.constants.loadState == 1 || viewer.constants.loadState == 2) {
            // Blocks the caller while loadState is 1 or 2.
            Thread.sleep(100L);
          }
          return aLength;

        }

        // a further header frame resets the viewer
        viewer.resetState();
        // A repeated header frame returns 0.
        aLength = 0;

      } else {

        // other frames are skipped
        skipFrame(aStream, aLength);
      }

    } catch (Exception e) {
      // Any failure sets viewer status -1 and returns -1.
      viewer.status = -1;
      aLength = -1;
    }
    return aLength;
  }


  /**
   * Called by the HotMedia master at the end of a stream of data;  forwards an end-of-data event.
   *
   * @return                  always true
   *
   * @param  aMediaId         identity of the stream
   */
  @Override
  public final boolean endOfData(byte aMediaId) {

    handleMediaEvent(this, aMediaId, (byte) 21, 0, 0, null, null);
    return true;
  }


  /**
   * Read and discard the data of a frame, a block at a time.
   */
  private static void skipFrame(DataInputStream aStream, int aLength) throws IOException {

    // Thrown here, consumeFrame reports -1.
    if (aLength < 0) {
      throw new IOException("negative frame length");
    }
    // Blocks of at most 4096 bytes keep a large length from allocating a large buffer; length 0
    // reads nothing, and readFully throws if the stream ends early.
    byte skipBuffer[] = new byte[Math.min(aLength, 4096)];
    int remaining = aLength;
    while (remaining > 0) {
      int count = Math.min(remaining, skipBuffer.length);
      aStream.readFully(skipBuffer, 0, count);
      remaining -= count;
    }
  }


  static {
    System.out.println("Vistaplex HotMedia component - " + "Copyright \u00a9 1999 Vistaplex - v2.2");
  }
}

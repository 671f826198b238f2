package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Data reader of the panorama viewer.  It reads the header frame of a panorama:
 *
 * <pre>
 *   float lens yaw, float lens pitch          orientation of the lens axis, in radians
 *   float pan, float tilt, float zoom         initial view: angles in radians, zoom 1 = focal length of the lens radius
 *   int length, bytes                         thumbnail image shown while loading (length 0 for none)
 *   int length, bytes                         panorama image: two fisheye hemispheres side by side,
 *                                             front on the left, back on the right, each as high as the image
 * </pre>
 *
 * @see       IpixBase
 */
public class hm20ipixd {

  /**
   * Non-zero when the reader takes its data straight from the master's stream while it flows;  0,
   * since the master hands over each frame whole.
   */
  public static int flowFlag = 0;

  public IpixBase viewer;

  public InputStream input;

  /**
   * 1 = reading the header and thumbnail, 2 = reading the panorama, 3 = read, -1 = failed or closed.
   */
  public int loadState;

  public float[] pitchYaw = { 0, 0 };

  public float[] initialView = { 0, 0, 1 };

  public byte[] thumbnailData;

  public byte[] panoramaData;


  /**
   * @param  aViewer          viewer the data is for
   * @param  aSource          where to read the data when no stream is given
   * @param  aStream          stream holding the header frame
   */
  public hm20ipixd(IpixBase aViewer, URL aSource, InputStream aStream) throws IOException {

    viewer = aViewer;
    // A given stream is read in place of the URL, which may then be null.
    input = (aStream != null) ? aStream : aSource.openStream();
    loadState = 1;
  }


  /**
   * Read the header frame;  called by the viewer thread.
   */
  public void load() {

    try {
      // The reads follow the frame layout in order, since the header has no tags to skip by.
      DataInputStream in = new DataInputStream(input);
      pitchYaw[0] = in.readFloat();
      pitchYaw[1] = in.readFloat();
      for (int i = 0; i < 3; i++) {
        initialView[i] = in.readFloat();
      }
      thumbnailData = readBlock(in);
      // State 2 is set between the blocks:  the thumbnail is read, and the panorama is being read.
      loadState = 2;
      panoramaData = readBlock(in);
      loadState = 3;
    } catch (IOException e) {
      // Any short or failed read, such as an early end of stream, marks the load failed. Fields
      // read before the failure keep their values.
      loadState = -1;
    }
  }


  private static byte[] readBlock(DataInputStream in) throws IOException {

    int length = in.readInt();
    // A negative length is refused before allocation. A length of 0 gives an empty block.
    if (length < 0) {
      throw new IOException("negative block length");
    }
    byte block[] = new byte[length];
    // Throws an end-of-file exception if fewer than length bytes remain.
    in.readFully(block);
    return block;
  }


  /**
   * @return                  { yaw, pitch } of the lens axis
   */
  public float[] getPitchYaw() {

    // The live array is returned, so changes a caller makes reach the reader.
    return pitchYaw;
  }


  /**
   * Stop reading.
   */
  public void close() {

    // A finished read stays usable after close. An error on close is ignored.
    if (loadState != 3) {
      loadState = -1;
    }
    try {
      input.close();
    } catch (IOException e) {
    }
  }
}

package unnamed;

import java.applet.Applet;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Base class of the HotMedia players.  The master adds a player to its applet, calls init, then
 * hands it the frames of its track;  a player reaches the master and its action handler through
 * the methods here.
 *
 * @see       hm20master
 */
public class hm20player extends Panel {

  /**
   * Master controller that created the player.
   */
  public hm20master masterObject;

  /**
   * Id of the player's track in the media stream.
   */
  public byte trackID;

  /**
   * Subtype of the last image frame the master handed over.
   */
  public int mediaSubType;


  /**
   * Players place their own components, so no layout manager moves them.
   */
  public hm20player() {

    setLayout(null);
  }


// HotMedia player functions


  /**
   * Attach the player to its master.
   *
   * @return                  0
   *
   * @param  master           master controller for the player
   */
  public int init(hm20master master) {

    masterObject = master;
    return 0;
  }


  public void start() {
  }


  public void stop() {
  }


  public void destroy() {
  }


  /**
   * Consume a frame of the player's track;  the base player skips it.
   *
   * @return                  the length read, -1 on error
   */
  public int consumeFrame(byte aMediaId, int aFrameIndex, byte aType, short aSubType, int aLength, int aSkip, DataInputStream aStream) {

    try {
      // Only a result below 0 stops the master's reading.
      aStream.skipBytes(aLength);
    } catch (Exception e) {
      return -1;
    }
    return aLength;
  }


  /**
   * Called by the master at the end of the player's data.
   *
   * @return                  true
   */
  public boolean endOfData(byte aMediaId) {

    return true;
  }


// Control requests;  a player that has no such control answers -1


  public int play(int nDirection) {

    return -1;
  }


  public int pause() {

    return -1;
  }


  public int togglePlay() {

    return -1;
  }


  public int zoom(boolean bStart, int nDirection) {

    return -1;
  }


// HotMedia master functions


  /**
   * @return                  the applet that shows the player
   */
  public Applet getMainApplet() {

    // Valid only after init has set masterObject.
    return masterObject.mainApplet;
  }


  /**
   * Decode an image from its file data.  The format (GIF, JPEG or PNG) is recognised from the data
   * itself, so every image subtype is decoded alike.
   *
   * @return                  the image, loaded asynchronously
   *
   * @param  aSubType         media subtype of the image
   * @param  aData            the image file data
   */
  public Image createImage(int aSubType, byte[] aData) {

    // Returns before decoding, and the size reads -1 until the image loads. Callers must wait, as
    // IpixBase.loadImage does with a MediaTracker.
    return Toolkit.getDefaultToolkit().createImage(aData);
  }


  /**
   * Report a control's state to the master.
   *
   * @param  aPlayer          the player
   * @param  aControl         the control, e.g. 11 = play, 48 = zoom limits
   * @param  aState           its new state
   */
  public void setControlState(hm20player aPlayer, int aControl, int aState) {

    // aControl must lie in 0..63, the length of the master's table. aPlayer is not used.
    masterObject.controlState[aControl] = aState;
  }


  /**
   * Report the player's mode to the master, e.g. 2 = still, 3 = playable.
   */
  public void setPlayerMode(hm20player aPlayer, int aMode, int aArg) {

    // aPlayer and aArg are not used.
    masterObject.playerMode = aMode;
  }


  /**
   * Tell the master that the player shows its media.
   */
  public void playerReady() {

    masterObject.ready = true;
  }


// Action handler functions


  /**
   * Ask the action handler which actions a media event triggers.
   *
   * @return                  the action ids, as Integers;  empty without an action handler
   *
   * @param  aPlayer          player sending the event
   * @param  aTrack           track of the player
   * @param  aEvent           0 = click, 4 = enter, 5 = exit, 10 = activate, 20 = frame, 21 = end of data, 100 = move, 101 = visible range
   * @param  aFrame           frame shown
   * @param  aPoints          1 or 2 for a point (element 0 of the vectors), 4 for a rectangle, 0 for none
   * @param  aX               x coordinates, in 0..9999 of the media
   * @param  aY               y coordinates, in 0..9999 of the media
   */
  public Vector handleMediaEvent(hm20player aPlayer, byte aTrack, byte aEvent, int aFrame, int aPoints, Vector aX, Vector aY) {

    // This is the only query that allows a player without init. The others need masterObject set.
    if (masterObject == null || masterObject.actionHandler == null)
      return new Vector();
    // An empty vector means no action, so callers can loop over the result without a null check.
    return masterObject.actionHandler.handleMediaEvent(aPlayer, aTrack, aEvent, aFrame, aPoints, aX, aY);
  }


  /**
   * @return                  the action's type, e.g. 6 = spatial link, -1 without an action handler
   */
  public int getActionType(int aAction) {

    if (masterObject.actionHandler == null)
      return -1;
    return masterObject.actionHandler.getActionType(aAction);
  }


  /**
   * @return                  the action's subtype, e.g. 0 = outline, 2 = point and click
   */
  public int getActionSubType(int aAction) {

    if (masterObject.actionHandler == null)
      return -1;
    return masterObject.actionHandler.getActionSubType(aAction);
  }


  /**
   * @return                  the action's x (aAxis 0) or y (aAxis 1) coordinates, as Integers;  null if none
   */
  public Vector getSpatialVector(int aAction, int aAxis) {

    // Returns null here, not an empty vector.
    if (masterObject.actionHandler == null)
      return null;
    return masterObject.actionHandler.getSpatialVector(aAction, aAxis);
  }


  /**
   * Carry out an action.
   */
  public void handleAction(int aAction) {

    // The master ignores ids out of range.
    if (masterObject.actionHandler != null)
      masterObject.actionHandler.handleAction(aAction);
  }
}

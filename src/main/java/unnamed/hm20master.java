package unnamed;

import java.applet.Applet;
import java.awt.Cursor;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Master controller and main applet of the HotMedia component.  It creates the player named by the
 * parameter Player, reads the media stream named by the parameter Media and hands the player the
 * frames of its track, and serves as action handler for the actions given by the parameters
 * Action0, Action1, ...
 *
 * <p>The media stream is a sequence of frames, each a header (byte media id, int frame index,
 * byte type, short subtype, int length, int time stamp) followed by length bytes of data.
 *
 * <p>An action parameter reads "type,subtype,x y x y ...,target":  its type and subtype, the
 * corners of its area in the units of the media (see {@link hm20player#handleMediaEvent}), and its
 * target.  An action with an area answers the pointer events within it, one without an area the
 * frame and end of data events.  Type 6 is a link:  its target, relative to the document, is shown
 * in the status line when pointed at and followed when clicked.  The target of any other type is a
 * message for the status line.
 *
 * @see       hm20player
 */
public class hm20master extends Applet implements Runnable {

  /**
   * Applet that shows the players.
   */
  public Applet mainApplet = this;

  /**
   * Handler of the media events;  null when there are no actions.
   */
  public hm20master actionHandler;

  public hm20player player;

  public Thread loaderThread;

  /**
   * Actions, each an array of { int[] {type, subtype}, Vector x, Vector y, String target }.
   */
  public Vector actions = new Vector();

  /**
   * Event of the last query to the action handler, which decides how a link is carried out.
   */
  public byte lastEvent;

  /**
   * Last state each player control reported.
   */
  public int[] controlState = new int[64];

  public int playerMode;

  /**
   * Set once the player shows its media.
   */
  public boolean ready;


// Applet functions


  /**
   * Read the actions, then create the player and fit it to the applet.
   */
  @Override
  public void init() {

    // Without a layout manager, the player keeps the bounds reshape gives it.
    setLayout(null);
    // Actions are numbered from 0 and end at the first missing number:  Action0, Action1 and
    // Action3 give two actions.
    for (int i = 0; getParameter("Action" + i) != null; i++) {
      actions.addElement(parseAction(getParameter("Action" + i)));
    }
    // With no actions, players get empty answers from hm20player.handleMediaEvent.
    actionHandler = (actions.size() == 0) ? null : this;

    try {
      // The class is looked up in the package unnamed and needs a public no-argument constructor.
      // A missing class, or one that is not an hm20player, leaves player null, which start, stop
      // and destroy check.
      player = (hm20player) Class.forName("unnamed." + getParameter("Player")).newInstance();
    } catch (Exception e) {
      showStatus("No player " + getParameter("Player"));
      return;
    }
    add(player);
    // The player is sized before init, so it can lay itself out at the applet's size.
    player.reshape(0, 0, size().width, size().height);
    player.init(this);
  }


  /**
   * Start the player, and the reading of the media on the first start.
   */
  @Override
  public void start() {

    if (player == null)
      return;
    player.start();
    // Reading starts only once, so a later start does not read the media again.
    if (loaderThread == null) {
      loaderThread = new Thread(this);
      loaderThread.start();
    }
  }


  @Override
  public void stop() {

    if (player != null)
      player.stop();
  }


  @Override
  public void destroy() {

    if (player != null)
      player.destroy();
  }


  /**
   * Read the media stream, hand each frame of the player's track to the player, and tell it the
   * end of its data.  A frame the player fails on ends the data.
   */
  @Override
  public void run() {

    try {
      // Media is resolved against the document base.
      DataInputStream in = new DataInputStream(new URL(getDocumentBase(), getParameter("Media")).openStream());
      while (true) {
        byte mediaId;
        try {
          // An end of data between frames ends the read normally. An end inside a frame goes to
          // the outer handler as an error.
          mediaId = in.readByte();
        } catch (EOFException e) {
          break;
        }
        int frameIndex = in.readInt();
        byte type = in.readByte();
        short subType = in.readShort();
        int length = in.readInt();
        int timeStamp = in.readInt();
        // A negative length throws and ends the read through the outer handler.
        byte[] data = new byte[length];
        // The data of every frame is read, even for other tracks, so the stream stays at a frame
        // boundary.
        in.readFully(data);

        if (mediaId != player.trackID)
          continue;
        // The subtype is recorded before the player sees the frame.
        if (type == 0)
          player.mediaSubType = subType;
        // each frame is handed over whole, so a player that reads less leaves the next frame intact
        if (player.consumeFrame(mediaId, frameIndex, type, subType, length, timeStamp,
            new DataInputStream(new ByteArrayInputStream(data))) < 0) {
          showStatus("Bad frame " + frameIndex + " in " + getParameter("Media"));
          break;
        }
      }
      in.close();
    } catch (Exception e) {
      showStatus("Unable to read " + getParameter("Media") + ": " + e);
    }
    // This is reached after a normal end, a bad frame or a read error alike, so the player always
    // learns that its data is over.
    player.endOfData(player.trackID);
  }


// Cursor functions


  public int getCursorId() {

    return getCursor().getType();
  }


  public void setCursorId(int aCursor) {

    setCursor(Cursor.getPredefinedCursor(aCursor));
  }


// Action handler functions


  private Object[] parseAction(String aText) {

    // At most four fields are split off, so the target may hold commas:  "6,0,0 0 9 9,a,b" gives
    // the target "a,b".
    String[] fields = aText.split(",", 4);
    int[] head = new int[2];
    for (int i = 0; i < 2; i++) {
      // A malformed number throws out of init.
      head[i] = Integer.parseInt(fields[i].trim());
    }
    Vector x = new Vector();
    Vector y = new Vector();
    StringTokenizer corners = new StringTokenizer(fields.length > 2 ? fields[2] : "");
    // Corner numbers must come in pairs, since an odd count throws.
    while (corners.hasMoreTokens()) {
      x.addElement(Integer.valueOf(corners.nextToken()));
      y.addElement(Integer.valueOf(corners.nextToken()));
    }
    // an area of more than 4 corners is followed by the 4 corners of its bounding rectangle
    if (x.size() > 4) {
      // With 5 corners the vectors end up holding 9:  the area, then its box, which
      // handleMediaEvent leaves out of the area again.
      int[] box = bounds(x, y, x.size());
      x.addElement(Integer.valueOf(box[0]));
      y.addElement(Integer.valueOf(box[1]));
      x.addElement(Integer.valueOf(box[2]));
      y.addElement(Integer.valueOf(box[1]));
      x.addElement(Integer.valueOf(box[2]));
      y.addElement(Integer.valueOf(box[3]));
      x.addElement(Integer.valueOf(box[0]));
      y.addElement(Integer.valueOf(box[3]));
    }
    String target = (fields.length > 3) ? fields[3].trim() : "";
    return new Object[] { head, x, y, target };
  }


  /**
   * @return                  { min x, min y, max x, max y } of the first n corners
   */
  private static int[] bounds(Vector aX, Vector aY, int n) {

    // With n = 0 the box stays inverted and meets no rectangle.
    int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
    for (int i = 0; i < n; i++) {
      int x = ((Integer) aX.elementAt(i)).intValue();
      int y = ((Integer) aY.elementAt(i)).intValue();
      box[0] = Math.min(box[0], x);
      box[1] = Math.min(box[1], y);
      box[2] = Math.max(box[2], x);
      box[3] = Math.max(box[3], y);
    }
    return box;
  }


  /**
   * Even-odd test of a point against the first n corners of an area.
   */
  private static boolean inside(Vector aX, Vector aY, int n, int x, int y) {

    boolean in = false;
    // j trails i by one corner, so each pass tests the edge from corner j to corner i, and the
    // last edge closes the area.
    for (int i = 0, j = n - 1; i < n; j = i++) {
      int xi = ((Integer) aX.elementAt(i)).intValue();
      int yi = ((Integer) aY.elementAt(i)).intValue();
      int xj = ((Integer) aX.elementAt(j)).intValue();
      int yj = ((Integer) aY.elementAt(j)).intValue();
      // Here yi and yj lie on opposite sides of y, so yj - yi is never 0. The long product keeps
      // large coordinates from overflowing.
      if ((yi > y) != (yj > y) && x < (long) (xj - xi) * (y - yi) / (yj - yi) + xi)
        in = !in;
    }
    return in;
  }


  /**
   * Find the actions a media event concerns:  for the frame (20) and end of data (21) events those
   * without an area, for pointer events those whose area holds the point, or meets the rectangle,
   * of the event.
   *
   * @see                     hm20player#handleMediaEvent
   */
  public Vector handleMediaEvent(hm20player aPlayer, byte aTrack, byte aEvent, int aFrame, int aPoints, Vector aX, Vector aY) {

    // Kept for handleAction, which must follow the query for the same event.
    lastEvent = aEvent;
    boolean pointer = aEvent != 20 && aEvent != 21;
    Vector found = new Vector();
    for (int i = 0; i < actions.size(); i++) {
      Object[] action = (Object[]) actions.elementAt(i);
      Vector x = (Vector) action[1];
      Vector y = (Vector) action[2];

      boolean hit;
      // Actions without an area answer only the frame and end of data events. Actions with an area
      // answer only pointer events.
      if (x.size() == 0 || !pointer) {
        hit = x.size() == 0 && !pointer;
      } else {
        // The bounding box appended by parseAction is left out.
        int corners = (x.size() > 4) ? x.size() - 4 : x.size();
        int px = ((Integer) aX.elementAt(0)).intValue();
        int py = ((Integer) aY.elementAt(0)).intValue();
        // For a point, element 0 of the event's vectors is tested.
        if (aPoints < 4) {
          hit = inside(x, y, corners, px, py);
        } else {
          // Elements 0 and 2 are opposite corners of a rectangle, which hits when it overlaps the
          // area's bounding box, edges included. A box of 0..100 meets the rectangle from 50,50 to
          // 150,150.
          int[] box = bounds(x, y, corners);
          int qx = ((Integer) aX.elementAt(2)).intValue();
          int qy = ((Integer) aY.elementAt(2)).intValue();
          hit = box[0] <= Math.max(px, qx) && box[2] >= Math.min(px, qx) && box[1] <= Math.max(py, qy) && box[3] >= Math.min(py, qy);
        }
      }
      if (hit)
        found.addElement(Integer.valueOf(i));
    }
    // Returns the ids in action order, as Integers.
    return found;
  }


  public int getActionType(int aAction) {

    return ((int[]) ((Object[]) actions.elementAt(aAction))[0])[0];
  }


  public int getActionSubType(int aAction) {

    return ((int[]) ((Object[]) actions.elementAt(aAction))[0])[1];
  }


  public Vector getSpatialVector(int aAction, int aAxis) {

    // aAxis 0 gives the x vector and 1 gives the y vector, including any appended box corners.
    return (Vector) ((Object[]) actions.elementAt(aAction))[1 + aAxis];
  }


  /**
   * Carry out an action:  a link is followed after a click (0) or activation (10) and shown in the
   * status line after other events;  other actions show their message.  Ids out of range, such as
   * -1 for no hotlink, are ignored.
   */
  public void handleAction(int aAction) {

    if (aAction < 0 || aAction >= actions.size())
      return;
    String target = (String) ((Object[]) actions.elementAt(aAction))[3];
    // An empty target does nothing.
    if (target.length() == 0)
      return;
    if (getActionType(aAction) == 6 && (lastEvent == 0 || lastEvent == 10)) {
      try {
        // The target is resolved against the document base. A malformed target only shows in the
        // status line.
        getAppletContext().showDocument(new URL(getDocumentBase(), target));
      } catch (Exception e) {
        showStatus("Bad link " + target);
      }
    } else {
      showStatus(target);
    }
  }
}

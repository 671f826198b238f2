/*
 * Plays a sequence of streamed images inside an applet. consumeFrame decodes incoming image
 * records into pixel arrays and reads grid and playback settings; a background thread started by
 * init advances frames by the chosen behaviour; and mouse drags scrub, zoom or pan. Every frame
 * shown goes through updateFrame, which fits the frame into the applet area and resamples it with
 * projectImage into a shared int buffer. That buffer reaches screen through this class acting as
 * its own ImageProducer, drawn into an offscreen image that paint copies. The thread state byte is
 * shared: start, stop, pause and mouseUp switch it between 1 (idle) and 2 (animating), and destroy
 * sets 0, which ends the run loop for good.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runnable supplies the animation loop, and ImageProducer lets createImage(this) build an Image
 * straight from projectedImageArrayInt.
 */
public class hm20animator extends hm20player implements Runnable, ImageProducer {

    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public void paint(Graphics g) {
        try {
            // Nothing is drawn until updateFrame has created the offscreen image, which happens
            // with the first frame shown.
            if (imcOffScrImage != null) {

                g.drawImage(imcOffScrImage, 0, 0, null);

                // rToDraw holds the bounds of the nearest hotlink picked by dispatchHotlinkEvent,
                // so the red outline follows the pointer's current hotlink.
                if (bShowALink && icHotlinkIndex != -1) {
                    g.setColor(Color.red);
                    g.drawRect(rToDraw.x, rToDraw.y, rToDraw.width, rToDraw.height);
                }

                // Marking the loaded frame as painted lets update detect when a newly loaded frame
                // has not yet reached the screen.
                icFrameNumPainted = icFrameNumLoaded;
            }
        }
        catch (Exception exc) { }
    }
    //|--paint--|//

    public Image imcOffScrImage;
    /*
     *  Thread stuff
     */
    public byte bycThreadState = 1;

    // State 0 is final: once the thread is told to stop it can't be restarted
    private void setThreadState(byte desired) {
        if (bycThreadState != 0) {
            bycThreadState = desired;
        }
    }

    /*
     *  Variables used for animation
     */
    public int iDirection = 1;
//-----------------------------------------------------------------------------
//  Used for spatialized actions
//-----------------------------------------------------------------------------
    public boolean bShowALink = true;
//-----------------------------------------------------------------------------
//  Indexes into this .mvr stream's actions[]
//-----------------------------------------------------------------------------
//  Hotlinkindexes
    public int icHotlinkIndex = -1;
//-----------------------------------------------------------------------------
//  Instance variables for mvr-specific data
//-----------------------------------------------------------------------------
//  Values of 1/0
    public boolean bcWrapCols = false;
    public boolean bcWrapRows = false;
    public boolean bcAnimPaused = false;
    public boolean bcAnimOnceJustRestarted = false;
    /**
     * With more than one row, mouseDrag treats the frames as a grid of icNumImages / icNumRows
     * columns, stepping one cell per axis per event.
     */
    public int icNumRows = 1;
//  0 - Manual animation (stop)
//  1 - play once
//  2 - loops
//  3 - bounces
    public int icAnimBehavior = 2;
//  In milliseconds
    public int icAnimInterval = 1000;
//  Maximum zoom factor
    public double dcZoomMax = 2.0;
//-----------------------------------------------------------------------------
//  In the frame[] Vector
//-----------------------------------------------------------------------------
//  Index for next frame to show. -1 means don't show anything
    public int icFrameNum = -1;
//  Index for last frame that was loaded into projectedImageArrayInt.
    public int icFrameNumLoaded = -1;
//  Index for last frame that was painted.
    public int icFrameNumPainted = -1;
//-----------------------------------------------------------------------------
//  Internal variables pertaining to pixel data
//-----------------------------------------------------------------------------
//  Zooming/panning values
    public double dcZoom = 1.0;
    /**
     * Pan offsets in applet pixels; updateFrame scales them by icW / icAppWidth and may overwrite
     * them when the frame hits a pan limit.
     */
    public int icYPan;
    public int icXPan;
//-----------------------------------------------------------------------------
    public int icLastY;
    /**
     * Last drag position that produced a step; it is only advanced when a frame, zoom or pan
     * change is taken, so small moves accumulate.
     */
    public int icLastX;
    public int icMouseDownY;
    /**
     * Press position, used for the 7-pixel Manhattan tolerance that separates a click from a drag.
     */
    public int icMouseDownX;
    public int icMouseY;
    /**
     * Current pointer position, read by the hotlink hit test in dispatchHotlinkEvent.
     */
    public int icMouseX;
//-----------------------------------------------------------------------------
//  Used for visualizing spatialized actions
//-----------------------------------------------------------------------------
    public boolean bcLeftMouseWasDown = false;
    /**
     * True from a press until a drag changes something; mouseUp only treats the release as a click
     * while this is still set.
     */
    public boolean bcMouseDownFrameNotDisturbed = false;
    public boolean bcZooming = false;
    public boolean bcPanning = false;
//  Zoom at the last mouse press or repaint
    public double dcLastZoom = 1.0;
//-----------------------------------------------------------------------------
//  Hotlink index last measured by getHotlinkBounds()
    public int icTentativeHotlinkIndex = -1;
//-----------------------------------------------------------------------------
//  Toggled back and forth by mouse action
    public boolean bcOutside = true;
//  For control of repainting.
    public boolean bcForcePaint = false;
//-----------------------------------------------------------------------------
//  Set once the stream has ended
    public boolean bcEndOfData = false;
    public int hints = 30;
    /**
     * Count of decoded frames; run waits for it to reach 1, and drag and animation arithmetic
     * divide or wrap by it.
     */
    public int icNumImages;
//-----------------------------------------------------------------------------
//  Width and height of applet
    public int icAppWidth;
    public int icAppHeight;
//  Buffer for ImageProducer
    public int[] projectedImageArrayInt;
    /**
     * Each element is an Object[2] from toFrameData, holding the pixel int[] and a Point(width,
     * height), stored at its frame index.
     */
    public Vector vcMvrImage;
    /**
     * Only one consumer is kept; a later addConsumer replaces the earlier one.
     */
    public ImageConsumer consumer;
//  Don't need to do anything with this.
    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }
    /**
     * icW, icH, icX and icY give the frame's destination rectangle in applet pixels. updateFrame
     * sets them, and the hotlink code uses them to map between pixels and the 0..9999 hotlink
     * space.
     */
    public int icW = 1;
    public int icH = 1;
    public int icX;
    public int icY;
//  State seen by the last repaint in update()
    public int icUpdateOldFrameNum;
    /**
     * Snapshot of the frame position taken at the last repaint; update compares against it to skip
     * redundant painting.
     */
    public Point icUpdateOld = new Point(0, 0);
    public int icUpdateOldHotlinkIndex = -1;
    public Rectangle rToDraw = bounds();
    public boolean bcDoubleClick = false;
//  Used for mouse events
    public int icMouseDownActionIndex = -1;
    public Thread tcThreadEngine;
    /**
     * Drag distance in pixels meant to sweep all columns (x) or rows (y); mouseDrag recomputes it
     * from the applet width on each drag.
     */
    public Point icMouseMotion = new Point(300, 300);
    /**
     * Gate for dispatchHotlinkEvent; while false every event is dropped.
     */
    public boolean bAhReady = false;


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public void start() {
        //|--Starts or restarts events going to the ActionHandler--|//
        bAhReady = bcEndOfData;

        // A user pause survives start: the loop stays idle rather than resuming.
        if (bcAnimPaused) {
            setThreadState((byte) 1);
        }
        else {
            setThreadState((byte) 2);
        }
    }
    //|--start--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public void stop() {
        //|--Stops events going to the ActionHandler--|//
        bAhReady = false;
        // Stop only idles the loop; the thread stays alive so a later start can resume it.
        setThreadState((byte) 1);
    }
    //|--stop--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public void destroy() {
        //|--Kill thread and release images--|//
        setThreadState((byte) 0);

        // Waits in 50 ms slices for run to notice state 0 and return; interrupts are swallowed so
        // the wait continues.
        while (tcThreadEngine.isAlive()) {
            try {
                tcThreadEngine.join(50);
            }
            catch (InterruptedException exc) { }
        }
        // Fields are cleared only after the thread has ended, so no animation step can touch the
        // released frames.
        tcThreadEngine = null;
        icFrameNum = -1;
        vcMvrImage = null;
        imcOffScrImage = null;

        System.gc();
    }
    //|--destroy--|//


    //|$$$OverrideCandidate$$$|//
    @Override
    public void update(Graphics g) {
        // Overriding update skips the default background clear; once destroyed, nothing is
        // painted.
        if (bycThreadState != 0) {
            try {

                // When the hotlink is unchanged since the last repaint, event type -1 reruns the
                // hit test, which sets icHotlinkIndex to the nearest hotlink under the pointer or
                // to -1.
                if (icUpdateOldHotlinkIndex == icHotlinkIndex) {
                    dispatchHotlinkEvent((byte) -1, icMouseX, icMouseY, 0, 0);
                }

                // Repaints only when something visible changed: a forced paint, a new frame,
                // position or zoom, a different hotlink, or a loaded frame not yet painted.
                if (bcForcePaint || icUpdateOldFrameNum != icFrameNum ||
                        icUpdateOld.x != icX || icUpdateOld.y != icY
                        || dcLastZoom != dcZoom || icUpdateOldHotlinkIndex != icHotlinkIndex ||
                        icFrameNum != icFrameNumLoaded || icFrameNumLoaded != icFrameNumPainted) {

                    // Geometry changes also send event 101 with the whole applet rectangle, which
                    // dispatchHotlinkEvent converts into 0..9999 image coordinates.
                    if (icUpdateOldFrameNum != icFrameNum ||
                            icUpdateOld.x != icX || icUpdateOld.y != icY || dcLastZoom != dcZoom) {
                        dispatchHotlinkEvent((byte) 101, 0, 0, (icAppWidth - 1), (icAppHeight - 1));
                    }

                    // The snapshot is taken before painting, so the next update compares against
                    // the state now being drawn.
                    bcForcePaint = (false);
                    icUpdateOldFrameNum = (icFrameNum);
                    icUpdateOld.x = icX;
                    icUpdateOld.y = icY;
                    dcLastZoom = dcZoom;
                    icUpdateOldHotlinkIndex = (icHotlinkIndex);

                    paint(g);
                }
            }
            catch (Exception exc) { }
        }
    }
    //|--update--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public void run() {
        //|--Thread event loop--|//
        bcForcePaint = true;
        // Polls every 100 ms until consumeFrame has decoded at least one image, returning early if
        // destroy sets state 0 meanwhile.
        try {
            while (true) {
                if (icNumImages >= 1) {
                    break ;
                }
                Thread.sleep(100);

                if (bycThreadState == 0) {
                    return ;
                }
            }
        }
        catch (Exception exc) { }

        // Any pause requested before the first image arrived is discarded here, so animation
        // always begins from frame 0.
        icFrameNum = 0;
        bcAnimPaused = false;

        while (true) {
            // The state is read once per pass so the check and the switch see the same value even
            // if another thread changes it.
            byte state = bycThreadState;
            if (state == 0) {
                break;
            }

            switch (state) {
                // Idle state polls every 200 ms without advancing frames.
                case 1: 
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException exc) { }

                    continue;
                case 2: 
                    break;
                // Unknown state values loop without animating.
                default:
                    continue;
            }
            // animateStep sleeps for the rest of the frame interval, which paces this loop.
            animateStep(icAnimBehavior);
        }
    }
    //|--run--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseDown(Event event, int pX, int pY) {
        // A double-click press records nothing, and mouseUp ignores its release because
        // bcDoubleClick stays set until the next press.
        bcDoubleClick = (event.clickCount == 2);

        if (!bcDoubleClick) {
            icLastX = pX;
            icLastY = pY;
            icMouseDownX = pX;
            icMouseDownY = pY;
            icMouseDownActionIndex = (icHotlinkIndex);
            bcMouseDownFrameNotDisturbed = (true);
            // A press with Ctrl or Meta held is not counted as a plain left click, so its release
            // can't trigger a hotlink.
            bcLeftMouseWasDown = !event.controlDown() && !event.metaDown();
            // Resetting the zoom snapshot lets mouseDrag detect any zoom change made during this
            // drag.
            dcLastZoom = dcZoom;

            if (icFrameNum != -1) {
                repaint();
            }
        }
        return true;
    }
    //|--mouseDown--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseDrag(Event event, int pX, int pY) {

        // iTween starts at the current frame, is moved by scrubbing, and is only committed to
        // icFrameNum at the end if something changed.
        int startFrame = icFrameNum;
        int iTween = startFrame;
        boolean bChange = false;

        // Moving more than 7 pixels from the press pauses animation; for example, a press at
        // (10,10) dragged to (15,14) is 9 pixels away.
        if (Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) > 7) {
            pause();
        }

        icMouseX = pX;
        icMouseY = pY;

        if (icFrameNum == -1) {
            return true;
        }
        // Event 100 goes out with raw pointer coordinates, which dispatchHotlinkEvent maps into
        // hotlink space.
        dispatchHotlinkEvent((byte) 100, pX, pY, 0, 0);

        // Shift-drag pans by the raw pointer delta; updateFrame applies the zoom scaling and the
        // pan limits.
        if (event.shiftDown()) {
            bcPanning = (true);
            icXPan += pX - icLastX;
            icYPan += pY - icLastY;

            bChange = true;

            icLastX = pX;
            icLastY = pY;
        }
        else {
            // Narrow applets scale the sweep with their width: a 200-pixel applet gives 200 * 350
            // / 400 = 175 on both axes; wider ones use 300 by 150.
            if (icAppWidth < 400) {
                icMouseMotion.x = icAppWidth * 350 / 400;
                icMouseMotion.y = icMouseMotion.x;
            }
            else {
                icMouseMotion.x = 300;
                icMouseMotion.y = 150;
            }

            if (event.controlDown() || event.metaDown()) {
                bcZooming = (true);
                // deltaChange is the difference between horizontal and vertical movement, so
                // diagonal moves largely cancel out.
                int deltaChange = Math.abs(Math.abs(pX - icLastX) - Math.abs(pY - icLastY));

                if (deltaChange > 0) {
                    // Leftward-dominant or downward-dominant moves make the change negative, so
                    // rightward or upward moves zoom in.
                    if (Math.abs(pX - icLastX) > Math.abs(pY - icLastY) && pX < icLastX
                            || Math.abs(pX - icLastX) < Math.abs(pY - icLastY) && pY > icLastY) {
                        deltaChange = -deltaChange;
                    }
                    // The zoom factor is (delta + 150) / 150. For example, delta 15 at zoom 1.0
                    // gives 1.1, while delta -15 gives 0.9 and is then raised back to 1.
                    dcZoom = ((deltaChange + 150) / 150.0 * dcZoom);

                    if (dcZoom < 1) {
                        dcZoom = (1);
                    }
                    if (dcZoom > dcZoomMax) {
                        dcZoom = dcZoomMax;
                    }
                    icLastX = pX;
                    icLastY = pY;
                }
            }
            else {
                bcPanning = (false);

                // With a single row, frames are scrubbed along whichever axis moved more.
                if (icNumRows == 1) {
                    int deltaChange = Math.abs(Math.abs(pX - icLastX) - Math.abs(pY - icLastY));
                    // For example, a 300-pixel sweep over 60 images gives 5 pixels per frame; more
                    // images than pixels would give 0, which is forced to 1.
                    int pixelsPerFrame = icMouseMotion.x / icNumImages;
                    if (pixelsPerFrame == 0) {
                        pixelsPerFrame = 1;
                    }

                    // The movement must exceed one frame's width; 12 pixels at 5 per frame steps 2
                    // frames. Right or up moves forward, left or down moves back.
                    if (deltaChange > pixelsPerFrame) {
                        deltaChange = deltaChange / pixelsPerFrame;
                        if (Math.abs(pX - icLastX) > Math.abs(pY - icLastY)) {
                            if (pX > icLastX) {
                                iTween += deltaChange;
                            }
                            if (pX < icLastX) {
                                iTween -= deltaChange;
                            }
                        }
                        else {
                            if (pY > icLastY) {
                                iTween -= deltaChange;
                            }
                            if (pY < icLastY) {
                                iTween += deltaChange;
                            }
                        }
                        // With wrapping, one frame count is added or subtracted, so 10 images with
                        // iTween -2 gives 8; the clamp below then catches larger jumps.
                        if (bcWrapCols) {
                            if (iTween < 0) {
                                iTween += icNumImages;
                            }

                            if (iTween > icNumImages - 1) {
                                iTween -= icNumImages;
                            }
                        }

                        if (iTween < 0) {
                            iTween = (0);
                        }
                        if (iTween > icNumImages - 1) {
                            iTween = (icNumImages - 1);
                        }
                        icLastX = pX;
                        icLastY = pY;
                    }
                }
                int framesPerRow;
                // Grid example: 36 images in 3 rows gives 12 columns, a 300 / 12 = 25 pixel x step
                // and a 150 / 3 = 50 pixel y step.
                if (icNumRows > 1) {
                    framesPerRow = icNumImages / icNumRows;
                    if (framesPerRow == 0) {
                        framesPerRow = 1;
                    }
                    int xStep = icMouseMotion.x / framesPerRow;
                    int yStep = icMouseMotion.y / icNumRows;
                    if (Math.abs(pX - icLastX) > xStep) {
                        if (bcWrapCols) {
                            if (pX > icLastX) {
                                // Column wrap stays within the row: with 12 per row, moving right
                                // from frame 11 subtracts 11 and returns to frame 0.
                                if (iTween % framesPerRow != framesPerRow - 1) {
                                    iTween++;
                                }
                                else {
                                    iTween -= framesPerRow - 1;
                                }
                            }
                            if (pX < icLastX) {
                                if (iTween % framesPerRow != 0) {
                                    iTween--;
                                }
                                else {
                                    iTween += framesPerRow - 1;
                                }
                            }
                        }
                        else {
                            if (pX > icLastX && iTween % framesPerRow != framesPerRow - 1) {
                                iTween++;
                            }
                            if (pX < icLastX && iTween % framesPerRow != 0) {
                                iTween--;
                            }
                        }
                        icLastX = pX;
                    }
                    if (Math.abs(pY - icLastY) > yStep) {
                        if (bcWrapRows) {
                            if (pY > icLastY) {
                                // Row wrap keeps the column: 36 images with 12 per row, moving
                                // down from frame 30 subtracts 24 to reach frame 6.
                                if (iTween / framesPerRow != icNumRows - 1) {
                                    iTween += framesPerRow;
                                }
                                else {
                                    iTween -= icNumImages - framesPerRow;
                                }
                            }
                            if (pY < icLastY) {
                                if (iTween / framesPerRow != 0) {
                                    iTween -= framesPerRow;
                                }
                                else {
                                    iTween += icNumImages - framesPerRow;
                                }
                            }
                        }
                        else {
                            if (pY > icLastY && iTween / framesPerRow != icNumRows - 1) {
                                iTween += framesPerRow;
                            }
                            if (pY < icLastY && iTween / framesPerRow != 0) {
                                iTween -= framesPerRow;
                            }
                        }
                        icLastY = pY;
                    }
                }
                bcZooming = (false);
                // Normalises the scrubbed frame into 0..icNumImages-1.
                if (iTween < 0) {
                    iTween += icNumImages;
                }
                iTween %= icNumImages;
            }
        }
        // Any change, a loaded frame lagging behind, or a hotlink change commits the frame and
        // redraws it. Marking the press as disturbed stops mouseUp from treating the release as a
        // click.
        if (bChange || iTween != startFrame || dcLastZoom != dcZoom || icFrameNum != icFrameNumLoaded || icHotlinkIndex != icUpdateOldHotlinkIndex) {
            bcMouseDownFrameNotDisturbed = (false);
            icFrameNum = iTween <= -1 ? -1 : iTween;

            updateFrame();
        }
        return true;
    }
    //|--mouseDrag--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseEnter(Event event, int pX, int pY) {
        icMouseX = (pX);
        icMouseY = (pY);
        bcOutside = (false);
        // The pointer is recorded before dispatching so the hit test uses the entry point.
        dispatchHotlinkEvent((byte) 4, pX, pY, 0, 0);

        repaint();
        return true;
    }
    //|--mouseEnter--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseExit(Event event, int pX, int pY) {
        // Setting bcOutside makes the next hit-test pass in update clear the highlighted hotlink.
        bcOutside = (true);
        dispatchHotlinkEvent((byte) 5, 0, 0, 0, 0);
        repaint();
        return true;
    }
    //|--mouseExit--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseMove(Event event, int pX, int pY) {
        icMouseX = (pX);
        icMouseY = (pY);

        // Hotlink tracking starts only once a frame is showing.
        if (icFrameNum != -1) {
            dispatchHotlinkEvent((byte) 100, pX, pY, 0, 0);
            bcOutside = (false);
            repaint();
        }
        return true;
    }
    //|--mouseMove--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public boolean mouseUp(Event event, int pX, int pY) {

        if (!bcDoubleClick) {
            if (icFrameNum != -1) {

                // A hotlink click needs a plain press on a hotlink, no Shift, less than 7 pixels
                // of movement and no drag change. It pauses playback and sends event 0 at the
                // release point.
                if (bcLeftMouseWasDown && !event.shiftDown() && icMouseDownActionIndex != -1 &&
                        Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) < 7 && bcMouseDownFrameNotDisturbed) {
                    pause();
                    icMouseDownActionIndex = -1;
                    bcMouseDownFrameNotDisturbed = (false);

                    dispatchHotlinkEvent((byte) 0, pX, pY, 0, 0);
                }
                else if (bcMouseDownFrameNotDisturbed && !event.shiftDown() && Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) < 7) {

                    // Any other plain click toggles between playing and paused.
                    if (!bcAnimPaused) {
                        pause();
                    }
                    else {
                        bcAnimPaused = (false);

                        setThreadState((byte) 2);

                        // In play-once mode the flag makes animateStep restart from frame 0 when
                        // resuming on the last frame.
                        if (icAnimBehavior == 1) {
                            bcAnimOnceJustRestarted = true;
                        }
                    }
                }

                repaint();
            }
        }
        return true;
    }
    //|--mouseUp--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public int init(hm20master _master) {
        //|--Construct from frame data--|//
        super.init (_master);

        setBackground(Color.white);

        // The projection buffer is sized once from the applet's size at this point.
        icAppWidth = masterObject.mainApplet.size().width;
        icAppHeight = masterObject.mainApplet.size().height;
        projectedImageArrayInt = new int[icAppWidth * icAppHeight];
        vcMvrImage = new Vector();

        // The ShowALink applet parameter decides whether the hovered hotlink is outlined.
        bShowALink = readBooleanParameter(masterObject.mainApplet, "ShowALink", bShowALink);
        // resetState restores every playback and mouse field to its default before the thread
        // starts.
        resetState();

        // The thread is created only once; state 2 is set before start so run animates as soon as
        // the first image arrives.
        if (tcThreadEngine == null) {
            tcThreadEngine = new Thread(this);

            setThreadState((byte) 2);
            tcThreadEngine.start();
        }
        return 1;
    }
    //|--init--|//


    //|$$$SuperOverrideCandidate$$$|//
    @Override
    public final int consumeFrame(byte mediaId, int frameIndex, byte frameType, short frameSubType, int dataByteCount, int timeStamp, DataInputStream dataStream) {
        //|--Receive a frame of data--|//
        if (bcEndOfData) {
            // Data arriving after end of data is ignored, and 0 bytes are reported as consumed.
            dataByteCount = 0;
        }
        else {
            try {
                // Frame type 0 carries image records, type 1 carries the row count and type 2
                // carries settings sub-records; other types are skipped.
                switch (frameType) {
                    case 0: 
                        MediaTracker imageTracker;
                        try {
                            imageTracker = new MediaTracker(this);
                        }
                        catch (OutOfMemoryError error) {
                            throw new Exception("Unable to create Media Tracer.");
                        }

                        int curTotal = 0;
                        Image decodedImage;
                        byte[] imageBytes = null;
                        // Each record takes 8 header bytes plus its payload, hence curTotal grows
                        // by 8 + length. Reading stops once fewer than 20 bytes of dataByteCount
                        // remain.
                        for (int i = 0; curTotal < dataByteCount - 20; curTotal += 8 + imageBytes.length, i++) {

                            // readImageBytes returns null when the payload can't be allocated,
                            // which ends this frame's image loop early.
                            if ((imageBytes = readImageBytes(dataStream)) == null) {
                                break;
                            }
                            decodedImage = createImage(mediaSubType, imageBytes);

                            // The image's index doubles as its tracker ID; waitForID blocks until
                            // that image is decoded, and a decode error makes the method return
                            // -1.
                            imageTracker.addImage(decodedImage, i);
                            imageTracker.waitForID(i);
                            if (imageTracker.isErrorID(i)) {
                                throw new Exception("Unable to decode image.");
                            }

                            vcMvrImage.insertElementAt(toFrameData(decodedImage), i);

                            // The count is updated after each image, so the run loop and scrubbing
                            // can use frames while later ones are still arriving.
                            icNumImages = i + 1;

                            dispatchHotlinkEvent((byte) 20, 0, 0, 0, 0);
                        }

                        break;
                    case 1: 
                        // Type 1 reads the row count as a short after 9 skipped bytes, for 16
                        // bytes in all.
                        dataStream.skipBytes(9);
                        icNumRows = dataStream.readShort();
                        dataStream.skipBytes(5);
                        break;
                    case 2: 
                        int icTotal = 0;
                        // Each type 2 sub-record has a 4-byte header (a short type and 2 skipped
                        // bytes) followed by a body whose size depends on the type.
                        while (icTotal < dataByteCount - 4) {
                            int icType = dataStream.readShort();
                            dataStream.skipBytes(2);
                            icTotal += 4;
                            switch (icType) {
                                case 0: 
                                    // Only the low bit of each byte sets its wrap flag.
                                    bcWrapCols = (dataStream.readByte() & 0x01) == 1;
                                    bcWrapRows = (dataStream.readByte() & 0x01) == 1;
                                    dataStream.skipBytes(2);
                                    icTotal += 4;
                                    break;
                                case 1: 
                                    // Behaviour takes the values listed on icAnimBehavior; the
                                    // interval is in milliseconds.
                                    icAnimBehavior = dataStream.readShort();
                                    icAnimInterval = dataStream.readInt();
                                    dataStream.skipBytes(4);
                                    icTotal += 10;
                                    break;
                                case 2: 
                                    // The zoom limit is sent in thousandths, so 2500 becomes 2.5.
                                    dcZoomMax = dataStream.readInt() / 1000.0;
                                    icTotal += 4;
                                    break;
                            }
                        }
                        break;
                    default: 
                        break;
                }
            }
            catch (IOException e) {
                // Any read or decode failure reports -1 to the caller.
                return -1;
            }
            catch (Exception e) {
                return -1;
            }
            // The first successfully consumed frame opens the gate for hotlink events.
            bAhReady = true;
        }
        return dataByteCount;
    }
    //|--consumeFrame--|//


    //|$$$OverrideCandidate$$$|//
    @Override
    public int pause() {
        //|--Pause frames, keeping last image loaded--|//
        bcAnimPaused = true;
        // Only the idle state is requested, so the current image stays on screen.
        setThreadState((byte) 1);
        return 0;
    }
    //|--pause--|//


    //|$$$OverrideCandidate$$$|//
    @Override
    public boolean endOfData(byte mediaId) {
        //|--Dispatch end of data event to ActionHandler--|//
        if (!bcEndOfData) {
            // Event 21 is sent only the first time end of data is reported.
            bcEndOfData = (true);
            dispatchHotlinkEvent((byte) 21, 0, 0, 0, 0);
        }
        return true;
    }
    //|--endOfData--|//



    public void animateStep(int behavior) {

        int nextFrame = 0;
        // The start time is taken first, so the final sleep subtracts the time spent rendering.
        long startTime = System.currentTimeMillis();
        // Manual mode (0) and a paused animation don't advance.
        if (icAnimBehavior > 0 && !bcAnimPaused) {
            nextFrame = (icFrameNum);

            // Play once: if resumed while on the last frame it rewinds to 0; otherwise it advances
            // by one.
            if (icAnimBehavior == 1) {

                if (bcAnimOnceJustRestarted && icFrameNum == icNumImages - 1) {
                    nextFrame = (0);
                }
                else {
                    nextFrame++;
                }

                bcAnimOnceJustRestarted = (false);

                // Past the last frame after end of data, playback pauses on the last frame. Before
                // end of data, the clamp below holds it on the newest loaded frame.
                if (bcEndOfData && nextFrame > icNumImages - 1) {
                    if (icAnimBehavior == 1) {
                        pause();
                        nextFrame = (icNumImages - 1);
                    }
                }
            }

            if (icAnimBehavior == 2) {
                // Before end of data, looping advances only while newer frames are loaded, so
                // playback waits at the newest frame while the stream arrives.
                if (bcEndOfData || !bcEndOfData && icFrameNum < icNumImages - 1) {
                    nextFrame++;

                    // Wraps the frame, so with 10 images frame 9 advances to 10 and becomes 0.
                    if (nextFrame % icNumImages > -1) {
                        nextFrame %= icNumImages;
                    }
                    else {
                        nextFrame = (-1);
                    }
                }
            }

            // Bounce reverses at either end: with 5 images, frame 4 sets the direction to -1 and
            // goes to 3.
            if (icAnimBehavior == 3) {
                if (bcEndOfData || !bcEndOfData && icFrameNum < icNumImages - 1) {
                    if (icFrameNum <= 0) {
                        iDirection = (1);
                    }

                    if (icFrameNum >= icNumImages - 1) {
                        iDirection = (-1);
                    }
                    nextFrame += iDirection;
                }
            }

            if (nextFrame < 0) {
                nextFrame = 0;
            }
            // Keeps the frame within the frames decoded so far.
            icFrameNum = nextFrame > icNumImages - 1 ? icNumImages - 1 : nextFrame;
            updateFrame();
        }

        // Manual mode redraws the current frame on every pass.
        if (icAnimBehavior == 0) {
            updateFrame();
        }

        try {
            // Sleeps for the rest of the interval, at least 50 ms; an interval of 1000 with 30 ms
            // of work sleeps 970.
            Thread.sleep(Math.max(50L, (icAnimInterval + startTime) - System.currentTimeMillis()));
        }
        catch (InterruptedException exc) { }
    }

    private Object[] toFrameData(Image img) {

        int width = 0;
        int height = 0;
        // The size reads negative until known, so this polls every 50 ms until both dimensions are
        // available.
        while ((width = img.getWidth(null)) < 0 || (height = img.getHeight(null)) < 0) {
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException exc) {
                exc.printStackTrace();
            }
        }

        Object decodedFrameJavaPixels[] = null;

        // Grabs the whole image into a row-major array with a scan width equal to the image width.
        int[] dataArray = new int[width * height];
        PixelGrabber pixGrabber = new PixelGrabber(img, 0, 0, width, height, dataArray, 0, width);

        try {
            // If the grab fails or is interrupted, null is returned and stored as that frame's
            // entry.
            if (pixGrabber.grabPixels()) {
                decodedFrameJavaPixels = new Object[2];
                decodedFrameJavaPixels[0] = ((dataArray));
                decodedFrameJavaPixels[1] = (new Point(width, height));
            }
        }
        catch (InterruptedException exc) { }

        return decodedFrameJavaPixels;
    }

    private void updateFrame() {

        if (icFrameNum != -1) {
            // The frame index must be within vcMvrImage.
            Object[] frameInfo = (Object[])((vcMvrImage.elementAt(icFrameNum)));
            Point ptDimensions = (Point)((frameInfo[1]));

            double w = ptDimensions.x;
            double h = ptDimensions.y;
            // Fit scale d = 1 / max(w / appWidth, h / appHeight). A 640x480 frame in a 320x320
            // applet gives a=2 and b=1.5, so d=0.5, a 320x240 frame at zoom 1 and icY=40.
            double a = w / icAppWidth;
            double b = h / icAppHeight;
            double d;
            if (a > b) {
                d = 1.0 / a;
            }
            else {
                d = 1.0 / b;
            }

            icW = (int)(dcZoom * d * w + 0.5);
            icH = (int)(d * dcZoom * h + 0.5);

            icX = (icAppWidth - icW) / 2;
            icY = (icAppHeight - icH) / 2;

            // A rectangle within one pixel of the applet in position and size snaps to exactly
            // fill it, avoiding stray rounding edges.
            if (icX >= -1 && icX <= 1 && icY >= -1 && icY <= 1 && icW - icAppWidth >= -1 && icW - icAppWidth <= 1
                    && icH - icAppHeight >= -1 && icH - icAppHeight <= 1) {
                icX = 0;
                icY = 0;
                icW = icAppWidth;
                icH = icAppHeight;
            }

            // Pan is scaled by the zoomed size: a pan of 10 with icW twice the applet width moves
            // the frame 20 pixels.
            icX += icXPan * icW / icAppWidth;
            icY += icYPan * icH / icAppHeight;

            int icDataHalfWidth = icAppWidth / 2;
            int icDataHalfHeight = icAppHeight / 2;
            // Half the frame size divided by the zoom limit is the margin the frame must keep past
            // the applet centre. The four clamps below apply it, so the frame can never be panned
            // away from the centre.
            int icHalfTargetRectWidth = (int)((icW / 2) / dcZoomMax);
            int icHalfTargetRectHeight = (int)((icH / 2) / dcZoomMax);

            // a and b turn the unclamped offset back into pan values using integer arithmetic;
            // when an edge clamps, the pan is replaced by that value.
            a = (icX - (icAppWidth - icW) / 2) * icAppWidth / icW;
            b = (icY - (icAppHeight - icH) / 2) * icAppHeight / icH;
            if (icX > icDataHalfWidth - icHalfTargetRectWidth) {
                icX = (icDataHalfWidth - icHalfTargetRectWidth);
                icXPan = ((int)(a));
            }
            if (icY > icDataHalfHeight - icHalfTargetRectHeight) {
                icY = (icDataHalfHeight - icHalfTargetRectHeight);
                icYPan = ((int)(b));
            }
            if (icX < icDataHalfWidth - icW + icHalfTargetRectWidth) {
                icX = (icDataHalfWidth - icW + icHalfTargetRectWidth);
                icXPan = ((int)(a));
            }
            if (icY < icDataHalfHeight - icH + icHalfTargetRectHeight) {
                icY = (icDataHalfHeight - icH + icHalfTargetRectHeight);
                icYPan = ((int)(b));
            }

            projectImage((int[])((frameInfo[0])), ptDimensions.x, ptDimensions.y, icX, icY, icW, icH);

            // On the first frame, playerReady is called once and then the offscreen image is
            // created at applet size.
            if (imcOffScrImage == null) {
                playerReady();
                imcOffScrImage = createImage(icAppWidth, icAppHeight);
            }
            // createImage(this) builds an Image from this producer, and drawing it pulls
            // projectedImageArrayInt through addConsumer and pushToConsumer.
            imcOffScrImage.getGraphics().drawImage(createImage(this), 0, 0, null);

            // Recording the loaded frame lets update and mouseDrag tell when the screen lags
            // behind icFrameNum.
            icFrameNumLoaded = icFrameNum;

            repaint(0);
        }
    }

    // Reads one length-prefixed image; null if it can't be held in memory
    private byte[] readImageBytes(DataInputStream stream) throws IOException {

        byte[] fileArray;
        try {
            // Each record starts with 4 skipped bytes, then a 4-byte payload length.
            stream.skipBytes(4);

            int len = stream.readInt();

            // A length that is too large or negative throws an error caught below, and the method
            // returns null.
            fileArray = new byte[len];

            stream.readFully(fileArray);
        }
        catch (IOException exc) {
            // I/O errors are rethrown so consumeFrame stops and returns -1.
            throw exc;
        }
        catch (OutOfMemoryError | Exception exc) {
            fileArray = null;
        }

        return fileArray;
    }

    private final Rectangle getHotlinkBounds(int icCurrentHotlinkIndex) {

        // The index is recorded so dispatchHotlinkEvent can read which hotlink these bounds belong
        // to.
        icTentativeHotlinkIndex = icCurrentHotlinkIndex;

        Rectangle r = new Rectangle();
        Vector vEventX = getSpatialVector(icCurrentHotlinkIndex, 0);
        Vector vEventY = getSpatialVector(icCurrentHotlinkIndex, 1);

        // Elements 0 and 2 of each spatial vector are opposite corners in 0..9999 space; with icW
        // 320 and icX 0, an x of 5000 maps to 160.
        r.x = ((Integer)((vEventX.elementAt(0)))).intValue() * icW / 9999 + icX;
        r.y = ((Integer)((vEventY.elementAt(0)))).intValue() * icH / 9999 + icY;
        r.width = (((Integer)((vEventX.elementAt(2)))).intValue() - ((Integer)((vEventX.elementAt(0)))).intValue()) * icW / 9999;
        r.height = (((Integer)((vEventY.elementAt(2)))).intValue() - ((Integer)((vEventY.elementAt(0)))).intValue()) * icH / 9999;

        return r;
    }

    private int dispatchHotlinkEvent(byte eventType, int x1, int y1, int x2, int y2) {

        // Events are dropped until consumeFrame or start opens the gate.
        if (!bAhReady) {
            return 0;
        }
        if (masterObject == null || masterObject.actionHandler == null) {
            icHotlinkIndex = (-1);
            return 0;
        }
        // Type -1 reaches the handler as 0, but the local eventType keeps -1 to select hit-test
        // mode below.
        byte eventTypeIntermediate = eventType == -1 ? (byte)0 : eventType;
        // Pointer coordinates are converted into 0..9999 frame space: x=200 with icX=40 and
        // icW=320 gives 4999. Codes such as 20 and 21 pass unchanged.
        if (eventTypeIntermediate == 4 || eventType == 5 || eventTypeIntermediate == 0 || eventTypeIntermediate == 100 || eventTypeIntermediate == 101) {
            x1 = (x1 - icX) * 9999 / icW;
            y1 = (y1 - icY) * 9999 / icH;
            if (eventTypeIntermediate == 101) {
                x2 = (x2 - icX) * 9999 / icW;
                y2 = (y2 - icY) * 9999 / icH;
            }
        }

        // The vectors list the rectangle's corners (x1,y1), (x2,y1), (x2,y2), (x1,y2); nCoords
        // tells the handler to use all four only for event 101.
        Vector vcEventX = new Vector();
        Vector vcEventY = new Vector();
        vcEventX.addElement(new Integer(x1));
        vcEventY.addElement(new Integer(y1));
        vcEventX.addElement(new Integer(x2));
        vcEventY.addElement(new Integer(y1));
        vcEventX.addElement(new Integer(x2));
        vcEventY.addElement(new Integer(y2));
        vcEventX.addElement(new Integer(x1));
        vcEventY.addElement(new Integer(y2));

        int nCoords = (eventTypeIntermediate == 101) ? 4 : 2;

        Vector vcCandidateActions = handleMediaEvent(this, trackID, eventTypeIntermediate, icFrameNum, nCoords, vcEventX, vcEventY);

        // The large starting distance marks that no hotlink has been found yet.
        int bestCandidateIndex = -1;
        int minDistance = 100000000;

        for (int candidate = 0; candidate < vcCandidateActions.size(); candidate++) {
            int intCurrentHotlinkIndex = ((Integer)((vcCandidateActions.elementAt(candidate)))).intValue();

            int intActionType = getActionType(intCurrentHotlinkIndex);
            int intActionSubType = getActionSubType(intCurrentHotlinkIndex);

            // In hit-test mode every candidate is treated as a spatial hotlink so only its bounds
            // are measured.
            if (eventType == -1) {
                intActionSubType = (2);
                intActionType = (6);
            }

            switch (intActionType) {
                case 6: // '\006'
                    switch (intActionSubType) {
                        case 2: // '\002'
                        {
                            Rectangle r = getHotlinkBounds(intCurrentHotlinkIndex);

                            // Hits allow a 1-pixel margin. The distance adds width, height and the
                            // pointer's offset from the centre, so the smaller, closer hotlink
                            // wins among overlapping ones.
                            if (r.x - 1 <= icMouseX && icMouseX <= r.x + r.width + 1
                                    && r.y - 1 <= icMouseY && icMouseY <= r.y + r.height + 1) {
                                int distance = (int)Math.sqrt(r.width * r.width) + (int)Math.sqrt(r.height * r.height)
                                        + Math.abs((r.x + r.width / 2) - icMouseX) + Math.abs((r.y + r.height / 2) - icMouseY);
                                if (distance < minDistance) {
                                    minDistance = (distance);
                                    bestCandidateIndex = (icTentativeHotlinkIndex);
                                    rToDraw = (r);
                                }
                            }

                            // For real events, a spatial hotlink runs its action only if it is the
                            // one currently highlighted.
                            if (eventType != -1 && intCurrentHotlinkIndex == this.icHotlinkIndex) {
                                handleAction(intCurrentHotlinkIndex);
                                break;
                            }
                            break;
                        }
                    }
                    break;

                // Non-spatial candidates run their action on any event.
                default:
                    handleAction(intCurrentHotlinkIndex);
                    break;
            }
        }

        // Only the hit-test pass changes the highlighted hotlink, and it clears it when the
        // pointer is outside or nothing was hit.
        if (eventType == -1) {
            if ((!bcOutside) && minDistance != 100000000) {
                this.icHotlinkIndex = bestCandidateIndex;
            }
            else {
                this.icHotlinkIndex = -1;
            }
        }
        return 1;
    }

//  "Y" or "N" (any case) sets the value; anything else keeps the default
    private boolean readBooleanParameter(Applet applet, String paramName, boolean defaultValue) {

        boolean value = defaultValue;

        String temp = applet.getParameter(paramName);
        if (temp != null) {
            if (temp.equalsIgnoreCase("Y")) {
                value = true;
            }

            if (temp.equalsIgnoreCase("N")) {
                value = false;
            }
        }
        return value;
    }

    public void resetState() {
        // Restores the field defaults, but leaves the thread state, bAhReady and the offscreen
        // image untouched.
        vcMvrImage = new Vector();

        bcOutside = (true);
        bcEndOfData = (false);
        bcForcePaint = (false);

        bcWrapRows = (false);
        bcWrapCols = (false);
        bcAnimOnceJustRestarted = (false);
        bcAnimPaused = (false);
        icNumRows = (1);
        icAnimBehavior = (2);
        icAnimInterval = (1000);
        dcZoomMax = (2);
        icNumImages = (0);
        icFrameNum = (-1);
        icFrameNumLoaded = (-1);
        icFrameNumPainted = (-1);
        dcZoom = (1);
        icYPan = (0);
        icXPan = (0);
        icLastY = (0);
        icLastX = (0);
        icMouseDownY = (0);
        icMouseDownX = (0);
        icMouseY = (0);
        icMouseX = (0);
        icMouseDownActionIndex = (-1);
        bcLeftMouseWasDown = (false);
        bcMouseDownFrameNotDisturbed = (false);
        bcZooming = (false);
        bcPanning = (false);
        dcLastZoom = (1);
        icTentativeHotlinkIndex = (-1);

        icHotlinkIndex = (-1);
        icUpdateOldHotlinkIndex = (-1);

        bcDoubleClick = (false);
    }

    private final void projectImage(int[] pixSubjectArray, int w, int h, int icX, int icY, int zoomedW, int zoomedH) {
        // Nearest-neighbour resampling of the source frame into the applet-sized buffer, filling
        // every applet pixel in row-major order.
        int i = icAppWidth;
        int j = icAppHeight;
        int[] pixProjectImageArrayInt = projectedImageArrayInt;
        int nPixels = pixSubjectArray.length;
        int k = 0;
        // translate image horizontal indexes at scale
        int a_scaled[] = new int[i];
        int b = -1;
        // Source columns are computed once per call: with icX 0, w 640 and zoomedW 320,
        // destination x=100 reads column 200.
        for (int x = 0; x < i; x++) {
            a_scaled[x] = (x - icX) * w / zoomedW;
        }

        int pos = -1;

        for (int y = 0; y < j; y++) {
            // b is the start of the source row in the flat pixel array, scaled the same way as the
            // columns.
            b = ((y - icY) * h / zoomedH) * w;
            for (int x = 0; x < i; x++) {
                // Pixels outside the source columns are filled with -1 (white).
                if (a_scaled[x] < 0 || a_scaled[x] > w - 1) {
                    pixProjectImageArrayInt[k++] = -1;
                    continue;
                }
                pos = b + a_scaled[x];
                // Rows outside the source fall outside the array and are likewise filled with
                // white.
                if (pos < 0 || pos >= nPixels) {
                    pixProjectImageArrayInt[k++] = -1;
                    continue;
                }
                pixProjectImageArrayInt[k++] = pixSubjectArray[pos];
            }

        }

        pushToConsumer();
    }

    private void pushToConsumer() {
        try {
            // With no consumer this does nothing; the buffer keeps the projection until
            // addConsumer pushes it.
            if (consumer != null) {
                // Sends the whole buffer with a scan width of the applet width.
                consumer.setPixels(0, 0, icAppWidth, icAppHeight, ColorModel.getRGBdefault(), projectedImageArrayInt, 0, icAppWidth);
                // SINGLEFRAMEDONE marks one complete frame while leaving the consumer open for
                // further frames.
                consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
            }
        }
        catch (Exception exc) { }
    }

    // Implements the image producer interface
    @Override
    public synchronized void addConsumer(ImageConsumer ic) {
        consumer = ic;
        // The consumer is told the applet size, colour model and hints before the current buffer
        // is pushed.
        consumer.setDimensions(icAppWidth, icAppHeight);
        consumer.setColorModel(ColorModel.getRGBdefault());
        consumer.setHints(hints);

        try {
            pushToConsumer();
        }
        catch (Exception exc) {
            if (consumer != null) {
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
            }
        }
    }

    @Override
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return ic == consumer;
    }

    @Override
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (consumer == ic) {
            consumer = null;
        }
    }

    @Override
    public void startProduction(ImageConsumer ic) {
        // Production goes through addConsumer, which also pushes the current buffer at once.
        addConsumer(ic);
    }

}

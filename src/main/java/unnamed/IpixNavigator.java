/*
 * Turns mouse activity over a panorama into queries to the host and draws red outlines of the
 * hotspots those queries return. Each event converts the screen point to integer angles and stores
 * them in the single-element yawHistory and pitchHistory vectors. Yaw uses 10000 units per turn,
 * and pitch runs from 0 to 10000 from pole to pole. The host then returns matching action ids. Ids
 * that are not type 6 with subtype 0 run at once; the rest stay in pendingActions for paint. A
 * click sends code 10, from a double click in mouseDown in traditional mode, otherwise from a
 * short, still press in mouseUp.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

public class IpixNavigator extends IpixBase {

	public Image				overviewImage;
	public Rectangle			clipBounds;
	/**
	 * Milliseconds after lastClickTime: 350 in low-power mode, otherwise 150. mouseUp fires a
	 * click only inside this window, and isClickPending holds back until it has passed.
	 */
	public static long			doubleClickDelay		= lowPower ? 350 : 150;

	public hm20ipix				host					= null;
	public Vector				yawHistory				= null;
	public Vector				pitchHistory			= null;
	/**
	 * Never null after construction, because dispatchMediaAction replaces a null host answer with
	 * an empty vector.
	 */
	public Vector				pendingActions			= null;
	/**
	 * Snapshot taken at mouseDown, so mouseUp can require the press and the release to be over the
	 * same hotspots.
	 */
	public Vector				previousActions			= null;
	public boolean				mouseInside				= false;
	public boolean				traditionalNavigation	= false;

	public IpixNavigator(hm20ipix site, Applet applet, String loadStatusText)
	{
		super(applet, loadStatusText);
		String navType = applet.getParameter("Navigation");
		traditionalNavigation = (navType == null) ? false : navType
				.equalsIgnoreCase("traditional");
		this.host = site;
		yawHistory = new Vector(1);
		pitchHistory = new Vector(1);
		pitchHistory.addElement(new Integer(0));
		yawHistory.addElement(new Integer(0));
		pendingActions = new Vector();
	}

	/**
	 * Treats the vectors as sets of Integer: true when the sizes match and every element of v1
	 * occurs somewhere in v2. Duplicates are not counted, so {1, 1} and {1, 2} compare equal.
	 */
	private final boolean sameElements(Vector v1, Vector v2)
	{
		if (v1.size() == v2.size()) {
			for (int i = 0; i < v1.size(); i++) {
				int item1 = ((Integer) v1.elementAt(i)).intValue();
				int j;
				for (j = 0; j < v2.size(); j++) {
					int item2 = ((Integer) v2.elementAt(j)).intValue();
					if (item1 == item2) {
						break;
					}
				}
				if (j == v2.size()) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks from pt1 toward pt2 in angle space and returns true at the first visible sample,
	 * leaving its screen position in result. The yaw difference is wrapped into -PI..PI so the
	 * walk takes the shorter way round. About ten samples are taken per radian, so a 0.5 radian
	 * change gives 5 steps of 0.1. pt2 itself is never tested. Differences under 0.05 give zero
	 * samples and false, and the float divisions by zero do not throw.
	 */
	private final boolean sampleSegment(float[] pt1, float[] pt2,
			float[] result)
	{
		float delta1 = pt2[0] - pt1[0];
		float delta2 = pt2[1] - pt1[1];

		if (delta1 > 3.1415927F) {
			delta1 -= 6.2831855F;
		} else if (delta1 < -3.1415927F) {
			delta1 += 6.2831855F;
		}

		int nSamples = (int) (10 * Math.max(Math.abs(delta1), Math
				.abs(delta2)) + .5f);
		float step1 = delta1 / nSamples;
		float step2 = delta2 / nSamples;

		float[] testPt = { pt1[0], pt1[1] };

		for (int i = 0; i < nSamples; i++) {
			if (isInsideView(testPt, result)) {
				return true;
			} else {
				testPt[0] += step1;
				testPt[1] += step2;
			}
		}

		return false;
	}

	/**
	 * Finds the first visible point from each end, so only the on-screen part of the edge is
	 * drawn. It is drawn as a straight line into mainImage, not onto the screen.
	 */
	private final boolean drawSegmentLine(float[] pt1, float[] pt2)
	{
		float[] img1 = new float[2];
		boolean ok = sampleSegment(pt1, pt2, img1);

		if (ok) {
			float[] img2 = new float[2];
			ok = sampleSegment(pt2, pt1, img2);

			if (ok) {
				Graphics mg = mainImage.getGraphics();

				mg.setColor(Color.red);
				mg.drawLine((int) img1[0], (int) img1[1], (int) img2[0],
						(int) img2[1]);
			}
		}

		return ok;
	}

	/**
	 * Returns false as soon as one id lacks four yaw or four pitch entries, and the ids after it
	 * are then not outlined. Exactly four entries give four vertices; longer vectors drop their
	 * last four, so nine entries give five vertices.
	 */
	private final synchronized boolean drawHotspotOutlines()
	{
		Vector yaws, pitches;

		for (int i = 0; i < pendingActions.size(); i++) {

			int id = ((Integer) pendingActions.elementAt(i)).intValue();

			yaws = host.getSpatialVector(id, 0);
			pitches = host.getSpatialVector(id, 1);

			if ((yaws == null) || (yaws.size() < 4) || (pitches == null)
					|| (pitches.size() < 4)) {
				return false;
			}

			int nVertices = (yaws.size() == 4) ? 4 : yaws.size() - 4;

			float[][] quad = new float[nVertices][2];

			// Yaw spans 10000 units per full turn, pitch 10000 units from pole to pole
			for (int j = 0; j < nVertices; j++) {
				// Yaw 2500 becomes 2500 / 5000 * PI = PI/2. Pitch 5000 becomes 0 and pitch 0
				// becomes -PI/2, matching what screenToAngles produces.
				quad[j][0] = ((Integer) yaws.elementAt(j)).intValue()
						/ 5000.0F * 3.1415927F;
				quad[j][1] = (((Integer) pitches.elementAt(j)).intValue()
						/ 10000.0F - 0.5F) * 3.1415927F;
			}

			for (int j = 0; j < nVertices; j++) {
				// The modulo joins the last vertex back to the first, closing the outline.
				drawSegmentLine(quad[j], quad[(j + 1) % nVertices]);
			}
		}

		return true;
	}

	private final synchronized void dispatchMediaAction(byte action, int x, int y)
	{
		Vector oldActions = pendingActions;

		Point angles = screenToAngles(x, y);

		pitchHistory.setElementAt(new Integer(angles.y), 0);
		updateYaw(angles.x);

		pendingActions = host.handleMediaEvent(host, ((hm20player) host).trackID, action, 0, 1, yawHistory,
				pitchHistory);

		// For codes other than 4 and 5, an empty answer is retried once. pendingActions is empty
		// at that point, so updateYaw stores the other of x and x + 10000, and the second query
		// uses the yaw one full turn away.
		if (((action != 4) && (action != 5))
				&& ((pendingActions == null) || (pendingActions.size() == 0))) {
			updateYaw(angles.x);

			pendingActions = host.handleMediaEvent(host, ((hm20player) host).trackID, action, 0, 1, yawHistory,
					pitchHistory);
		}

		if (pendingActions == null)
			pendingActions = new Vector();

		// Everything except action type 6 / subtype 0 is handled now and dropped
		for (int i = 0; i < pendingActions.size(); i++) {
			int id = ((Integer) pendingActions.elementAt(i)).intValue();

			int at = host.getActionType(id);
			int ast = host.getActionSubType(id);

			if (at != 6 || ast != 0) {
				host.handleAction(id);
				pendingActions.removeElementAt(i);
				// Steps back because the removal shifts the next element into slot i.
				i--;
			}
		}

		// A first hotspot appearing needs a full repaint to draw its outlines; any other change to
		// the set goes to the base refresh. super is called directly so that the overriding
		// refreshActions, which itself dispatches, is not re-entered.
		if (oldActions.size() == 0 && pendingActions.size() != 0) {
			repaint();
		} else if (!sameElements(pendingActions, oldActions)) {
			super.refreshActions();
		}
	}

	/**
	 * Converts a point from the first coordinate space into the second, then tests it against
	 * clipBounds. The screenPoint array is overwritten even when the result is false.
	 */
	private final boolean isInsideView(float[] angles, float[] screenPoint)
	{
		screenPoint[0] = angles[0];
		screenPoint[1] = angles[1];

		boolean result = sphereToScreen(screenPoint);

		if (result) {
			// adjustPoint runs only after a successful conversion, and the clip test needs
			// clipBounds, which paint sets before outlining.
			super.adjustPoint(screenPoint);
			result = clipBounds.inside((int) screenPoint[0], (int) screenPoint[1]);
		}

		return result;
	}

	/**
	 * Builds a throwaway camera aimed at the current view, using the target angles, with pitch
	 * negated, as its camera parameters. Projecting the origin point then yields the target
	 * direction in view coordinates. IpixGeometry.unproject turns that into the screen point
	 * written back into result, and its boolean is returned.
	 */
	private final boolean sphereToScreen(float[] result)
	{
		IpixCamera vport = new IpixCamera();

		vport.setRadius(IpixGeometry.radius);
		vport.setPitchYaw(IpixViewState.getPitchYaw());

		float[] cameraParams = { result[0], -result[1], 1 };

		vport.setCameraParams(cameraParams);

		float[] source = { 0, 0 };
		float[] img = new float[2];
		float depth = vport.project(source, img);

		return IpixGeometry.unproject(depth, img, result);
	}

	/**
	 * With hotspots pending, keeps whichever of p and p + 10000 is nearer the stored yaw. For
	 * example, a stored 10100 and p = 200 give 100 against 9900, so 10200 is kept. With none
	 * pending, a value equal to the stored one moves a full turn, so repeated calls alternate
	 * between the two encodings.
	 */
	private final void updateYaw(int p)
	{
		if (pendingActions != null && pendingActions.size() > 0) {
			// Move a full turn ahead when that lands closer to the previous yaw
			if (Math.abs((p + 10000) - ((Integer) yawHistory.firstElement()).intValue()) < Math
					.abs(p - ((Integer) yawHistory.firstElement()).intValue())) {
				p += 10000;
			}
		} else if (((Integer) yawHistory.firstElement()).intValue() == p) {
			p += 10000;
		}

		yawHistory.setElementAt(new Integer(p), 0);
	}

	/**
	 * Returns (-10001, -10001) when there is no panorama. Otherwise the point relative to origin
	 * is rotated by the shared geometry's axes, with depth radius * cameraParams[2]. Yaw is atan2
	 * at 5000 units per PI, with negative values raised by a full turn. Pitch is asin at 10000
	 * units per PI plus 5000, so a point level with the eye gives 5000.
	 */
	private final Point screenToAngles(int x, int y)
	{
		if (panorama == null) {
			return new Point(-10001, -10001);
		}

		x -= (int) origin[0];
		y -= (int) origin[1];

		float[] auxViewY = IpixGeometry.viewY;
		float[] auxViewX = IpixGeometry.viewX;
		float[] auxViewZ = IpixGeometry.viewZ;
		float auxScale = IpixGeometry.radius * IpixGeometry.cameraParams[2];

		float xi = x * auxViewY[0] + y * auxViewX[0] + auxScale * auxViewZ[0];
		float yi = x * auxViewY[1] + y * auxViewX[1] + auxScale * auxViewZ[1];
		float zi = x * auxViewY[2] + y * auxViewX[2] + auxScale * auxViewZ[2];

		float rr = (float) Math.sqrt(xi * xi + yi * yi + zi * zi);

		Point result = new Point(
				(int) ((float) Math.atan2(xi, zi) * 5000.0F / 3.141592653589793),
				(int) ((float) Math.asin(yi / rr) * 10000.0F / 3.141592653589793 + 5000.0));

		if (result.x < 0) {
			result.x += (int) (6.2831855F * 5000.0F / 3.141592653589793);
		}

		return result;
	}

	// Returns an Image from an input byte array
	@Override
	public final Image decodeImage(byte[] b)
	{
		return host.createImage(1, b);
	}

	// Check for a pending click
	@Override
	public final boolean isClickPending()
	{
		// Only while state is 1 and outside traditional navigation, no click is reported until
		// doubleClickDelay has passed since lastClickTime. Every other case defers to the base
		// class.
		return ((state != 1) || traditionalNavigation) ? super
				.isClickPending()
				: ((System.currentTimeMillis() - lastClickTime) < doubleClickDelay ? false
						: super.isClickPending());
	}

	// Builds the 206x26 overview image, then runs the base initialization
	@Override
	public final void initOverviewImage(int[] palette)
	{
		int[] pixels = {
				383846113, 232851169, 283247334, 65209315, 115475426, 249758691, 232915682, 249891810,
				887162593, 232851169, 283247330, 65143523, 65210082, 65145825, 48432099, 232915682, 232850913,
				165741281, 870385377, 232851169, 283247330, 65143524, 31721186, 65145570, 48497124, 232919521, 98634209,
				48307939, 65077730, 81986785, 31589345, 65209570, 31524577, 31589345, 65078754, 48366562, 48497124,
				115475426, 65274596, 31719908, 65274850, 31589090, 65275617, 149095398, 31523809, 65077987, 81854945,
				48431585, 65077986, 48300769, 65078242, 48300769, 48301025, 48300770, 115475169, 48301025, 98697958,
				65143265, 31523298, 115802850, 48366306, 48366049, 31523298, 48366306, 31588835, 48366305, 65144547,
				81855457, 65077985, 48301025, 65077729, 65078242, 48301026, 65077985, 65079009, 65078241, 48300769,
				65077985, 65079009, 65078241, 31524578, 48366562, 48366049, 31523298, 115475426, 48366306, 48366306,
				31523297, 31589090, 48366050, 48366306, 82053602, 48301025, 65077985, 65077729, 31523297, 115409889,
				65078246, 48301025, 65274849, 65077985, 48562913, 65079009, 65078241, 31524578, 48366562, 48366049,
				31523298, 115475426, 48366306, 48366306, 31523297, 31589094, 31589090, 48366562, 31591393, 31523809,
				65077985, 65077729, 31523297, 65274849, 65406689, 65077985, 65078241, 65077985, 48301793, 65079009,
				65078241, 31524578, 48366562, 48366051, 31590114, 65143522, 48366306, 48366051, 31589090, 98697954,
				48366306, 48367073, 98632161, 65078241, 48301025, 31523297, 31523553, 65078241, 65078497, 65077985,
				65077985, 48366561, 65077985, 48301025, 48301025, 115409889, 81856482, 48366562, 48366051, 31590114,
				65143522, 48366306, 48366051, 31589090, 48366050, 31654626, 48366306, 98633185, 31523809, 65077985,
				81855457, 65077986, 65078241, 65077731, 65078241, 65143265, 65274849, 65209572, 115607009, 132252390,
				65143521, 48367330, 65143780, 81920482, 48300770, 65274850, 31589090, 65341157, 65209569, 48366561,
				65078498, 31523809, 82001121, 2135875967, 1289912191, 2139062143, 618796001, 350297319, 266432481,
				316736225, 350297313, 1155612897, 316736225, 350297313, 1155612643, 65209313, 31524067, 31523298,
				98765281, 81986273, 65078499, 132188129, 31589089, 65078241, 48300513, 48432097, 31589601, 31589090,
				65209569, 31589091, 1071711201, 65077986, 115409634, 48301025, 65079521, 65078241, 31523809, 65078241,
				115802594, 48300513, 65078241, 48366305, 65077986, 48301026, 48366305, 31523809, 65143521, 48316641,
				65078241, 48302049, 48301025, 65078241, 148965345, 48300513, 148965089, 132187105, 48300513, 81855201,
				65078241, 48301025, 65078241, 65077729, 65078241, 65077985, 1088488417, 65077985, 132186849, 65078245,
				148964580, 48300513, 98830049, 132187105, 48300513, 81855201, 65078241, 48301025, 65078241, 65077733,
				65078241, 48316641, 65078241, 48302049, 48301025, 65079521, 65078241, 65077985, 31524065, 65079009,
				132187105, 48300513, 81855201, 65078241, 48301025, 65078241, 65077729, 132187105, 48316641, 65078241,
				48302049, 48301025, 65078241, 81855457, 65077986, 65078753, 48367329, 132187105, 65078753, 48301025,
				65077985, 65078241, 65078241, 31523809, 65078241, 48316641, 81986529, 132252129, 65078499, 115541474,
				31523809, 115474913, 115802593, 65078241, 98632417, 81986529, 65078241, 65078241, 48432353, 65077986,
				31 };

		// paint reads this image's size on every call, so it must exist before the first paint.
		overviewImage = super.createIndexedImage(palette, 206, 26, pixels);
		super.initOverviewImage(palette);
	}

	@Override
	public final synchronized void refreshActions()
	{
		super.refreshActions();
		// Reruns the hotspot query at the last known point with the move code while the pointer is
		// inside.
		if (mouseInside)
			dispatchMediaAction((byte) 100, lastPoint.x, lastPoint.y);
	}

	@Override
	public final boolean mouseEnter(Event e, int x, int y)
	{
		// mouseInside decides whether refreshActions re-queries. Codes 4 and 5 from enter and exit
		// skip the full-turn retry.
		mouseInside = true;
		dispatchMediaAction((byte) 4, x, y);

		return super.mouseEnter(e, x, y);
	}

	@Override
	public final boolean mouseExit(Event e, int x, int y)
	{
		mouseInside = false;
		dispatchMediaAction((byte) 5, x, y);

		return super.mouseExit(e, x, y);
	}

	@Override
	public final boolean mouseMove(Event e, int x, int y)
	{
		if (super.active)
			dispatchMediaAction((byte) 100, x, y);

		return super.mouseMove(e, x, y);
	}

	@Override
	public final boolean mouseDown(Event e, int x, int y)
	{
		// Traditional mode clicks on a double click without the meta modifier. previousActions is
		// recorded in either mode for mouseUp to compare.
		if (traditionalNavigation && super.active && e.clickCount == 2
				&& (e.modifiers & Event.META_MASK) != Event.META_MASK)
			dispatchMediaAction((byte) 10, x, y);

		previousActions = pendingActions;

		return super.mouseDown(e, x, y);
	}

	@Override
	public final boolean mouseUp(Event e, int x, int y)
	{
		boolean handled = true;

		// A non-traditional click needs all of these: active, no meta modifier, and a non-empty
		// hotspot set equal to the one at mouseDown. Movement must be under 6 pixels measured as x
		// plus y distance; down at (10, 10) and up at (13, 12) gives 5. The release must also come
		// within doubleClickDelay of lastClickTime.
		if (!traditionalNavigation && super.active
				&& (e.modifiers & Event.META_MASK) != Event.META_MASK
				&& !(pendingActions == null || pendingActions.size() == 0)
				&& sameElements(pendingActions, previousActions)
				&& Math.abs(downPoint.x - x) + Math.abs(downPoint.y - y) < 6
				&& System.currentTimeMillis() - lastClickTime < doubleClickDelay) {
			// The base release runs before the click is dispatched, and its result is ignored so
			// the event is reported as handled.
			super.mouseUp(e, x, y);

			dispatchMediaAction((byte) 10, x, y);
		} else {
			handled = super.mouseUp(e, x, y);
		}

		return handled;
	}

	@Override
	public final void paint(Graphics g)
	{
		// Outlines go into mainImage before it is drawn below. The clip area reaches 100 pixels
		// past each edge, so segments ending just off screen still count as visible.
		if (panorama != null && pendingActions.size() != 0) {
			Rectangle rc = bounds();

			clipBounds = new Rectangle(rc.x - 100, rc.y - 100, rc.width + 200,
					rc.height + 200);

			drawHotspotOutlines();
		}

		int w = size().width;
		int h = size().height;

		FontMetrics fm = g.getFontMetrics();

		int lineHeight = fm.getHeight() + 4;
		int mapWidth = overviewImage.getWidth(null);
		int mapHeight = overviewImage.getHeight(null);
		// The height left for the thumbnail after two text lines, a 16 pixel gap and the overview
		// image, never negative.
		int maxHeight = Math.max(h - 2 * lineHeight - 16 - mapHeight, 0);
		int thumbHeight = thumbnail.getHeight(null);

		int thumbWidth = thumbnail.getWidth(null);
		// Scales the thumbnail down to fit, never up. With w = 400, maxHeight = 218 and a 500 by
		// 200 thumbnail, alpha = min(0.8, 1.09, 1) = 0.8, giving 400 by 160.
		float alpha = Math.min(Math.min((float) w / thumbWidth,
				(float) maxHeight / thumbHeight), 1.0f);

		thumbWidth = (int) (alpha * thumbWidth);
		thumbHeight = (int) (alpha * thumbHeight);

		// ------------------------ Panorama -----------------------
		if (panorama != null) {
			g.drawImage(mainImage, 0, 0, null);
		} else {
			int descent = fm.getDescent();
			String msg = statusText;

			int msgWidth = g.getFontMetrics().stringWidth(msg);

			// A message wider than the component loses its first ten characters and is measured
			// again.
			if (msgWidth > w) {
				msg = msg.substring(9 + 1);
				msgWidth = g.getFontMetrics().stringWidth(msg);
			}

			try {
				g.drawString(msg, (w - msgWidth) / 2, h - descent - 16
						- mapHeight);
				g.drawImage(thumbnail, (w - thumbWidth) / 2, (maxHeight - thumbHeight)
						/ 2 + (lineHeight + 4), thumbWidth, thumbHeight, this);
				g.drawImage(overviewImage, (w - mapWidth) / 2, h - mapHeight - 4,
						mapWidth, mapHeight, null);
			} catch (ArithmeticException ae) {
			}
		}

		String displayedMsg = super.getStatusText();
		int msgWidth = g.getFontMetrics().stringWidth(
				(loadStage == 0) ? "Loading IPIX" : displayedMsg);
		int lineY = fm.getAscent();

		// The status line goes under the centred thumbnail when three lines, the map and the
		// thumbnail fit within h; otherwise it moves to the top edge.
		if (lineHeight * 3 + mapHeight + (maxHeight + thumbHeight) / 2 + 16 <= h) {
			g.drawString(displayedMsg, (w - msgWidth) / 2, lineY
					+ (lineHeight + 8 + (maxHeight + thumbHeight) / 2));
		} else {
			g.drawString(displayedMsg, (w - msgWidth) / 2, lineY + 4);
		}
	}

	@Override
	public final Dimension preferredSize()
	{
		// The size comes from displayPanel and is not computed here.
		return displayPanel.preferredSize();
	}
}

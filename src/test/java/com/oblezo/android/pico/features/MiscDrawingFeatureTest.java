package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.fenrirel.brilliant.com.bd.ReadOnlyProvider;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.DrawingActivity;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The chat's drawing pad, started with the intent the conversation's attach menu builds while the
 * chat is signed in at prosody (as XmppChatFeatureTest signs it in): the drawing is saved as an
 * image and queued in the conversation as an outgoing image attachment for upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class MiscDrawingFeatureTest {
	/**
	 * One prosody server is shared by the whole class, started and stopped as XmppChatFeatureTest
	 * does it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	private static final String PEER = "bob@cmms.test";

	/**
	 * A media store that keeps no rows, as Robolectric's refuses the file paths the app inserts:
	 * the app then names its files by file URIs.
	 */
	public static class NoMediaStore extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// An empty cursor with the requested columns, so every query finds no rows.
			return new MatrixCursor(projection);
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A single-pointer event whose down time and event time are equal, at x, y in the view's
		// coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void drawingIsQueuedInTheConversation() throws Exception {
		// Registered before the pad is built, so the app's media store calls reach this provider.
		Robolectric.setupContentProvider(NoMediaStore.class, MediaStore.AUTHORITY);
		XmppChatFeatureTest.startConnected(TabItem.XMPP_RECENTS);
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawingActivity.class);
			intent.putExtra(BaseToolbarActivity.JID, PEER);
			DrawingActivity pad = Robolectric.buildActivity(DrawingActivity.class, intent).setup().get();
			// Child 0 of the pad's layout is the canvas and child 1 the control that saves the
			// drawing.
			ViewGroup layout = (ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0);
			View canvas = layout.getChildAt(0);
			// Down, move and up make one stroke, so there is something to save.
			touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
			touch(canvas, MotionEvent.ACTION_MOVE, 60, 60);
			touch(canvas, MotionEvent.ACTION_UP, 100, 60);
			layout.getChildAt(1).performClick();
			FeatureStart.idle();
			assertTrue(pad.isFinishing());

			List<XMPPMessage> conversation = XMPPAdapter.getInstance().getMessageList().getConversation(PEER);
			assertEquals(1, conversation.size());
			XMPPMessage message = conversation.get(0);
			assertTrue(message.isOutgoing && message.isAttached);
			CSObject attachment = XMPPAttachedMessageTable.getInstance().getMessages(message.recordId);
			assertEquals(ContentType.IMAGE, attachment.type);
			// The drawing lies in the directory of the sent-image path, named by the attachment's
			// content id.
			File drawing = new File(CSUtils.getPathSent(pad, ContentType.IMAGE)).getParentFile();
			drawing = new File(drawing, attachment.contentId);
			// a JPEG
			byte[] b = Files.readAllBytes(drawing.toPath());
			// The bytes are masked with 0xff because Java bytes are signed; a JPEG starts with
			// 0xFF 0xD8.
			assertEquals(0xff, b[0] & 0xff);
			assertEquals(0xd8, b[1] & 0xff);
		} finally {
			// The XMPP connection is stopped in finally, even when a check fails.
			XMPPAdapter.stopXMPP();
		}
	}
}

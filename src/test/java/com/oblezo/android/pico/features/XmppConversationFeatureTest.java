/*
 * Robolectric tests of the XMPP conversation screen. They run against a chat server started once
 * per class through XmppChatFeatureTest, with a Smack connection acting as the peer.
 * openFromRecentChats has the peer write first so the recent chats list gets a row, then opens the
 * conversation from it. shareContentAt must run before the conversation opens so its attributes
 * are in the login result. message addresses stanzas to the app's local JID; received and the send
 * loop poll a PacketCollector; peerShares uploads through MultipartUtility and sends the returned
 * token. shows and listShows search view trees for a text. The two tests here disconnect the peer
 * and stop XMPP in finally.
 */
package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.contentsharing.MultipartUtility;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XmppAttachingActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The conversation screen, opened from the recent chats tab with the engine's chat logged in at
 * prosody (XmppChatFeatureTest's start) and a plain Smack client as the peer: the peer's typing,
 * and an image attached from the attach menu, uploaded to the content-sharing service of the CMS
 * replacement (text both ways: XmppSignInFeatureTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppConversationFeatureTest {

	/**
	 * Delegates so server start and stop are shared with XmppChatFeatureTest.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	/** The peer writes first; its row in the recent chats tab opens the conversation. */
	static XMPPConversationActivity openFromRecentChats(PicoStartTab tabs, XMPPTCPConnection peer) throws Exception {
		// Until the peer's first message arrives, the recent chats list has no row to click.
		peer.sendStanza(message("hello alice"));
		final ListView rows = (ListView) tabs.findViewById(R.id.messages_lv);
		// Checks for a null adapter too, since the list may not be populated yet.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rows.getAdapter() != null && rows.getAdapter().getCount() > 0;
			}
		});
		// The click starts the conversation through startActivity, recorded by the tab's shadow,
		// and the screen is then built from that intent.
		rows.getAdapter().getView(0, null, rows).performClick();
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(XMPPConversationActivity.class.getName(), open.getComponent().getClassName());
		XMPPConversationActivity conversation = Robolectric.buildActivity(XMPPConversationActivity.class, open).setup().get();
		FeatureStart.idle();
		return conversation;
	}

	static Message message(String body) {
		// The message is addressed to the app's own JID, so a peer sending it reaches the app's
		// chat.
		Message message = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
		message.setBody(body);
		return message;
	}

	static Message received(PacketCollector messages) throws Exception {
		// Polls up to 20 times with a one-second wait each, about 20 seconds at most. Stanzas with
		// no body, such as chat states, are skipped, and null is returned if none arrives.
		for (int i = 0; i < 20; i++) {
			Message message = (Message) messages.nextResult(1000);
			if (message != null && message.getBody() != null) {
				return message;
			}
		}
		return null;
	}

	/** The login result turns content sharing on and points it at the CMS replacement. */
	static void shareContentAt(String cmsUrl) {
		// Host and port come from the URL; Uri.getPort gives -1 when the URL names no port.
		Uri url = Uri.parse(cmsUrl);
		LoginManager.getClrw().addDa(new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_ENABLE.getKey(), "true"));
		LoginManager.getClrw().addDa(new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.getKey(), url.getHost()));
		LoginManager.getClrw().addDa(new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.getKey(),
				String.valueOf(url.getPort())));
	}

	/** The peer uploads the file to the content-sharing service as the app does and sends its access token. */
	static void peerShares(XMPPTCPConnection peer, String cmsUrl, String user, File file, String body, ContentType type) throws Exception {
		// Uploads to the service's uploadContent path with the user name as a header.
		MultipartUtility upload = new MultipartUtility((HttpURLConnection) new URL(cmsUrl + "/v1.0/cs/uploadContent").openConnection(), "UTF-8");
		upload.addHeaderField("userName", user);
		upload.connect();
		upload.addFilePart("fileUpload", file, null);
		// finish returns the HTTP status of the upload.
		assertEquals(200, upload.finish());
		Message message = message(body);
		// The access token from the response header goes into the message extension with the file
		// name and content type.
		message.addExtension(new ContentSharingMessage(new ContentSharingMessage.ContentSharingMessageDetails(file.getName(),
				upload.getHeaderResponse("accessToken"), type)));
		peer.sendStanza(message);
	}

	static boolean shows(View view, String text) {
		// Depth-first search: true at the first TextView whose whole text equals the given text.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		// The instanceof check in the loop condition makes leaf views end the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	static boolean listShows(ListView list, String text) {
		// Builds every row view without a recycled view, so the adapter must already be set.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (shows(list.getAdapter().getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void peerTypingShowsInTheStatusLine() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// A random suffix keeps peer user names distinct across tests on the same server.
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			XMPPConversationActivity conversation = openFromRecentChats(tabs, peer);
			final TextView status = (TextView) conversation.findViewById(R.id.status_tv);
			final String typing = conversation.getString(R.string.typing);
			// the screen's own last-seen lookup may still overwrite the line once, so bob keeps typing
			for (int i = 0; i < 100 && !typing.equals(status.getText().toString()); i++) {
				// Resends composing on every tenth pass, about once a second, for up to about ten
				// seconds.
				if (i % 10 == 0) {
					Message composing = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
					composing.addExtension(new ChatStateExtension(ChatState.composing));
					peer.sendStanza(composing);
				}
				Thread.sleep(100);
				FeatureStart.idle();
			}
			assertEquals(typing, status.getText().toString());

			// A paused chat state should replace the typing line.
			Message paused = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
			paused.addExtension(new ChatStateExtension(ChatState.paused));
			peer.sendStanza(paused);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return !typing.equals(status.getText().toString());
				}
			});
			assertNotEquals(typing, status.getText().toString());
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void attachedImageIsUploadedAndSentToThePeer() throws Exception {
		Robolectric.setupContentProvider(MiscDrawingFeatureTest.NoMediaStore.class, MediaStore.AUTHORITY);
		// Its url is handed to shareContentAt, and it is stopped in finally.
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java");
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			// Added before the conversation opens; the test then expects the attach image item to
			// be visible.
			shareContentAt(cms.url);
			XMPPConversationActivity conversation = openFromRecentChats(tabs, peer);

			conversation.findViewById(R.id.attach_btn).performClick();
			PopupMenu attach = ShadowPopupMenu.getLatestPopupMenu();
			assertTrue(attach.getMenu().findItem(R.id.attach_image).isVisible());
			// Calls the menu's listener directly, the same path a tap on the item takes.
			shadowOf(attach).getOnMenuItemClickListener().onMenuItemClick(attach.getMenu().findItem(R.id.attach_image));
			Intent open = shadowOf(conversation).getNextStartedActivity();
			assertEquals(XmppAttachingActivity.class.getName(), open.getComponent().getClassName());
			final XmppAttachingActivity attaching = Robolectric.buildActivity(XmppAttachingActivity.class, open).setup().get();

			// the picker hands back a picture made here
			File picture = File.createTempFile("picture", ".png");
			picture.deleteOnExit();
			// 64 by 48, a landscape image, unlike the portrait one that replaces it.
			ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
			// The attaching screen starts a picker for a result, and receiveResult delivers the
			// file URI as that result.
			ShadowActivity.IntentForResult pick = shadowOf(attaching).getNextStartedActivityForResult();
			assertNotNull(pick);
			shadowOf(attaching).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			// Also ends when the screen is finishing, so a refused picture fails at the assert
			// below instead of waiting forever.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return attaching.findViewById(R.id.attached_image).getBackground() != null || attaching.isFinishing();
				}
			});
			// Kept to detect the replacement by identity.
			final Drawable first = attaching.findViewById(R.id.attached_image).getBackground();
			assertTrue(first != null);

			// the home option picks again, and the new picture replaces the first
			File portrait = File.createTempFile("portrait", ".png");
			portrait.deleteOnExit();
			// 48 by 96, so height greater than width identifies this picture.
			ImageIO.write(new BufferedImage(48, 96, BufferedImage.TYPE_INT_RGB), "png", portrait);
			// The home option starts another pick.
			shadowOf(attaching).clickMenuItem(android.R.id.home);
			pick = shadowOf(attaching).getNextStartedActivityForResult();
			shadowOf(attaching).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(portrait)));
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					Drawable shown = attaching.findViewById(R.id.attached_image).getBackground();
					// && binds tighter than ||: a new non-null background, or the screen
					// finishing.
					return shown != null && shown != first || attaching.isFinishing();
				}
			});
			Drawable second = attaching.findViewById(R.id.attached_image).getBackground();
			assertTrue(second.getIntrinsicHeight() > second.getIntrinsicWidth());

			// Created before sending, so the message cannot arrive before the collector exists.
			PacketCollector messages = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			((EditText) attaching.findViewById(R.id.conversation_message_et)).setText("a picture");
			attaching.findViewById(R.id.conversation_send_btn).performClick();
			// Send finishes the screen at once, and the message is awaited afterwards.
			assertTrue(attaching.isFinishing());
			Message sent = null;
			// Up to 20 rounds of idling and a 500 ms wait. Only messages carrying the x element in
			// the urn:ixlator:xmpp:oob namespace are taken.
			for (int i = 0; i < 20 && sent == null; i++) {
				FeatureStart.idle();
				Message next = (Message) messages.nextResult(500);
				if (next != null && next.getExtension("x", "urn:ixlator:xmpp:oob") != null) {
					sent = next;
				}
			}
			assertNotNull(sent);
			assertEquals("a picture", sent.getBody());
			ExtensionElement content = sent.getExtension("x", "urn:ixlator:xmpp:oob");
			assertTrue(content.toXML().toString().contains("cs-"));
			// Stops collecting so the collector no longer queues the peer's stanzas.
			messages.cancel();
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
			cms.stop();
		}
	}
}

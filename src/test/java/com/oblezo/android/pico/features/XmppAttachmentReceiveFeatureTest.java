package com.oblezo.android.pico.features;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An attachment received in the open conversation: the peer (a plain Smack client) uploads a
 * picture to the content-sharing service of the CMS replacement as the app does and sends the
 * access token in its message; the app fetches the thumbnail and the content and shows the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppAttachmentReceiveFeatureTest {

	/**
	 * This class uses the XMPP server of XmppChatFeatureTest, started once for the class and
	 * stopped after it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	@Test
	public void receivedImageIsFetchedAndShownInTheConversation() throws Exception {
		Robolectric.setupContentProvider(MiscDrawingFeatureTest.NoMediaStore.class, MediaStore.AUTHORITY);
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java");
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// A random suffix gives each run a new peer, so old messages can't satisfy the wait.
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			// Content sharing is pointed at this CMS before the conversation opens.
			XmppConversationFeatureTest.shareContentAt(cms.url);
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);

			// the peer uploads a 128x96 picture as the app does and sends its access token
			File picture = File.createTempFile("picture", ".png");
			picture.deleteOnExit();
			ImageIO.write(new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB), "png", picture);
			XmppConversationFeatureTest.peerShares(peer, cms.url, bob, picture, "a picture", ContentType.IMAGE);

			final String jid = (bob + "@" + XmppChatFeatureTest.DOMAIN).toLowerCase();
			final XMPPMessage[] received = new XMPPMessage[1];
			final ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
			final View[] row = new View[1];
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					for (XMPPMessage m : XMPPAdapter.getInstance().getMessageList().getConversation(jid)) {
						// The content URI is only set once the content has been downloaded, so
						// this waits for the download, not just the message.
						if (m.isAttached && XMPPAttachedMessageTable.getInstance().getMessages(m.recordId).getContentURI() != null) {
							received[0] = m;
						}
					}
					for (int i = 0; received[0] != null && i < list.getAdapter().getCount(); i++) {
						View v = list.getAdapter().getView(i, null, list);
						Drawable shown = v.findViewById(R.id.attached_image) == null ? null : v.findViewById(R.id.attached_image).getBackground();
						// A width of 128 tells the full picture apart from the 64-wide thumbnail.
						if (shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 128) {
							row[0] = v;
						}
					}
					return row[0] != null;
				}
			});
			assertNotNull(received[0]);
			assertEquals("a picture", received[0].body);
			CSObject stored = XMPPAttachedMessageTable.getInstance().getMessages(received[0].recordId);
			// the thumbnail the service made from the upload, and the picture itself
			BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(stored.getThumbnail()));
			// 64x48 is the 128x96 upload at half size, with its aspect kept.
			assertEquals(64, thumbnail.getWidth());
			assertEquals(48, thumbnail.getHeight());
			// The stored content is byte for byte the uploaded file.
			assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(new File(stored.getContentURI().getPath()).toPath()));
			// the photo loader shows the downloaded picture in the row
			assertNotNull(row[0]);
			// A height of 96, not 48, shows the row holds the picture rather than the thumbnail.
			assertEquals(96, ((BitmapDrawable) row[0].findViewById(R.id.attached_image).getBackground()).getBitmap().getHeight());
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
			cms.stop();
		}
	}
}

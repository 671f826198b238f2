package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A sign-in at the CMS replacement, which makes the user's chat account at prosody and hands it out
 * in the login result; the app's start then connects the chat by itself, and the conversation
 * screen carries text both ways with a plain Smack client as the peer. Its own class, so that the
 * start is the first of its process (the first contact sync, after which the app starts the chat,
 * runs once a process).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppSignInFeatureTest {

	/**
	 * The chat server is shared with XmppChatFeatureTest and started once for the whole class, not
	 * once per test.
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
	public void textGoesToThePeerAndTheReplyShowsInTheList() throws Exception {
		// A random eight-character suffix such as "bob1a2b3c4d" gives each run account names no
		// earlier run has used on the same server.
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		String alice = "alice" + UUID.randomUUID().toString().substring(0, 8);
		// The CMS replacement's user is given as name:password:number.
		FeatureStart.Server cms = new FeatureStart.Server("stubs/cms-server/CmsServer.java", "--user", alice + ":alicepw:+15550002001");
		try {
			// signed in at the CMS replacement, whose login result carries the chat account it made at prosody
			PicoStartTab tabs = FeatureStart.startTabs(PicoStartTabFragment.TabItem.XMPP_RECENTS,
					FeatureStart.signInCms7(cms.url, alice, "alicepw")).get();
			// The test never connects the chat itself; the app's start does, so the test only
			// waits for it, and the assert below fails if the wait ran out.
			FeatureStart.waitFor(XMPPAdapter.getInstance()::isConnected);
			assertTrue(XMPPAdapter.getInstance().isConnected());
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			final ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
			// The conversation opened from the recent chats must already hold the peer's "hello
			// alice", so it is the chat with that peer.
			assertTrue(XmppConversationFeatureTest.listShows(list, "hello alice"));

			// The collector is made before the click, so the message sent by the app cannot arrive
			// before anything listens for it.
			PacketCollector messages = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			((EditText) conversation.findViewById(R.id.conversation_message_et)).setText("hi bob");
			conversation.findViewById(R.id.conversation_send_btn).performClick();
			assertEquals("hi bob", XmppConversationFeatureTest.received(messages).getBody());
			// Cancelling stops the collector from gathering the stanzas still to come.
			messages.cancel();

			peer.sendStanza(XmppConversationFeatureTest.message("how are you"));
			// The reply reaches the list asynchronously, so the test polls for it.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return XmppConversationFeatureTest.listShows(list, "how are you");
				}
			});
			assertTrue(XmppConversationFeatureTest.listShows(list, "how are you"));
			// The sent text stays in the list next to the reply.
			assertTrue(XmppConversationFeatureTest.listShows(list, "hi bob"));
		} finally {
			// Both the peer and the adapter instance are shut down even when an assert failed, so
			// no connection outlives the test.
			peer.disconnect();
			XMPPAdapter.stopXMPP();
			cms.stop();
		}
	}
}

package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XmppServerSupport;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.xmpp.XMPPAddContactActivity;
import com.oblezo.android.pico.xmpp.XMPPSubscriptionsActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.util.UUID;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The chat screens from the main tabs, with the engine's chat logged in at Debian's prosody
 * (stubs/prosody, domain cmms.test, 127.0.0.1:5222) and a plain Smack client as the other party.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppChatFeatureTest {

	/**
	 * JIDs are built as user@DOMAIN, so this must match the host the test server serves.
	 */
	static final String DOMAIN = "cmms.test";

	/** Prosody with the group host, as the engine's xmpp tests start it, under their lock so they take turns. */
	@BeforeClass
	public static void startServer() throws Exception {
		XmppServerSupport.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppServerSupport.stop();
	}

	/** A new peer account, logged in and available, accepting every subscription. */
	static XMPPTCPConnection peer(String user) throws Exception {
		// Callers pass a name with a random suffix; the password is the same for every peer.
		return XmppServerSupport.peer(user, "peerpw");
	}

	/**
	 * The signed-in start on the given tab, with the chat settings of the login result for a new
	 * account, and the engine's chat connected.
	 */
	static PicoStartTab startConnected(PicoStartTabFragment.TabItem tab) throws Exception {
		PicoStartTab tabs = FeatureStart.startTabs(tab).get();
		String user = "alice" + UUID.randomUUID().toString().substring(0, 8);
		// The account exists on the server before the login result names it.
		XmppServerSupport.register(user, "alicepw");
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		// The JID attribute holds only the user part; the domain comes separately.
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_JID.getKey(), user));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_DOMAIN.getKey(), DOMAIN));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_PASSWORD.getKey(), "alicepw"));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_HOST.getKey(), "127.0.0.1"));
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_PORT.getKey(), "5222"));
		// TLS off for the plain local connection on 5222.
		clrw.addDa(new BClientAttribute(CmsCmmsAttribute.XMPP_TLS_ENALBE.getKey(), "false"));
		// From here the login result the app reads carries this account's chat settings.
		LoginManager.setClrw(clrw);
		final XMPPAdapter adapter = XMPPAdapter.getInstance();
		// the start has already tried the chat without an account; it logs in again with this one
		XMPPAdapter.stopXMPP();
		// Takes the local JID from the new login result. It must run after setClrw and before
		// startXMPP, or the login uses the previous account.
		adapter.setLocalJid();
		XMPPAdapter.startXMPP();
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.isConnected();
			}
		});
		// Repeats the condition, so the test fails here if the wait ends without a connection.
		assertTrue(adapter.isConnected());
		return tabs;
	}

	@Test
	public void recentChatsListTheConversationOfAPeersMessage() throws Exception {
		final PicoStartTab tabs = startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		final String bobJid = bob + "@" + DOMAIN;
		XMPPTCPConnection peer = peer(bob);
		try {
			// bob writes first: the recent chats tab lists the conversation
			Message hello = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
			hello.setBody("hello alice");
			peer.sendStanza(hello);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The adapter may still be null before the first load; rowOf then returns -1.
					return rowOf(((ListView) tabs.findViewById(R.id.messages_lv)).getAdapter(), bobJid) >= 0;
				}
			});
			assertTrue(rowOf(((ListView) tabs.findViewById(R.id.messages_lv)).getAdapter(), bobJid) >= 0);
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void addContactAsksThePeerForSubscription() throws Exception {
		PicoStartTab tabs = startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = peer(bob);
		try {
			// The collector exists before the click, so the subscribe presence cannot pass unseen.
			PacketCollector requests = peer.createPacketCollector(new StanzaTypeFilter(Presence.class));
			XMPPAddContactActivity add = Robolectric.buildActivity(XMPPAddContactActivity.class,
					new Intent(tabs, XMPPAddContactActivity.class)).setup().get();
			((EditText) add.findViewById(R.id.group_name_et)).setText(bob);
			add.findViewById(R.id.save_button).performClick();
			assertTrue(add.isFinishing());
			Presence request = null;
			// Skips other presences, such as availability, for up to 10 stanzas of 2 s each.
			for (int i = 0; i < 10 && (request == null || request.getType() != Presence.Type.subscribe); i++) {
				request = (Presence) requests.nextResult(2000);
			}
			assertEquals(Presence.Type.subscribe, request.getType());
			// The sender is a full JID with a resource; only the bare part is compared.
			assertEquals(XMPPAdapter.getInstance().getLocalJid(), request.getFrom().split("/")[0]);
			requests.cancel();
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void acceptedSubscriptionIsSentToThePeer() throws Exception {
		PicoStartTab tabs = startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = peer(bob);
		try {
			PacketCollector answers = peer.createPacketCollector(new StanzaTypeFilter(Presence.class));
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(XMPPAdapter.getInstance().getLocalJid());
			peer.sendStanza(subscribe);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The subscriptions screen is opened only after the engine has recorded the
					// request.
					return !XMPPAdapter.getInstance().getContactRoster().getSubscriptionList().isEmpty();
				}
			});
			XMPPSubscriptionsActivity requests = Robolectric.buildActivity(XMPPSubscriptionsActivity.class,
					new Intent(tabs, XMPPSubscriptionsActivity.class)).setup().get();
			requests.findViewById(R.id.subscriptions_select_all_btn).performClick();
			requests.findViewById(R.id.subscriptions_accept_btn).performClick();
			Presence answer = null;
			for (int i = 0; i < 10 && (answer == null || answer.getType() != Presence.Type.subscribed); i++) {
				answer = (Presence) answers.nextResult(2000);
			}
			assertEquals(Presence.Type.subscribed, answer.getType());
			answers.cancel();
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	/**
	 * Index of the contact row with exactly this JID, or -1; a null adapter counts as empty.
	 */
	private static int rowOf(Adapter rows, String jid) {
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (jid.equals(((XMPPContact) rows.getItem(i)).getJID())) {
				return i;
			}
		}
		return -1;
	}
}

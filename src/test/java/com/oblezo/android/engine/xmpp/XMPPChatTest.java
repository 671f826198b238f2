/*
 * Runs one chat between the engine and a second user on a local XMPP server that is started once
 * for the whole class. Bob is a plain Smack connection that sends stanzas and collects what
 * arrives. Alice is the engine's XMPPAdapter, checked through the contact and message tables and
 * the notification manager. Each step polls with XmppServerSupport.waitFor because roster, storage
 * and notification updates happen on other threads. The finally block disconnects bob and stops
 * the engine so that no session outlives the test.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.notification.NotificationUtils;

import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * The chat job against prosody: the engine logs in with the login settings, takes a contact through
 * subscription into its roster with presence, and exchanges messages both ways with delivery
 * receipts, every message landing in the xmpp tables.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class XMPPChatTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class, and stopServer shuts it down after the last
		// test.
		XmppServerSupport.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppServerSupport.stop();
	}

	@Test
	public void chatWithContact() throws Exception {
		final String alice = XmppServerSupport.newUser("alice");
		final String bob = XmppServerSupport.newUser("bob");
		final String bobJid = bob + "@" + XmppServerSupport.DOMAIN;
		// The adapter comes back logged in as alice, so the roster and tables checked below are
		// hers.
		final XMPPAdapter adapter = XmppServerSupport.connect(alice, "alicepw");

		XMPPTCPConnection peer = XmppServerSupport.peer(bob, "bobpw");
		try {
			// bob asks to see alice; the request waits until alice accepts, then both are subscribed
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(adapter.getLocalJid());
			peer.sendStanza(subscribe);
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The request appears in the adapter's pending subscription list before bob is
					// in the contacts table.
					return !adapter.getContactRoster().getSubscriptionList().isEmpty();
				}
			}, 10000);
			assertEquals(bobJid, adapter.getContactRoster().getSubscriptionList().get(0).getJid());
			// Accepting makes the subscription mutual, so bob enters the contacts table with his
			// presence; the wait below ends when that presence reads AVAILABLE.
			assertTrue(adapter.getContactRoster().acceptSubscribeContact(bobJid));
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					XMPPContact contact = XMPPContactsTable.getInstance().getContact(bobJid);
					return contact != null && contact.getShowType() == XMPPUtils.XMPPShowType.AVAILABLE;
				}
			}, 10000);

			// bob -> alice, stored and notified, and receipted back to bob
			PacketCollector toBob = peer.createPacketCollector(new org.jivesoftware.smack.filter.StanzaTypeFilter(Message.class));
			Message hello = new Message(adapter.getLocalJid(), Message.Type.chat);
			hello.setBody("hello alice");
			// Built with true, the extension asks the receiver for a delivery receipt.
			hello.addExtension(new VerifyMessageExtension(true));
			peer.sendStanza(hello);
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// the message is stored before its contact's unread count is raised
					return !XMPPMessagesTable.getInstance().getMessages(bobJid).isEmpty()
							&& XMPPContactsTable.getInstance().getUnreadMessages(bobJid) > 0;
				}
			}, 10000);
			XMPPMessage stored = XMPPMessagesTable.getInstance().getMessages(bobJid).get(0);
			assertEquals("hello alice", stored.body);
			assertTrue(!stored.isOutgoing);
			// Exactly one unread message, so the count rises once for each incoming message.
			assertEquals(1, XMPPContactsTable.getInstance().getUnreadMessages(bobJid));
			final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The notification is looked up by the id the engine uses for chat messages.
					return Shadows.shadowOf(notifications).getNotification(NotificationUtils.ID_XMPP_MESSAGE) != null;
				}
			}, 10000);
			Message receipt = (Message) toBob.nextResult(10000);
			assertNotNull(receipt);
			VerifyMessageExtension received = (VerifyMessageExtension) receipt.getExtension("received", "urn:xmpp:receipts");
			// The receipt's id must match the stanza id of the message it acknowledges.
			assertEquals(hello.getStanzaId(), received.getId());
			// Cancelling stops this collector from also gathering the messages that follow.
			toBob.cancel();

			// alice -> bob, stored as ours, then marked received by bob's receipt
			PacketCollector bodies = peer.createPacketCollector(MessageWithBodiesFilter.INSTANCE);
			adapter.sendMessage(bobJid, "hello bob", false);
			Message out = (Message) bodies.nextResult(10000);
			assertNotNull(out);
			assertEquals("hello bob", out.getBody());
			// The engine's outgoing message carries a receipt request, which is what lets bob's
			// acknowledgement below mark it.
			assertNotNull(out.getExtension("request", "urn:xmpp:receipts"));
			Message ack = new Message(out.getFrom(), Message.Type.chat);
			// Built with false and given the outgoing stanza id, the extension becomes the receipt
			// that acknowledges that message.
			VerifyMessageExtension delivered = new VerifyMessageExtension(false);
			delivered.setId(out.getStanzaId());
			ack.addExtension(delivered);
			peer.sendStanza(ack);
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					List<XMPPMessage> messages = XMPPMessagesTable.getInstance().getMessages(bobJid);
					XMPPMessage last = messages.get(messages.size() - 1);
					// The newest message stored for bob must be alice's own, with isRecived set to
					// 2 by the receipt.
					return last.isOutgoing && last.isRecived == 2;
				}
			}, 10000);
			assertEquals("hello bob", XMPPMessagesTable.getInstance().getLastMessage(bobJid).body);
		} finally {
			peer.disconnect();
			// stopXMPP is static and ends the engine's session, so later tests start without it.
			XMPPAdapter.stopXMPP();
		}
	}
}

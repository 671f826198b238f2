/*
 * Runs the group job against a live local chat server: the app's adapter signs in and discovers
 * the group host, creates a room and invites a second account, which answers through its own
 * MVMucManager so that the adapter stores the group message. The second test sends on a closed
 * connection to check the empty id that marks an unsent message. The server is started once before
 * the class and stopped once after it.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The group job through mv.muc and the group host stand-in: the engine finds the host, creates a
 * group, invites a contact, and stores the group message the contact sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class XMPPGroupTest {

	@BeforeClass
	public static void startServer() throws Exception {
		XmppServerSupport.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppServerSupport.stop();
	}

	@Test
	public void groupChat() throws Exception {
		// Fresh names each run, so registering does not clash with accounts from earlier runs on
		// the same server.
		String alice = XmppServerSupport.newUser("alice");
		String bob = XmppServerSupport.newUser("bob");
		final String bobJid = bob + "@" + XmppServerSupport.DOMAIN;
		// login only puts the chat settings in place; nothing connects until startXMPP, which runs
		// after setLocalJid.
		XmppServerSupport.register(alice, "alicepw");
		XmppServerSupport.login(alice, "alicepw");
		final XMPPAdapter adapter = XMPPAdapter.getInstance();
		adapter.setLocalJid();
		XMPPAdapter.startXMPP();
		// Being connected is not enough: rooms can only be made once getMucHost is known, so the
		// test waits for both, up to 15 s.
		XmppServerSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.isConnected() && adapter.getMucHost() != null;
			}
		}, 15000);
		assertEquals(XmppServerSupport.MUC_HOST, adapter.getMucHost());

		XMPPTCPConnection peer = XmppServerSupport.peer(bob, "bobpw");
		try {
			// Made before the invite goes out, so the invite cannot arrive unseen.
			PacketCollector toBob = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			// as XmppSearchContactsListActivity does: create, invite, then keep the room
			final String groupId = adapter.mvMucCreateRoom("Team", null);
			assertNotNull(groupId);
			List<String> members = new ArrayList<String>(Arrays.asList(bobJid));
			assertTrue(adapter.mvMucInvite(groupId, members));
			// putRoom stores the room locally; the next two lines read it back as a group contact
			// and as its member list.
			adapter.putRoom(groupId, "Team", members);
			assertTrue(XMPPContactsTable.getInstance().getContact(groupId).isGroup);
			assertEquals(Arrays.asList(bobJid), XMPPMucsTable.getInstance().getContactsByMuc(groupId));

			// nextResult gives null after 10 s without a message, which the next line turns into a
			// failure.
			Message invite = (Message) toBob.nextResult(10000);
			assertNotNull(invite);
			assertNotNull(invite.getExtension("x-mcast", MVMucMessage.INVITE));
			assertEquals("Team", invite.getSubject());
			// bob is listed once, as new, not also as a member from before the invite
			assertTrue(XMPPAdapter.toMucMessage(invite).roster.isEmpty());
			toBob.cancel();

			// bob answers in the group through the same mv.muc classes
			MVMucManager bobGroups = new MVMucManager(peer, XmppServerSupport.MUC_HOST, new PacketListener() {
				public void processPacket(Stanza packet) {
				}
			});
			// The peer's room lists the adapter's own address, so the message goes to the local
			// user.
			bobGroups.putRoom(groupId, "Team", new ArrayList<String>(Arrays.asList(adapter.getLocalJid())));
			assertTrue(!bobGroups.message(groupId, "hi team", null).equals(""));
			// The message is stored on the adapter's side, so the table is polled for the body, up
			// to 10 s.
			XmppServerSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					for (XMPPMessage message : XMPPMessagesTable.getInstance().getMessages(groupId)) {
						if ("hi team".equals(message.body)) {
							return true;
						}
					}
					return false;
				}
			}, 10000);
			XMPPMessage stored = XMPPMessagesTable.getInstance().getLastMessage(groupId);
			assertTrue(stored.isGroupChat);
			assertEquals(bobJid, stored.contact);
		} finally {
			// Runs even when an assertion fails, so no session outlives the test.
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void groupMessageNotSentWhenDisconnected() throws Exception {
		String bob = XmppServerSupport.newUser("bob");
		XMPPTCPConnection peer = XmppServerSupport.peer(bob, "bobpw");
		MVMucManager groups = new MVMucManager(peer, XmppServerSupport.MUC_HOST, new PacketListener() {
			public void processPacket(Stanza packet) {
			}
		});
		// An empty member list is enough, because the room only has to be known to the manager.
		groups.putRoom("team", "Team", new ArrayList<String>());
		peer.disconnect();
		// "" makes XMPPAdapter keep the message as not sent, to send it after the next login
		assertEquals("", groups.message("team", "hi team", null));
	}
}

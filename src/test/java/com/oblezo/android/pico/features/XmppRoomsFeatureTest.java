package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XmppServerSupport;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPrefs;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPCreateRoomActivity;
import com.oblezo.android.pico.xmpp.XMPPMucParticipantsActivity;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.android.pico.xmpp.XmppGroupNameActivity;
import com.oblezo.android.pico.xmpp.XmppNewMessageActivity;
import com.oblezo.android.pico.xmpp.XmppSearchContactsListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import mv.muc.MVMucIQHolder;
import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The group and contact screens of the chat, from the recent chats tab of the signed-in start,
 * with the engine's chat logged in at Debian's prosody and the group host stubs/mcast beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppRoomsFeatureTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Starts the chat server and the group host once for the class.
		XmppServerSupport.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppServerSupport.stop();
	}

	/**
	 * Every screen this test built, in opening order, so logout can close them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Screens are closed after each test, so no listener of theirs outlives the test's account. */
	@After
	public void logout() {
		// The screens are closed newest first, the reverse of how they were opened. The chat is
		// stopped only after that, so no screen reacts to the logout.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		XMPPAdapter.stopXMPP();
	}

	@Test
	public void createRoomFromTheMenuInvitesTheParticipantsAtTheGroupHost() throws Exception {
		PicoStartTab tabs = start();
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		String bobJid = bob + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			addToRoster(bobJid);
			PacketCollector toBob = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			select(tabs, R.string.create_room);
			XMPPCreateRoomActivity name = open(XMPPCreateRoomActivity.class, next(XMPPCreateRoomActivity.class));
			// a room needs a name
			name.findViewById(R.id.save_button).performClick();
			assertEquals(name.getString(R.string.room_no_name_error), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
			((EditText) name.findViewById(R.id.group_name_et)).setText("Team");
			name.findViewById(R.id.save_button).performClick();
			final XmppSearchContactsListActivity pick = open(XmppSearchContactsListActivity.class, next(XmppSearchContactsListActivity.class));
			click(pick, bobJid);
			pick.findViewById(R.id.xmpp_create_tv).performClick();

			Intent conversation = next(XMPPConversationActivity.class);
			String groupId = conversation.getStringExtra(BaseToolbarActivity.JID);
			XMPPContact group = XMPPContactsTable.getInstance().getContact(groupId);
			assertTrue(group.isGroup);
			assertEquals("Team", group.getName());
			// The members table holds the invited contacts only, not the local user, so it is
			// exactly bob.
			assertEquals(Arrays.asList(bobJid), XMPPMucsTable.getInstance().getContactsByMuc(groupId));
			Message invite = null;
			for (int i = 0; i < 10 && (invite == null || invite.getExtension("x-mcast", MVMucMessage.INVITE) == null); i++) {
				invite = (Message) toBob.nextResult(2000);
			}
			assertNotNull(invite.getExtension("x-mcast", MVMucMessage.INVITE));
			assertEquals("Team", invite.getSubject());
			toBob.cancel();
			// the group host lists the room among bob's rooms
			PacketCollector answer = peer.createPacketCollector(new StanzaTypeFilter(MVMucIQHolder.class));
			// roomsQuerying reports whether the query went out.
			assertTrue(groups(peer).roomsQuerying());
			MVMucIQHolder rooms = (MVMucIQHolder) answer.nextResult(5000);
			answer.cancel();
			// Bob is a new account, so the host lists exactly the one room.
			assertEquals(1, rooms.mucs.size());
			assertEquals(groupId, rooms.mucs.get(0).groupId);
			assertEquals("Team", rooms.mucs.get(0).subject);
		} finally {
			peer.disconnect();
		}
	}

	@Test
	public void newMessageToAPickedContactIsSentAndOpensItsConversation() throws Exception {
		start();
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		final String bobJid = bob + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			addToRoster(bobJid);
			PacketCollector toBob = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			// the intent of the recent chats tab's new message button (XMPPRecentChatsFragment)
			final XmppNewMessageActivity compose = open(XmppNewMessageActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), XmppNewMessageActivity.class));
			final ListView contacts = (ListView) compose.findViewById(R.id.contacts_listview);
			// typing the name lists the matching contacts below the typed text
			((EditText) compose.findViewById(R.id.contact_list_search_et)).setText(bob);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rowOf(contacts.getAdapter(), bobJid) >= 0;
				}
			});
			// An item click by position with no view, as the list delivers it.
			contacts.performItemClick(null, rowOf(contacts.getAdapter(), bobJid), 0);
			((EditText) compose.findViewById(R.id.conversation_message_et)).setText("hello bob");
			compose.findViewById(R.id.conversation_send_btn).performClick();
			assertEquals(bobJid, next(XMPPConversationActivity.class).getStringExtra(BaseToolbarActivity.JID));
			assertTrue(compose.isFinishing());
			Message hello = null;
			for (int i = 0; i < 10 && (hello == null || !"hello bob".equals(hello.getBody())); i++) {
				hello = (Message) toBob.nextResult(2000);
			}
			assertEquals("hello bob", hello.getBody());
			// The sender carries a resource; the part before "/" is compared with the local
			// account.
			assertEquals(XMPPAdapter.getInstance().getLocalJid(), hello.getFrom().split("/")[0]);
			toBob.cancel();
		} finally {
			peer.disconnect();
		}
	}

	@Test
	public void contactSearchFiltersTheRosterAndReturnsThePickedContact() throws Exception {
		PicoStartTab tabs = start();
		String suffix = UUID.randomUUID().toString().substring(0, 8);
		String bobJid = "bob" + suffix + "@" + XmppChatFeatureTest.DOMAIN;
		String carolJid = "carol" + suffix + "@" + XmppChatFeatureTest.DOMAIN;
		addToRoster(bobJid);
		addToRoster(carolJid);
		// compose opens a conversation without a contact, which asks the contact search for one
		select(tabs, R.string.compose_message);
		open(XMPPConversationActivity.class, next(XMPPConversationActivity.class));
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final XmppSearchContactsListActivity search = open(XmppSearchContactsListActivity.class, request);
		// The test waits for the unfiltered roster to load first. Otherwise the filter could run
		// on an empty list and count zero rows.
		waitForRow(search, bobJid);
		((EditText) search.findViewById(R.id.contact_list_search_et)).setText("carol");
		ListAdapter rows = ((ListView) search.findViewById(R.id.listView1)).getAdapter();
		assertEquals(1, rows.getCount());
		click(search, carolJid);
		assertTrue(search.isFinishing());
		// The result code name is used as it stands in XmppSearchContactsListActivity.
		assertEquals(XmppSearchContactsListActivity.ON_RESLUT, shadowOf(search).getResultCode());
		assertEquals(carolJid, shadowOf(search).getResultIntent().getStringExtra(BaseToolbarActivity.JID));
	}

	@Test
	public void profileSendsTheChosenPresenceAndStatus() throws Exception {
		PicoStartTab tabs = start();
		String local = XMPPAdapter.getInstance().getLocalJid();
		// the same account on a second resource receives the presence the app sends
		XMPPTCPConnection other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setServiceName(XmppChatFeatureTest.DOMAIN).setHost("127.0.0.1").setPort(5222)
				.setUsernameAndPassword(local.split("@")[0], "alicepw").setResource("other")
				.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
		other.connect();
		other.login();
		try {
			PacketCollector presences = other.createPacketCollector(new StanzaTypeFilter(Presence.class));
			// the title bar is brought up to date when the window gets the focus
			tabs.onWindowFocusChanged(true);
			tabs.findViewById(R.id.xmpp_icon).performClick();
			XMPPProfileActivity profile = open(XMPPProfileActivity.class, next(XMPPProfileActivity.class));
			// The away row selects away as the mode sent with the status.
			profile.findViewById(R.id.my_status_away_layout).performClick();
			((EditText) profile.findViewById(R.id.my_status_edit_status)).setText("in a meeting");
			profile.findViewById(R.id.my_status_save_btn).performClick();
			assertTrue(profile.isFinishing());
			Presence presence = null;
			for (int i = 0; i < 10 && (presence == null || !"in a meeting".equals(presence.getStatus())); i++) {
				presence = (Presence) presences.nextResult(2000);
			}
			assertEquals("in a meeting", presence.getStatus());
			assertEquals(Presence.Mode.away, presence.getMode());
			presences.cancel();
		} finally {
			other.disconnect();
		}
	}

	@Test
	public void participantsOfARoomThatInvitedUsAreListed() throws Exception {
		start();
		String suffix = UUID.randomUUID().toString().substring(0, 8);
		String bobJid = "bob" + suffix + "@" + XmppChatFeatureTest.DOMAIN;
		String carolJid = "carol" + suffix + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer("bob" + suffix);
		try {
			XMPPMucParticipantsActivity info = participants(peer, carolJid);
			ListAdapter rows = ((ListView) info.findViewById(R.id.listView1)).getAdapter();
			List<String> jids = new ArrayList<String>();
			for (int i = 0; i < rows.getCount(); i++) {
				jids.add(((XMPPContact) rows.getItem(i)).getJID());
			}
			// the members the group host gave, then a row for the user
			assertTrue(jids.toString(), jids.containsAll(Arrays.asList(bobJid, carolJid)));
			// The last row is the user, with the "you" string in place of a JID.
			assertEquals(info.getString(R.string.you), jids.get(jids.size() - 1));
			assertEquals("Trip", ((TextView) info.findViewById(R.id.group_name_tv)).getText().toString());
		} finally {
			peer.disconnect();
		}
	}

	@Test
	public void renamingARoomSendsTheNewSubjectToItsMembers() throws Exception {
		start();
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			// This member is only invited and never logs in. Its fixed name does not clash with
			// other tests because the peer is new.
			XMPPMucParticipantsActivity info = participants(peer, "carol@" + XmppChatFeatureTest.DOMAIN);
			PacketCollector toBob = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			info.findViewById(R.id.edit_group_name_btn).performClick();
			XmppGroupNameActivity rename = open(XmppGroupNameActivity.class, next(XmppGroupNameActivity.class));
			// an empty name is refused and the screen stays
			((EditText) rename.findViewById(R.id.group_name_et)).setText("");
			rename.findViewById(R.id.save_button).performClick();
			assertEquals(rename.getString(R.string.empty_fields_body), ShadowToast.getTextOfLatestToast());
			assertFalse(rename.isFinishing());
			((EditText) rename.findViewById(R.id.group_name_et)).setText("Trip 2");
			rename.findViewById(R.id.save_button).performClick();
			assertTrue(rename.isFinishing());
			Message subject = null;
			for (int i = 0; i < 10 && (subject == null || !"Trip 2".equals(subject.getSubject())); i++) {
				subject = (Message) toBob.nextResult(2000);
			}
			assertEquals("Trip 2", subject.getSubject());
			toBob.cancel();
			// Idling lets the participants screen apply the new subject before its title is read.
			FeatureStart.idle();
			assertEquals("Trip 2", ((TextView) info.findViewById(R.id.group_name_tv)).getText().toString());
		} finally {
			peer.disconnect();
		}
	}

	/**
	 * The peer makes a group "Trip" with us and another member at the group host; the participants
	 * screen opens as the group conversation's title opens it.
	 */
	private XMPPMucParticipantsActivity participants(XMPPTCPConnection peer, String other) throws Exception {
		MVMucManager groups = groups(peer);
		final String groupId = groups.createRoom("Trip", null);
		assertTrue(groups.invite(groupId, new ArrayList<String>(Arrays.asList(XMPPAdapter.getInstance().getLocalJid(), other))));
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XMPPMucsTable.getInstance().getContactsByMuc(groupId).size() >= 2;
			}
		});
		// what a tap on a group conversation's title starts (XMPPConversationActivity, action bar)
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMPPMucParticipantsActivity.class)
				.putExtra("GROUP", groupId);
		return open(XMPPMucParticipantsActivity.class, intent);
	}

	/** The peer's own group client, the app's mv.muc classes. */
	private static MVMucManager groups(XMPPTCPConnection peer) {
		return new MVMucManager(peer, "mcast." + XmppChatFeatureTest.DOMAIN, new PacketListener() {
			@Override
			public void processPacket(Stanza packet) {
			}
		});
	}

	private static PicoStartTab start() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// afterLogin makes the group manager only after the host is found; the rooms query it sends is answered once it is in
		final XMPPPrefs prefs = new XMPPPrefs();
		prefs.setLocalUser(XMPPAdapter.getInstance().getLocalJid());
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XMPPAdapter.getInstance().getMucHost() != null && prefs.isMucQuearyAlredy();
			}
		});
		assertEquals("mcast." + XmppChatFeatureTest.DOMAIN, XMPPAdapter.getInstance().getMucHost());
		// Screens started during login are dropped, so next() only sees what the test itself
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return tabs;
	}

	/** The contact in the account's roster at the server, as the roster push stores it. */
	private static void addToRoster(final String jid) throws Exception {
		// The local part of the JID becomes the roster name.
		XMPPAdapter.getInstance().getRoster().createEntry(jid, jid.split("@")[0], null);
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XMPPContactsTable.getInstance().getContact(jid) != null;
			}
		});
		assertNotNull(XMPPContactsTable.getInstance().getContact(jid));
	}

	/** The recent chats tab's menu item with this title, selected as the menu does. */
	private static void select(PicoStartTab tabs, int title) {
		// Only prepare is called; the tabs' items come from it. If two items share a title, the
		// last one wins.
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onPrepareOptionsMenu(menu);
		MenuItem item = null;
		for (int i = 0; i < menu.size(); i++) {
			if (tabs.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				item = menu.getItem(i);
			}
		}
		assertNotNull(item);
		tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		FeatureStart.idle();
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Each screen is kept so logout closes it even when the test fails.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private static Intent next(Class<? extends Activity> screen) {
		// Idling first lets posted work start its screen before the queue is read.
		FeatureStart.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	/** The list of the search screen once its roster task has shown the contact. */
	private static int waitForRow(final Activity screen, final String jid) throws Exception {
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return rowOf(screen, jid) >= 0;
			}
		});
		// Asserts again after waiting, so a timeout fails here with a clear message rather than in
		// the click.
		assertTrue(rowOf(screen, jid) >= 0);
		return rowOf(screen, jid);
	}

	private static int rowOf(Activity screen, String jid) {
		return rowOf(((ListView) screen.findViewById(R.id.listView1)).getAdapter(), jid);
	}

	private static int rowOf(ListAdapter rows, String jid) {
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (jid.equals(((XMPPContact) rows.getItem(i)).getJID())) {
				return i;
			}
		}
		return -1;
	}

	/** A tap on the contact's row of the search screen's list. */
	private static void click(Activity screen, String jid) throws Exception {
		int row = waitForRow(screen, jid);
		ListView list = (ListView) screen.findViewById(R.id.listView1);
		// The row view is built fresh from the adapter and clicked; its own click listener does
		// the pick.
		list.getAdapter().getView(row, null, list).performClick();
		FeatureStart.idle();
	}
}

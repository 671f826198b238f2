package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.CallingActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XmppSearchContactsListActivity;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The conversation screen's action bar menu and its menu for long-pressed messages, on a
 * conversation opened from the recent chats tab (XmppConversationFeatureTest's path) with the
 * engine's chat logged in at prosody. This brand shows mute (xmpp_mute_enabled 1) and hides share
 * (content_sharing_share_enable 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppConversationMenuFeatureTest {

	/**
	 * Starts the same chat server XmppChatFeatureTest uses, once for the whole class; every test
	 * below logs in against it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	/** The action bar's menu as the system builds it before showing it. */
	private static RoboMenu menuOf(XMPPConversationActivity conversation) {
		// Both calls are made because items are inflated in create and their visibility is set in
		// prepare. A menu built only by create would show items that this brand or state hides.
		RoboMenu menu = new RoboMenu(conversation);
		conversation.onCreateOptionsMenu(menu);
		conversation.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The item must exist and be visible, so a hidden or missing item fails here instead of being
	 * run anyway. Idling afterwards lets work the handler posted finish before the asserts.
	 */
	private static void select(XMPPConversationActivity conversation, MenuItem item) {
		assertNotNull(item);
		assertTrue(item.isVisible());
		conversation.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		FeatureStart.idle();
	}

	/**
	 * Used for items that are found by their title string. Returns null when no title matches,
	 * which select then rejects. String.valueOf turns a null title into "null", so comparing it
	 * never throws.
	 */
	private static MenuItem titled(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** A long press on the row showing the text: the menu switches to the selection menu. */
	private static void longPress(XMPPConversationActivity conversation, String text) {
		// Each row is built fresh through the adapter with no view to reuse. The first row showing
		// the text gets the long press.
		ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (XmppConversationFeatureTest.shows(row, text)) {
				row.performLongClick();
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/**
	 * Reads the engine's stored conversation rather than the list, so it also catches a message
	 * that left the screen but stayed in the store.
	 */
	private static boolean stored(String jid, String body) {
		for (XMPPMessage message : XMPPAdapter.getInstance().getMessageList().getConversation(jid)) {
			if (body.equals(message.body)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Eight characters of a random UUID keep each test's accounts apart on the shared server, for
	 * example "bob" becomes an 11 character name.
	 */
	private static String newUser(String name) {
		return name + UUID.randomUUID().toString().substring(0, 8);
	}

	@Test
	public void copyPutsTheMessageTextOnTheClipboard() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(newUser("bob"));
		try {
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			// The menu is built before the long press and read after it, so the asserts see the
			// selection state the long press switches it to.
			RoboMenu menu = menuOf(conversation);
			longPress(conversation, "hello alice");
			// share is hidden for this brand
			assertFalse(menu.findItem(R.id.action_share).isVisible());
			select(conversation, menu.findItem(R.id.action_copy));
			ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("hello alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void deleteRemovesTheMessageFromTheListAndTheStore() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = newUser("bob");
		final String bobJid = bob + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			final XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			// A second message gives the list two rows, so the delete is shown to remove only the
			// long-pressed one.
			Message second = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
			second.setBody("second");
			peer.sendStanza(second);
			final ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return XmppConversationFeatureTest.listShows(list, "second");
				}
			});
			RoboMenu menu = menuOf(conversation);
			longPress(conversation, "hello alice");
			select(conversation, menu.findItem(R.id.action_delete));
			assertFalse(XmppConversationFeatureTest.listShows(list, "hello alice"));
			assertTrue(XmppConversationFeatureTest.listShows(list, "second"));
			assertFalse(stored(bobJid, "hello alice"));
			assertTrue(stored(bobJid, "second"));
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void forwardSendsTheMessageToTheContactPicked() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(newUser("bob"));
		String carol = newUser("carol");
		final String carolJid = carol + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection other = XmppChatFeatureTest.peer(carol);
		try {
			// Carol goes into the roster first, and the test waits until the roster push has
			// stored her, so the contact search can list her.
			XMPPAdapter.getInstance().getRoster().createEntry(carolJid, carol, null);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return XMPPContactsTable.getInstance().getContact(carolJid) != null;
				}
			});
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			// The collector exists before the forward starts, so the forwarded stanza cannot
			// arrive unseen.
			PacketCollector toCarol = other.createPacketCollector(new StanzaTypeFilter(Message.class));
			RoboMenu menu = menuOf(conversation);
			longPress(conversation, "hello alice");
			select(conversation, menu.findItem(R.id.action_transfer));
			ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
			assertEquals(XmppSearchContactsListActivity.class.getName(), pick.intent.getComponent().getClassName());
			final XmppSearchContactsListActivity search = Robolectric.buildActivity(XmppSearchContactsListActivity.class, pick.intent).setup().get();
			final ListView contacts = (ListView) search.findViewById(R.id.listView1);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rowOf(contacts, carolJid) >= 0;
				}
			});
			// The row's click ends the search with a result. The result is then handed back to the
			// conversation by hand, because nothing here delivers it on its own.
			contacts.getAdapter().getView(rowOf(contacts, carolJid), null, contacts).performClick();
			assertTrue(search.isFinishing());
			shadowOf(conversation).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
			Message forwarded = null;
			// At most 20 polls of 500 ms, idling between them so the app can send. Stanzas without
			// a body are passed over until the forwarded text arrives.
			for (int i = 0; i < 20 && (forwarded == null || forwarded.getBody() == null); i++) {
				FeatureStart.idle();
				forwarded = (Message) toCarol.nextResult(500);
			}
			assertEquals("hello alice", forwarded.getBody());
			toCarol.cancel();
		} finally {
			peer.disconnect();
			other.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void callAndVideoCallStartTheCallScreenWithTheContactsNumber() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// a login result always carries the client configuration (its mobile white list is read here)
		LoginManager.getClrw().setCc(new BSimplifiedBasicClientConfiguration());
		// A numeric user name, for example nanoTime % 10000000 = 1234567 gives "97251234567".
		// Leading zeros of the remainder drop, so the length varies.
		String number = "9725" + (System.nanoTime() % 10000000);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(number);
		// The call items are used while registered. The state is put back in finally so later
		// tests start unregistered.
		MVPhoneCommands.setRegisteredState(true);
		try {
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			select(conversation, menuOf(conversation).findItem(R.id.action_call));
			Intent calling = shadowOf(conversation).getNextStartedActivity();
			assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
			assertEquals(number, calling.getStringExtra("phone_number"));
			// The default of true makes a missing extra fail as well as a true one.
			assertFalse(calling.getBooleanExtra("video_enabled", true));

			// video calls are offered once video is switched on
			Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.FALSE);
			assertFalse(menuOf(conversation).findItem(R.id.action_video_call).isVisible());
			Prefs2.setEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN, Enums.BooleanExtended.TRUE);
			select(conversation, menuOf(conversation).findItem(R.id.action_video_call));
			Intent video = shadowOf(conversation).getNextStartedActivity();
			assertEquals(CallingActivity.class.getName(), video.getComponent().getClassName());
			assertEquals(number, video.getStringExtra("phone_number"));
			assertTrue(video.getBooleanExtra("video_enabled", false));
		} finally {
			MVPhoneCommands.setRegisteredState(false);
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void addAndEditContactHandAnUnknownPeersNumberToTheContactsScreen() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String number = "9727" + (System.nanoTime() % 10000000);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(number);
		try {
			// Round 0 uses the add contact title and round 1 the edit title. The conversation is
			// reopened each round because the selection finishes it.
			for (int i = 0; i < 2; i++) {
				XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
				String title = conversation.getString(i == 0 ? R.string.upc_add_contact_title : R.string.upc_edit_contact_title);
				select(conversation, titled(menuOf(conversation), title));
				Intent add = shadowOf(conversation).getNextStartedActivity();
				assertEquals(AddContactActivity.class.getName(), add.getComponent().getClassName());
				assertEquals(number, add.getStringExtra("NUMBER"));
				// The default is the opposite of the expected value, so a missing extra fails in
				// both rounds.
				assertEquals(i == 0, add.getBooleanExtra("IS_ADD", i != 0));
				assertTrue(conversation.isFinishing());
			}
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void muteForAnHourStoresTheTimeAndTheMenuThenOffersUnmute() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = newUser("bob");
		String bobJid = bob + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			select(conversation, titled(menuOf(conversation), conversation.getString(R.string.mute)));
			Dialog durations = ShadowDialog.getLatestDialog();
			RadioGroup choices = (RadioGroup) durations.findViewById(R.id.mute_radiogroup);
			choices.check(choices.getChildAt(0).getId());
			// Taken before the confirm, so the stored time must lie within about an hour of this
			// moment.
			long before = System.currentTimeMillis();
			durations.findViewById(R.id.mute_button_confirm).performClick();
			// the first choice is one hour
			long until = XMPPContactsTable.getInstance().getContact(bobJid).muteUntil;
			// With before = T, the stored time must be at least T + 3 599 000 ms and at most now +
			// 3 601 000 ms, allowing one second either side of 3 600 000 ms.
			assertTrue(until >= before + 3600000L - 1000 && until <= System.currentTimeMillis() + 3600000L + 1000);
			assertNotNull(titled(menuOf(conversation), conversation.getString(R.string.unmute)));
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void leaveGroupTellsTheGroupHostAndClosesTheConversation() throws Exception {
		// The group conversation is opened straight from an intent, so the tabs are not needed.
		XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String suffix = UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer("bob" + suffix);
		try {
			XMPPConversationActivity conversation = openGroup(peer, "carol" + suffix + "@" + XmppChatFeatureTest.DOMAIN);
			String groupId = conversation.getIntent().getStringExtra(BaseToolbarActivity.JID);
			// Created before leaving, so the leave stanza sent to bob is collected.
			PacketCollector toBob = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			RoboMenu menu = menuOf(conversation);
			// A group has no number, so the call item is hidden.
			assertFalse(menu.findItem(R.id.action_call).isVisible());
			select(conversation, titled(menu, conversation.getString(R.string.leave_room)));
			assertTrue(conversation.isFinishing());
			Message leaving = null;
			// Up to 10 waits of 2 s each. Messages without the leaving extension, such as the
			// invite, are skipped.
			for (int i = 0; i < 10 && (leaving == null || leaving.getExtension("x-mcast", MVMucMessage.LEAVING) == null); i++) {
				leaving = (Message) toBob.nextResult(2000);
			}
			assertNotNull(leaving.getExtension("x-mcast", MVMucMessage.LEAVING));
			// Leaving also drops the group's members from the local table.
			assertTrue(XMPPMucsTable.getInstance().getContactsByMuc(groupId).isEmpty());
			toBob.cancel();
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void inviteAddsThePickedContactToTheGroupAndTellsThem() throws Exception {
		XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String suffix = UUID.randomUUID().toString().substring(0, 8);
		final String daveJid = "dave" + suffix + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection peer = XmppChatFeatureTest.peer("bob" + suffix);
		XMPPTCPConnection dave = XmppChatFeatureTest.peer("dave" + suffix);
		try {
			XMPPAdapter.getInstance().getRoster().createEntry(daveJid, "dave" + suffix, null);
			XMPPConversationActivity conversation = openGroup(peer, "carol" + suffix + "@" + XmppChatFeatureTest.DOMAIN);
			final String groupId = conversation.getIntent().getStringExtra(BaseToolbarActivity.JID);
			PacketCollector toDave = dave.createPacketCollector(new StanzaTypeFilter(Message.class));
			select(conversation, titled(menuOf(conversation), conversation.getString(R.string.invite_to_room)));
			ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
			final XmppSearchContactsListActivity search = Robolectric.buildActivity(XmppSearchContactsListActivity.class, pick.intent).setup().get();
			final ListView contacts = (ListView) search.findViewById(R.id.listView1);
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rowOf(contacts, daveJid) >= 0;
				}
			});
			contacts.getAdapter().getView(rowOf(contacts, daveJid), null, contacts).performClick();
			// The search screen lets several contacts be picked; this button confirms the pick.
			search.findViewById(R.id.xmpp_create_tv).performClick();
			assertTrue(search.isFinishing());
			shadowOf(conversation).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
			assertTrue(XMPPMucsTable.getInstance().getContactsByMuc(groupId).contains(daveJid));
			Message invite = null;
			for (int i = 0; i < 10 && (invite == null || invite.getExtension("x-mcast", MVMucMessage.INVITE) == null); i++) {
				invite = (Message) toDave.nextResult(2000);
			}
			assertNotNull(invite.getExtension("x-mcast", MVMucMessage.INVITE));
			// The invite carries the group's name, "Trip" from openGroup, as its subject.
			assertEquals("Trip", invite.getSubject());
			toDave.cancel();
		} finally {
			peer.disconnect();
			dave.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	@Test
	public void deleteAllEmptiesTheConversationAndKeepsOthers() throws Exception {
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		String bob = newUser("bob");
		String carol = newUser("carol");
		final String carolJid = carol + "@" + XmppChatFeatureTest.DOMAIN;
		XMPPTCPConnection other = XmppChatFeatureTest.peer(carol);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);
			ListView list = (ListView) conversation.findViewById(R.id.conversation_listview);
			assertTrue(XmppConversationFeatureTest.listShows(list, "hello alice"));
			// another conversation's message, after bob's row was opened
			Message toUs = new Message(XMPPAdapter.getInstance().getLocalJid(), Message.Type.chat);
			toUs.setBody("from carol");
			other.sendStanza(toUs);
			// The test waits until carol's message is stored, so delete all runs while another
			// conversation has content. The final assert can then show it was kept.
			FeatureStart.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return stored(carolJid, "from carol");
				}
			});
			select(conversation, titled(menuOf(conversation), conversation.getString(R.string.delete_all)));
			// Delete all asks first; the positive button confirms.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			FeatureStart.idle();
			assertEquals(0, list.getAdapter().getCount());
			assertTrue(XMPPAdapter.getInstance().getMessageList().getConversation(bob + "@" + XmppChatFeatureTest.DOMAIN).isEmpty());
			assertTrue(stored(carolJid, "from carol"));
		} finally {
			peer.disconnect();
			other.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}

	/**
	 * Bob makes a group "Trip" with us and another member at the group host (his client is the app's
	 * mv.muc classes); the group's conversation opens with the intent its recent chats row sends.
	 */
	private static XMPPConversationActivity openGroup(XMPPTCPConnection peer, String other) throws Exception {
		// The app makes its group manager only after the group host is known. An invite sent
		// earlier would find nothing to receive it.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XMPPAdapter.getInstance().getMucHost() != null;
			}
		});
		// Bob's own group client at the host. Its listener is empty because the test reads stanzas
		// through collectors.
		MVMucManager groups = new MVMucManager(peer, "mcast." + XmppChatFeatureTest.DOMAIN, new PacketListener() {
			@Override
			public void processPacket(Stanza packet) {
			}
		});
		final String groupId = groups.createRoom("Trip", null);
		// invite returns true once the host has taken the list of members.
		assertTrue(groups.invite(groupId, new ArrayList<String>(Arrays.asList(XMPPAdapter.getInstance().getLocalJid(), other))));
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The test waits for at least two stored members and the group's contact row, so
				// the conversation opens as a group with its name.
				return XMPPMucsTable.getInstance().getContactsByMuc(groupId).size() >= 2
						&& XMPPContactsTable.getInstance().getContact(groupId) != null;
			}
		});
		XMPPConversationActivity conversation = Robolectric.buildActivity(XMPPConversationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), XMPPConversationActivity.class)
						.putExtra(BaseToolbarActivity.JID, groupId)).setup().get();
		FeatureStart.idle();
		return conversation;
	}

	private static int rowOf(ListView list, String jid) {
		// The adapter is null until the search screen's roster task sets it. That counts as not
		// found, so waitFor keeps polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (jid.equals(((XMPPContact) list.getAdapter().getItem(i)).getJID())) {
				return i;
			}
		}
		return -1;
	}
}

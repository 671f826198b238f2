package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.DeviceContacts;
import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.VCardActivity;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.ShadowDrawableInflaterLoader;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientAttribute;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * A contact card sent from the conversation: the attach menu's contact item picks a contact of the
 * device's address book (DeviceContacts: Carol Smith, 5550003), VCardActivity shows its card and
 * sends it to the peer. The start syncs the address book once a process, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowDrawableInflaterLoader.class)
public class XmppConversationCardFeatureTest {

	@BeforeClass
	public static void startServer() throws Exception {
		XmppChatFeatureTest.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		XmppChatFeatureTest.stopServer();
	}

	@Test
	public void pickedContactIsSentAsACard() throws Exception {
		// Registered before the start, so its contact sync reads DeviceContacts.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		PicoStartTab tabs = XmppChatFeatureTest.startConnected(PicoStartTabFragment.TabItem.XMPP_RECENTS);
		// One synced contact, Carol Smith, before the card is picked.
		FeatureStart.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SyncContactsTable.getInstance().getContacts(false).size() == 1;
			}
		});
		String bob = "bob" + UUID.randomUUID().toString().substring(0, 8);
		XMPPTCPConnection peer = XmppChatFeatureTest.peer(bob);
		try {
			// Turned on before the conversation opens. No CMS address is set: the card travels in
			// the message body.
			LoginManager.getClrw().addDa(new BClientAttribute(CmsCmmsAttribute.CONTENT_SHARING_ENABLE.getKey(), "true"));
			XMPPConversationActivity conversation = XmppConversationFeatureTest.openFromRecentChats(tabs, peer);

			conversation.findViewById(R.id.attach_btn).performClick();
			PopupMenu attach = ShadowPopupMenu.getLatestPopupMenu();
			assertTrue(attach.getMenu().findItem(R.id.attach_vcard).isVisible());
			// Calls the popup's listener directly; the popup itself is never shown.
			shadowOf(attach).getOnMenuItemClickListener().onMenuItemClick(attach.getMenu().findItem(R.id.attach_vcard));
			ShadowActivity.IntentForResult pick = shadowOf(conversation).getNextStartedActivityForResult();
			assertEquals(ContactListStandAloneActivity.class.getName(), pick.intent.getComponent().getClassName());
			ContactListStandAloneActivity list = Robolectric.buildActivity(ContactListStandAloneActivity.class, pick.intent).setup().get();
			ListView contacts = (ListView) list.findViewById(R.id.contacts_listview);
			// a letter header, then Carol Smith
			contacts.getAdapter().getView(1, null, contacts).performClick();
			// Hands the list's result back to the conversation under the same request intent.
			shadowOf(conversation).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

			Intent show = shadowOf(conversation).getNextStartedActivity();
			assertEquals(VCardActivity.class.getName(), show.getComponent().getClassName());
			VCardActivity card = Robolectric.buildActivity(VCardActivity.class, show).setup().get();
			assertEquals("Carol Smith", ((TextView) card.findViewById(R.id.contact_name_et)).getText().toString());
			// The collector exists before the send, so the card cannot pass unseen.
			PacketCollector messages = peer.createPacketCollector(new StanzaTypeFilter(Message.class));
			card.findViewById(R.id.save_button).performClick();
			assertTrue(card.isFinishing());
			Message sent = null;
			// Skips bodyless stanzas, such as chat states, for up to 20 s.
			for (int i = 0; i < 20 && (sent == null || sent.getBody() == null); i++) {
				sent = (Message) messages.nextResult(1000);
			}
			assertTrue(sent.getBody().startsWith("BEGIN:VCARD"));
			assertTrue(sent.getBody().contains("FN:Carol Smith"));
			assertTrue(sent.getBody().contains("5550003"));
			messages.cancel();
		} finally {
			peer.disconnect();
			XMPPAdapter.stopXMPP();
		}
	}
}

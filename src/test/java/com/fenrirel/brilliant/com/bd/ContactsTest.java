package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * From the signed-in start: the device's address book is synchronised into the app, the contacts
 * tab lists its contact and a tap opens the contact's details with the phone number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class, shadows = ShadowNetworkUtils.class, instrumentedPackages = "com.oblezo.mvutil.network")
public class ContactsTest {

	@BeforeClass
	public static void startServers() throws Exception {
		EngineServers.start();
	}

	@AfterClass
	public static void stopServers() throws Exception {
		EngineServers.stop();
	}

	/**
	 * The signed-in start with the device's address book synchronised, moved to the contacts tab;
	 * its list. The start syncs once a process, so a class holds one test from it.
	 */
	static ListView contactsTab() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		EngineServers.signIn();
		ActivityController<PicoStartTab> tabs = StartPathTest.startTabs();
		// the first sync stores a placeholder entry, then the full contact beside it, then removes the placeholder
		assertTrue(EngineServers.idleUntil(() -> !BaseSyncContacts.inFirstSync && SyncContactsTable.getInstance().getContacts(false).size() == 1));

		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.CONTACT_LIST, null));
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) tabs.get().findViewById(R.id.contacts_listview);
	}

	@Test
	public void contactsTabListsTheAddressBook() throws Exception {
		ListView list = contactsTab();
		// a letter header, then the contact
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(DeviceContacts.NAME, ((TextView) row.findViewById(R.id.text)).getText().toString());

		row.performClick();
		Intent details = EngineServers.nextScreen(ContactDetailsActivity.class);
		ContactDetailsActivity screen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		assertEquals(DeviceContacts.NUMBER, ((TextView) screen.findViewById(R.id.phone_number_tv)).getText().toString());
	}
}

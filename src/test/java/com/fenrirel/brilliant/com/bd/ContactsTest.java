package com.fenrirel.brilliant.com.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.CallingActivity;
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
 * tab lists its contact, a tap opens the contact's details with the phone number, the row's call
 * button calls it and a search by digits of its number finds it.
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

	@Test
	public void contactsTabListsCallsAndFindsTheAddressBook() throws Exception {
		// The contacts provider is registered before sign-in and the tabs start, so the app's
		// first sync already reads Carol Smith from it.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		EngineServers.signIn();
		ActivityController<PicoStartTab> tabs = StartPathTest.startTabs();
		// the first sync stores a placeholder entry, then the full contact beside it, then removes the placeholder
		assertTrue(EngineServers.idleUntil(() -> !BaseSyncContacts.inFirstSync && SyncContactsTable.getInstance().getContacts(false).size() == 1));

		tabs.newIntent(PicoStartTab.getIntentForTabItem(PicoStartTabFragment.TabItem.CONTACT_LIST, null));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) tabs.get().findViewById(R.id.contacts_listview);
		// a letter header, then the contact
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is the contact's row, because position 0 is the letter header.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(DeviceContacts.NAME, ((TextView) row.findViewById(R.id.text)).getText().toString());

		row.performClick();
		// Robolectric only records the activity the click starts, so the test builds the details
		// screen from the captured intent to run its code.
		Intent details = EngineServers.nextScreen(ContactDetailsActivity.class);
		ContactDetailsActivity screen = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
		assertEquals(DeviceContacts.NUMBER, ((TextView) screen.findViewById(R.id.phone_number_tv)).getText().toString());

		// the row's call button calls the contact's number
		assertTrue(EngineServers.idleUntil(MVPhoneCommands::isRegistered));
		// The row is fetched from the adapter again, and it is clicked only after the engine has
		// registered.
		list.getAdapter().getView(1, null, list).findViewById(R.id.contact_list_row_call_btn).performClick();
		assertEquals(DeviceContacts.NUMBER, EngineServers.nextScreen(CallingActivity.class).getStringExtra("phone_number"));

		// the search finds the contact by digits of its number (Carol Smith's mobile is 5550003)
		((EditText) tabs.get().findViewById(R.id.contact_list_search_et)).setText("0003");
		// The search still leaves two entries: the letter header and the one contact whose number
		// contains 0003.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(DeviceContacts.NAME, ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());
	}
}

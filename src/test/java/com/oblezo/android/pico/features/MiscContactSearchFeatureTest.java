package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrirel.brilliant.com.bd.DeviceContacts;
import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The contacts tab's search finds a contact by digits of its number (the device's address book,
 * synchronised at the signed-in start; the start syncs once a process, so this class holds one
 * test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscContactSearchFeatureTest {

	@Test
	public void searchByDigitsFindsTheContact() throws Exception {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		ActivityController<PicoStartTab> tabs = FeatureStart.startTabs(TabItem.DIALPAD);
		// the first sync stores a placeholder entry, then the full contact and, last, its numbers
		FeatureStart.waitFor(() -> !BaseSyncContacts.inFirstSync && SyncContactsTable.getInstance().getContacts(false).size() == 1);
		tabs.newIntent(PicoStartTab.getIntentForTabItem(TabItem.CONTACT_LIST, null));
		FeatureStart.idle();

		// Carol Smith's mobile is 5550003
		((EditText) tabs.get().findViewById(R.id.contact_list_search_et)).setText("0003");
		ListView contacts = (ListView) tabs.get().findViewById(R.id.contacts_listview);
		// a letter header, then the contact
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals("Carol Smith", ((TextView) contacts.getAdapter().getView(1, null, contacts).findViewById(R.id.text)).getText().toString());
	}
}

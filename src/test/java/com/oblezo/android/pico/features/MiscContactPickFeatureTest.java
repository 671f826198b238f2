package com.oblezo.android.pico.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.fenrirel.brilliant.com.bd.DeviceContacts;
import com.fenrirel.brilliant.com.bd.HostedBrandApp;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The stand-alone contact list, opened as the chat's vCard attachment opens it, returns the
 * contact picked in it (the device's address book, synchronised at the signed-in start; the
 * start syncs once a process, so this class holds one test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = HostedBrandApp.class)
public class MiscContactPickFeatureTest {

	@Test
	public void standAloneListReturnsThePickedContact() throws Exception {
		// Registered before the start, because the start synchronises the address book once per
		// process.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		FeatureStart.startTabs(TabItem.DIALPAD);
		// The address book holds one contact, so a synced table of size one means the sync has
		// finished.
		FeatureStart.waitFor(() -> SyncContactsTable.getInstance().getContacts(false).size() == 1);

		// as the conversation's vCard attachment opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactListStandAloneActivity.class);
		// With CONTACT_ID the result carries the picked contact's id rather than a number.
		intent.putExtra("contact_result_type", ContactListFragment.ResultType.CONTACT_ID);
		intent.putExtra("screenType", ContactListFragment.ContactScreenType.NATIVE.toString());
		ContactListStandAloneActivity list = Robolectric.buildActivity(ContactListStandAloneActivity.class, intent).setup().get();
		ListView contacts = (ListView) list.findViewById(R.id.contacts_listview);
		// a letter header, then Carol Smith
		assertEquals(2, contacts.getAdapter().getCount());
		// Position 1 is the contact row; position 0 is the letter header.
		contacts.getAdapter().getView(1, null, contacts).performClick();
		assertTrue(list.isFinishing());
		assertEquals(ContactListStandAloneActivity.PHONE_NR_SELECTION, shadowOf(list).getResultCode());
		// 7 is the contact's id, and -1 would mean the extra is missing.
		assertEquals(7, shadowOf(list).getResultIntent().getLongExtra(ContactListStandAloneActivity.CONTACT_ID, -1));
	}
}

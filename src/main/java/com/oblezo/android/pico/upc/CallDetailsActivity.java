/*
 * Shows the call history for one phone number taken from the launching intent's "PHONE_NUMBER"
 * extra. onCreate looks the number up as an address-book contact, falls back to a social contact's
 * id, and stores the result in inherited fields before filling the header and the call list.
 * onResume repeats both fills so calls logged while the screen was hidden appear.
 */
package com.oblezo.android.pico.upc;

import android.os.Bundle;
import android.widget.ListView;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;

import java.util.List;

public class CallDetailsActivity extends BaseDetailsActivity {

	@Override
	public void onResume() {
		super.onResume();
		// Passes false here, where ContactDetailsActivity passes true for the same call.
		initContactInfo(false);
		initRecents();
	}

	@Override
	public boolean isContactDetails() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.upc_call_details);

		recentsPhoneNumber = getIntent().getStringExtra("PHONE_NUMBER");

		contact = AddressBookUtils.getContactsByPhoneNumber(recentsPhoneNumber);

		if (contact == null) // if we can't find in SYNC check PICO Social Contacts.
		{
			SocialContactDB socialcontact = SocialContactsTable.getInstance().getContactByPhoneNumber(recentsPhoneNumber);
			if (socialcontact != null) {
				socialId = socialcontact.socialId;
			}
		} else {
			// Only the matched path sets contactId, as the numeric id turned into a string; the
			// social path sets socialId instead.
			contactId = "" + contact.id;
		}

		initContactInfo(false);
		initRecents();
	}

	private void initRecents() {

		// The calls are re-read on every call and a fresh adapter replaces the previous one, so
		// the list reflects the table's current contents.
		List<CallEntry> calls = CallsTable.getInstance().getCallsByPhoneNumber(recentsPhoneNumber);

		CallInfoAdapter cia = new CallInfoAdapter(this, calls);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(cia);
	}

}

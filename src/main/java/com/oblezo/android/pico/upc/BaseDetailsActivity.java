package com.oblezo.android.pico.upc;

import android.os.Bundle;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;

/**
 * Base of the contact and call details screens: holds the contact the screen is about, found by
 * the intent extras (JID, CONTACT_ID, CONTACT_SOCIAL_ID) or set by the subclass.
 */
public abstract class BaseDetailsActivity extends BaseToolbarActivity {

	protected SyncContact contact;
	protected String contactId;
	protected String socialId;
	protected String jid;
	protected String recentsPhoneNumber;

	public abstract boolean isContactDetails();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jid = getIntent().getStringExtra(BaseToolbarActivity.JID);
		contactId = getIntent().getStringExtra("CONTACT_ID");
		socialId = getIntent().getStringExtra("CONTACT_SOCIAL_ID");
	}

	/**
	 * Loads the synced contact named by contactId (when the screen has none yet) and shows its
	 * name, or the number, as the title.
	 */
	protected void initContactInfo(boolean contactDetails) {
		// Reloads only when contactId names another contact than the one held, comparing ids as
		// strings. An id that is not found leaves contact null.
		if (contactId != null && (contact == null || !contactId.equals("" + contact.id))) {
			contact = null;
			for (SyncContact c : SyncContactsTable.getInstance().getContacts(false)) {
				if (contactId.equals("" + c.id)) {
					contact = c;
					break;
				}
			}
		}
		if (contact != null) {
			setTitle(contact.displayName);
		} else if (!contactDetails && recentsPhoneNumber != null) {
			setTitle(recentsPhoneNumber);
		}
	}

	/**
	 * Each of these three tells whether that source of the contact is present.
	 */
	protected boolean nativeEnable() {
		return contact != null;
	}

	protected boolean xmppEnable() {
		return jid != null;
	}

	protected boolean socialEnable() {
		return socialId != null;
	}

	/**
	 * Keeps only the characters that can be dialled.
	 */
	protected String fixNumber(String number) {
		// number must not be null. "+1 (555) 123-4567" gives "+15551234567".
		return number.replaceAll("[^0-9+*#]", "");
	}
}

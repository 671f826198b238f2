package com.oblezo.android.pico.upc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Hands a number (extra NUMBER) or a vCard text (extra VCARD) to the device's contacts app: as a
 * new contact when IS_ADD is true, otherwise to be added to a contact the user picks.
 */
public class AddContactActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without IS_ADD a new contact is created.
		boolean isAdd = getIntent().getBooleanExtra("IS_ADD", true);
		String number = getIntent().getStringExtra("NUMBER");
		String vCard = getIntent().getStringExtra("VCARD");

		Intent intent;
		if (isAdd) {
			intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
		} else {
			intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
			intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		}
		if (vCard != null) {
			// Lines split on LF or CRLF. The value is the text after the first colon, or the whole
			// line when there is none: "TEL;TYPE=CELL:+123" gives "+123".
			for (String line : vCard.split("\r?\n")) {
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (line.startsWith("FN:")) intent.putExtra(ContactsContract.Intents.Insert.NAME, value);
				else if (line.startsWith("TEL") && number == null) number = value;
				else if (line.startsWith("EMAIL")) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
			}
		}
		if (number != null) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		}
		startActivity(intent);
		// Finishes at once so this activity shows no screen of its own.
		finish();
	}
}

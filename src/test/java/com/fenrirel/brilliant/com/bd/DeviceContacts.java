package com.fenrirel.brilliant.com.bd;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Test host stand-in for the device's address book (Robolectric has no contacts provider): one
 * contact, Carol Smith with the mobile number 5550003, as rows of ContactsContract.Data (one row
 * a name or phone item, the columns a query names); other tables are empty.
 */
public class DeviceContacts extends ReadOnlyProvider {
	static final long CONTACT_ID = 7;
	static final String NAME = "Carol Smith";
	static final String NUMBER = "5550003";

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection gets a single _ID column, so the cursor always has at least one
		// column. Each row fills only the columns the query named.
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] { ContactsContract.Data._ID });
		// Only paths under /data return rows. A selection on CONTACT_ID for any id other than 7
		// gets the empty cursor, and any other selection gets both rows.
		if (!uri.getPath().startsWith("/data") || (selection != null && selection.startsWith(ContactsContract.Data.CONTACT_ID)
				&& !selection.endsWith("==" + CONTACT_ID)))
			return cursor;
		addRow(cursor, 1, StructuredName.CONTENT_ITEM_TYPE, NAME, "Carol", "Smith");
		addRow(cursor, 2, Phone.CONTENT_ITEM_TYPE, NUMBER, String.valueOf(Phone.TYPE_MOBILE), null);
		return cursor;
	}

	/**
	 * Adds one ContactsContract.Data item. Columns it doesn't know stay null, and STARRED and
	 * PHOTO_ID read 0.
	 */
	private static void addRow(MatrixCursor cursor, long id, String mimeType, String data1, String data2, String data3) {
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : cursor.getColumnNames()) {
			Object value = null;
			// Both ids are 7 on every row, so the name row and the phone row belong to one contact
			// and one raw contact.
			if (column.equals(ContactsContract.Data.CONTACT_ID) || column.equals(ContactsContract.Data.RAW_CONTACT_ID))
				value = CONTACT_ID;
			else if (column.equals(ContactsContract.Data._ID))
				value = id;
			else if (column.equals(ContactsContract.Data.MIMETYPE))
				value = mimeType;
			else if (column.equals(ContactsContract.Data.DISPLAY_NAME))
				value = NAME;
			else if (column.equals(ContactsContract.Data.DATA1))
				value = data1;
			else if (column.equals(ContactsContract.Data.DATA2))
				value = data2;
			else if (column.equals(ContactsContract.Data.DATA3))
				value = data3;
			else if (column.equals(ContactsContract.Data.STARRED) || column.equals(ContactsContract.Data.PHOTO_ID))
				value = 0;
			row.add(value);
		}
	}
}

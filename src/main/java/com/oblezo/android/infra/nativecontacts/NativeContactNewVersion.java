package com.oblezo.android.infra.nativecontacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book through ContactsContract (SDK 5 and later).
 */
public class NativeContactNewVersion extends NativeContactAdapter {
	private static final String TAG = "NativeContactNewVersion";

	/**
	 * Each set* method returns a ContactsContract column, MIME type or URI for
	 * NativeContactAdapter.
	 */
	@Override
	protected String setContactId() {
		return ContactsContract.Contacts._ID;
	}

	@Override
	protected String setPhotoId() {
		return ContactsContract.Contacts.PHOTO_ID;
	}

	@Override
	protected String setDisplayName() {
		return ContactsContract.Contacts.DISPLAY_NAME;
	}

	@Override
	protected String setContactContentType() {
		return ContactsContract.Contacts.CONTENT_TYPE;
	}

	@Override
	protected String setContactContentItemType() {
		return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setInVisibleGroup() {
		return ContactsContract.Contacts.IN_VISIBLE_GROUP;
	}

	@Override
	protected String setStarred() {
		return ContactsContract.Contacts.STARRED;
	}

	@Override
	protected String setHasPhone() {
		return ContactsContract.Contacts.HAS_PHONE_NUMBER;
	}

	@Override
	protected Uri setContactsContentUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	@Override
	protected String setRawContactId() {
		return ContactsContract.RawContacts._ID;
	}

	@Override
	protected String setContactIdRaw() {
		return ContactsContract.RawContacts.CONTACT_ID;
	}

	@Override
	protected String setAccountName() {
		return ContactsContract.RawContacts.ACCOUNT_NAME;
	}

	@Override
	protected String setAccountType() {
		return ContactsContract.RawContacts.ACCOUNT_TYPE;
	}

	@Override
	protected Uri setRawContactsContentUri() {
		return ContactsContract.RawContacts.CONTENT_URI;
	}

	@Override
	protected String setStructuredNameContentItemType() {
		return ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setPhoneContentItemType() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setEmailContentItemType() {
		return ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setPhotoContentItemType() {
		return ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	}

	/**
	 * Photo ids refer to Data rows, so getPhotobyId matches them against Data._ID.
	 */
	@Override
	protected String setDataPhotoId() {
		return ContactsContract.Data._ID;
	}

	@Override
	protected String setPhoto() {
		return ContactsContract.CommonDataKinds.Photo.PHOTO;
	}

	@Override
	protected String setDataMimetype() {
		return ContactsContract.Data.MIMETYPE;
	}

	@Override
	protected String setGivenName() {
		return ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
	}

	@Override
	protected String setMiddleName() {
		return ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;
	}

	@Override
	protected String setFamilyName() {
		return ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
	}

	@Override
	protected String setDataRawContactId() {
		return ContactsContract.Data.RAW_CONTACT_ID;
	}

	@Override
	protected Uri setDataContentUri() {
		return ContactsContract.Data.CONTENT_URI;
	}

	@Override
	protected String setPhoneContactId() {
		return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}

	@Override
	protected String setPhoneRawContactId() {
		return ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
	}

	@Override
	protected String setPhoneNumber() {
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	}

	@Override
	protected String setPhoneType() {
		return ContactsContract.CommonDataKinds.Phone.TYPE;
	}

	@Override
	protected String setPhoneDisplayName() {
		return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	}

	@Override
	protected String setPhoneIsPrimery() {
		return ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
	}

	@Override
	protected Uri setPhoneContentUri() {
		return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	}

	@Override
	protected String setEmailRawContactId() {
		return ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID;
	}

	@Override
	protected String setEmailContactId() {
		return ContactsContract.CommonDataKinds.Email.CONTACT_ID;
	}

	/**
	 * The address itself lives in Email.DATA; addContact writes email.email here and getEmailsById
	 * reads it.
	 */
	@Override
	protected String setEmailName() {
		return ContactsContract.CommonDataKinds.Email.DATA;
	}

	@Override
	protected String setEmailType() {
		return ContactsContract.CommonDataKinds.Email.TYPE;
	}

	@Override
	protected Uri setEmailContentUri() {
		return ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	}

	@Override
	protected String setSimName() {
		return "name";
	}

	@Override
	protected String setSimNumber() {
		return "number";
	}

	@Override
	protected String setSimTag() {
		return "tag";
	}

	@Override
	protected String setSimUri() {
		return "content://icc/adn";
	}

	private ContentResolver getResolver() {
		return AndroidAdapter.getContext().getContentResolver();
	}

	// ### writing ###

	@Override
	public synchronized boolean addContact(String first_name, String middle_name, String last_name, int phone_type_hint,
			String phoneNumber, int email_type_hint, byte[] jpegImage, String account_name, String account_type) {
		// Builds a contact with at most one phone and no email; true when the insert produced an
		// id.
		NativeContact contact = new NativeContact();
		contact.firstName = first_name;
		contact.middleName = middle_name;
		contact.lastName = last_name;
		if (phoneNumber != null) {
			contact.phones.add(new PhoneNumber(phone_type_hint, phoneNumber));
		}
		return addContact(contact, jpegImage, account_name, account_type) != -1;
	}

	/**
	 * Inserts the raw contact with its name, phones, emails and photo; returns its id or -1.
	 */
	@Override
	public synchronized long addContact(NativeContact contact, byte[] photo, String accountName, String accountType) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This insert must stay at index 0: every back reference to 0 takes the new raw contact id
		// from it, and the result read below is its URI.
		ops.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI)
				.withValue(ACCOUNT_TYPE, accountType)
				.withValue(ACCOUNT_NAME, accountName)
				.build());
		// The name row is always inserted, even when all three parts are null.
		ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
				.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
				.withValue(GIVEN_NAME, contact.firstName)
				.withValue(MIDDLE_NAME, contact.middleName)
				.withValue(FAMILY_NAME, contact.lastName)
				.build());
		for (PhoneNumber phone : contact.phones) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
					.withValue(PHONE_NUMBER, phone.number)
					.withValue(PHONE_TYPE, phone.typeAsNumber)
					.build());
		}
		for (Email email : contact.emails) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
					.withValue(EMAIL_NAME, email.email)
					.withValue(EMAIL_TYPE, email.typeAsNumber)
					.build());
		}
		// A photo row is added only when bytes are given.
		if (photo != null) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
					.withValue(PHOTO, photo)
					.build());
		}
		try {
			// Result 0 is the raw contact insert, so this returns a RawContacts id, not the
			// Contacts id that getContactById takes.
			Uri uri = getResolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
			return ContentUris.parseId(uri);
		} catch (Exception e) {
			Log.e(TAG, "addContact failed", e);
			return -1;
		}
	}

	@Override
	public synchronized boolean editContact(long id, String DisplayName, int phone_type_hint, String phone, int email_type_hint) {
		NativeContact contact = getContactById(id);
		if (contact == null) {
			return false;
		}
		// The whole display name becomes the given name and the other parts are cleared. update
		// inserts only phones whose _id is -1 and leaves the ones read from the provider as they
		// are.
		contact.firstName = DisplayName;
		contact.middleName = null;
		contact.lastName = null;
		if (phone != null) {
			contact.phones.add(new PhoneNumber(phone_type_hint, phone));
		}
		return update(contact, null);
	}

	@Override
	public synchronized boolean editContact(NativeContact info, byte[] img) {
		return update(info, img);
	}

	/**
	 * Rewrites the name, deletes the phones marked deleted, adds the new ones and replaces the
	 * photo when one is given.
	 */
	public boolean update(NativeContact nativeContact, byte[] photo) {
		// Works on the first raw contact found for the contact id and gives up when there is none.
		long rawId = getRawContactId(nativeContact.id);
		if (rawId == -1) {
			return false;
		}
		String rawWhere = DATA_RAW_CONTACT_ID + " = ? AND " + DATA_MIMETYPE + " = ?";
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// This changes the existing StructuredName row only; with no such row it matches nothing
		// and adds no name.
		ops.add(ContentProviderOperation.newUpdate(DATA_CONTENT_URI)
				.withSelection(rawWhere, new String[] { String.valueOf(rawId), STRUCTURED_NAME_CONTENT_ITEM_TYPE })
				.withValue(GIVEN_NAME, nativeContact.firstName)
				.withValue(MIDDLE_NAME, nativeContact.middleName)
				.withValue(FAMILY_NAME, nativeContact.lastName)
				.build());
		// Phones that are deleted and have a row are removed, and new ones (_id -1) are inserted.
		// Others are left as stored, so a changed number on an existing row is not written. Emails
		// are not touched here.
		for (PhoneNumber phone : nativeContact.phones) {
			if (phone.deleted && phone._id != -1) {
				ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(DATA_CONTENT_URI, phone._id)).build());
			} else if (!phone.deleted && phone._id == -1) {
				// The raw contact already exists, so its id is set directly instead of through a
				// back reference.
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID, rawId)
						.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
						.withValue(PHONE_NUMBER, phone.number)
						.withValue(PHONE_TYPE, phone.typeAsNumber)
						.build());
			}
		}
		if (photo != null) {
			// The delete must come before the insert in the batch; the other way round it would
			// also remove the new photo. This leaves one photo row.
			ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
					.withSelection(rawWhere, new String[] { String.valueOf(rawId), PHOTO_CONTENT_ITEM_TYPE })
					.build());
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValue(DATA_RAW_CONTACT_ID, rawId)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
					.withValue(PHOTO, photo)
					.build());
		}
		try {
			getResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "update failed", e);
			return false;
		}
	}

	@Override
	public boolean deleteContact(long id) {
		// Deleting a Contacts row removes all its raw contacts; true when at least one row went.
		return getResolver().delete(ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id), null, null) > 0;
	}

	/**
	 * Stores the contact's jid as its Jabber address.
	 */
	@Override
	public boolean setContactAsXMPP(NativeContact contact) {
		// Needs both a raw contact and a jid. Every call inserts another Im row; earlier Jabber
		// rows are kept.
		long rawId = getRawContactId(contact.id);
		if (rawId == -1 || contact.jid == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put(DATA_RAW_CONTACT_ID, rawId);
		values.put(DATA_MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
		values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
		values.put(ContactsContract.CommonDataKinds.Im.DATA, contact.jid);
		return getResolver().insert(DATA_CONTENT_URI, values) != null;
	}

	@Override
	public void setFavoriteEnabled(long id, boolean isEnabled) {
		ContentValues values = new ContentValues();
		// STARRED is stored as 1 or 0.
		values.put(STARRED, isEnabled ? 1 : 0);
		getResolver().update(ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id), values, null, null);
	}

	// ### reading ###

	private long getRawContactId(long contactId) {
		long rawId = -1;
		// No sort order is given, so with several raw contacts it is not fixed which one comes
		// first; -1 when none.
		Cursor cursor = getResolver().query(RAW_CONTACTS_CONTENT_URI, new String[] { RAW_CONTACT_ID }, CONTACT_ID_RAW + " = ?",
				new String[] { String.valueOf(contactId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				rawId = cursor.getLong(0);
			}
			cursor.close();
		}
		return rawId;
	}

	@Override
	public Cursor getCursorContacts(boolean showOnlyVisible) {
		// A null projection returns every column, which getContact needs. The caller closes the
		// cursor.
		return getResolver().query(CONTACTS_CONTENT_URI, null, showOnlyVisible ? IN_VISIBLE_GROUP + " = 1" : null, null,
				DISPLAY_NAME + " COLLATE NOCASE ASC");
	}

	@Override
	public List<NativeContact> getContacts(boolean showOnlyVisible) {
		List<NativeContact> contacts = new ArrayList<NativeContact>();
		Cursor cursor = getCursorContacts(showOnlyVisible);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				contacts.add(getContact(cursor));
			}
			cursor.close();
		}
		return contacts;
	}

	/**
	 * The contact of the cursor's current row, with its phone numbers.
	 */
	@Override
	public NativeContact getContact(Cursor c) {
		NativeContact contact = new NativeContact();
		// The cursor must contain the CONTACT_ID, DISPLAY_NAME, PHOTO_ID and STARRED columns;
		// getSimpleContacts reads a narrower projection and so does not use this method.
		contact.id = c.getLong(c.getColumnIndex(CONTACT_ID));
		contact.displayName = c.getString(c.getColumnIndex(DISPLAY_NAME));
		// firstName holds the whole display name, so writing this contact back through update
		// stores it as the given name.
		contact.firstName = contact.displayName;
		contact.photoId = c.getLong(c.getColumnIndex(PHOTO_ID));
		contact.starred = intToBoolean(c.getInt(c.getColumnIndex(STARRED)));
		// This is one extra query per contact, so getContacts runs one query per row plus one.
		// Each phone keeps its Data _id so update can delete it.
		Cursor phones = getResolver().query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID + " = ?",
				new String[] { String.valueOf(contact.id) }, null);
		if (phones != null) {
			while (phones.moveToNext()) {
				contact.phones.add(new PhoneNumber(phones.getLong(phones.getColumnIndex(ContactsContract.Data._ID)),
						phones.getInt(phones.getColumnIndex(PHONE_TYPE)), phones.getString(phones.getColumnIndex(PHONE_NUMBER))));
			}
			phones.close();
		}
		return contact;
	}

	private NativeContact getFirstContact(String where, String[] args) {
		NativeContact contact = null;
		Cursor cursor = getResolver().query(CONTACTS_CONTENT_URI, null, where, args, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				contact = getContact(cursor);
			}
			cursor.close();
		}
		return contact;
	}

	@Override
	public synchronized NativeContact getContactById(long id) {
		return getFirstContact(CONTACT_ID + " = ?", new String[] { String.valueOf(id) });
	}

	@Override
	public synchronized NativeContact getContactByDisplayName(String dn) {
		// This is an exact match, and only the first of several contacts with the same name is
		// returned.
		return getFirstContact(DISPLAY_NAME + " = ?", new String[] { dn });
	}

	@Override
	public synchronized NativeContact getContactByPhoneNumber(String phoneNumber) {
		long id = -1;
		// The number is encoded because it becomes a path segment. PhoneLookup._ID is the contact
		// id, looked up again below.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		Cursor cursor = getResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		return id == -1 ? null : getContactById(id);
	}

	@Override
	public String getNameByPhoneNumber(String phoneNumber) {
		NativeContact contact = getContactByPhoneNumber(phoneNumber);
		return contact == null ? null : contact.displayName;
	}

	@Override
	public NativeContact getContactByJid(String jid) {
		long id = -1;
		// Matches Im rows by value alone, whatever the protocol, and takes the first contact
		// found.
		Cursor cursor = getResolver().query(DATA_CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID },
				DATA_MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Im.DATA + " = ?",
				new String[] { ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, jid }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			cursor.close();
		}
		NativeContact contact = id == -1 ? null : getContactById(id);
		if (contact != null) {
			// getContact does not read the jid, so it is filled in from the argument.
			contact.jid = jid;
		}
		return contact;
	}

	@Override
	public synchronized NativeContactSimple getSimpleContact(long id) {
		// getContactById also queries the phones, though they are not copied.
		NativeContact contact = getContactById(id);
		if (contact == null) {
			return null;
		}
		NativeContactSimple simple = new NativeContactSimple();
		simple.id = contact.id;
		simple.displayName = contact.displayName;
		simple.photoId = contact.photoId;
		return simple;
	}

	@Override
	public synchronized List<NativeContactSimple> getSimpleContacts(boolean withPhoto) {
		List<NativeContactSimple> list = new ArrayList<NativeContactSimple>();
		// Column indexes 0, 1 and 2 below follow this projection.
		Cursor cursor = getResolver().query(CONTACTS_CONTENT_URI, new String[] { CONTACT_ID, DISPLAY_NAME, PHOTO_ID }, null, null,
				DISPLAY_NAME + " COLLATE NOCASE ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				NativeContactSimple simple = new NativeContactSimple();
				simple.id = cursor.getLong(0);
				simple.displayName = cursor.getString(1);
				simple.photoId = cursor.getLong(2);
				// Each row with a photo costs one more query.
				if (withPhoto && simple.photoId > 0) {
					simple.photo = getPhotobyId(simple.photoId);
				}
				list.add(simple);
			}
			cursor.close();
		}
		return list;
	}

	@Override
	public List<String> getEmailsById(long id) {
		List<String> emails = new ArrayList<String>();
		Cursor cursor = getResolver().query(EMAIL_CONTENT_URI, new String[] { EMAIL_NAME }, EMAIL_CONTACT_ID + " = ?",
				new String[] { String.valueOf(id) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				emails.add(cursor.getString(0));
			}
			cursor.close();
		}
		return emails;
	}

	/**
	 * The argument is compared with Data._ID, so it takes a photo id such as
	 * NativeContact.photoId. The result is null when there is no such row.
	 */
	@Override
	public byte[] getPhotobyId(long contactId) {
		byte[] photo = null;
		Cursor cursor = getResolver().query(DATA_CONTENT_URI, new String[] { PHOTO }, DATA_PHOTO_ID + " = ?",
				new String[] { String.valueOf(contactId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				photo = cursor.getBlob(0);
			}
			cursor.close();
		}
		return photo;
	}
}

/*
 * Keeps one row per address book contact, holding its display name, jid, change hash, favourite
 * flag, photo id, account, company and sync status, and serves that row to the keypad and address
 * book code through one lazily created instance. Writes built from a native contact object also
 * refill the phone, email and address tables for the same contact id, and rename matching entries
 * in the call and SMS tables. Lookups go by contact id, by jid or by phone number through the
 * phone table. When the xmpp_phone_style flag is on, a jid is first turned into a contact id. Rows
 * move through sync states: markAsDeleted sets deleted, and resetSyncStatus removes deleted rows
 * and sets the rest to none, while a hash of -1 marks a name-only entry.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;
import com.oblezo.android.pico.keypad.SyncAddressesTable.SyncAddress;
import com.oblezo.android.pico.keypad.SyncEmailsTable.SyncEmail;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;
import com.oblezo.android.pico.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Table class whose queries, inserts, deletes and where-building come from DBBaseTable; the column
 * constants below are the names it registers in setColumnList.
 */
public class SyncContactsTable extends DBBaseTable {

	/**
	 * The spelling DIAPLAY_NAME is the real column name stored in the database, so it must stay as
	 * it is for existing data to match.
	 */
	public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
	public static final String JID = "JID";
	public static final String NAME_AS_NUMBER = "NAME_AS_NUMBER";
	public static final String HASH = "HASH";
	public static final String FAVORITE = "FAVORITE";
	public static final String NATIVE_PHOTO_ID = "NATIVE_PHOTO_ID";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String SYNC_STATUS = "SYNC_STATUS";
	public static final String SENT_TO_CMMS = "SENT_TO_CMMS";
	public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
	public static final String ACCOUNT_TYPE = "ACCOUNT_TYPE";
	public static final String COMPANY = "COMPANY";
	public static final String JOB = "JOB";
	public static final String WEB = "WEB";

	/**
	 * Created on the first getInstance call and reused afterwards; every Sync*Table in this file
	 * is reached the same way.
	 */
	private static SyncContactsTable instance;

	public static SyncContactsTable getInstance() {
		if (instance == null) {
			instance = new SyncContactsTable();
			// tableName is filled from setTableName right after construction, before any caller
			// can run a query through the instance.
			instance.tableName = instance.setTableName();
		}
		return instance;
	}

	private SyncContactsTable() {
		super();
	}

	/**
	 * ************************************************
	 * 
	 * implement DbBaseTaable
	 * 
	 * ************************************************
	 */

	@Override
	public String setTableName() {
		return "SyncContactsTable";
	}

	@Override
	public String setTag() {
		return "SyncContactsTable";
	}

	@Override
	public String setContentType() {
		return "SyncContactsTable";

	}

	@Override
	public Uri setContentUri() {
		return getUri(setContentType());
	}

	@Override
	public List<DBColumn> setColumnList() {
		// The base columns come first and this table's columns are appended; HASH, NATIVE_PHOTO_ID
		// and CONTACT_ID hold longs, FAVORITE an int, the rest text.
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(DIAPLAY_NAME, null, String.class));
		list.add(new DBColumn(JID, null, String.class));
		list.add(new DBColumn(NAME_AS_NUMBER, null, String.class));
		list.add(new DBColumn(HASH, null, Long.TYPE));
		list.add(new DBColumn(FAVORITE, null, Integer.TYPE));
		list.add(new DBColumn(NATIVE_PHOTO_ID, null, Long.TYPE));
		list.add(new DBColumn(CONTACT_ID, null, Long.TYPE));
		list.add(new DBColumn(SYNC_STATUS, null, String.class));
		list.add(new DBColumn(SENT_TO_CMMS, null, String.class));
		list.add(new DBColumn(ACCOUNT_NAME, null, String.class));
		list.add(new DBColumn(ACCOUNT_TYPE, null, String.class));
		list.add(new DBColumn(COMPANY, null, String.class));
		list.add(new DBColumn(JOB, null, String.class));
		list.add(new DBColumn(WEB, null, String.class));
		
		return list;
	}

	/**
	 * ************************************************
	 * 
	 * change table
	 * 
	 * ************************************************
	 */

	public void setContact(SyncContact obj) {
		// The where is built from the contact id, so the write targets the row of that contact.
		insert(obj, getIdString(obj.id));
	}

	public void setContacts(List<SyncContact> contacts) {
		insert(contacts);
	}

	public void editContact(NativeContactObject contact) {
		// The hash is taken from the edited native contact and stored with status modified, so a
		// later comparison through getHashList can tell this contact changed.
		long newHash = BaseSyncContacts.makeHash(contact);
		Log.d("aaa", "Edited hash: " + newHash);
		setEntry(contact, newHash, SyncStatus.modified);

		// Look for edits in the phone numbers
		for (NativePhoneNumber number : contact.getPhones()) {
			// Deleted phone entries are skipped, so only numbers still on the contact get the new
			// name in the call and SMS tables.
			if (!number.deleted)
				updateXMPPCallsTables(contact.getDisplayName(), number.getNumber());
		}
		// Listeners are notified only after the row and its child tables have been rewritten.
		BaseSyncContacts.onContactsChanged();
	}

	/**
	 * Phones, emails and addresses are all keyed by the id passed in.
	 * The display name is built from given and family names, leaving out a missing part.
	 */
	public void setNewContact(NativeContactObject contact, long id) {
		SyncContact syncContact = new SyncContact();
		String given = contact.getNameGiven();
		String family = contact.getNameFamily();
		// A missing part becomes empty and trim removes the spare space: given "Ann" with a null
		// family name gives "Ann ", stored as "Ann"; with both null the name is empty.
		syncContact.displayName = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
		syncContact.id = id;
		getInstance().setContact(syncContact);

		for (NativePhoneNumber number : contact.getPhones()) {

			SyncPhone syncNumber = new SyncPhone();
			syncNumber.setNumber(number.getNumber());
			syncNumber.setType(number.getPhoneType());
			syncNumber.setTypeStr(number.getTypeStr());
			// Child rows carry the contact id in their id field, which is how they are tied back
			// to this contact.
			syncNumber.id = id;
			SyncPhonesTable.getInstance().setPhone(syncNumber);
			updateXMPPCallsTables(syncContact.displayName, number.getNumber());
		}
				
		for (NativeEmail email : contact.getEmails()) {
			SyncEmail syncEmail = new SyncEmail();
			syncEmail.id = id;
			syncEmail.email = email.getEmail();
			syncEmail.setType(email.getEmailType());
			syncEmail.setTypeStr(email.getTypeStr());

			SyncEmailsTable.getInstance().setEmail(syncEmail);

		}

		for (NativeAddress address : contact.getAddresses()) {
			SyncAddress syncAddress = new SyncAddress();
			syncAddress.id = id;
			syncAddress.address = address.getFullAddress();
			syncAddress.setType(address.getAddressType());
			syncAddress.setTypeStr(address.getTypeStr());
			SyncAddressesTable.getInstance().setSyncAddress(syncAddress);
		}

		// Social data is refreshed with the same object written above, after all child rows are
		// stored.
		SocialManager.getInstance().updateAddNativeContact(syncContact);
		BaseSyncContacts.onContactsChanged();

	}

	/**
	 * ************************************************
	 * 
	 * get / set table
	 * 
	 * ************************************************
	 */
	public synchronized List<SyncContact> getContacts(boolean onlyFavorites) {
		List<SyncContact> list = new ArrayList<SyncContact>();

		StringBuilder order = new StringBuilder();
		order.append(DIAPLAY_NAME);
		order.append(" COLLATE NOCASE ASC ");

		StringBuilder where = new StringBuilder();

		getWhereString(where, false, SYNC_STATUS, false, SyncStatus.deleted.toString());
		if (onlyFavorites)
			getWhereString(where, true, FAVORITE, true, "1");

		query(new SyncContact(), list, where, order.toString());
		return list;
	}

	public List<SyncContact> getSmartDialerContacts(String phoneNumber) {

		List<SyncContact> list = new ArrayList<SyncContact>();

		// Phone matching is done by the phone table, and this table is then queried by the contact
		// ids it returns.
		List<String> ids = SyncPhonesTable.getInstance().getIdsByPhoneNumber(phoneNumber);

		if (ids.isEmpty())
			return list;

		// The loop breaks after it appends the term at index 99, so at most 100 OR terms are
		// built; with 150 ids the where ends at the 100th term with no trailing OR, and with 3 ids
		// it is "CONTACT_ID = 'a' OR CONTACT_ID = 'b' OR CONTACT_ID = 'c'".
		int sqlCounter = 99;

		StringBuilder where = new StringBuilder();

		for(int i = 0 ; i < ids.size() ; i ++) {
			where.append(CONTACT_ID).append(" = '").append(ids.get(i)).append("'");

			if(i == sqlCounter)
				break;

			if(i < ids.size() - 1)
				where.append(" OR ");
		}


		query(new SyncContact(), list, where);
		return list;
	}

	
	public List<SyncContact> getContactsByNumberAsName(String number) {

		List<SyncContact> list = new ArrayList<SyncContact>();

		StringBuilder where = new StringBuilder();
		where.append(NAME_AS_NUMBER+" LIKE '%"+(number == null ? null : fixValue(number))+"%'");

		query(new SyncContact(), list, where);
		return list;
	}

	/**
	 * ************************************************
	 * 
	 * fatch data
	 * 
	 * ************************************************
	 */
	public HashMap<Long, Long> getHashList() {
		HashMap<Long, Long> map = new HashMap<Long, Long>();

		StringBuilder where = new StringBuilder();
		String[] columns = { HASH, CONTACT_ID };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				int cId = c.getColumnIndex(CONTACT_ID);
				int cHash = c.getColumnIndex(HASH);
				do {
					long id = c.getLong(cId);
					long hash = c.getLong(cHash);
					map.put(id, hash);
				} while (c.moveToNext());
			}
			c.close();
		}
		return map;
	}

	/**
	 * Returns every contact id in the table, whatever its sync status.
	 */
	public List<Long> getIdList() {
		List<Long> list = new ArrayList<Long>();

		StringBuilder where = new StringBuilder();
		String[] columns = { CONTACT_ID };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				int cId = c.getColumnIndex(CONTACT_ID);
				do {
					long id = c.getLong(cId);
					list.add(id);
				} while (c.moveToNext());
			}
			c.close();
		}

		return list;
	}

	public long getNAtivePhotoId(long id) {
		// -1 is returned when no row exists for the id.
		long nid = -1;
		StringBuilder where = getIdString(id);

		String[] columns = { NATIVE_PHOTO_ID };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				nid = c.getLong(c.getColumnIndex(NATIVE_PHOTO_ID));
			}
			c.close();
		}
		return nid;
	}

	public long getNAtivePhotoId(String jid) {
		if (jid == null)
			return -1;

		long nid = -1;
		StringBuilder where = new StringBuilder();

		// With xmpp_phone_style on, the jid is mapped to a native contact id and matched on
		// CONTACT_ID; otherwise it is matched against the JID column directly.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			getWhereString(where, false, CONTACT_ID, true, String.valueOf(XMPPNativeJidsTable.getInstance().getContactByJid(jid)));
		else
			getWhereString(where, false, JID, true, jid);

		String[] columns = { NATIVE_PHOTO_ID };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				nid = c.getLong(c.getColumnIndex(NATIVE_PHOTO_ID));
			}
			c.close();
		}

		return nid;
	}

	public String getJid(long id) {
		String jid = null;
		StringBuilder where = getIdString(id);

		String[] columns = { JID };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				jid = c.getString(c.getColumnIndex(JID));
			}
			c.close();
		}
		return jid;
	}

	public String getName(long id) {
		String name = null;
		StringBuilder where = getIdString(id);

		String[] columns = { DIAPLAY_NAME };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(DIAPLAY_NAME));
			}
			c.close();
		}
		return name;
	}

	public String getNameByJid(String jid) {
		if (jid == null)
			return null;

		String name = null;
		StringBuilder where = new StringBuilder();

		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			getWhereString(where, false, CONTACT_ID, true, String.valueOf(XMPPNativeJidsTable.getInstance().getContactByJid(jid)));
		else
			getWhereString(where, false, JID, true, jid);

		// Added as a further condition, so a contact marked deleted yields no name.
		getWhereString(where, true, SYNC_STATUS, false, SyncStatus.deleted.toString());
		String[] columns = { DIAPLAY_NAME };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(DIAPLAY_NAME));
			}
			c.close();
		}
		return name;
	}

	/**
	 * Builds the same CONTACT_ID equality as getIdString, so it returns the same result as
	 * getName.
	 */
	public String getNameById(long id) {
		String name = null;
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
		
		
		String[] columns = { DIAPLAY_NAME };
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(DIAPLAY_NAME));
			}
			c.close();
		}
		return name;
	}
	
	public void setNameAndPhotoId(long id, String name, long photoId) {

		// Only the display name and photo id columns of that contact's row are written.
		StringBuilder where = getIdString(id);

		ContentValues cv = new ContentValues();
		cv.put(DIAPLAY_NAME, name);
		cv.put(NATIVE_PHOTO_ID, photoId);

		insert(cv, where);

	}

	public void setJid(long id, String jid) {

		StringBuilder where = getIdString(id);

		ContentValues cv = new ContentValues();
		cv.put(JID, jid);

		insert(cv, where);
	}

	/**
	 * ************************************************
	 * 
	 * contact by
	 * 
	 * ************************************************
	 */

	public SyncContact getContactByJid(String jid) {
		if (jid == null)
			return null;

		SyncContact c = new SyncContact();

		StringBuilder where = new StringBuilder();
		
		long id = -1;

		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			id = XMPPNativeJidsTable.getInstance().getContactByJid(jid);
			getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
		} else
			getWhereString(where, false, JID, true, jid);

		query(c, where);
		if(c.xmppJid != null || id != -1)
			return c;
		
		return null;
	}

	/**
	 * During the first sync, or for a simple entry (hash -1), the contact is
	 * read from the native address book; otherwise from this table.
	 */
	public SyncContact getContactById(long id) {
		// getHash also returns -1 when no row exists, so an unknown id is read from the native
		// address book as well as a simple entry.
		if (BaseSyncContacts.inFirstSync || getHash(id) == -1) {
			NativeContactObject natContact = NativeContactUtils.getContactById(id);
			if (natContact == null)
				return null;

			// The native contact is converted in memory; nothing is written to the table on this
			// path.
			return getSyncByNative(natContact);
		} else {
			SyncContact c = new SyncContact();
			StringBuilder where = getIdString(id);

			// Deleted rows are excluded, so a contact marked deleted is not returned from the
			// table.
			getWhereString(where, true, SYNC_STATUS, false, SyncStatus.deleted.toString());

			query(c, where);
			// A null display name after the query is treated as no row found.
			if (c.displayName != null)
				return c;
			return null;
		}
	}



	public String getNameByPhoneNumber(String phoneNumber) {

		long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(phoneNumber);
		// -1 means no phone row matched the number.
		if (id == -1)
			return null;
		
		return getName(id);
	}



	public SyncContact getContactByPhoneNumber(String phoneNumber) {
		long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(phoneNumber);
		if (id == -1)
			return null;
		return getContactById(id);
	}
	
	/**
	 * Same as getContactByPhoneNumber, except the phone table matches the number against its E.164
	 * form.
	 */
	public SyncContact getContactByE164Number(String phoneNumber) {
		long id = SyncPhonesTable.getInstance().getIdByE164Number(phoneNumber);
		if (id == -1)
			return null;
		return getContactById(id);
	}

	/**
	 * ************************************************
	 * 
	 * remove / update
	 * 
	 * ************************************************
	 */
	public void remove(long id) {
		// Deletes the row outright, whatever its status, unlike markAsDeleted, which only changes
		// the status.
		StringBuilder where = getIdString(id);
		deleteDBObject(where);
	}

	public void removeSimpleEntries() {
		StringBuilder where = new StringBuilder();
		// Removes the rows written by setSimpleEntry, which are the ones stored with hash -1.
		getWhereString(where, false, HASH, true, String.valueOf(-1));
		deleteDBObject(where);
	}

	private StringBuilder getIdString(long id) {
		StringBuilder where = new StringBuilder();
		return getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
	}

	public void resetSyncStatus(long id) {
		// Only deletes the row for this id if its status is deleted; otherwise nothing changes.
		removeSyncDeleted(id);
	}

	public void resetSyncStatus() {
		// Deleted rows are removed first, so the update below cannot turn them back into rows with
		// status none.
		removeSyncDeleted();

		StringBuilder where = new StringBuilder();
		// The condition selects rows whose status is not none, and all of them are set to none.
		getWhereString(where, false, SYNC_STATUS, false, SyncStatus.none.toString());

		ContentValues cv = new ContentValues();
		cv.put(SYNC_STATUS, SyncStatus.none.toString());

		insert(cv, where);
	}

	public void markAsDeleted(long id) {
		// getContactById may build the contact from the native address book, so phones and the jid
		// come from whichever source it chose.
		SyncContact contact = getContactById(id);

		Log.d("BaseSyncContacts", "markAsDeleted  " + id + ", " + contact);

		if (contact != null) {
			List<SyncPhone> phones = contact.getPhones();

			// Mark the contact as unknown in the XMPP Contacts Database if it
			// has a jid
			String jid = contact.xmppJid;
			if (jid != null && !jid.equals("")) {
				XMPPContactsTable.getInstance().setContactASUnknown(jid, true);
			}

			for (SyncPhone stringPhone : phones) {
				// The number is passed as both name and number, so call and SMS entries for it
				// show the bare number once the contact is gone.
				updateXMPPCallsTables(stringPhone.getNumber(), stringPhone.getNumber());
			}

			ContentValues cv = new ContentValues();
			cv.put(SYNC_STATUS, SyncStatus.deleted.toString());

			// The row is kept with status deleted rather than removed; resetSyncStatus removes it
			// later. When no contact is found, nothing is written.
			insert(cv, getIdString(id));
		}
	}

	private void removeSyncDeleted() {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	private void removeSyncDeleted(long id) {
		Log.d("BaseSyncContacts", "removeSyncDeleted " + id);

		StringBuilder where = getIdString(id);
		// Both conditions must hold: this contact id and status deleted.
		getWhereString(where, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	public List<SyncContact> getContactsBySyncStatus(SyncStatus status) {
		List<SyncContact> list = new ArrayList<SyncContact>();
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SYNC_STATUS, true, status.toString());
		query(new SyncContact(), list, where);
		return list;
	}

	public void setFavorite(long id, boolean isFavorite) {
		ContentValues cv = new ContentValues();
		// FAVORITE is compared with "1" in getContacts, so true must end up stored as 1 for the
		// favourite filter to match.
		cv.put(FAVORITE, isFavorite);
		insert(cv, getIdString(id));
	}

	public void setSentToCMMS() {
		ContentValues cv = new ContentValues();
		cv.put(SENT_TO_CMMS, 1);
		StringBuilder where = new StringBuilder();
		// The where is empty, the same empty filter getIdList uses to read every row, so the flag
		// is written table-wide rather than for one contact.
		insert(cv, where);
	}

	public boolean isSentToCMMS(long id) {
		int ret = 0;
		// The full row is read; a value of 1 gives true, while any other value or no row gives
		// false.
		Cursor c = queryCursor(getIdString(id), null);
		if (c != null) {
			if (c.moveToFirst()) {
				ret = c.getInt(c.getColumnIndex(SENT_TO_CMMS));
			}
			c.close();
		}

		if (ret == 1)
			return true;
		return false;
	}

	/**
	 * ************************************************
	 * 
	 * data
	 * 
	 * ************************************************
	 */

	public SyncContact getSyncByNative(NativeContactObject e) {
		SyncContact sc = new SyncContact();
		sc.displayName = e.getDisplayName();
		sc.id = e.getContactId();
		sc.photoId = e.getPhotoId();
		sc.favorite = e.getFavorite();
		sc.accountName = e.getAccountName();
		sc.accountType = e.getAccountType();
		sc.company = e.getCompany();
		sc.job = e.getCompanytitle();
		sc.web = e.getWeb();
		

		sc.setNameAsNumber(e.getDisplayName());
		// The phone and email lists are prepared before the add calls below.
		sc.initPhonesAndEmails();

		for (NativePhoneNumber number : e.getPhones()) {

			SyncPhone syncNumber = new SyncPhone();
			syncNumber.id = e.getContactId();
			syncNumber.setNumber(number.getNumber());
			syncNumber.setType(number.getPhoneType());
			syncNumber.setTypeStr(number.getTypeStr());

			sc.addPhone(syncNumber);
		}
		
		for (NativeEmail email : e.getEmails()) {
			SyncEmail syncEmail = new SyncEmail();
			syncEmail.id = e.getContactId();
			syncEmail.email = email.getEmail();
			syncEmail.setType(email.getEmailType());
			syncEmail.setTypeStr(email.getTypeStr());

			sc.addEmail(syncEmail);

		}
		

		for (NativeAddress address : e.getAddresses()) {
			SyncAddress syncAddress = new SyncAddress();
			syncAddress.id = e.getContactId();
			syncAddress.address = address.getFullAddress();
			syncAddress.setType(address.getAddressType());
			syncAddress.setTypeStr(address.getTypeStr());

			sc.addAddress(syncAddress);
		}

		return sc;
	}

	/**
	 * Writes the main row with the given hash and status, then refills each child table in turn;
	 * the hash is typically the one BaseSyncContacts.makeHash produced, as in editContact.
	 */
	public void setEntry(NativeContactObject e, Long hash, SyncStatus status) {

		SyncContact sc = new SyncContact();
		sc.displayName = e.getDisplayName();
		sc.id = e.getContactId();
		sc.photoId = e.getPhotoId();
		sc.favorite = e.getFavorite();
		sc.accountName = e.getAccountName();
		sc.accountType = e.getAccountType();
		sc.company = e.getCompany();
		sc.job = e.getCompanytitle();
		sc.web = e.getWeb();
		
		
		sc.hash = hash;
		sc.setSyncStatus(status);
		sc.setNameAsNumber(e.getDisplayName());

		getInstance().setContact(sc);

		// Every stored phone of the contact is removed before the loop, so the phone table ends up
		// holding exactly the native phones not flagged deleted; emails and addresses below follow
		// the same remove-then-add order.
		SyncPhonesTable.getInstance().remove(e.getContactId());

		for (NativePhoneNumber number : e.getPhones()) {
			if (!number.deleted) {
				// get SyncPhone
				SyncPhone syncNumber = new SyncPhone();
				syncNumber.id = e.getContactId();
				syncNumber.setNumber(number.getNumber());
				syncNumber.setType(number.getPhoneType());
				syncNumber.setTypeStr(number.getTypeStr());
				// Child rows get the same status as the contact row.
				syncNumber.setSSyncStatus(status);

				SyncPhonesTable.getInstance().setPhone(syncNumber);
				updateXMPPCallsTables(e.getDisplayName(), number.getNumber());
			}
		}

		SyncEmailsTable.getInstance().remove(e.getContactId());

		for (NativeEmail email : e.getEmails()) {

			if (!email.deleted) {

				SyncEmail syncEmail = new SyncEmail();
				syncEmail.id = e.getContactId();
				syncEmail.email = email.getEmail();
				syncEmail.setType(email.getEmailType());
				syncEmail.setTypeStr(email.getTypeStr());
				syncEmail.setSSyncStatus(status);

				SyncEmailsTable.getInstance().setEmail(syncEmail);
			}
		}

		SyncAddressesTable.getInstance().remove(e.getContactId());

		for (NativeAddress address : e.getAddresses()) {

			if (!address.deleted) {

				SyncAddress syncAddress = new SyncAddress();
				syncAddress.id = e.getContactId();
				syncAddress.address = address.getFullAddress();
				syncAddress.setType(address.getAddressType());
				syncAddress.setTypeStr(address.getTypeStr());
				syncAddress.setSSyncStatus(status);

				SyncAddressesTable.getInstance().setSyncAddress(syncAddress);
			}
		}

		SocialManager.getInstance().updateAddNativeContact(sc);

	}

	public void setSimpleEntry(NativeContactObject e) {

		if (e.getDisplayName() == null)
			e.setDisplayName("Unknown");

		SyncContact sc = new SyncContact();
		sc.displayName = e.getDisplayName();
		sc.id = e.getContactId();
		sc.photoId = e.getPhotoId();
		sc.favorite = e.getFavorite();
		sc.setNameAsNumber(e.getDisplayName());
		// Only name, id, photo and favourite are stored, and hash -1 marks this as a simple entry;
		// getContactById reads such entries from the native address book, and removeSimpleEntries
		// deletes them.
		sc.hash = (long) -1;
		getInstance().setContact(sc);

	}

	public long getHash(long id) {

		// -1 is returned when no row exists, the same value as the simple entry marker.
		long hash = -1;

		StringBuilder where = getIdString(id);
		String[] columns = { HASH };

		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				hash = c.getLong(c.getColumnIndex(HASH));
			}
			c.close();
		}
		return hash;
	}

	public int getcontactsCount() {

		int count = 0;
		String where = "";

		// This selects count(*), so the result is the number of rows.
		String[] columns = { "count(*)" };

		// Uses an empty where, so every row is counted, deleted ones included.
		Cursor c = queryCursor(where, (String) null, columns);
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		}
		return count;
	}

	
	
	/**
	 * Renames, in both the call table and the SMS table, the entries for this number.
	 */
	private void updateXMPPCallsTables(String newName, String number) {
		CallsTable.getInstance().editContactName(newName, number);
		SmsTable.getInstance().editContactName(newName, number);
	}

	public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> phoneNumbers, HashMap<String, List<String>> photoIds_numbers) {
		ArrayList<String> photoIds = new ArrayList<String>();

		if(phoneNumbers.isEmpty())
			return photoIds;

		// Joins the phone table to this table on CONTACT_ID, so each matching phone row brings
		// along its contact's photo id.
		String on = SyncPhonesTable.getInstance().getExtendColumn("CONTACT_ID") + " = " + getExtendColumn(CONTACT_ID);

		StringBuilder where = new StringBuilder();
		where.append(" ( ");
		for(int i = 0 ; i < phoneNumbers.size( ) ; i++) {
			String number = phoneNumbers.get(i);
			// Each number is converted to E.164 before matching, because the join compares against
			// the PHONE_NUMBER_E164 column.
			number = AddressBookUtils.ParseNumberToE164(number);

			where.append(SyncPhonesTable.getInstance().getExtendColumn("PHONE_NUMBER_E164")).
			append(" = '").append(fixValue(number)).append("'");
			// The closing parenthesis is added after the last term: numbers a and b give "( E164 =
			// 'a' OR E164 = 'b' ) ", with the joined column names in place of E164.
			if(i < phoneNumbers.size() - 1)
				where.append(" OR ");
			else
				where.append(" ) ");
		}



		Cursor c = join(SyncPhonesTable.getInstance().tableName, on, where.toString());
		if (c != null) {
			if (c.moveToFirst()) {

				do {
					String photoId = c.getString(c.getColumnIndex(NATIVE_PHOTO_ID));
					String phoneNumber = c.getString(c.getColumnIndex("PHONE_NUMBER_E164"));

					// The caller's map is filled in place, grouping numbers by photo id: numbers x
					// and y on one contact with photo 7 give the map entry 7 to [x, y], and the
					// returned list holds 7 twice, one entry per matched row.
					List<String> numbers = photoIds_numbers.get(photoId);
					if(numbers == null) {
						numbers = new ArrayList<String>();
						photoIds_numbers.put(photoId, numbers);
					}

					numbers.add(phoneNumber);
					photoIds.add(photoId);

				} while (c.moveToNext());
			}
			c.close();
		}
		return photoIds;
	}

}

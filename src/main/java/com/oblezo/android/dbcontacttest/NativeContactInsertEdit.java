/*
 * Saves contacts to the Android contacts provider and edits contacts already stored there. Adding
 * builds one batch: a raw contact insert at index 0, then data rows for name, organization,
 * website, addresses, phones, emails and an optional photo, each back-referencing that raw
 * contact. After the batch runs, the new raw id is mapped to its aggregate contact id. Editing
 * first handles phone, email and address entries according to their _id, deleted and edited flags.
 * It then rewrites the name and upserts organization, website and photo rows, all keyed by the
 * contact's raw id. Every provider call goes through the content resolver of
 * AndroidAdapter.getContext().
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;

public class NativeContactInsertEdit {

	private static final String TAG = "NativeContactInsertEdit";
	private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	private static final String CONTACT_ID = ContactsContract.Contacts._ID;
	private static final String CONTACT_CONTENT_TYPE = ContactsContract.Contacts.CONTENT_TYPE;
	private static final String CONTACT_CONTENT_ITEM_TYPE = ContactsContract.Contacts.CONTENT_ITEM_TYPE;
	private static final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
	private static final String ACCOUNT_TYPE = ContactsContract.RawContacts.ACCOUNT_TYPE;
	private static final String ACCOUNT_NAME = ContactsContract.RawContacts.ACCOUNT_NAME;
	private static final Uri RAW_CONTACTS_CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	/**
	 * Row id column of the raw contacts table; getContactIdByRawId matches the raw id against it.
	 */
	private static final String RAW_CONTACT_ID = "_id";
	/**
	 * Raw contacts column holding the id of the aggregate contact a raw contact belongs to.
	 */
	private static final String CONTACT_ID_RAW = "contact_id";
	private static final String DATA_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
	private static final String DATA_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
	private static final Uri DATA_CONTENT_URI = ContactsContract.Data.CONTENT_URI;

	private static final String DATA_MIMETYPE = ContactsContract.Data.MIMETYPE;
	/**
	 * Holds Data._ID, the id of any data row, not only photo rows. The delete selections in
	 * editContact and the lookups in the set helpers use it to target one phone, email, address,
	 * organization, website or photo row.
	 */
	private static final String DATA_PHOTO_ID = ContactsContract.Data._ID;

	private static final String HAS_PHONE = ContactsContract.Contacts.HAS_PHONE_NUMBER;

	private static final String STARRED = ContactsContract.Contacts.STARRED;
	private static final String PHOTO_ID = ContactsContract.Contacts.PHOTO_ID;
	private static final String IN_VISIBLE_GROUP = ContactsContract.Contacts.IN_VISIBLE_GROUP;
	private static final String GIVEN_NAME = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
	private static final String FAMILY_NAME = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
	private static final String MIDDLE_NAME = ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;

	private static final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	private static final String PHONE__ID = "_id";
	private static final String PHONE_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
	private static final String PHONE_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
	private static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
	private static final String PHONE_LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
	private static final String PHONE_DISPLAY_NAME = "display_name";
	private static final String PHONE_IS_PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;

	private static final String PHONE_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

	private static final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	/**
	 * Generic data1 column, which Email rows use for the address itself.
	 */
	private static final String EMAIL_NAME = "data1";
	private static final String EMAIL__ID = "_id";
	private static final String EMAIL_CONTACT_ID = ContactsContract.Data.CONTACT_ID;
	private static final String EMAIL_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
    private static final String EMAIL_TYPE = ContactsContract.CommonDataKinds.Email.TYPE;
    private static final String EMAIL_LABEL = ContactsContract.CommonDataKinds.Email.LABEL;
	private static final String EMAIL_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;


	private static final String ADDRESS__ID = "_id";
	private static final String ADDRESS_NAME_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;


	/**
	 * StructuredPostal rows keep the formatted address in data1, the type code in data2 and the
	 * custom label in data3.
	 */
	private static final String ADDRESS_FULL = "data1";
	private static final String ADDRESS_TYPE = "data2";
	private static final String ADDRESS_LABEL = "data3";
	private static final String ADDRESS_RAW_CONTACT_ID = "raw_contact_id";


	private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
	private static final String PHOTO_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;
	private static final String WEB = "data1";


	/**
	 * Returns the new contact id, the raw contact id when no contact id is found, or -1 when
	 * newContact is null, both name parts are null, or the batch throws. Account name and type are
	 * stored on the raw contact as given.
	 */
	public static long addContact (NativeContactObject newContact, byte[] photo, String accountName, String accountType) {
		long contractId = -1;
		if (newContact == null) {
			return contractId;
		}

		String name_given = newContact.getNameGiven();
		String name_family = newContact.getNameFamily();
		// At least one of given or family name must be non-null; otherwise nothing is written.
		if (name_family == null && name_given == null) {
			return contractId;
		}

		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation >();

		// the following data rows refer back to the raw contact inserted at index 0
		ops.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI)
				.withValue(ACCOUNT_TYPE, accountType)
				.withValue(ACCOUNT_NAME, accountName)
				.build());

		// The back reference fills raw_contact_id from the URI returned by operation 0, so this
		// row must come after the raw contact insert.
		ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
				.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)    	
				.withValue(FAMILY_NAME, name_family)
				.withValue(GIVEN_NAME, name_given)
				.build());
		// Adds an organization row when either company or title is non-empty. equals is called
		// directly on both getters, so they are expected to return non-null strings.
		if (!newContact.getCompany().equals("") ||
				!newContact.getCompanytitle().equals("") ) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,newContact.getCompany())
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
					.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, newContact.getCompanytitle())
					.withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)

					.build());
		}

		// Website row is added only for a non-empty URL, stored as the Website URL column.
		if (!newContact.getWeb().equals("")) {
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, newContact.getWeb())
					.build());
		}
		int i, nsize;
		nsize = newContact.getAddresses().size();
		String t,fullAddress;
		NativeAddress tempAddress;
		// Addresses that are empty or flagged deleted are skipped. Each kept address becomes one
		// StructuredPostal row with its type code and label.
		for (i = 0; i < nsize;i++) {

			tempAddress = newContact.getAddresses().get(i);
			if (tempAddress.getFullAddress() == null || tempAddress.getFullAddress().equals("")) {
				continue;
			}
			if (tempAddress.deleted) {
				continue;
			} 

			fullAddress = tempAddress.getFullAddress();
			if (fullAddress == null || fullAddress.equals("")) {
				continue;
			}

			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(ADDRESS_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
					.withValue(ADDRESS_FULL, fullAddress)
					.withValue(ADDRESS_TYPE, tempAddress.getAddressType())
					.withValue(ADDRESS_LABEL, tempAddress.getTypeStr())
					.build()); 

		}

		nsize = newContact.getPhones().size();
		String phoneNumber;
		int mobileType;
		NativePhoneNumber tempNativePhoneNumber;
		// Phones follow the same rule: an empty number or the deleted flag skips the entry.
		// Otherwise one Phone row is added with its type code and label text.
		for (i = 0; i < nsize;i++) {

			tempNativePhoneNumber = newContact.getPhones().get(i);
			if (tempNativePhoneNumber.getNumber() == null || tempNativePhoneNumber.getNumber().equals("")) {
				continue;
			}
			if (tempNativePhoneNumber.deleted) {
				continue;
			}

			phoneNumber = tempNativePhoneNumber.getNumber();
			t = tempNativePhoneNumber.getNumber();
			mobileType = tempNativePhoneNumber.getPhoneType();

			if (t == null) {
				continue;
			}

			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(PHONE_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
					.withValue(PHONE_NUMBER, phoneNumber)
					.withValue(PHONE_TYPE,mobileType)
					.withValue(PHONE_LABEL,tempNativePhoneNumber.getTypeStr())
					.build());
		}




		nsize = newContact.getEmails().size();  

		String email,emailLabel;
		int emailType;
		NativeEmail em;
		// Emails without an address or flagged deleted are skipped. Each kept email becomes one
		// Email row with its type and label.
		for (i = 0; i < nsize;i++) {
			em = newContact.getEmails().get(i);
			email = em.getEmail();
			if (email == null || email.equals("")) {
				continue;
			}				
			if (em.deleted) {
				continue;
			}
			emailType = em.getEmailType();
			emailLabel = em.getTypeStr();
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(EMAIL_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
					.withValue(EMAIL_NAME, email)
					.withValue(EMAIL_TYPE, emailType)
					.withValue(EMAIL_LABEL, emailLabel)
					.build());






		}

		// A photo row is added only when bytes are given; the array is stored as the Photo blob.
		if (photo != null) 	      {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE)
					.withValue(PHOTO, photo)
					.build());
		}





		try {
			Context appContext = AndroidAdapter.getContext();

			ContentResolver cr = appContext.getContentResolver();
			ContentProviderResult[] results;

			// The provider applies the operations in list order, so results[0] belongs to the raw
			// contact insert.
			results = cr.applyBatch(ContactsContract.AUTHORITY, ops);


			// parseId reads the trailing numeric path segment. For example, a result URI ending in
			// /raw_contacts/57 yields 57.
			long rawId = ContentUris.parseId(results[0].uri);
			Log.d(TAG, "addContact rawId: " + rawId);

			// Looks up the aggregate contact that the provider linked to the new raw contact.
			contractId = getContactIdByRawId(rawId);
			Log.d(TAG, "addContact id: " + contractId);

			// fall back to the raw contact id when no contact id could be found
			if(contractId == -1){
				contractId = rawId;
			}

		}
		catch (Throwable ex) {
			// Any failure is only logged. The method then returns contractId as it stood, which is
			// -1 if the batch itself threw.
			Log.d (TAG, "oops", ex);
                        
		}

		return contractId;
	}

    /**
     * Synchronized on the class, so two edits never build and apply their operations at the same
     * time. Returns false for a null contact or when the batch throws; otherwise it returns the
     * result of update.
     */
    public static synchronized  boolean editContact(NativeContactObject contact, byte[] newPhoto) {
		boolean oops = false;
		if (contact == null) {
			return oops;
		}

		ArrayList < ContentProviderOperation> ops = new ArrayList < ContentProviderOperation >();
		NativePhoneNumber phone ;
		for (int i = 0;i < contact.getPhones().size();i++) {
			phone = contact.getPhones().get(i);
			// rows without an id are new and inserted directly
			if (phone._id == -1) {
				if (!phone.deleted && phone.getNumber() != null && !phone.getNumber().equals("")) {
					ContentValues valuesPhone = new ContentValues();
					valuesPhone.put(PHONE_RAW_CONTACT_ID, contact.getRawId());
					valuesPhone.put(PHONE_NUMBER, phone.getNumber());
					valuesPhone.put(PHONE_TYPE,phone.getPhoneType());
					valuesPhone.put(PHONE_LABEL,phone.getTypeStr());
					valuesPhone.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);

					// New rows are inserted right away rather than added to ops, so they persist
					// even if the batch below later fails.
					AndroidAdapter.getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesPhone);
				}
				continue;
			} 

			// edited rows are replaced by deleting and re-inserting them
			if (phone.edited || phone.deleted) {
				// Selects the single data row whose _id equals the phone's stored id. For example,
				// _id 12 yields selection "_id=? " with argument "12".
				ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(DATA_PHOTO_ID +"=? ", new String[]{""+phone._id})
						.build());    		                                       
			}                                      
			// An edited phone is re-inserted with its current values after its old row is deleted,
			// so it gets a new data row id. A phone that is only deleted just loses its row.
			if (phone.edited) {
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(PHONE_RAW_CONTACT_ID, (int) contact.getRawId())
						.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
						.withValue(PHONE_NUMBER, phone.getNumber())
						.withValue(PHONE_TYPE,phone.getPhoneType())
						.withValue(PHONE_LABEL,phone.getTypeStr())
						.build());
			}
		}       

		NativeEmail email2 ;
		// Emails follow the same rule as phones. _id -1 means insert now, unless the entry is
		// deleted or empty. Edited or deleted means delete by row id, and edited also means insert
		// again.
		for (int i = 0;i < contact.getEmails().size();i++) {
			email2 = contact.getEmails().get(i);
			if (email2._id == -1) {	        	       
				if (!email2.deleted && email2.getEmail() != null && !email2.getEmail().equals("")) {
				ContentValues valuesEmail = new ContentValues();
				valuesEmail.put(EMAIL_RAW_CONTACT_ID, contact.getRawId());
				valuesEmail.put(EMAIL_NAME, email2.getEmail());
				valuesEmail.put(EMAIL_TYPE,email2.getEmailType());
				valuesEmail.put(EMAIL_LABEL,email2.getTypeStr());
				valuesEmail.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);

				AndroidAdapter.getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesEmail);
				}
				continue;
			} 

			if (email2.edited || email2.deleted) {
				ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(DATA_PHOTO_ID +"=? ", new String[]{""+email2._id})
						.build());    		                                       
			}                                      
			if (email2.edited) {
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(EMAIL_RAW_CONTACT_ID, (int) contact.getRawId())
						.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
						.withValue(EMAIL_NAME, email2.getEmail())
						.withValue(EMAIL_TYPE,email2.getEmailType())
						.withValue(EMAIL_LABEL,email2.getTypeStr())
						.build());
			}
		}   
		NativeAddress address;
		// Addresses use the same pattern, writing full address, type and label into data1, data2
		// and data3.
		for (int i = 0;i < contact.getAddresses().size();i++) {
			address = contact.getAddresses().get(i);
			if (address._id == -1) {	        	       
				if (!address.deleted && address.getFullAddress() != null && !address.getFullAddress().equals("")) {
				ContentValues valuesAddress = new ContentValues();
				valuesAddress.put(ADDRESS_RAW_CONTACT_ID, contact.getRawId());
				valuesAddress.put(ADDRESS_FULL, address.getFullAddress());
				valuesAddress.put(ADDRESS_TYPE,address.getAddressType());
				valuesAddress.put(ADDRESS_LABEL,address.getTypeStr());
				valuesAddress.put(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE);
				AndroidAdapter.getContext().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, valuesAddress);
				}
			   continue;
			} 

			if (address.edited || address.deleted) {
				ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI).withSelection(DATA_PHOTO_ID +"=? ", new String[]{""+address._id})
						.build());    		                                       
			}                                      
			if (address.edited) {
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(ADDRESS_RAW_CONTACT_ID, (int) contact.getRawId())
						.withValue(DATA_MIMETYPE, ADDRESS_NAME_CONTENT_ITEM_TYPE)
						.withValue(ADDRESS_FULL, address.getFullAddress())
						.withValue(ADDRESS_TYPE,address.getAddressType())
						.withValue(ADDRESS_LABEL,address.getTypeStr())
						.build());
			}
		}   

		try {

			Context appContext = AndroidAdapter.getContext(); 
			// Applies the queued deletes and re-inserts as one batch. An empty list is possible
			// when no existing row changed.
			appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);

		}
		catch (Throwable e) {
			Log.d(TAG, "oops", e);
			return false;
		}
		// update runs only after the batch succeeds; its result becomes the method's result.
		oops = update(contact, newPhoto);
		return oops;

	}

	/**
	 * Rewrites the name when nameEdited is set, always upserts organization and website, and sets
	 * or clears the photo when asked. Returns false without writing anything when both name parts
	 * are null, and true once the final batch applies.
	 */
	private static boolean update(NativeContactObject contact, byte[] newPhoto) {
		boolean oops = false;
		long id = contact.getContactId();
		long rawId=contact.getRawId();

		Log.d(TAG, "contact.rawId "+rawId);
		Log.d(TAG, "contact.id "+id);


		String name_given = contact.getNameGiven();
		String name_family = contact.getNameFamily();
		if (name_family == null && name_given == null) {
			return oops;
		}




		ArrayList < ContentProviderOperation > ops = new ArrayList < ContentProviderOperation >();


		Log.d(TAG, "name Edited "+contact.nameEdited);
		// The update replaces the whole structured name. Middle name, prefix and suffix are set to
		// empty strings rather than kept.
		if (contact.nameEdited) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			// The name update matches by raw contact id and mimetype, so it hits only the
			// structured name rows of that raw contact.
			builder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
					new String[]{String.valueOf(rawId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE});
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, name_family);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name_given);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, "");
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, "");
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, "");


			ops.add(builder.build());
		}     	

		// Organization and website are written directly through the resolver on every edit,
		// whatever the edited flags say, and before the name batch runs.
		setContactOrganization(AndroidAdapter.getContext().getContentResolver(),rawId, contact);
		setContactWeb(AndroidAdapter.getContext().getContentResolver(),rawId, contact);

		// When photoRemoved is set and newPhoto is null, setContactPhoto writes a null Photo value
		// into the existing photo row, or inserts a row with it.
		if (newPhoto != null || contact.photoRemoved) {
			Log.d(TAG, "set Contact Photo");
			setContactPhoto(AndroidAdapter.getContext().getContentResolver(),newPhoto, rawId, contact.photoRemoved);
		}
		try {
			Context appContext = AndroidAdapter.getContext(); 
			// With the name unchanged ops is empty, and the call still reaches the line that marks
			// success.
			appContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			oops = true;
		}
		catch (Throwable e) {
			Log.d(TAG, "oops", e);
		}        


		return oops;

	}

	/**
	 * Upserts the organization row of one raw contact; contactId receives the raw id from update.
	 * The query finds the first Organization row for that raw contact. If its id is 34, row 34 is
	 * updated; if no row exists, a new one is inserted.
	 */
	private static void setContactOrganization(ContentResolver content, long contactId, NativeContactObject contact) {
		ContentValues values = new ContentValues();
		int rowID = -1;                 
		String orgWhere = DATA_RAW_CONTACT_ID+" = " + contactId + " AND " +DATA_MIMETYPE
				+ "=='"+ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE+"'";                   
		Cursor cursor = content.query(ContactsContract.Data.CONTENT_URI, null,
				orgWhere, null, null);
		int idColumn = cursor.getColumnIndexOrThrow(DATA_PHOTO_ID);
		if (cursor.moveToFirst()) {
			rowID =cursor.getInt(idColumn);                  
		}
		cursor.close();
		values.put(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, contactId);
		// Marks the row as the contact's super primary entry of its kind.
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		// Organization.DATA is data1, the same column as COMPANY, so the company name is written
		// there.
		values.put(ContactsContract.CommonDataKinds.Organization.DATA, contact.getCompany());
		values.put(ContactsContract.CommonDataKinds.Organization.TITLE, contact.getCompanytitle());
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if (rowID >= 0) {
			content.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID+" = " + (rowID),
					null);            
		} 
		else {          	                      
			content.insert(ContactsContract.Data.CONTENT_URI, values);                                                 
		}
	}
	/**
	 * Same query-then-update-or-insert as setContactOrganization, applied to the Website row and
	 * its URL. The URL, possibly empty, is written on every call.
	 */
	private static void setContactWeb(ContentResolver content, long contactId, NativeContactObject contact) {
		ContentValues values = new ContentValues();
		int rowID = -1;                 
		String orgWhere = DATA_RAW_CONTACT_ID+" = " + contactId + " AND " +DATA_MIMETYPE
				+ "=='"+ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE+"'";                   
		Cursor cursor = content.query(ContactsContract.Data.CONTENT_URI, null,
				orgWhere, null, null);
		int idColumn = cursor.getColumnIndexOrThrow(DATA_PHOTO_ID);
		if (cursor.moveToFirst()) {
			rowID =cursor.getInt(idColumn);                  
		}
		cursor.close();
		values.put(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, contactId);
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		values.put(ContactsContract.CommonDataKinds.Website.URL, contact.getWeb());
		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		if (rowID >= 0) {
			content.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID+" = " + (rowID),
					null);            
		}      
		else {          	                      
			content.insert(ContactsContract.Data.CONTENT_URI, values);                                                 
		}
	}

	/**
	 * Upserts the photo row of a raw contact. The first Photo row found is updated in place, and
	 * otherwise one is inserted. photo may be null, which stores a null blob; deletePhoto does not
	 * change what is written here.
	 */
	private static void setContactPhoto(ContentResolver content, byte[] photo, long rawContactId, boolean deletePhoto) {
		ContentValues values = new ContentValues();
		int rowID = -1;                 
		String orgWhere = DATA_RAW_CONTACT_ID+" = "+rawContactId+" AND "+DATA_MIMETYPE + "=='"+PHOTO_CONTENT_ITEM_TYPE+"'";            
		Cursor cursor = content.query(ContactsContract.Data.CONTENT_URI, null,
				orgWhere, null, null);
		int idColumn = cursor.getColumnIndexOrThrow(DATA_PHOTO_ID);
		if (cursor.moveToFirst()) {
			rowID =cursor.getInt(idColumn);                  
		}
		cursor.close();

		values.put(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
		values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);

		values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		if (rowID >= 0) {
			content.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID+" = " + (rowID),
					null);            
		}      
		else {          	                      
			content.insert(ContactsContract.Data.CONTENT_URI, values);                                                 
		}
	}
	/**
	 * Maps a raw contact id to its aggregate contact id by reading contact_id from the matching
	 * raw contacts row. Returns -1 when the cursor is null or no row matches.
	 */
	private static long getContactIdByRawId(long rawId) {
		ContentResolver contentResolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = contentResolver.query(RAW_CONTACTS_CONTENT_URI, null,
				RAW_CONTACT_ID + " = '" + rawId + "'", null, null);
		long id = -1;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// getInt narrows the stored id to an int before widening it back to long.
				id = cursor.getInt(cursor.getColumnIndex(CONTACT_ID_RAW));
			}
			cursor.close();
		}

		return id;
	}







}

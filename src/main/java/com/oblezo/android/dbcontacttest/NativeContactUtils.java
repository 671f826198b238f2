/*
 * Reads the device contact provider into NativeContactObject instances. getContactList queries the
 * Data table, where each row carries one item of one contact, such as a phone, an email or the
 * name. It merges rows that share a contact id into one object kept in a map, resolving
 * group-membership rows through the id-to-title map that getGroupList builds first.
 * getTypeAsString and getTypeAsInt translate between numeric type codes and labels from an Android
 * string-array resource, and the email and phone classes use them for their labels.
 */
package com.oblezo.android.dbcontacttest;

import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeContactUtils {
	private static final String TAG = "ContactUtils";

	/**
	 * Replaced by a new list on each full pass and returned to the caller, so callers receive the
	 * very list this field holds until the next call.
	 */
	private static List<NativeContactObject> contactObjects = new ArrayList<NativeContactObject>();

	/**
	 * Get contact by contact id
	 * @param contactId
	 * @return
	 */
	public static NativeContactObject getContactById(long contactId) {
		// Returns the first merged contact, or null when no data row has that id; since every row
		// read has that id, the list holds at most one contact.
		List<NativeContactObject> contactList = getContactList(false, contactId);
		return !contactList.isEmpty()? contactList.get(0) : null;
	}


	public static List<NativeContactObject> getContactList(boolean WithPhoneOnly) {
		// -1 means no id filter, so every contact is read.
		return getContactList(WithPhoneOnly, -1);
	}
	
	/**
	 * Synchronized because every call rewrites the shared contactObjects field. A negative
	 * contactId turns off the id filter.
	 */
	private static synchronized List<NativeContactObject> getContactList(boolean WithPhoneOnly, long contactId) {

		Log.d(TAG, "NativeContactObject Start time sec: " + new Date().getSeconds() + " Start time milisec: " + new Date().getTime());
		HashMap<Long, NativeContactObject> contactHashList = new HashMap<Long, NativeContactObject>();
		HashMap<Long, List<NativeContactObject>> contactHashListAlt = new HashMap<Long, List<NativeContactObject>>();
		// Loaded once per call, before the row walk, so each group-membership row needs only a map
		// lookup instead of another query.
		HashMap<String, String> groupHashList = getGroupList();

		Cursor managedCursor = null;
        try{

            String selection = "";
            // An id filter takes priority. The phone-only filter is added only when no id is given
            // and the platform level is at least Ice Cream Sandwich; otherwise the selection stays
            // empty and all data rows are read.
            if(contactId >= 0) {
            	selection = ContactsContract.Data.CONTACT_ID + "==" +contactId;
            }
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // To receive only contacts that has phone numbers
                if(WithPhoneOnly) selection = ContactsContract.Data.HAS_PHONE_NUMBER+"!=0";
            }

            // Sorting by contact id keeps the rows of one contact together, although the merge
            // through contactHashList does not rely on that order.
            managedCursor = AndroidAdapter.getContext().getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    //Projection data to retrieve
                    //photo_id to retrieve image if needed
                    new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME, 
                    ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, 
                    ContactsContract.Data.DATA3, ContactsContract.Data.DATA4, ContactsContract.Data.DATA5,
                    ContactsContract.Data.DATA6, ContactsContract.Data._ID, ContactsContract.Data.MIMETYPE, 
                    ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME,  
                    ContactsContract.Data.STARRED, ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.GroupMembership.GROUP_SOURCE_ID, ContactsContract.Data.PHOTO_ID},
                    
                    selection,
                    null,
                    ContactsContract.Data.CONTACT_ID + " ASC");

            if (managedCursor != null) {
                // No rows: returns a new empty list without touching contactObjects, and the
                // finally block still closes the cursor.
                if (!managedCursor.moveToFirst()) {
                    return new ArrayList<NativeContactObject>();
                }

                Log.d(TAG, "list size: " + managedCursor.getCount());

                // Each pass reads one data row, and the MIMETYPE column decides which fields of
                // the contact it fills.
                do {
                	//contactId
                    long cId = managedCursor.getLong(managedCursor
                            .getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    //Get saved contact in case found
                    NativeContactObject contactObj = contactHashList.get(cId);

                    //If not found, create new contact
					if (contactObj == null) {
						// First row seen for this id. The object is stored in the map only by the
						// put after the branch chain, so a row of an unhandled MIME type still
						// registers the contact with just its id.
						contactObj = new NativeContactObject();
						contactObj.setContactId(cId);
					}

                    //get mime type
                    String mime = managedCursor.getString(managedCursor
                            .getColumnIndex(ContactsContract.Data.MIMETYPE));

					// email
					if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
						Long _ID = managedCursor.getLong(managedCursor
								.getColumnIndex(ContactsContract.Data._ID));
						String email = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));
						int emailType = managedCursor.getInt(managedCursor.getColumnIndex(ContactsContract.Data.DATA2));
						String emailTypeStr = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA3));

						// Emails, phones and addresses append to the contact's lists, so a contact
						// with three email rows ends with three entries; the set call stores the
						// same list back.
						List<NativeEmail> emails = contactObj.getEmails();
						emails.add(new NativeEmail(_ID, emailType, email, emailTypeStr));
						contactObj.setEmails(emails);
					}
					// phone
					else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
						Long _ID = managedCursor.getLong(managedCursor
								.getColumnIndex(ContactsContract.Data._ID));
						String number = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						String typeStr = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA3));
						
						List<NativePhoneNumber> phones = contactObj.getPhones();
                        int phoneType = managedCursor.getInt(managedCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						phones.add(new NativePhoneNumber(_ID, phoneType, number, typeStr));
						contactObj.setPhones(phones);
					}
					// Name
					else if (mime.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
						// Single-valued fields, here the name parts and below group, nickname,
						// company, photo and website, are overwritten, so the last row of that
						// type read for the contact wins.
						contactObj.setDisplayName(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)));
						contactObj.setNameFamily(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
						contactObj.setNameGiven(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
						contactObj.setNameMiddle(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
						contactObj.setNamePrefix(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
						contactObj.setNameSuffix(managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)));
						String accountType = managedCursor.getString(managedCursor
                                .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
						String accountName = managedCursor.getString(managedCursor
                                .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
						// Raw id, account and starred flag are read only on the name row, so a
						// contact without a name row keeps rawId 0, null account fields and
						// favorite false.
						long rawId = managedCursor.getLong(managedCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
						boolean starred = intToBoolean(managedCursor.getInt(managedCursor
                                .getColumnIndex(ContactsContract.Data.STARRED)));

                        contactObj.setRawId(rawId);
						contactObj.setAccountName(accountName);
						contactObj.setAccountType(accountType);
						contactObj.setFavorite(starred);
					}
					// groupName
					else if (mime.equals(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)) {

						String groupId = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));

						// DATA1 of a membership row holds the group's row id as text, matching the
						// keys getGroupList stores; an id absent from the map sets groupName to
						// null.
						String groupName = groupHashList.get(groupId);
						contactObj.setGroupName(groupName);
					}
					// nickName
					else if (mime.equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {

						String nickName = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));
						contactObj.setNickName(nickName);
					}
					// company
					else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {

						String company = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));
						String companytitle = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA4));
						contactObj.setCompany(company);
						contactObj.setCompanytitle(companytitle);
					}
                    // photo
                    else if (mime.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {

                        Long photo_id = managedCursor.getLong(managedCursor
                                .getColumnIndex(ContactsContract.Data.PHOTO_ID));

                        contactObj.setPhotoId(photo_id);
                    }
					// Address
					else if (mime.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
						
						Long ID = managedCursor.getLong(managedCursor
								.getColumnIndex(ContactsContract.Data._ID));

						int type = managedCursor.getInt(managedCursor.getColumnIndex(ContactsContract.Data.DATA2));
						
						//Formatted address
						String fullAddress = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));

						String typeStr = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA3));
						
						NativeAddress address = new NativeAddress(ID, type, fullAddress, typeStr);
						
						List<NativeAddress> addresses = contactObj.getAddresses();
						addresses.add(address);
						contactObj.setAddresses(addresses);
					}
					// website
					else if (mime.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {

						String web = managedCursor.getString(managedCursor
								.getColumnIndex(ContactsContract.Data.DATA1));
						contactObj.setWeb(web);
					}
                    
                    // store contact in set for unique contacts
                    contactHashList.put(cId, contactObj);

                } while (managedCursor.moveToNext());
            }
            
            // The list follows HashMap iteration order, not the ascending id order of the query;
            // sorting it uses NativeContactObject.compareTo, which orders by contactId.
            contactObjects = new ArrayList<NativeContactObject>();
            // This pass drops contacts with no phone entries even when the query already filtered,
            // which also covers platform levels where HAS_PHONE_NUMBER was not added to the
            // selection.
            if(WithPhoneOnly)
            {
            	//add only contacts that have at least one phone number
            	for (Map.Entry<Long, NativeContactObject> entry : contactHashList.entrySet())
                {
                	NativeContactObject obj = entry.getValue();
                	if (obj != null && obj.getPhones() != null && obj.getPhones().size() > 0)
                	{
                		contactObjects.add(obj);
                	}
                }
            }
            else
            {
            	//add contacts to final list - include all
            	for (Map.Entry<Long, NativeContactObject> entry : contactHashList.entrySet()) {
            		contactObjects.add(entry.getValue());
            	}
            }

            Log.d(TAG, "saved size: " + contactObjects.size());

            Log.d(TAG, "NativeContactObject end time sec: " + new Date().getSeconds() + " end time milisec: " + new Date().getTime());
            return contactObjects;
        } finally {
            // Runs on every exit, including the early empty return and any exception thrown while
            // reading rows.
            if(managedCursor!= null) {
                managedCursor.close();
            }
        }
	}

	//Load all native android groups
	public static HashMap<String, String> getGroupList() {

		Log.d(TAG, "getGroupList Start time: " + new Date().getSeconds());
		HashMap<String, String> groupHashList = new HashMap<String, String>();

		// A null projection returns every column of the groups table, and with no selection every
		// group is included.
		Cursor cur = AndroidAdapter.getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, null, null, null, null);
		if ((cur != null)) {
			Log.d(TAG, "list size: " + cur.getCount());

			while (cur.moveToNext()) {

				String id = cur.getString(cur.getColumnIndex(ContactsContract.Groups._ID));
				String title = cur.getString(cur.getColumnIndex(ContactsContract.Groups.TITLE));

				// Keys are group row ids read as strings, so lookups must use the same text form,
				// as the membership branch of getContactList does.
				groupHashList.put(id, title);
			}

			cur.close();
		}		

		Log.d(TAG, "getGroupList end time: " + new Date().getSeconds());
		return groupHashList;
	}

	public static String getTypeAsString(int type, int array)
	{
		String retStr = null;
			
		Resources resources = AndroidAdapter.getContext().getResources();
		String[] pttns = resources.getStringArray(array);
		
		try {
			// Types are one-based against the array: type 2 reads pttns[1]. Type 0 or any value
			// past the end throws, and the catch falls back to pttns[0].
			retStr = pttns[type-1];
		}catch (Exception e) {
			retStr = pttns[0];
		}
		
		return retStr;
	}
	
	public static int getTypeAsInt(String type, int array)
	{
		int matchingTypeAsInt = 0;
		
		int counter = 0;
		Resources resources = AndroidAdapter.getContext().getResources();
		String[] pttns = resources.getStringArray(array);
		
		try {
			// Returns the zero-based position of the first exact match, one less than the type
			// getTypeAsString needs for the same label. No match, a null type, or an exception all
			// give 0, the same as a match at position 0.
			for (String typeAsString : pttns) 
			{
				if (typeAsString.equals(type))
				{
					matchingTypeAsInt = counter;
					break;
				}
				
				counter++;
			}
		}catch (Exception e) {
			matchingTypeAsInt = 0;
			}
			
		return matchingTypeAsInt;
	}

	private static void printCursorHeader(Cursor managedCursor) {
		// index test - start
        StringBuilder stringBuilder2 = new StringBuilder();
        
        // Writes a comma-joined list of every column name of the cursor to the debug log, prefixed
        // with a MIMETYPE label.
        stringBuilder2.append(",MIMETYPE, *");
        for (int index = 0; index < managedCursor.getColumnCount(); index++) 
        {
        	stringBuilder2.append("," + managedCursor.getColumnName(index));                	
        }
        Log.d(TAG, "headers value: " + stringBuilder2);
        // index test - end
	}
	
	/**
	 * Logs the current row as its MIME type followed by each column read as a string; a column
	 * whose getString throws is left out of the line.
	 */
	private static void printCursorRow(Cursor managedCursor) {

		String mime = managedCursor.getString(managedCursor
                .getColumnIndex(ContactsContract.Data.MIMETYPE));
		// index test - start
        StringBuilder stringBuilder2 = new StringBuilder();
        stringBuilder2.append("," +mime);
        
        for (int index = 0; index < managedCursor.getColumnCount(); index++) 
        {
        	try {
        		stringBuilder2.append("," + managedCursor.getString(index));
        	}
        	catch (Exception e)
        	{
        		
        	}
        }
        Log.d(TAG, "row value: " + stringBuilder2);
        // index test - end
	}
	
	private static boolean intToBoolean(int value) {
	    // STARRED is stored as an integer, and any nonzero value counts as starred.
	    return value != 0;
	}
}

/*
 * Singleton table of social contacts that stores, looks up and prunes SocialContactDB rows and
 * their photos through the base table helpers and the content resolver. Lookups build a where
 * clause on social id, JID (XMPP_USERNAME) or an E.164 phone number. They then either fill a
 * SocialContactDB or read one column from the first row of a cursor and close it. Phone numbers
 * are normalised with ParseNumberToE164 on both write and lookup so stored and searched values
 * match. A refresh uses markAllAsOld and later removeAllOld, with rows written through
 * SocialContactDB.getValues losing the old mark in between.
 */
package com.oblezo.android.pico.social;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialContactsTable extends XMPPBaseOldTable {
	public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
	public static final String SOCIAL_ID= "SOCIAL_ID";
	public static final String SOCIAL_TYPE= "SOCIAL_TYPE";
	public static final String EMAIL = "EMAIL";
	public static final String PHOTO = "PHOTO";
	public static final String PHOTO_URL = "PHOTO_URL";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String STATUS = "STATUS";
	public static final String USERNAME = "USERNAME";
	public static final String SIP_USERNAME = "SIP_USERNAME"; 
	public static final String XMPP_USERNAME = "XMPP_USERNAME";
	public static final String USER_ID = "USER_ID";
	public static final String USER_GRAPH_ID = "USER_GRAPH_ID";
	public static final String BLOCK_CALL= "BLOCK_CALL";
	public static final String BLOCK_CHAT= "BLOCK_CHAT";

	
	/**
	 * Created lazily by getInstance and shared by every caller, including
	 * SocialContactDB.getPhoto.
	 */
	private static SocialContactsTable instance;
	
	private SocialContactsTable() {
		super();

	}
	
	/**
	 * tableName is assigned only when the instance is first created.
	 */
	public static SocialContactsTable getInstance() {
		if (instance==null) {
			instance = new SocialContactsTable();
			instance.tableName = "SocialContactsTable";
		}
		return instance;
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		// Columns are appended after those from the base class, in this order.
		List<DBColumn> list = super.setColumnList();

		list.add(new DBColumn(DIAPLAY_NAME, null, String.class));
		list.add(new DBColumn(SOCIAL_ID, null, String.class));
		list.add(new DBColumn(SOCIAL_TYPE, null, String.class));
		list.add(new DBColumn(EMAIL, null, String.class));
		list.add(new DBColumn(PHOTO_URL, null, String.class));
		list.add(new DBColumn(PHONE_NUMBER, null, String.class));
		list.add(new DBColumn(STATUS, null, String.class));
		list.add(new DBColumn(USERNAME, null, String.class));
		list.add(new DBColumn(SIP_USERNAME, null, String.class));
		list.add(new DBColumn(XMPP_USERNAME, null, String.class));
		list.add(new DBColumn(USER_ID, null, long.class));
		list.add(new DBColumn(USER_GRAPH_ID, null, long.class));
		
		
		list.add(new DBColumn(BLOCK_CALL, null, int.class));
		list.add(new DBColumn(BLOCK_CHAT, null, int.class));
		
		
		
		// Photo bytes are kept in the same row as a blob column.
		list.add(new DBColumn(PHOTO, null, byte[].class));
		
		return list;
	}	
	
	/**
	 * The row is matched by social id through getIdString, so a null socialId falls back to the
	 * placeholder id.
	 */
	public long setContact(SocialContactDB contactDB) {
		
		return insert(contactDB, getIdString(contactDB.socialId));
		
	}
	
	/**
	 * An empty where clause selects every row, and rows are sorted by display name ignoring case.
	 */
	public synchronized List<SocialContactDB> getContacts()
	{
		List<SocialContactDB> contactDbList = new ArrayList<SocialContactDB>();
		StringBuilder orderBy = new StringBuilder();
		orderBy.append(DIAPLAY_NAME).append(" COLLATE NOCASE ASC "); //collate nocase treats uppercase and lowercase letters as if they were the same.
		StringBuilder queryString = new StringBuilder();
		
		query(new SocialContactDB(), contactDbList, queryString, orderBy.toString());
				
		return contactDbList;		
	}

	public synchronized List<SocialContactDB> getOldContacts() {
		List<SocialContactDB> contacts = new ArrayList<SocialContactDB>();
		
		StringBuilder where = new StringBuilder();
		// Selects rows whose old flag equals 1, that is, rows not rewritten since markAllAsOld.
		getWhereString(where, false, "old", true, "1");
		
		query(new SocialContactDB(), contacts, where);
		
		return contacts;		
	}
	public SocialContactDB getContactBysocialId(String id) {
		
		SocialContactDB obj = new SocialContactDB();
		
		//init where		
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, SOCIAL_ID, true, id);
		query(obj, where);		
		
		// query leaves the empty object untouched when no row matches, so a null socialId means
		// nothing was found and null is returned.
		if (obj.socialId == null) {
			obj = null;
		}
		return obj;
		
	}
	
	public SocialContactDB getContactByJid(String jid) {
		
		SocialContactDB obj = new SocialContactDB();
		
		//init where		
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, XMPP_USERNAME, true, jid);
		query(obj, where);		
		
		if (obj.socialId == null) {
			obj = null;
		}
		return obj;
		
	}
	
	public SocialContactDB getContactByPhoneNumber(String phoneNumber) {
		
		// Normalised the same way the stored PHONE_NUMBER is, so numbers typed in other formats
		// can still match.
		String number = AddressBookUtils.ParseNumberToE164(phoneNumber);


		SocialContactDB obj = new SocialContactDB();
		
		//init where		
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, number);
		query(obj, where);		
		
		if (obj.socialId == null) {
			obj = null;
		}
		return obj;
		
	}
    public void clear()
    {
        // Passing an empty where clause to deleteDBObject targets every row of the table.
        StringBuilder where = new StringBuilder();
        deleteDBObject( where);
    }
    
	private StringBuilder getIdString(String id) {
		
		StringBuilder where = new StringBuilder();
		// A null id is replaced by a fixed placeholder value before the clause is built.
		if (id == null) {
			id = "*********"; // placeholder id used when none is given
		}
		
		getWhereString(where, false, SOCIAL_ID, true, id);
		return where;
	}
    
	/**
	 * Writes only the PHOTO column through insert, using a where clause on the social id.
	 */
	public void setPhoto(String socialId, byte[] bytes) {
		StringBuilder where = getIdString(socialId);
        ContentValues values = new ContentValues();
        values.put(PHOTO, bytes);
        insert(values , where);
	}
	
	public byte[] getPhoto(String socialId) {		
		StringBuilder where = getIdString(socialId);
        Cursor c = queryCursor(where , null);
        byte[] photo = null;
        if (c != null)
        {
            // Only the first matching row is read, and the cursor is closed whether or not a row
            // was found.
            if (c.moveToFirst())
            {
                photo = c.getBlob(c.getColumnIndex(PHOTO));
            }
            c.close();
        }
        return photo;
	}
	
	public byte[] getPhotoByJid(String jid) {		
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, XMPP_USERNAME, true, jid);
        // Same steps as getPhoto but matched on the JID.
        Cursor c = queryCursor(where , null);
        byte[] photo = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                photo = c.getBlob(c.getColumnIndex(PHOTO));
            }
            c.close();
        }
        return photo;
	}


	public String getPhotoUrl(String socialId)   {		
		StringBuilder where = getIdString(socialId);
		String[] columns = new String[]{PHOTO_URL};
        // Only PHOTO_URL is requested, so the cursor holds that single column.
        Cursor c = queryCursor(where, null, columns);

        String string = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
            	string = c.getString(c.getColumnIndex(PHOTO_URL));
            }
            c.close();
        }
        return string; 
	}
	
    /**
     * Returns null for an empty id list; a non-null cursor is left open and the caller must close
     * it.
     */
    public Cursor getPictures(ArrayList<String> ids) {
            
        Cursor cursor = null;
        if(!ids.isEmpty()) {
            cursor = queryPictures(PHOTO, ids, null);
        }
        
        return cursor;
    }
    
    /**
     * Looks up rows by any of the given phone numbers and records, for each matching row id, the
     * numbers found in contactsTable. The ids are returned in _id order.
     */
    public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> phoneNumbers, HashMap<String, List<String>> contactsTable) {
        
        ArrayList<String> ids = new ArrayList<String>();
        
        if(!phoneNumbers.isEmpty()) {
            StringBuilder whereID = new StringBuilder();
            // For numbers a and b the clause becomes " ( PHONE_NUMBER = 'a' OR PHONE_NUMBER = 'b'
            // ) "; the closing bracket is added after the last number.
            whereID.append(" ( ");
            
            ContentResolver contentResolver = AndroidAdapter.getContext().getContentResolver();
            
            for (int i=0; i < phoneNumbers.size(); i++) {
                whereID.append(PHONE_NUMBER).append(" = '").append(fixValue(phoneNumbers.get(i))).append("'");
                if(i<phoneNumbers.size()-1) {
                    whereID.append(" OR ");
                }
                else {
                    whereID.append(" ) ");
                }
            }
            
            // Only the row id and phone number are selected.
            String[] whereArgs = new String[] {"_id", PHONE_NUMBER};
            String orderBY = "_id";
            
            Cursor Contactscursor = contentResolver.query(contentUri, whereArgs, whereID.toString(), null, orderBY); 
            
            if(Contactscursor!=null) {
                if(Contactscursor.moveToFirst()) {
                    
                    do {
                        int fileID = Contactscursor.getColumnIndex("_id");
                        String stringValue = Contactscursor.getString(fileID);
                        int phoneNumberId = Contactscursor.getColumnIndex(PHONE_NUMBER);
                        String phoneNumber = Contactscursor.getString(phoneNumberId);
                        // An existing list for this id is appended to, so repeated calls with the
                        // same map collect numbers across calls.
                        List<String> ar = contactsTable.get(stringValue);
                        if (ar == null) {
                            ar = new ArrayList<String>();
                            contactsTable.put(stringValue, ar);
                        }
                       ar.add(phoneNumber);
                        ids.add(stringValue);
                        
                    } while(Contactscursor.moveToNext());
                }
                Contactscursor.close();
            }
        }
        
        return ids;
    }
    
    /**
     * Flags every row old; rows still flagged after a refresh are removed by removeAllOld.
     */
    public void markAllAsOld() {
        ContentValues values = new ContentValues();
        values.put("old", true);
        // Sets the flag on rows through insert with an empty where clause.
        insert(values, "", false);
    }

    public void removeAllOld() {
			
	    StringBuilder sb = new StringBuilder();
	    // Same old = 1 condition as getOldContacts, so the rows it returns are the ones deleted
	    // here.
	    getWhereString(sb, false, "old", true, "1");
	    deleteDBObject(sb);
	}



	/**
	 * Returns the display name of the first row with this JID, or null when none matches.
	 */
	public String getNameByJid(String jid) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, XMPP_USERNAME, true, jid);
		String[] columns = new String[]{DIAPLAY_NAME};
        Cursor c = queryCursor(where, null, columns);

        String string = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
            	string = c.getString(c.getColumnIndex(DIAPLAY_NAME));
            }
            c.close();
        }
        return string; 
	}
	public String getNameByPhoneNumber(String phoneNumber) {
		
		// Normalised to E.164 to match the stored PHONE_NUMBER values.
		String number = AddressBookUtils.ParseNumberToE164(phoneNumber);
		
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, PHONE_NUMBER, true, number);
		String[] columns = new String[]{DIAPLAY_NAME};
        Cursor c = queryCursor(where, null, columns);

        String string = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
            	string = c.getString(c.getColumnIndex(DIAPLAY_NAME));
            }
            c.close();
        }
        return string; 
	}

	public String getPhoneNumberByJid(String jid) {
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, XMPP_USERNAME, true, jid);
		// The number is read from the SIP_USERNAME column, the same field getValues converts into
		// PHONE_NUMBER.
		String[] columns = new String[]{SIP_USERNAME};
        Cursor c = queryCursor(where, null, columns);

        String string = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
            	string = c.getString(c.getColumnIndex(SIP_USERNAME));
            }
            c.close();
        }
        return string; 
	}
	
	
	/**
	 * Updates only PHONE_NUMBER, storing the E.164 form, for the row with this social id.
	 */
	public void setPhoneNumberE164(String socialId, String phoneNumber) {
		String e164 = AddressBookUtils.ParseNumberToE164(phoneNumber);
		StringBuilder where = getIdString(socialId);
        ContentValues cv = new ContentValues();
        cv.put(PHONE_NUMBER, e164);
        insert(cv, where);
		
	}
	


	@Override
	public String setTableName() {
		return "SocialContactsTable";
	}

	@Override
	public String setContentType() {
		return "SocialContactsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SocialContactsTable");
	}

	@Override
	public String setTag() {
		return "SocialContactsTable";
	}

	

	
}

/*
 * Maps one social contact between its fields and a row of the social contacts table. Rows read
 * from the database are copied in by column name through setValues, and getValues builds the
 * ContentValues written back, clearing the "old" flag each time. The photo blob is never set from
 * a row; getPhoto fetches it from the table singleton on first use and keeps it in the object. The
 * full constructor builds the display name from its name parts and makes sure the XMPP username
 * carries a domain.
 */
package com.oblezo.android.pico.social;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.List;

public class SocialContactDB extends DBObject
{
    public String socialId;
    public String emailAddress;
    public String imageUrl;
    /**
     * Loaded only on demand by getPhoto; neither setValues nor getValues reads or writes it.
     */
    private byte[] photo;
    public long userId;
    public String primaryPhoneNumber;
    public boolean blockCall;
    public boolean blockChat;
    public String visibilityStatus;    
    public String socialType;    
    public String username;
    public long userGraphNodeId;
    public String sipUsername;
    public String xmppUsername;
    /**
     * Row id filled from the "_id" column in setValues; getValues never writes it back.
     */
    public int recordId;
    private String displayName;
    
    /**
     * Asks the table by socialId only while the cached value is null, so a contact with no stored
     * photo queries again on every call.
     */
    public byte[] getPhoto() {
    	if (photo == null) {
    		photo = SocialContactsTable.getInstance().getPhoto(socialId);
    	}
    	return photo;
    			
    }
    
	/**
	 * Every argument is copied except firstName, lastName and middleName, which only feed
	 * displayName. xmppUsername must not be null, because contains is called on it.
	 */
	public SocialContactDB(String contactID, String socialType, String firstName, String lastName, String middleName, String email, String photoUrl,
			long smitUid,	String primaryPhoneE164, boolean blockCalls, boolean blockChats, String status,
			String username, long graphUserId, String sipUsername, String xmppUsername ) {
		this.socialId = contactID;
		this.socialType = socialType;
		this.emailAddress = email;
		this.imageUrl = photoUrl;
        this.userId = smitUid;
        this.primaryPhoneNumber = primaryPhoneE164;
        this.blockCall = blockCalls;
        this.blockChat = blockChats;
        this.visibilityStatus = status;
        this.username = username;
        this.userGraphNodeId = graphUserId;
        this.sipUsername = sipUsername;
        // a value without a domain is treated as a phone number and turned into its JID
        if (!xmppUsername.contains("@")) {
        	// A value such as a bare phone number goes through getJidForPhoneNumber; a value with
        	// "@" is stored unchanged.
        	xmppUsername = BaseSyncContacts.getJidForPhoneNumber(xmppUsername);
        }
        this.xmppUsername = xmppUsername;
		
				
        // Parts are joined in first, middle, last order with single spaces even when a part is
        // empty, so "Ann", "" and "Lee" give "Ann  Lee".
        displayName = firstName + " " + middleName + " " + lastName;
	}
	
	public String getName() {
		
		return displayName;
	}

    
    /**
     * Empty instance that the table's query methods fill through setValues; its fields stay null
     * or zero until a row is copied in.
     */
    public SocialContactDB()

    {
    }
    
    @Override
    public SocialContactDB createNewObject() {
        return new SocialContactDB();
    }
    
    @Override
    public void setValues(List<DBColumn> items)
    {
        // Columns with no matching branch, such as PHOTO, are skipped, so callers may pass the
        // full column list of the row.
        for(DBColumn item : items)
        {
            if(item.columnName.equals(SocialContactsTable.DIAPLAY_NAME))
            {
                displayName = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.SOCIAL_ID))
            {
            	socialId = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.SOCIAL_TYPE))
            {
            	socialType = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.EMAIL))
            {
                emailAddress = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.PHOTO_URL))
            {
                imageUrl = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.PHONE_NUMBER))
            {
                primaryPhoneNumber = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.STATUS))
            {
                visibilityStatus = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.USERNAME))
            {
                username = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.SIP_USERNAME))
            {
                sipUsername = (String) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.XMPP_USERNAME))
            {
                xmppUsername = (String) item.columnValue;
            }
            
            else if(item.columnName.equals(SocialContactsTable.BLOCK_CALL))
            {
                // The block flags are stored as int columns and turned back into booleans here, so
                // the cast expects an Integer value.
                blockCall = intToBoolean((Integer) item.columnValue);
            }
            else if(item.columnName.equals(SocialContactsTable.BLOCK_CHAT))
            {
            	blockChat = intToBoolean((Integer) item.columnValue);
            }
            else if(item.columnName.equals(SocialContactsTable.USER_ID))
            {
            	userId = (Long) item.columnValue;
            }
            else if(item.columnName.equals(SocialContactsTable.USER_GRAPH_ID))
            {
                userGraphNodeId = (Long) item.columnValue;
            }

            else if(item.columnName.equals("_id"))
            {
                // Matched by its literal name because the id column has no constant in
                // SocialContactsTable.
                recordId = (Integer) item.columnValue;
            } 
        }
    }

    @Override
    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();
        // Each string goes through turnStrToEmpty before it is stored.
        values.put(SocialContactsTable.DIAPLAY_NAME, DBBaseTable.turnStrToEmpty(displayName));
        values.put(SocialContactsTable.SOCIAL_ID, DBBaseTable.turnStrToEmpty(socialId));
        values.put(SocialContactsTable.SOCIAL_TYPE, DBBaseTable.turnStrToEmpty(socialType));
        values.put(SocialContactsTable.EMAIL, DBBaseTable.turnStrToEmpty(emailAddress));
        values.put(SocialContactsTable.PHOTO_URL, DBBaseTable.turnStrToEmpty(imageUrl));
        // The stored phone number is derived from sipUsername in E.164 form, not from
        // primaryPhoneNumber.
        values.put(SocialContactsTable.PHONE_NUMBER, DBBaseTable.turnStrToEmpty(AddressBookUtils.ParseNumberToE164(sipUsername)));
        values.put(SocialContactsTable.STATUS, DBBaseTable.turnStrToEmpty(visibilityStatus));
        values.put(SocialContactsTable.USERNAME, DBBaseTable.turnStrToEmpty(username));
        values.put(SocialContactsTable.SIP_USERNAME, DBBaseTable.turnStrToEmpty(sipUsername));
        values.put(SocialContactsTable.XMPP_USERNAME, DBBaseTable.turnStrToEmpty(xmppUsername));
        values.put(SocialContactsTable.USER_ID, userId);
        values.put(SocialContactsTable.USER_GRAPH_ID, userGraphNodeId);
        values.put(SocialContactsTable.BLOCK_CALL, blockCall);
        values.put(SocialContactsTable.BLOCK_CHAT, blockChat);        
        // A row written here loses the "old" mark set by markAllAsOld, so removeAllOld keeps it.
        values.put("old", false);
        return values;
    }

    

}

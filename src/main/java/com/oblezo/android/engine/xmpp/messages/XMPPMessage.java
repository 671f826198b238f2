/*
 * Holds one chat message and converts it to and from a database row. getValues writes the fields
 * as ContentValues under fixed column names, and setValues reads them back from DBColumn entries
 * with the same names. createNewObject supplies an empty instance for the DBObject code to fill
 * through setValues. getContent looks up the attached content-sharing details in the attachment
 * table by recordId and caches them in cs.
 */
package com.oblezo.android.engine.xmpp.messages;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.contentsharing.CSObject;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.mvutil.Log;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XMPPMessage extends DBObject{

	public static final String TAG = "XMPPMessage";	
	
	/**
	 * Row key from the "_id" column. Only setValues fills it, so the constructors leave it 0.
	 * equals and getContent both rely on it.
	 */
	public int recordId;

	public String conversationId;
	
	public long createTime; //java time
	public String body;
	public boolean isOutgoing; //True: Message from me
	public String contact; //The JID from which the message came
	public boolean isGroupChat;
	/**
	 * The full constructor sets this to 0, and getValues stores it as an integer in the "recived"
	 * column.
	 */
	public int isRecived;
	public String id;
	public boolean isRead;
	public String localJid;
	
	public String contactName;
	
	public boolean isAttached;
	
	/**
	 * Cache for getContent. It stays null until an attached message's details are loaded.
	 */
	private ContentSharingMessage.ContentSharingMessageDetails cs;

	
	/**
	 * localJid and conversationId are lowercased here, so both must be non-null; the id is
	 * lowercased only later, in getValues. isRead is stored as given.
	 */
	public XMPPMessage(String localJid, String conversationId, String contactName, long createTime, String body, 
			boolean isOutgoing, String contact, String id, boolean isGroupChat, boolean isRead,
			boolean isAttached){
		
		
		this.localJid = localJid.toLowerCase();
		this.conversationId = conversationId.toLowerCase();
		this.createTime = createTime;
		this.body = body;
		this.isOutgoing = isOutgoing;
		this.contact = contact;
		this.isGroupChat = isGroupChat;
		this.isRecived = 0;
		this.id = id;
		this.contactName = contactName;
		this.isRead = isRead;
		this.isAttached = isAttached;

	}
	
	/**
	 * Used by createNewObject. Every field keeps its default until setValues fills it.
	 */
	public XMPPMessage(){
		
		
	}
	
	/**
	 * Returns at most the first 50 characters of the body. For example, a 120-character body gives
	 * characters 0 to 49, and a null body gives null.
	 */
	public String getShortMessage(){
		String message = body;
		if(body != null){
			if(body.length() > 50){
				message =  body.substring(0, 50);
			}
		}
		return message;
	}
	
	
	/**
	 * Formats createTime as a short time in the default locale's style.
	 */
	public String getTimeAsString(){
		Date d = new Date(createTime);	
		
		DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		String time = df.format(d);
		
		String value = android.provider.Settings.System.getString(AndroidAdapter.getContext().getContentResolver(),android.provider.Settings.System.TIME_12_24);  
		
		Log.d(TAG, "value = " + value);
		
		return time;
	}

	@Override
	public DBObject createNewObject() {
		
		return new XMPPMessage();
	}

	@Override
	public ContentValues getValues() {
		// The keys must match the names setValues checks, or a row will not round-trip. The
		// boolean fields are stored as Boolean values, and setValues reads them back as integers.
		ContentValues values = new ContentValues();
		values.put("conversation_id", conversationId);
		values.put("body", body);
		values.put("contact", contact);
		values.put("contact_name", contactName);
		values.put("create_time", createTime);
		values.put("is_group_chat", isGroupChat);
		values.put("recived", isRecived);
		// Only the id is lowercased on write. An instance from the empty constructor needs id set
		// first, or this call throws NullPointerException.
		values.put("id", id.toLowerCase());
		values.put("outgoing", isOutgoing);
		values.put("read", isRead);
		values.put("is_attached", isAttached);
		values.put("LOCAL_JID", localJid);
		
		return values;

	}

	@Override
	public void setValues(List<DBColumn> values) {
		// Names that are not listed are ignored. The casts expect create_time as a Long and the
		// other numeric columns as Integer, and a different type throws ClassCastException. Values
		// here are not lowercased, unlike in the full constructor.
		for (DBColumn column : values) {
			if (column.columnName.equals("conversation_id")) {
				this.conversationId = (String)column.columnValue;
			} else  if (column.columnName.equals("body")) {
				this.body= (String)column.columnValue;
			} else  if (column.columnName.equals("contact")) {
				this.contact= (String)column.columnValue;
			} else  if (column.columnName.equals("contact_name")) {
				this.contactName= (String)column.columnValue;
			} else  if (column.columnName.equals("create_time")) {
				this.createTime = ((Long)column.columnValue);
			} else if (column.columnName.equals("is_group_chat")) {
				this.isGroupChat = intToBoolean((Integer)column.columnValue);
			}else if (column.columnName.equals("recived")) {
				this.isRecived = (Integer)column.columnValue;
			}else if (column.columnName.equals("id")) {
				this.id = (String)column.columnValue;
			}else if (column.columnName.equals("outgoing")) {
				this.isOutgoing = intToBoolean((Integer)column.columnValue);
			}else if (column.columnName.equals("LOCAL_JID")) {
				this.localJid = (String)column.columnValue;
			}else if (column.columnName.equals("read")) {
				this.isRead = intToBoolean((Integer)column.columnValue);
			}else if (column.columnName.equals("is_attached")) {
				this.isAttached = intToBoolean((Integer)column.columnValue);
			}else if (column.columnName.equals("_id")) {
				this.recordId = (Integer)column.columnValue;
			}
		

		}
	}
	
    @Override
    public boolean equals(Object o) {
        // Two messages are equal when their recordIds match, so two unsaved messages, both with
        // recordId 0, are equal. Otherwise the DBObject comparison decides.
        if (o instanceof XMPPMessage) {
        	XMPPMessage message = (XMPPMessage) o;
            if (message.recordId == recordId) {
                return true;
            }
        }

        return super.equals(o);
    }
	
    public ContentSharingMessage.ContentSharingMessageDetails getContent() {
    	
    	// Loads at most once for an attached message, and a message that is not attached returns
    	// the current cs. If the table has no entry, null is returned and nothing is cached, so
    	// the next call looks again.
    	if(isAttached && cs == null){
    		
    		CSObject csObject = XMPPAttachedMessageTable.getInstance().getMessages(recordId);
    		
    		if(csObject == null){
    			return null;
    		}
    		
    		if(csObject.type == ContentType.LOCATION && csObject.info != null) {
    			
    			String[] info = csObject.info.split("@");
    			double lat = Double.parseDouble(info[2]);
    			double lng = Double.parseDouble(info[3]);
    			cs = new ContentSharingMessage.ContentSharingMessageDetails(csObject.contentId, csObject.accessToken, lat + "@" + lng);
    		} else if(csObject.type == ContentType.VCARD) {
    			// A vCard carries empty content id and token strings, and its info is passed in
    			// their place.
    			cs = new ContentSharingMessage.ContentSharingMessageDetails("", "", csObject.info);
    		} else {
    			cs = new ContentSharingMessage.ContentSharingMessageDetails(csObject.contentId, csObject.accessToken, csObject.type);
    		}	
    		// Copies the row key so callers such as addMessage can pass cs.recordId back to the
    		// messages table.
    		cs.recordId = recordId;
    	}
    
    	return cs;
    }
    
}

/*
 * Stores attachment details for messages: conversation, message id, content id, access token,
 * type, URI, thumbnail blob and extra info. Callers share one instance from getInstance. Every
 * where condition built here starts from getLocalJidString, so reads, updates and deletes stay
 * within the local account. Whole messages go in through setMessage and come out of getMessages as
 * a CSObject. The thumbnail, token, URI and extra-info methods each read or write one column for a
 * given message id.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.contentsharing.CSObject;

import java.util.List;

/**
 * This Data Base Saving all existing CloudShede Messages
 */
public class XMPPAttachedMessageTable extends DBBaseTable {
	
	/**
	 * Created lazily by getInstance and reused on every later call; getInstance also sets
	 * tableName on it at that moment.
	 */
	private static XMPPAttachedMessageTable instance = null;
	
	public static final String MESSAGE_ID = "id";
	public static final String CONVERSATION_ID = "conversation_id";
	public static final String CONTENT_ID = "content_id";
	public static final String TYPE = "type";
	public static final String THUMBNAIL = "thumnail";
	public static final String URI = "uri";
	public static final String ACCESS_TOKEN = "access_token";
	public static final String EXTRA_INFO = "extra_info";
	
	private XMPPAttachedMessageTable() {
		
	}
	
	public static XMPPAttachedMessageTable getInstance() {
		if (instance == null) {
			instance = new XMPPAttachedMessageTable();
			instance.tableName = XMPPAttachedMessageTable.class.getSimpleName();
		}
		return instance;
	}

	/**
	 * Appends this table's columns to those the base class returns; MESSAGE_ID is the only long
	 * column and THUMBNAIL the only byte array.
	 */
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		
		columns.add(new DBColumn(CONVERSATION_ID, null, String.class));
		columns.add(new DBColumn(MESSAGE_ID, null, long.class));
		columns.add(new DBColumn(CONTENT_ID, null, String.class));
		columns.add(new DBColumn(ACCESS_TOKEN, null, String.class));
		columns.add(new DBColumn(TYPE, null, String.class));
		columns.add(new DBColumn(URI, null, String.class));
		columns.add(new DBColumn(THUMBNAIL, null, byte[].class));
		columns.add(new DBColumn(EXTRA_INFO, null, String.class));
		
		
		return columns;
	}
	
	@Override
	public String setTag() {
		return XMPPAttachedMessageTable.class.getSimpleName();
	}
	
	@Override
	public String setContentType() {
		return XMPPAttachedMessageTable.class.getSimpleName();
	}
	
	@Override
	public Uri setContentUri() {
		return getUri(XMPPAttachedMessageTable.class.getSimpleName());
	}
	
	@Override
	public String setTableName() {
		return XMPPAttachedMessageTable.class.getSimpleName();
	}	
	
	/**
	 * Builds the condition for one message's rows from the local-jid condition plus an equality on
	 * MESSAGE_ID, with the long id turned into text, e.g. 42 becomes "42". Every method below that
	 * takes a single message id reuses it.
	 */
	private StringBuilder getMessageIdString(long messageId) {
		StringBuilder jidString = getLocalJidString();
		getWhereString(jidString, true, MESSAGE_ID, true, String.valueOf(messageId));
		return jidString;
	}
	
	public void setMessage(CSObject message) {		
		insert(message);		
	}
	
	private StringBuilder getConversationIdString(String conversationId) {
		StringBuilder jidString = getLocalJidString();
		getWhereString(jidString, true, CONVERSATION_ID, true, conversationId);
		return jidString;
	}
	
	/**
	 * Deletes all attachment rows of one conversation for the local account, using the
	 * conversation-id condition built just above.
	 */
	public void removeMessages(String conversationId) {		
		deleteDBObject(getConversationIdString(conversationId));		
	}
	
	/**
	 * Deletes several messages in one statement by joining one quoted equality per recordId with
	 * OR inside parentheses after the local-jid condition. For recordIds 5 and 7 the tail reads
	 * AND ( col = '5' OR col = '7' ), where col is XMPPMessagesTable.MESSAGE_ID.
	 */
	public void deleteMessage(List<XMPPMessage> messages) {
				
		StringBuilder where = getLocalJidString();
		where.append(" AND ( ");
		
		for (int i = 0; i < messages.size(); i++) {
			where.append(XMPPMessagesTable.MESSAGE_ID).append(" = '").append(messages.get(i).recordId).append("'");
			// The last item closes the parenthesis instead of adding another OR, so the group
			// stays balanced.
			if (i < messages.size() - 1) {
				where.append(" OR ");							
			} else {
				where.append(" ) ");
			}			
		}
		deleteDBObject(where);		
	}	

	/**
	 * Always returns a new, non-null CSObject; which fields get set depends on what query finds
	 * for the message-id condition.
	 */
	public CSObject getMessages(long messageID) {						
		CSObject toReturn = new CSObject();
		query(toReturn, getMessageIdString(messageID));
		return toReturn;
	}
	
	/**
	 * Writes only the THUMBNAIL column and passes the message-id condition to insert to tie the
	 * value to that message. setAccessToken, setContent and setExtrainfo follow the same pattern
	 * for their own column.
	 */
	public void setThumbnail(long messageId, byte[] thumbnail) {
		StringBuilder where = getMessageIdString(messageId);
		ContentValues cv = new ContentValues();
		cv.put(THUMBNAIL, thumbnail);
		insert(cv, where);
	}
		
	public void setAccessToken(long messageId, String accessToken) {
		StringBuilder where = getMessageIdString(messageId);
		ContentValues cv = new ContentValues();
		cv.put(ACCESS_TOKEN, accessToken);
		insert(cv, where);
	}
	
	public void setContent(long messageId, Uri uri) {
		StringBuilder where = getMessageIdString(messageId);
		ContentValues cv = new ContentValues();
		// The URI is stored as its string form, so uri must not be null.
		cv.put(URI, uri.toString());
		insert(cv, where);
	}
	
	/**
	 * Reads the thumbnail of the first matching row, or returns null when the cursor is null or
	 * empty. Once a cursor exists it is closed on both paths.
	 */
	public byte[] getThumbnail(long messageId) {
		StringBuilder where = getMessageIdString(messageId);
		Cursor cursor = queryCursor(where, null);
		byte[] thumbnail = null;		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				thumbnail = cursor.getBlob(cursor.getColumnIndex(THUMBNAIL));
			}
			cursor.close();
		}		
		return thumbnail;
	}
	
	public void setExtrainfo(long messageId, String extrainfo) {
		StringBuilder where = getMessageIdString(messageId);
		ContentValues cv = new ContentValues();
		cv.put(EXTRA_INFO, extrainfo);
		insert(cv, where);
	}
	
	/**
	 * Same single-row read as getThumbnail, but returns the EXTRA_INFO text.
	 */
	public String getExtraInfo(long messageId) {
		StringBuilder where = getMessageIdString(messageId);
		Cursor cursor = queryCursor(where, null);
		String extrainfo = null;
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				extrainfo = cursor.getString(cursor.getColumnIndex(EXTRA_INFO));
			}
			cursor.close();
		}
		
		return extrainfo;
	}
	
	/**
	 * Replaces CONVERSATION_ID oldMuc with muc for the local account by writing the new value
	 * under a condition on the old one.
	 */
	public void updateNewMuc(String oldMuc, String muc) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONVERSATION_ID, true, oldMuc);
				
		ContentValues cv = new ContentValues();
		cv.put(CONVERSATION_ID, muc);
		insert(cv, where);
	}
	
}

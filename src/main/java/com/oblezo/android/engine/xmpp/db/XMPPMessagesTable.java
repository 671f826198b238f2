/*
 * Stores chat messages in a single content-provider table, one row per message, and reads and
 * updates them by local row id, by packet id or by conversation. Almost every filter starts from
 * getLocalJidString and adds conditions through getWhereString, and the built filter then goes to
 * the DBBaseTable helpers for query, insert or delete. Messages are added with setMessage, which
 * then applies a per-conversation history cap. Other methods track delivery, resend counts, read
 * state and placeholder ids; those columns are set later, one row at a time, by filters on the
 * packet id or the _id column.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.ArrayList;
import java.util.List;

public class XMPPMessagesTable extends DBBaseTable {
	/**
	 * Lazily created shared instance; getInstance also sets tableName on first use, so callers
	 * should obtain the table only through getInstance.
	 */
	private static XMPPMessagesTable instance = null;

	public static final String MESSAGE_ID = "id";

	public static final String BODY = "body";

	public static final String CONTACT = "contact";
	public static final String CONTACT_NAME = "contact_name";
	public static final String CREATE_TIME = "create_time";
	public static final String DEFAULT_MESSAGE_ID = "defaultMessageId";
	public static final String CS_TEMP_ID = "CS_TEMP_ID";
	public static final String CS_FAILED_ID = "CS_FAILED_ID";

	public static final String CONVERSATION_ID = "conversation_id";
	public static final String IS_GROUP_CHAT = "is_group_chat";
	public static final String IS_RECIVED = "recived";
	public static final String IS_ATTACHED = "is_attached";
	public static final String OUTGOING = "outgoing";
	public static final String READ = "read";

	public static final String RESEND_TIMES = "RESEND_TIMES";

	/**
	 * Cap passed to queryLimit after every insert done through setMessage.
	 */
	private static final int MAX_MESSAGE_HISTORY = 100;

	private XMPPMessagesTable() {

	}

	public static XMPPMessagesTable getInstance() {
		if (instance == null) {
			instance = new XMPPMessagesTable();
			instance.tableName = XMPPMessagesTable.class.getSimpleName();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		// Starts from the base class column list and appends this table's columns; the base list
		// is returned with these columns added.
		List<DBColumn> columns = super.setColumnList();

		columns.add(new DBColumn(CONVERSATION_ID, null, String.class));
		columns.add(new DBColumn(MESSAGE_ID, null, String.class));
		columns.add(new DBColumn(BODY, null, String.class));

		columns.add(new DBColumn(CONTACT, null, String.class));
		columns.add(new DBColumn(CONTACT_NAME, null, String.class));

		columns.add(new DBColumn(CREATE_TIME, null, long.class));
		columns.add(new DBColumn(IS_RECIVED, null, int.class));
		columns.add(new DBColumn(IS_GROUP_CHAT, null, int.class));
		columns.add(new DBColumn(OUTGOING, null, int.class));
		columns.add(new DBColumn(READ, null, int.class));
		columns.add(new DBColumn(IS_ATTACHED, null, int.class));

		columns.add(new DBColumn(RESEND_TIMES, null, int.class));

		return columns;
	}

	@Override
	public String setTag() {
		return XMPPMessagesTable.class.getSimpleName();
	}

	@Override
	public String setContentType() {
		return XMPPMessagesTable.class.getSimpleName();
	}

	@Override
	public Uri setContentUri() {
		return getUri(XMPPMessagesTable.class.getSimpleName());
	}

	@Override
	public String setTableName() {
		return XMPPMessagesTable.class.getSimpleName();
	}

	/**
	 * The conversation filter builds on the local-jid filter, so removeMessages, getMessages and
	 * getLastMessageId each act on one conversation for the local account only.
	 */
	private StringBuilder getConversationIdString(String conversationId) {
		StringBuilder jidString = getLocalJidString();
		getWhereString(jidString, true, CONVERSATION_ID, true, conversationId);
		return jidString;
	}

	/**
	 * Returns the value from insert, then passes the conversation filter and MAX_MESSAGE_HISTORY
	 * to queryLimit, so every insert through this method is followed by the cap step for that
	 * conversation.
	 */
	public long setMessage(XMPPMessage message) {
		long returnValue = insert(message);
		fixMessagesToLimit(message.conversationId);
		return returnValue;
	}

	private void fixMessagesToLimit(String conversationId) {
		StringBuilder where = getConversationIdString(conversationId);
		queryLimit(where, MAX_MESSAGE_HISTORY);
	}

	public void removeMessages(String conversationId) {
		deleteDBObject(getConversationIdString(conversationId));
	}

	public List<XMPPMessage> getMessages(String conversationId) {
		StringBuilder where = getConversationIdString(conversationId);

		List<XMPPMessage> messags = new ArrayList<XMPPMessage>();
		// Results are ordered by the CREATE_TIME column.
		query(new XMPPMessage(), messags, where, CREATE_TIME);
		
		return messags;
	}

	public XMPPMessage getMessage(long dbId) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, "_id", true, String.valueOf(dbId));

		XMPPMessage message = new XMPPMessage();
		query(message, where);
		return message;
	}

	public XMPPMessage getMessageByPacketId(String packetId) {

		StringBuilder where = getLocalJidString();
		getWhereString(where, true, XMPPMessagesTable.MESSAGE_ID, true, packetId);
		XMPPMessage message = new XMPPMessage();
		query(message, where);
		// The query fills the supplied object; a null conversationId afterwards is taken to mean
		// no row matched, so null is returned instead of an empty message.
		return message.conversationId == null ? null : message;
	}

	public void markRevicedMessage(String id, int isRecived) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, id);

		ContentValues cv = new ContentValues();
		cv.put(IS_RECIVED, isRecived);
		insert(cv, where);
	}

	/**
	 * Reads the current count and then writes count plus one, so a message with no stored count
	 * ends up with 1 (0 from getResendMessageCounter, then pre-incremented).
	 */
	public void incResendMessageCounter(String id) {
		int counter = getResendMessageCounter(id);
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, id);

		ContentValues cv = new ContentValues();
		cv.put(RESEND_TIMES, ++counter);
		insert(cv, where);
	}

	/**
	 * Returns 0 when the cursor is null or has no rows, so unknown ids and never-resent messages
	 * look the same.
	 */
	public int getResendMessageCounter(String id) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, id);
		Cursor cursor = queryCursor(where, null, new String[] { RESEND_TIMES });
		int toReturn = 0;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				toReturn = cursor.getInt(cursor.getColumnIndex(RESEND_TIMES));
			}
			cursor.close();
		}
		return toReturn;
	}

	/**
	 * True only when a row is found and its stored value is at least 1; a missing row leaves
	 * isRecived at -1, and a stored 0 also gives false.
	 */
	public boolean isMessageSent(String id) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, id);
		Cursor cursor = queryCursor(where, null, new String[] { IS_RECIVED });
		int isRecived = -1;
		boolean toReturn = true;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isRecived = cursor.getInt(cursor.getColumnIndex(IS_RECIVED));
			}
			cursor.close();
		}
		if (isRecived < 1) {
			toReturn = false;
		}
		return toReturn;
	}

	public String getConversationIdByMessageId(String id) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, id);
		Cursor cursor = queryCursor(where, null, new String[] { CONVERSATION_ID });
		String converstation = null;

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				converstation = cursor.getString(cursor.getColumnIndex(CONVERSATION_ID));
			}
			cursor.close();
		}
		return converstation;
	}

	/**
	 * Builds one condition of the form "( _id = 'a' OR _id = 'b' )" after the local-jid filter;
	 * the last element closes the parenthesis instead of adding another OR.
	 */
	public void deleteMessage(List<XMPPMessage> messages) {

		StringBuilder where = getLocalJidString();
		where.append(" AND ( ");

		for (int i = 0; i < messages.size(); i++) {
			where.append("_id").append(" = '").append(messages.get(i).recordId).append("'");
			if (i < messages.size() - 1) {
				where.append(" OR ");
			} else {
				where.append(" ) ");
			}
		}
		deleteDBObject(where);
	}

	/**
	 * Selects rows whose id column still holds the DEFAULT_MESSAGE_ID constant rather than a
	 * packet id.
	 */
	public List<XMPPMessage> getNoneSentMessages() {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);

		List<XMPPMessage> returnlist = new ArrayList<XMPPMessage>();

		query(new XMPPMessage(), returnlist, where);

		return returnlist;
	}

	/**
	 * Selects rows with recived 0 and a resend count strictly between 0 and max, for example max 3
	 * matches counts 1 and 2 but not 0 or 3.
	 */
	public List<XMPPMessage> getResentMessages(int max) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, IS_RECIVED, true, String.valueOf(0));
		where.append(" AND ").append(RESEND_TIMES).append(" < '").append(max).append("'");
		where.append(" AND ").append(RESEND_TIMES).append(" > '").append(0).append("'");

		List<XMPPMessage> returnlist = new ArrayList<XMPPMessage>();
		query(new XMPPMessage(), returnlist, where);

		return returnlist;
	}

	/**
	 * Deletes the same rows that getNoneSentMessages returns.
	 */
	public void deleteNonSentMessages() {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, DEFAULT_MESSAGE_ID);

		deleteDBObject(where);
	}

	/**
	 * Same as getNoneSentMessages but for rows holding the CS_TEMP_ID placeholder.
	 */
	public List<XMPPMessage> getNoneSentCSMessages() {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, CS_TEMP_ID);

		List<XMPPMessage> returnlist = new ArrayList<XMPPMessage>();

		query(new XMPPMessage(), returnlist, where);

		return returnlist;
	}

	/**
	 * Writes the lowercased packet id twice: first to the row matched by _id, then to rows whose
	 * id column equals the row id as text. A null packetId throws before anything is written.
	 */
	public void fixNonSentCSMessages(long dbId, String packetId) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, "_id", true, String.valueOf(dbId));

		ContentValues cv = new ContentValues();
		cv.put(MESSAGE_ID, packetId.toLowerCase());
		insert(cv, where);

		where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, String.valueOf(dbId));

		ContentValues cv2 = new ContentValues();
		cv2.put(MESSAGE_ID, packetId.toLowerCase());
		insert(cv2, where);
	}

	public List<XMPPMessage> getNoneReadMessages(String conversationID) {
		StringBuilder where = getLocalJidString();
		// Matches unread rows (READ stored as 0) in the given conversation.
		getWhereString(where, true, READ, true, "0");
		getWhereString(where, true, CONVERSATION_ID, true, conversationID);

		List<XMPPMessage> returnlist = new ArrayList<XMPPMessage>();

		query(new XMPPMessage(), returnlist, where);

		return returnlist;
	}

	public void markReadMessage(String packetId) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MESSAGE_ID, true, packetId);

		ContentValues values = new ContentValues();
		// The boolean is stored into the int READ column through ContentValues.
		values.put(READ, true);
		insert(values, where);
	}

	public void editContactName(String name, String contact) {
		// The contact is turned into an E.164 number through BaseSyncContacts, and that number is
		// matched against conversation_id.
		String e164Number = BaseSyncContacts.jidToE164(BaseSyncContacts.getJidForPhoneNumber(contact));

		// Starts from an empty builder, so this filter has no local-jid condition and all matching
		// rows get the new name.
		StringBuilder where = new StringBuilder();
		getWhereString(where, false, CONVERSATION_ID, true, e164Number);

		ContentValues cv = new ContentValues();
		cv.put(CONTACT_NAME, name);
		insert(cv, where);

	}

	public void setMessageToCurrentTime(long id) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, "_id", true, String.valueOf(id));

		ContentValues cv = new ContentValues();
		cv.put(CREATE_TIME, System.currentTimeMillis());
		insert(cv, where);
	}

	/**
	 * Queries the ContentResolver directly with "_id DESC LIMIT 1", so the highest _id in the
	 * conversation wins; for rows 7, 12 and 9 it returns 12. Returns -1 when nothing matches.
	 */
	public int getLastMessageId(String conversationId) {
		StringBuilder where = getConversationIdString(conversationId);
		int lastMessageId = -1;

		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = cr.query(contentUri, new String[] { "_id" }, where.toString(), null, "_id DESC" + " LIMIT 1");

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				lastMessageId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			cursor.close();
		}
		return lastMessageId;
	}

	/**
	 * With no messages the id is -1, and getMessage is then queried with _id -1.
	 */
	public XMPPMessage getLastMessage(String conversationId) {
		return getMessage(getLastMessageId(conversationId));
	}

	public void deleteMessage(long id) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, "_id", true, String.valueOf(id));

		deleteDBObject(where);
	}

	/**
	 * Moves every local row from oldMuc to muc by rewriting their conversation_id.
	 */
	public void updateNewMuc(String oldMuc, String muc) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONVERSATION_ID, true, oldMuc);

		ContentValues cv = new ContentValues();
		cv.put(CONVERSATION_ID, muc);
		insert(cv, where);

	}

}

/*
 * Stores text messages in a local table, runs queryLimit with a 500-row cap after each insert and
 * tells registered listeners when the table changes. addSMS, resetReadMissedSms, setSmsStatus,
 * removeSms and removeConversation end by calling onSmsChanged; editContactName and
 * removeContactName do not. onSmsChanged calls contactsChanged on each listener in a static list
 * shared by the whole process. Reads give one row per number for the conversation list, one
 * number's messages in time order, and unread counts summed from IS_NEW.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class SmsTable extends DBBaseTable {
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String START_TIME = "START_TIME";
	public static final String OUTCOMING = "OUTCOMING";
	public static final String IS_NEW = "IS_NEW";
	public static final String MESSAGE = "MESSAGE";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String STATUS = "STATUS";
	private static final int MAX_SMS_HISTORY = 500;

	/**
	 * Stored in STATUS through toString, i.e. the constant's name; getStatusString maps each one
	 * to a localized label.
	 */
	public static enum SmsStatus {
		success, fail, sending
	};

	private static SmsTable instance;

	private SmsTable() {
	}

	/**
	 * Creates the single instance on first call and sets its tableName only then.
	 */
	public static SmsTable getInstance() {
		if (instance == null) {
			instance = new SmsTable();
			instance.tableName = "SmsTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		columnList.add(new DBColumn(PHONE_NUMBER, null, String.class));
		columnList.add(new DBColumn(CONTACT_NAME, null, String.class));
		columnList.add(new DBColumn(START_TIME, null, long.class));
		columnList.add(new DBColumn(OUTCOMING, null, int.class));
		columnList.add(new DBColumn(IS_NEW, null, int.class));
		columnList.add(new DBColumn(MESSAGE, null, String.class));
		columnList.add(new DBColumn(STATUS, null, String.class));
		return columnList;
	}

	public long addSMS(SmsEntry smsEntry) {
		// Returns the row id from insert, which setSmsStatus needs together with the number to
		// update this message. The cap and the listener notice follow every insert.
		long id = insert(smsEntry);
		queryLimit(new StringBuilder(), MAX_SMS_HISTORY);
		onSmsChanged(smsEntry.phoneNumber);
		return id;
	}

	private StringBuilder getIdString(String id) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, id);
		return where;
	}

	public List<SmsEntry> getSMSs() {
		List<SmsEntry> smsEntryList = new ArrayList<SmsEntry>();
		StringBuilder order = new StringBuilder();
		order.append(START_TIME + " DESC ");
		StringBuilder where = new StringBuilder();
		// Newest START_TIME first and grouped by PHONE_NUMBER, one row per conversation.
		setGroupBy(where, PHONE_NUMBER);
		query(new SmsEntry(), smsEntryList, where, order.toString());
		return smsEntryList;

	}

	public List<SmsEntry> getSmsByPhoneNumber(String phoneNumber) {
		List<SmsEntry> smsEntryList = new ArrayList<SmsEntry>();
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		StringBuilder order = new StringBuilder();
		// START_TIME with no direction sorts ascending, so a conversation reads oldest first,
		// unlike getSMSs.
		order.append(START_TIME);
		query(new SmsEntry(), smsEntryList, where, order.toString());
		return smsEntryList;
	}

	public void editContactName(String name, String number) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, number);
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACT_NAME, name);
		insert(contentValues, where);
	}

	public void removeContactName(String contactName) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_NAME, true, contactName);
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACT_NAME, "");
		insert(contentValues, where);
	}

	public void resetReadMissedSms(String actNumber) {
		// Clears IS_NEW on every message of actNumber, which removes them from both
		// getMissedSmsCount sums.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, actNumber);
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_NEW, false);
		insert(contentValues, where);
		onSmsChanged(actNumber);
	}

	public void setSmsStatus(String phoneNumber, SmsStatus smsStatus, long id) {
		// Both number and _id must match; the second clause is passed with the flag true, as a
		// follow-on condition.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		where = getWhereString(where, true, "_id", true, String.valueOf(id));
		ContentValues contentValues = new ContentValues();
		contentValues.put(STATUS, smsStatus.toString());
		insert(contentValues, where);
		onSmsChanged(phoneNumber);
	}

	public int getMissedSmsCount() {
		// Total unread across all numbers as sum(IS_NEW). The result stays 0 if the cursor is null
		// or empty.
		int result = 0;
		StringBuilder where = new StringBuilder();
		String summarize = "sum(" + IS_NEW + ")";
		Cursor cursor = queryCursor(where, null, new String[] { summarize });
		if (cursor != null) {
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
			cursor.close();
		}
		return result;
	}

	public int getMissedSmsCount(String actNumber) {
		// Same sum, limited to one number.
		int result = 0;
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, actNumber);
		String summarize = "sum(" + IS_NEW + ")";
		Cursor cursor = queryCursor(where, null, new String[] { summarize });
		if (cursor != null) {
			if (cursor.moveToFirst())
				result = cursor.getInt(0);
			cursor.close();
		}
		return result;
	}

	public void removeSms(SmsEntry smsEntry) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, "_id", true, String.valueOf(smsEntry._id));
		deleteDBObject(where);
		onSmsChanged(smsEntry.phoneNumber);
	}

	public void removeConversation(String number) {
		// Deletes every message stored for this number.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, number);
		deleteDBObject(where);
		onSmsChanged(number);
	}

	/**
	 * Called with no arguments, so listeners are not told which number changed.
	 */
	public static interface SmsChangedListener {
		public void contactsChanged();
	}

	/**
	 * Static, so a registration lasts until unregistered. A listener must not register or
	 * unregister from inside contactsChanged: changing the ArrayList during the for-each in
	 * onSmsChanged throws ConcurrentModificationException.
	 */
	private static ArrayList<SmsChangedListener> smsChangedListeners = new ArrayList<SmsChangedListener>();

	public static void registerSmsChangedListener(
			SmsChangedListener smsChangedListener) {
		smsChangedListeners.add(smsChangedListener);
	}

	public static void unregisterSmsChangedListener(
			SmsChangedListener smsChangedListener) {
		smsChangedListeners.remove(smsChangedListener);
	}

	/**
	 * The number argument is not used; every listener is called in registration order.
	 */
	public static void onSmsChanged(String smsActNumber) {
		for (SmsChangedListener smsChangedListener : smsChangedListeners) {
			smsChangedListener.contactsChanged();
		}
	}

	@Override
	public String setTableName() {
		return "SmsTable";
	}

	@Override
	public String setContentType() {
		return "SmsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SmsTable");
	}

	@Override
	public String setTag() {
		return "SmsTable";
	}

	public static String getStatusString(SmsStatus smsStatus) {
		// Looks up the label in the app's resources at call time; res stays null only if no case
		// matches.
		String res = null;
		Context ctx = AndroidAdapter.getContext();

		switch (smsStatus) {
		case success:
			res = ctx.getString(R.string.sms_status_success);
			break;
		case fail:
			res = ctx.getString(R.string.sms_status_failed);
			break;
		case sending:
			res = ctx.getString(R.string.sms_status_sending);
			break;

		default:
			break;
		}

		return res;
	}

}

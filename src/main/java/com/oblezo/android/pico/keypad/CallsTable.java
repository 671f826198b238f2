/*
 * Keeps the app's call history in a local table and answers the keypad's call-log queries. addCall
 * is the main write path: it skips a call already stored under its id or replace id, and a missed
 * call whose replace id PushCallHandler holds. Otherwise it inserts, runs queryLimit with the
 * 500-row cap, may copy the call into Android's native call log, fires the log-change callback and
 * raises a missed-call notification. Reads filter, group and sort rows by number, type and time.
 * The edit and reset methods pass ContentValues plus a filter to the base-class insert.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.PushCallHandler;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.CallEntry.CallType;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class CallsTable extends DBBaseTable{
	
	public static final String PHONE_NUMBER="PHONE_NUMBER";
	public static final String START_TIME="START_TIME";
	public static final String END_TIME="END_TIME";
	public static final String CALL_TYPE="CALL_TYPE";
	public static final String IS_NEW="IS_NEW";
	public static final String CONTACT_NAME="CONTACT_NAME";
	public static final String CALL_ID="CALL_ID";
	public static final String CALL_REPLACE_ID="CALL_REPLACE_ID";
	/**
	 * Cap passed to queryLimit after each stored call.
	 */
	private static final int MAX_CALLS_HISTORY = 500;

    private static CallsTable instance;
	
	private CallsTable() {}
	
	/**
	 * Creates the single instance on first call and sets its tableName only then.
	 */
	public static CallsTable getInstance(){
		if(instance == null){
			instance = new CallsTable();
			instance.tableName = "CallsTable";
		}
		return instance;
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		// Extends the base class's columns. START_TIME and END_TIME are long and IS_NEW is int,
		// which the duration subtraction in addCall and the sum in getMissedCallsCount rely on.
		List<DBColumn> columnList = super.setColumnList();
		columnList.add(new DBColumn(PHONE_NUMBER, null, String.class));
		columnList.add(new DBColumn(CONTACT_NAME, null, String.class));
		columnList.add(new DBColumn(START_TIME, null, long.class));
		columnList.add(new DBColumn(END_TIME, null, long.class));
		columnList.add(new DBColumn(CALL_TYPE, null, String.class));
		columnList.add(new DBColumn(IS_NEW, null, int.class));
		columnList.add(new DBColumn(CALL_ID, null, String.class));
		columnList.add(new DBColumn(CALL_REPLACE_ID, null, String.class));
		return columnList;
	}
	
	public void addCall(CallEntry callEntry){
		Log.d(TAG, "adding call: "+callEntry.callId);
		
		// The duplicate check runs first, so a call already stored under either id is neither
		// inserted again nor notified a second time.
		if(isCallIdExist(callEntry.callId, callEntry.callReplaceId)){
			Log.d(TAG, "CallI Exist");
		} else if((callEntry.callType == CallType.MISSED) && 
				PushCallHandler.isContain(callEntry.callReplaceId)){
			// A missed call whose replace id PushCallHandler still holds is dropped without being
			// stored or notified.
			Log.d(TAG, "Ignoring push missed call");
		}
		else {
			insert(callEntry);

            // Runs with an empty filter and the 500 cap right after the insert, on every call that
            // is stored.
            queryLimit(new StringBuilder(), MAX_CALLS_HISTORY);
            
            // A boolean string resource switches the native copy on. The duration passed is
            // END_TIME minus START_TIME in milliseconds, e.g. 10_000 to 75_000 gives 65_000.
            if (PicoUtils.getStringBoolean(R.string.native_call_log_enable)) {

				insertPlaceholderCall(callEntry.getContactName(), callEntry.phoneNumber,
						callEntry.endTime - callEntry.startTime, callEntry.callType);
			}

			// Listeners hear of the change only after the row and the optional native copy are
			// written.
			CallBackHandler.callLogChange();
			// Only MISSED calls raise a notification, using the entry's contact name and number.
			if(callEntry.callType == CallType.MISSED)
				NotificationUtils.getInstance().addNotificationMissedCall(callEntry.getContactName(), callEntry.getPhoneNumber());
		}
		
		
	}
	
	/**
	 * Builds a filter on PHONE_NUMBER equal to id; removeCalls and both getCountByPhoneNumber
	 * overloads start from it.
	 */
	private StringBuilder getIdString(String id){
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, id);
		return where;
	}
	
	public List<CallEntry> getCalls(int callType){
		List<CallEntry> callEntryList = new ArrayList<CallEntry>();
		StringBuilder order = new StringBuilder();
		order.append(END_TIME+" DESC ");
		
		StringBuilder where = new StringBuilder();
		// Any type but ALL filters CALL_TYPE to that type, while ALL passes the flag false with
		// ALL's name. Rows come back newest END_TIME first, grouped by PHONE_NUMBER through
		// setGroupBy.
		CallType calltype = CallType.getCallType(callType);
		if(calltype != CallType.ALL)
			where = getWhereString(where, false, CALL_TYPE, true, calltype.toString());
		else 
			where = getWhereString(where, false, CALL_TYPE, false, CallType.ALL.toString());

		setGroupBy(where, PHONE_NUMBER);
		query(new CallEntry(), callEntryList,where, order.toString());
		return callEntryList;
		
	}

	public List<CallEntry> getCallsByPhoneNumber(String phoneNumber){
		// Every call with exactly this number, newest END_TIME first, without grouping.
		List<CallEntry> callEntryList = new ArrayList<CallEntry>();
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, phoneNumber);
		StringBuilder order = new StringBuilder();
		order.append(END_TIME+" DESC ");
		query(new CallEntry(), callEntryList,where, order.toString());
		return callEntryList;
	}
	
	public boolean isCallIdExist(String callId, String callReplaceId){
		// Returns false at once when both ids are null or empty. Otherwise both ids are ORed in
		// one raw filter, and a null id becomes the text null through String.valueOf. The query
		// fills the passed CallEntry, and a non-null phone number on it counts as a match.
		if((callId == null || callId.isEmpty()) 
				&& (callReplaceId == null || callReplaceId.isEmpty()))
			return false;
		StringBuilder where = new StringBuilder("CALL_ID='"+escapeSql(callId)+"' OR CALL_REPLACE_ID='"+escapeSql(callReplaceId)+"'");
		CallEntry callEntry = new CallEntry();
		query(callEntry, where);
		return (callEntry.getPhoneNumber() != null);
	}

	// Doubles single quotes so an id can't break out of the SQL literal
	private static String escapeSql(String value){
		// For example O'Hara becomes O''Hara, which SQL reads back as one quote inside the
		// literal.
		return String.valueOf(value).replace("'", "''");
	}
	
	public void editContactName(String name,String number){
		// Writes name into CONTACT_NAME on rows whose PHONE_NUMBER equals number, through the
		// base-class insert with a filter.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, PHONE_NUMBER, true, number);
		ContentValues contentValues = new ContentValues();
		 contentValues.put(CONTACT_NAME, name);
		insert(contentValues, where);
	}
	
	public void removeContactName(String contactName){
		// Sets CONTACT_NAME to the empty string, not null, on rows holding that name.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_NAME, true, contactName);
		ContentValues contentValues = new ContentValues();
		contentValues.put(CONTACT_NAME, "");
		insert(contentValues,where);
	}
	
	public void resetReadMissedCalls(){
		// The filter stays empty, so the IS_NEW value goes to the base-class insert with no row
		// condition.
		StringBuilder where = new StringBuilder();
		ContentValues contentValues = new ContentValues();
		contentValues.put(IS_NEW, false);
		insert(contentValues,where);
	}
	
	public int getMissedCallsCount(){
		// Counts unread missed calls as the SQL sum of IS_NEW over the whole table. The result
		// stays 0 when no cursor or no first row comes back.
		int result = 0;
		StringBuilder where = new StringBuilder();
		String summarize = "sum("+IS_NEW+")";
		Cursor cursor = queryCursor(where, null, new String[]{summarize});
		if(cursor != null){
			if(cursor.moveToFirst())
				result = cursor.getInt(0);
			cursor.close();
		}
	
		return result;
	}
	
	public void removeCalls(String addresBookId, int type){
		StringBuilder where = new StringBuilder();
		// firstParam turns true only once the phone-number clause exists, so the CALL_TYPE clause
		// is passed as a follow-on condition. ALL adds no type clause, and with a null number as
		// well the filter stays empty.
		boolean firstParam = false;
		
		if(addresBookId != null){
			where = getIdString(addresBookId);
			firstParam = true;
		}
		
		CallType calltype = CallEntry.CallType.getCallType(type);
		if(calltype != CallType.ALL)
			where = getWhereString(where, firstParam, CALL_TYPE, true, calltype.toString());
		
		deleteDBObject(where);
	}
	
	public void removeCall(CallEntry callEntry){
		// Deletes by the row key _id, so only this stored entry is targeted.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, "_id", true, String.valueOf(callEntry._id));
		deleteDBObject(where);
	}
	
	public String getLastCallPhoneNumber(){
		// Picks the newest OUTGOING call by START_TIME and reads only the first row. Returns null
		// when there is none.
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CALL_TYPE, true, CallType.OUTGOING.toString());
		StringBuilder order = new StringBuilder();
		order.append(START_TIME+" DESC ");
		String[] columns = new String[] {
				PHONE_NUMBER
		};
		Cursor cursor = queryCursor(where,order.toString(), columns);
		String phoneNumber = null;
		if(cursor != null){
			if(cursor.moveToFirst()){
				int columnIndex =  cursor.getColumnIndex(PHONE_NUMBER);
				phoneNumber = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return phoneNumber;
	}
	
	public long getCountByPhoneNumber(String phoneNumber){
		return queryCount(getIdString(phoneNumber));
	}
	
	public long getCountByPhoneNumber(String phoneNumber, String type){
		// type is already a String, so toString returns it unchanged; it is added as a second
		// condition to the number filter.
		StringBuilder where = getIdString(phoneNumber);
		where = getWhereString(where, true, CALL_TYPE, true, type.toString()); 
		return queryCount(where);
	}
	
	private String cleanPhoneNumber(String number){
		if(number == null)
			return "";
		number = number.replace("#", "");
		number = number.replace("*", "");
		return number;
	}

	@Override
	public String setTableName() {
		return "CallsTable";
	}

	@Override
	public String setContentType() {
		return "CallsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("CallsTable");
	}

	@Override
	public String setTag() {
		return "CallsTable";
	}

	/**
	 * Writes one row into Android's system call log through the content resolver. DATE is the
	 * moment of insertion, not the call's start, and the row is flagged new with no cached number
	 * type or label.
	 */
	public static void insertPlaceholderCall(String contactName, String contactNumber,
											 long durationMilis, CallEntry.CallType callType) {
		// initialize list to be put in database
		ContentValues values = new ContentValues();

		values.put(android.provider.CallLog.Calls.NUMBER, contactNumber);
		values.put(android.provider.CallLog.Calls.DATE, System.currentTimeMillis());
		// Integer division drops the remainder, e.g. 65_400 ms is stored as 65.
		values.put(android.provider.CallLog.Calls.DURATION, durationMilis / 1000);  // milliseconds to seconds
		values.put(android.provider.CallLog.Calls.TYPE, getNativeCallType(callType));
		values.put(android.provider.CallLog.Calls.NEW, 1);
		values.put(android.provider.CallLog.Calls.CACHED_NAME, contactName);
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(android.provider.CallLog.Calls.CACHED_NUMBER_LABEL, "");

		// query for data insertion
		AndroidAdapter.getContext().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Maps the app's call types to the platform's; any other value, such as ALL, gives -1.
	 */
	private static int getNativeCallType(CallType type) {
		switch (type) {
			case INCOMING:
				return CallLog.Calls.INCOMING_TYPE;
			case OUTGOING:
				return CallLog.Calls.OUTGOING_TYPE;
			case MISSED:
				return CallLog.Calls.MISSED_TYPE;
		}
		return -1;
	}
}

package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

/**
 * One SMS of the SmsTable: number, time, direction, read state, text and send status.
 */
public class SmsEntry extends DBObject {
	public String phoneNumber;
	public long createTime;
	public boolean outgoing;
	public boolean isNew;
	public String message;
	/**
	 * Stays success when the row has a null STATUS column.
	 */
	public SmsTable.SmsStatus status = SmsTable.SmsStatus.success;
	private String contactName;

	public SmsEntry() {
	}

	public SmsEntry(String phoneNumber, long createTime, boolean outgoing, boolean isNew, String message) {
		this.phoneNumber = phoneNumber;
		this.createTime = createTime;
		this.outgoing = outgoing;
		this.isNew = isNew;
		this.message = message;
	}

	/**
	 * The stored name, or the name the address book has for the number.
	 */
	public String getContactName() {
		// A null or empty name is looked up from the number on every call until a non-empty name
		// is found.
		if (contactName == null || contactName.equals(""))
			contactName = XMPPAdapter.getInstance().getNameFromJid(phoneNumber);
		return contactName;
	}

	@Override
	public DBObject createNewObject() {
		return new SmsEntry();
	}

	@Override
	public void setValues(List<DBColumn> columns) {
		for (DBColumn column : columns) {
			if (column.columnName.equals(SmsTable.PHONE_NUMBER)) {
				phoneNumber = (String) column.columnValue;
			} else if (column.columnName.equals(SmsTable.CONTACT_NAME)) {
				contactName = (String) column.columnValue;
			} else if (column.columnName.equals(SmsTable.START_TIME)) {
				// The casts expect START_TIME as a Long and OUTCOMING and IS_NEW as Integers
				// (non-zero meaning true). A null START_TIME throws on unboxing.
				createTime = (Long) column.columnValue;
			} else if (column.columnName.equals(SmsTable.OUTCOMING)) {
				outgoing = intToBoolean((Integer) column.columnValue);
			} else if (column.columnName.equals(SmsTable.IS_NEW)) {
				isNew = intToBoolean((Integer) column.columnValue);
			} else if (column.columnName.equals(SmsTable.MESSAGE)) {
				message = (String) column.columnValue;
			} else if (column.columnName.equals(SmsTable.STATUS)) {
				if (column.columnValue != null)
					status = SmsTable.SmsStatus.valueOf((String) column.columnValue);
			} else if (column.columnName.equals("_id")) {
				_id = (Integer) column.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		cv.put(SmsTable.PHONE_NUMBER, phoneNumber);
		// The contact name goes through turnStrToEmpty; the other text columns are written as they
		// stand.
		cv.put(SmsTable.CONTACT_NAME, DBBaseTable.turnStrToEmpty(contactName));
		cv.put(SmsTable.START_TIME, createTime);
		cv.put(SmsTable.OUTCOMING, outgoing ? 1 : 0);
		cv.put(SmsTable.IS_NEW, isNew ? 1 : 0);
		cv.put(SmsTable.MESSAGE, message);
		// Stored by constant name, so that setValues can read it back with valueOf.
		cv.put(SmsTable.STATUS, status.toString());
		return cv;
	}
}

/*
 * Holds one call-history record and converts it to and from database columns: setValues fills
 * fields from a row, getValues builds the row to store. Constructors either take a contact name or
 * look one up by phone number, and getContactName fills a missing name lazily. CallsTable supplies
 * per-number call counts.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;

import java.util.List;

public class CallEntry extends DBObject
{
	private String contactName;
	public String phoneNumber;
	public long startTime;
	public long endTime;
	public CallType callType;
	/**
	 * Feeds only the IS_NEW column; false by default, so a missed call counts as new unless a
	 * constructor sets it.
	 */
	private boolean notNew;
	public String callId;
	public String callReplaceId;

	public CallEntry(String phoneNumber, long startTime, long endTime,
			int callType, String contactName, String callId, String callReplaceId)
	{
		this.phoneNumber = phoneNumber;
		this.contactName = contactName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(callType);
		this.callId = callId;
		this.callReplaceId = callReplaceId;
	}

	public CallEntry(String phoneNumber, long startTime, long endTime,
			int callType, String callId, String callReplaceId)
	{
		this.phoneNumber = phoneNumber;
		this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(callType);
		this.callId = callId;
		this.callReplaceId = callReplaceId;
	}
	
	public CallEntry(String phoneNumber, long startTime, long endTime,
			int callType, boolean notNew, String callId, String callReplaceId)
	{
		this.phoneNumber = phoneNumber;
		this.contactName = AddressBookUtils.getNameByPhoneNumber(phoneNumber);
		this.startTime = startTime;
		this.endTime = endTime;
		this.callType = CallType.getCallType(callType);
		this.notNew = notNew;
		this.callId = callId;
		this.callReplaceId = callReplaceId;
	}

	public CallEntry()
	{
	}

	public String getContactName()
	{
		// The resolved name is cached in the field, so the lookup runs once per empty name.
		if (contactName == null || contactName.equals(""))
		{
			contactName = XMPPAdapter.getInstance().getNameFromJid(phoneNumber);
			if (contactName.equals("anonymous") || contactName.equals("Anonymous"))
			{
				contactName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
			}
		}
		// The returned value passes through getNameFromJid again, even when a name was already
		// stored.
		return XMPPAdapter.getInstance().getNameFromJid(contactName);
	}

	public enum CallType
	{
		ALL, INCOMING, OUTGOING, MISSED;

		/**
		 * Maps 0 to 3 onto the enum in declaration order; any other value, for example 7, falls
		 * back to ALL.
		 */
		public static CallType getCallType(int type)
		{
			CallType result = ALL;

			switch (type)
			{
			case 0:
				result = ALL;
				break;

			case 1:
				result = INCOMING;
				break;
			case 2:
				result = OUTGOING;
				break;
			case 3:
				result = MISSED;
				break;
			}

			return result;
		}
	}

	@Override
	public DBObject createNewObject()
	{
		// Returns an empty instance whose fields setValues then fills from a row.
		return new CallEntry();
	}

	@Override
	public void setValues(List<DBColumn> columns)
	{
		for (DBColumn column : columns)
		{
			// Stored numbers are lower-cased by getValues, so this turns a stored "anonymous" back
			// into "Anonymous".
			if (column.columnName.equals("PHONE_NUMBER"))
			{
				phoneNumber = (String) column.columnValue;
				if (phoneNumber.equals("anonymous"))
				{
					phoneNumber = "Anonymous";
				}
			}
			else if (column.columnName.equals("CONTACT_NAME"))
			{
				contactName = (String) column.columnValue;
			}
			else if (column.columnName.equals("START_TIME"))
			{
				startTime = (Long) column.columnValue;
			}
			else if (column.columnName.equals("END_TIME"))
			{
				endTime = (Long) column.columnValue;
			}
			else if (column.columnName.equals("CALL_TYPE"))
			{
				// getValues stores the type lower-cased, so "missed" reads back as MISSED; an
				// unknown string makes valueOf throw.
				callType = CallType.valueOf((((String) column.columnValue).toUpperCase()));
			}
			else if (column.columnName.equals("_id"))
			{
				// Casts assume the row supplies Integer for _id and Long for the times; another
				// type throws ClassCastException.
				_id = (Integer) column.columnValue;
			}
			else if (column.columnName.equals("CALL_ID"))
			{
				callId = (String) column.columnValue;
			}
			else if (column.columnName.equals("CALL_REPLACE_ID"))
			{
				callReplaceId = (String) column.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues()
	{
		ContentValues cv = new ContentValues();
		// Throws NullPointerException if phoneNumber is null; it is stored lower-cased.
		cv.put("PHONE_NUMBER", phoneNumber.toLowerCase());
		// Goes through getContactName, so saving may resolve and cache a name first.
		cv.put("CONTACT_NAME", DBBaseTable.turnStrToEmpty(getContactName()));
		cv.put("START_TIME", startTime);
		cv.put("END_TIME", endTime);
		cv.put("CALL_TYPE", callType.toString().toLowerCase());
		// Example: a MISSED call with notNew false stores true; an OUTGOING call always stores
		// false.
		cv.put("IS_NEW", !notNew && callType == CallType.MISSED);
		cv.put("CALL_ID", callId);
		cv.put("CALL_REPLACE_ID", callReplaceId);
		return cv;
	}

	public long getCount()
	{
		// Counts all stored calls for this number; the overload below also filters by a call-type
		// string.
		return CallsTable.getInstance().getCountByPhoneNumber(phoneNumber);
	}

	public long getCount(String callType)
	{
		return CallsTable.getInstance().getCountByPhoneNumber(phoneNumber, callType);
	}

	/**
	 * @param contactName the contactName to set
	 */
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}

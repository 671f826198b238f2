package com.oblezo.android.engine.xmpp.extras;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;

import java.util.List;

/**
 * A phone number of an XMPP contact, read from its vCard, with the vCard label and Home/Work
 * location.
 */
public class XMPPPhoneNumber extends DBObject {

	public String phoneNumber;
	public String lable;
	public String location;
	public String jid;
	public String localJid;

	public XMPPPhoneNumber() {
	}

	public XMPPPhoneNumber(String phoneNumber, String lable, String location, String jid, String localJid) {
		this.phoneNumber = phoneNumber;
		this.lable = lable;
		this.location = location;
		this.jid = jid;
		this.localJid = localJid;
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPPhoneNumber();
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		// The local jid is written as given; a null stays null.
		cv.put(XMPPPhonesTable.LOCAL_JID, localJid);
		cv.put(XMPPPhonesTable.CONTACT, jid);
		cv.put(XMPPPhonesTable.PHONE_NUMBER, phoneNumber);
		cv.put(XMPPPhonesTable.LABLE, lable);
		cv.put(XMPPPhonesTable.LOCATION, location);
		// Every write clears the old flag, so a row written again after a refresh survives the
		// next removeAllOld.
		cv.put(XMPPPhonesTable.OLD, false);
		return cv;
	}

	@Override
	public void setValues(List<DBColumn> values) {
		// The old flag is not read back.
		for (DBColumn column : values) {
			if (column.columnName.equals(XMPPPhonesTable.LOCAL_JID)) {
				localJid = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPhonesTable.CONTACT)) {
				jid = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPhonesTable.PHONE_NUMBER)) {
				phoneNumber = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPhonesTable.LABLE)) {
				lable = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPhonesTable.LOCATION)) {
				location = (String) column.columnValue;
			}
		}
	}
}

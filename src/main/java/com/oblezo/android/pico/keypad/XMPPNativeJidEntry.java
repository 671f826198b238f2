package com.oblezo.android.pico.keypad;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;

import java.util.List;

/**
 * A chat address (JID) found for a native contact, kept per local account.
 */
public class XMPPNativeJidEntry extends DBObject {
	/**
	 * The native contact id (CONTACT column), separate from the row's _id.
	 */
	public long id;
	public String jid;
	public String localJid;

	public XMPPNativeJidEntry() {
	}

	public XMPPNativeJidEntry(long id, String jid, String localJid) {
		this.id = id;
		this.jid = jid;
		this.localJid = localJid;
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPNativeJidEntry();
	}

	@Override
	public void setValues(List<DBColumn> columns) {
		for (DBColumn column : columns) {
			if (column.columnName.equals(XMPPNativeJidsTable.CONTACT)) {
				// CONTACT must come back as a Long and _id as an Integer, or the casts throw.
				id = (Long) column.columnValue;
			} else if (column.columnName.equals(XMPPNativeJidsTable.JID)) {
				jid = (String) column.columnValue;
			} else if (column.columnName.equals("LOCAL_JID")) {
				localJid = (String) column.columnValue;
			} else if (column.columnName.equals("_id")) {
				_id = (Integer) column.columnValue;
			}
		}
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		// Column written under a literal name that setValues also matches, so the two names must
		// stay equal.
		cv.put("LOCAL_JID", localJid);
		cv.put(XMPPNativeJidsTable.JID, jid);
		cv.put(XMPPNativeJidsTable.CONTACT, id);
		// Each save writes "old" as false.
		cv.put("old", false);
		return cv;
	}
}

package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

/**
 * One presence row of a contact: the resource it came from, its show type, status text, priority
 * and the contact's image hash.
 */
public class XMPPPresence extends DBObject {

	public String localJid;
	public String jid;
	/**
	 * Until a presence arrives the row is kept under the bare jid.
	 */
	public String resource = "DEFAULT_RESOURCE";
	public String statusStr;
	public XMPPUtils.XMPPShowType showType = XMPPUtils.XMPPShowType.OFFLINE;
	public int priority;
	public String imageHash;
	public long time;

	public XMPPPresence() {
	}

	public XMPPPresence(String localJid, String jid) {
		this.localJid = localJid;
		this.jid = jid;
	}

	@Override
	public DBObject createNewObject() {
		return new XMPPPresence();
	}

	@Override
	public ContentValues getValues() {
		ContentValues cv = new ContentValues();
		// A presence without a local jid is stored under the adapter's local jid at write time.
		cv.put(XMPPPresencesTable.LOCAL_JID, localJid != null ? localJid : XMPPAdapter.getInstance().getLocalJid());
		cv.put(XMPPPresencesTable.JID, jid);
		// The default resource is stored under the bare jid, matching the where clause of
		// XMPPPresencesTable.setPresence.
		cv.put(XMPPPresencesTable.RESOURCE, "DEFAULT_RESOURCE".equals(resource) ? jid : resource);
		cv.put(XMPPPresencesTable.STATUS_STR, statusStr);
		// The stored time is always the write time; the time field only carries what was read
		// back.
		cv.put(XMPPPresencesTable.TIME, System.currentTimeMillis());
		// A null show type is stored as NULL, which reads back as the default OFFLINE.
		cv.put(XMPPPresencesTable.SHOW_TYPE, showType == null ? null : showType.toString());
		cv.put(XMPPPresencesTable.PRIORITY, priority);
		// Leaving the key out keeps a stored hash untouched when the row is updated.
		if (imageHash != null) {
			cv.put(XMPPPresencesTable.HASH, imageHash);
		}
		return cv;
	}

	@Override
	public void setValues(List<DBColumn> values) {
		// Columns not listed here are ignored.
		for (DBColumn column : values) {
			if (column.columnName.equals(XMPPPresencesTable.LOCAL_JID)) {
				localJid = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.JID)) {
				jid = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.RESOURCE)) {
				resource = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.STATUS_STR)) {
				statusStr = (String) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.TIME)) {
				// TIME and PRIORITY must be non-null in the row; unboxing a null throws.
				time = (Long) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.SHOW_TYPE)) {
				String show = (String) column.columnValue;
				if (show != null) {
					// The stored name must match a constant of the enum, or valueOf throws.
					showType = XMPPUtils.XMPPShowType.valueOf(show);
				}
			} else if (column.columnName.equals(XMPPPresencesTable.PRIORITY)) {
				priority = (Integer) column.columnValue;
			} else if (column.columnName.equals(XMPPPresencesTable.HASH)) {
				imageHash = (String) column.columnValue;
			}
		}
	}
}

/*
 * Keeps one lazily created table object that links JIDs to numeric contact ids, adding jid and
 * contact_id columns to the inherited ones. Each read, insert and delete starts from the builder
 * returned by getLocalJidString. It then appends conditions on CONTACT and/or JID through
 * getWhereString and hands the builder to a base-class query, insert or delete helper. Lookups run
 * both ways: the JIDs of a contact, or the contact of a JID.
 */
package com.oblezo.android.engine.xmpp.db;

import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.pico.keypad.XMPPNativeJidEntry;

import java.util.ArrayList;
import java.util.List;

public class XMPPNativeJidsTable extends XMPPBaseOldTable {
	public static final String CONTACT = "contact_id";
	public static final String JID = "jid";

	private static XMPPNativeJidsTable instance;

	private XMPPNativeJidsTable() {}

	public static XMPPNativeJidsTable getInstance(){
		if (instance == null){
			// tableName is assigned right after construction, so the first caller already gets an
			// instance whose name field is set before any query runs.
			instance = new XMPPNativeJidsTable();
			instance.tableName = "XMPPNativeJidsTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		// Starting from the base list keeps the inherited columns first, with JID and CONTACT
		// appended after them.
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(JID,null, String.class));
		list.add(new DBColumn(CONTACT,null, long.class));

		return list;
	}

	public void setJid(XMPPNativeJidEntry jid) {
		StringBuilder whereBuilder = getLocalJidString();
		// The entry's numeric id is matched against CONTACT as a string, and both conditions
		// travel to insert together with the entry itself.
		getWhereString(whereBuilder, true, CONTACT, true, String.valueOf(jid.id));
		getWhereString(whereBuilder, true, JID, true, jid.jid);

		insert(jid, whereBuilder);
	}

	public void setJids(List<XMPPNativeJidEntry> nativeJids) {
		// Unlike setJid, no where clause is built, so the whole list goes to the base insert with
		// no JID or contact filter.
		insert(nativeJids);
	}

	public List<String> getJids() {
		StringBuilder whereBuilder = getLocalJidString();
		List<String> jids = new ArrayList<String>();
		// jids starts empty and is only filled by queryStrings, so the caller gets a list, never
		// null, even when nothing matches.
		queryStrings(JID, jids, whereBuilder, JID);
		return jids;
	}

	public List<String> getJidsBycontact(long id){
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, CONTACT, true, String.valueOf(id));

		List<String> jids = new ArrayList<String>();
		queryStrings(JID, jids, whereBuilder, JID);
		return jids;
	}

	public long getContactByJid(String id) {
		// -1 is returned when the cursor is null or has no rows, and only the first row's CONTACT
		// is read, so other contacts sharing the JID are not reported.
		long entry = -1;
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, id);

		Cursor cursor = queryCursor(whereBuilder, null, new String[]{CONTACT});
		if (cursor != null){
			if (cursor.moveToFirst()){
				entry = cursor.getLong(cursor.getColumnIndex(CONTACT));
			}
			cursor.close();
		}
		return entry;
	}

	public void removeJidByContact(String jid,   long contactOld) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, jid);
		getWhereString(whereBuilder, true, CONTACT, true, String.valueOf(contactOld));
		// Both JID and CONTACT conditions are added, so rows linking the same JID to a different
		// contact are not matched by this delete.
		deleteDBObject(whereBuilder);
	}

	public void removeAllJidsByContact(long contact) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, CONTACT, true, String.valueOf(contact));
		deleteDBObject(whereBuilder);
	}

	public boolean isJidExist(String jid) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, jid);
		return ifExistQuery(whereBuilder);
	}

	/**
	 * Table name, content type and tag all return the same string, and the content URI is built
	 * from it too, so these four and the name set in getInstance must stay in step.
	 */
	@Override
	public String setTableName() {
		return "XMPPNativeJidsTable";
	}

	@Override
	public String setContentType() {
		return "XMPPNativeJidsTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("XMPPNativeJidsTable");
	}

	@Override
	public String setTag() {
		return "XMPPNativeJidsTable";
	}
}

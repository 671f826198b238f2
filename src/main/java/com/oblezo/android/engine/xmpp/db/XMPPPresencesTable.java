/*
 * Stores presence rows per JID and resource in a single table object, holding status text, time,
 * show type, priority and an avatar hash. setPresence writes a presence and then reloads the same
 * object from the stored row for that JID with the highest priority and latest time. Callers
 * therefore end up holding the effective presence, not the one they passed in. The hash helpers
 * read and write the HASH column of a JID's rows through the same filter builder.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contact.XMPPPresence;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;

import java.util.List;

public class XMPPPresencesTable extends DBBaseTable{
	public static final String JID = "JID";
	public static final String RESOURCE = "RESOURCE";
	public static final String STATUS_STR = "statusStr";
	public static final String TIME = "TIME";
	public static final String SHOW_TYPE = "showType";
	public static final String PRIORITY = "PRIORITY";
	public static final String HASH = "hash";

	private static XMPPPresencesTable instance;

	private XMPPPresencesTable() {}

	public static XMPPPresencesTable getInstance(){
		if (instance == null){
			instance = new XMPPPresencesTable();
			instance.tableName = "XMPPPresencesTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(JID, null, String.class));
		list.add(new DBColumn(RESOURCE, null, String.class));
		list.add(new DBColumn(STATUS_STR, null, String.class));
		list.add(new DBColumn(TIME, null, long.class));
		list.add(new DBColumn(SHOW_TYPE, null, String.class));
		list.add(new DBColumn(PRIORITY, null, int.class));
		list.add(new DBColumn(HASH, null, String.class));

		return list;
	}

	public void setPresence(XMPPPresence presence) {
		// An offline presence is stored only when its resource is DEFAULT_RESOURCE. A real
		// resource going offline skips the write but is still reloaded below.
		if (presence.showType != XMPPUtils.XMPPShowType.OFFLINE || presence.resource.equals("DEFAULT_RESOURCE")){
			StringBuilder whereBuilder = getLocalJidString();
			getWhereString(whereBuilder, true, JID, true, presence.jid);
			if (presence.resource.equals("DEFAULT_RESOURCE")){
				// For DEFAULT_RESOURCE the JID itself is used as the RESOURCE value, so the
				// default resource matches one row per JID.
				getWhereString(whereBuilder, true, RESOURCE, true, presence.jid);
			} else{
				getWhereString(whereBuilder, true, RESOURCE, true, presence.resource);
			}

			insert(presence, whereBuilder);
		}

		// Runs even when the write was skipped, so the fields of presence are replaced from the
		// stored rows in every case.
		getPresenceByPriority(presence);
	}

	public void getPresenceByPriority(XMPPPresence presence){
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, presence.jid);
		// Rows are ordered by PRIORITY descending, then TIME descending. For example, priorities 5
		// and 1 pick the priority-5 row, and two priority-5 rows pick the newer one.
		query(presence, whereBuilder, PRIORITY + " DESC ," + TIME + " DESC ");
	}

	public void removeAllPresence() {
		StringBuilder whereBuilder = getLocalJidString();
		// This filter uses the inherited localJid field with the false flag, while every other JID
		// filter in this table passes true.
		getWhereString(whereBuilder,  true,JID,  false, localJid);
		deleteDBObject(whereBuilder);
	}

	public void removePresenceByResource(String resource) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, RESOURCE, true, resource);
		deleteDBObject(whereBuilder);
	}

	public boolean isGotHash(String contact) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, contact);
		getWhereString(whereBuilder, true, HASH, false, "");

		return ifExistQuery(whereBuilder);
	}

	public void setImageHash(String contactId, String hash) {
		turnStrToEmpty(hash);
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, contactId);
		ContentValues cv = new ContentValues();
		cv.put(HASH, hash);
		// Only HASH is put into the ContentValues, so this insert for the JID carries no other
		// presence columns.
		insert(cv, whereBuilder);
	}

	public String getImageHash(String contactId) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, JID, true, contactId);

		// Only the first matching row is read, and null is returned when the cursor is null or
		// empty.
		Cursor cursor = queryCursor(whereBuilder, null);
		String hash = null;
		if (cursor != null){
			if (cursor.moveToFirst()){
				hash = cursor.getString(cursor.getColumnIndex(HASH));
			}
			cursor.close();
		}
		return hash;
	}

	@Override
	public String setTableName() {
		return "XMPPPresencesTable";
	}

	@Override
	public String setContentType() {
		return "XMPPPresencesTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("XMPPPresencesTable");
	}

	@Override
	public String setTag() {
		return "XMPPPresencesTable";
	}
}

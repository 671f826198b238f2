/*
 * Keeps multi-user chat membership for the local account as rows that pair a MUC name with a
 * contact JID. Each setMuc call also writes a row with the DUMMY contact, so a MUC stays listed
 * even when it has no real members. getContactsByMuc sets that row apart, while removeMuc and
 * removeAllMucs delete it along with the rest. Every condition starts from getLocalJidString and
 * is narrowed with getWhereString.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class XMPPMucsTable extends DBBaseTable {
	
	private static XMPPMucsTable instance = null;
	
	public static final String MUC_NAME = "muc";
	public static final String CONTACT = "contactJID";
	/**
	 * Placeholder contact value that setMuc stores alongside each MUC.
	 */
	public static final String DUMMY = "dummy";
	
	private XMPPMucsTable() {
		
	}
	
	public static XMPPMucsTable getInstance() {
		if (instance == null) {
			instance = new XMPPMucsTable();
			instance.tableName = XMPPMucsTable.class.getSimpleName();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		
		columns.add(new DBColumn(MUC_NAME, null, String.class));
		columns.add(new DBColumn(CONTACT, null, String.class));
		
		
		return columns;
	}
	
	@Override
	public String setTag() {
		return XMPPMucsTable.class.getSimpleName();
	}
	
	@Override
	public String setContentType() {
		return XMPPMucsTable.class.getSimpleName();
	}
	
	@Override
	public Uri setContentUri() {
		return getUri(XMPPMucsTable.class.getSimpleName());
	}
	
	@Override
	public String setTableName() {
		return XMPPMucsTable.class.getSimpleName();
	}
	
	/**
	 * For a real contact, setMuc first calls itself with DUMMY; that call skips this branch, so
	 * the recursion stops after one level. For example, setMuc("a@x", "room") writes (dummy, room)
	 * and then (a@x, room). The boolean from the DUMMY call is dropped, and only the real
	 * contact's insertIfNoUpdate result is returned. A null contactJid throws at equals.
	 */
	public boolean setMuc(String contactJid, String mucName) {
		// Setting dummy when creating a group.
		if (!contactJid.equals(DUMMY))
			setMuc(DUMMY, mucName);
		
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONTACT, true, contactJid);
		getWhereString(where, true, MUC_NAME, true, mucName);
		
		ContentValues cv = new ContentValues();
		cv.put("LOCAL_JID", localJid);		
		cv.put(CONTACT, contactJid);
		cv.put(MUC_NAME, mucName);
		
		return insertIfNoUpdate(cv, where);
	}
	
	/**
	 * Lists the local account's MUC names and passes them through fixGroupBy before returning;
	 * getMucByContact does not do this.
	 */
	public List<String> getMucs() {
		StringBuilder where = getLocalJidString();
		List<String> groups = new ArrayList<String>();
		queryStrings(MUC_NAME, groups, where, MUC_NAME);
		return fixGroupBy(groups);
	}
	
	public List<String> getContactsByMuc(String mucName) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MUC_NAME, true, mucName);
		// This is the only condition here built with false, and it is applied to DUMMY, which sets
		// the placeholder rows apart from real members.
		getWhereString(where, true, CONTACT, false, DUMMY);
		List<String> contacts = new ArrayList<String>();
		queryStrings(CONTACT, contacts, where, CONTACT);
		return contacts;
	}
	
	public List<String> getMucByContact(String contactJID) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, CONTACT, true, contactJID);		
		List<String> groups = new ArrayList<String>();
		queryStrings(MUC_NAME, groups, where, MUC_NAME);
		return groups;
	}
	
	public void removeAllMucs() {
		StringBuilder where = getLocalJidString();
		deleteDBObject(where);
	}
	
	public boolean isMucExist(String mucName) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, MUC_NAME, true, mucName);		
		return ifExistQuery(where);
	}
		
	/**
	 * Deletes one member's row; the MUC's DUMMY row stays, so isMucExist still finds the MUC.
	 */
	public void removContactFromMuc(String muc, String contactJID) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, MUC_NAME, true, muc);
		getWhereString(where, true, CONTACT, true, contactJID);		
		deleteDBObject(where);
	}
	
	/**
	 * Deletes every row of the MUC, including its DUMMY row.
	 */
	public void removeMuc(String muc) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, MUC_NAME, true, muc);
		deleteDBObject(where);
	}
	
	/**
	 * Renames a MUC for the local account by writing the new MUC_NAME under a condition on the old
	 * one; XMPPAttachedMessageTable.updateNewMuc does the same for CONVERSATION_ID.
	 */
	public void updateNewMuc(String oldMuc, String muc) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, MUC_NAME, true, oldMuc);
				
		ContentValues cv = new ContentValues();
		cv.put(MUC_NAME, muc);
		insert(cv, where);
	}
}

/*
 * Keeps the local account's pairs of contact JID and group name, and answers lookups both ways:
 * the groups of a contact, the contacts of a group, all groups, and whether a group exists. Every
 * condition starts from getLocalJidString and is narrowed with getWhereString. setGroup writes its
 * row with old set to false, so removeAllOld, which deletes rows whose old value is "1", leaves
 * those rows in place.
 */
package com.oblezo.android.engine.xmpp.db;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;

import java.util.ArrayList;
import java.util.List;

public class XMPPGroupsTable extends XMPPBaseOldTable {

	/**
	 * Created lazily as the single instance; getInstance sets its tableName when it is first
	 * created.
	 */
	private static XMPPGroupsTable instance = null;
	
	public static final String GROUP_NAME = "groupe";
	public static final String CONTACT = "contactJID";
	
	private XMPPGroupsTable() {
		
	}
	
	public static XMPPGroupsTable getInstance() {
		if (instance == null) {
			instance = new XMPPGroupsTable();
			instance.tableName = XMPPGroupsTable.class.getSimpleName();
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columns = super.setColumnList();
		
		columns.add(new DBColumn(GROUP_NAME, null, String.class));
		columns.add(new DBColumn(CONTACT, null, String.class));
		
		
		return columns;
	}
	
	@Override
	public String setTag() {
		return XMPPGroupsTable.class.getSimpleName();
	}
	
	@Override
	public String setContentType() {
		return XMPPGroupsTable.class.getSimpleName();
	}
	
	@Override
	public Uri setContentUri() {
		return getUri(XMPPGroupsTable.class.getSimpleName());
	}
	
	@Override
	public String setTableName() {
		return XMPPGroupsTable.class.getSimpleName();
	}	
	
	/**
	 * Matches on both contact and group so that one pair is addressed. LOCAL_JID is filled from
	 * localJid, so the written row falls under the same account condition used for the match.
	 */
	public void setGroup(String contactJid, String groupname) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONTACT, true, contactJid);
		getWhereString(where, true, GROUP_NAME, true, groupname);
		
		ContentValues cv = new ContentValues();
		cv.put("LOCAL_JID", localJid);
		cv.put(CONTACT, contactJid);
		cv.put(GROUP_NAME, groupname);
		cv.put("old", false);
		
		insert(cv, where);		
	}
	
	/**
	 * Collects GROUP_NAME values for the local account into a new list, with GROUP_NAME also
	 * passed as the last queryStrings argument. getGroupsBycontact does the same under an extra
	 * contact condition.
	 */
	public List<String> getGroups() {
		StringBuilder where = getLocalJidString();
		
		List<String> groupNames = new ArrayList<String>();
		queryStrings(GROUP_NAME, groupNames, where, GROUP_NAME);
		return groupNames;
	}
	
	public List<String> getGroupsBycontact(String contactJID) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, CONTACT, true, contactJID);
	
		List<String> groupNames = new ArrayList<String>();
		queryStrings(GROUP_NAME, groupNames, where, GROUP_NAME);
		return groupNames;
	}
	
	public List<String> getContactsByGroup(String groupName) {
		StringBuilder where = getLocalJidString();
		getWhereString(where, true, GROUP_NAME, true, groupName);
		
		List<String> contacts = new ArrayList<String>();
		queryStrings(CONTACT, contacts, where, CONTACT);
		return contacts;
	}
	
	public void removeAllGroups() {
		StringBuilder where = getLocalJidString();
		deleteDBObject(where);
	}
	
	/**
	 * Deletes only the pairing of contactJID with the group passed as muc and keeps the contact's
	 * other groups; removeAllGroupsByContact drops them all.
	 */
	public void removeGroupsByContact(String muc, String contactJID) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, GROUP_NAME, true, muc);
		getWhereString(where, true, CONTACT, true, contactJID);		
		deleteDBObject(where);
	}
	
	public void removeAllGroupsByContact(String contactJID) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, CONTACT, true, contactJID);		
		deleteDBObject(where);
	}
	
	public boolean isGroupExist(String groupName) {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, GROUP_NAME, true, groupName);		
		return ifExistQuery(where);
	}
	
	/**
	 * Deletes the local account's rows whose old column equals "1"; rows written by setGroup hold
	 * false and are kept.
	 */
	public void removeAllOld() {
		StringBuilder where = getLocalJidString();		
		getWhereString(where, true, "old", true, "1");
		deleteDBObject(where);
	}
}

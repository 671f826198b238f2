/*
 * Keeps a single table object for phone numbers keyed by a contact JID, each with label and
 * location columns, read and written as XMPPPhoneNumber objects. Writes, lookups by contact and
 * deletes build their filter from getLocalJidString plus CONTACT and phone-number conditions. The
 * reverse lookup from a number to a JID writes a LIKE suffix match into the builder by hand
 * instead of using getWhereString.
 */
package com.oblezo.android.engine.xmpp.db;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.XMPPBaseOldTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class XMPPPhonesTable extends XMPPBaseOldTable{
	public static final String CONTACT = "contactJID";
	public static final String PHONE_NUMBER = "phone";
	public static final String LABLE = "lable";
	public static final String LOCATION = "location";

	private static XMPPPhonesTable instance;
	private XMPPPhonesTable() {}

	public static XMPPPhonesTable getInstance(){
		if (instance == null){
			instance = new XMPPPhonesTable();
			instance.tableName = "XMPPPhonesTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(CONTACT, null, String.class));
		list.add(new DBColumn(PHONE_NUMBER, null, String.class));
		list.add(new DBColumn(LABLE, null, String.class));
		list.add(new DBColumn(LOCATION, null, String.class));
		return list;
	}

	public void setPhone(XMPPPhoneNumber phone) {
		StringBuilder whereBuilder = getLocalJidString();
		// Both the number and the owning JID go into the filter handed to insert, so the same
		// number under another JID is a different match.
		getWhereString(whereBuilder, true, PHONE_NUMBER, true, phone.phoneNumber);
		getWhereString(whereBuilder, true, CONTACT, true, phone.jid);

		insert(phone, whereBuilder);
	}

	public List<XMPPPhoneNumber> getPhonesBycontact(String jid) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, CONTACT, true, jid);

		List<XMPPPhoneNumber> list = new ArrayList<XMPPPhoneNumber>();
		query(new XMPPPhoneNumber(), list, whereBuilder);

		// The list is returned as created, so a contact with no stored phones yields an empty list
		// rather than null.
		return list;
	}

	public String getContactByPhoneNumber(String number) {
		StringBuilder whereBuilder = getLocalJidString();
		// quotes are doubled so the number cannot break out of the SQL literal
		String escapedNumber = number == null ? null : number.replace("'", "''");
		// The leading % makes this a suffix match, so a stored "+15551234" is found by a lookup
		// for "5551234". A null number is appended as the literal text null.
		whereBuilder.append(" AND ").append(PHONE_NUMBER).append(" LIKE '%").append(escapedNumber).append("'");
		XMPPPhoneNumber entry = new XMPPPhoneNumber();
		query(entry, whereBuilder);

		// When nothing matches, jid keeps whatever value a freshly built XMPPPhoneNumber holds.
		return entry.jid;
	}

	public void removeAllPhones() {
		StringBuilder whereBuilder = getLocalJidString();
		// Only the base builder is used, so this delete is narrowed by nothing beyond what
		// getLocalJidString contributes, unlike removePhonesByContact.
		deleteDBObject(whereBuilder);
	}

	public void removePhonesByContact(String jid) {
		StringBuilder whereBuilder = getLocalJidString();
		getWhereString(whereBuilder, true, CONTACT, true, jid);
		deleteDBObject(whereBuilder);
	}

	@Override
	public String setTableName() {
		return "XMPPPhonesTable";
	}

	@Override
	public String setContentType() {
		return "XMPPPhonesTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("XMPPPhonesTable");
	}

	@Override
	public String setTag() {
		return "XMPPPhonesTable";
	}
}

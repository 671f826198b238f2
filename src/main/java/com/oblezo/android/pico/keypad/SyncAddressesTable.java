/*
 * Tracks the postal addresses kept for each contact during a contacts sync, one row per contact id
 * and address, with a SYNC_STATUS flag. markAsDeleted flags all of a contact's rows deleted.
 * setSyncAddress and setAddresses write rows through getValues, which stores the object's own
 * status, and that status is none unless set. resetSyncStatus then deletes rows still flagged
 * deleted. SyncAddress is the row object the base class reads and writes through setValues and
 * getValues.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncAddressesTable extends DBBaseTable {
	public static final String TYPE = "TYPE";
	public static final String TYPE_STR = "TYPE_STR";
	public static final String CONTACT_ID = "CONTACT_ID";
	public static final String ADDRESS = "ADDRESS";
	public static final String SYNC_STATUS = "SYNC_STATUS";

	private static SyncAddressesTable instance;

	private SyncAddressesTable() {
	}

	public static SyncAddressesTable getInstance() {
		if (instance == null) {
			instance = new SyncAddressesTable();
			instance.tableName = "SyncAddressesTable";
		}
		return instance;
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> columnList = super.setColumnList();
		columnList.add(new DBColumn(ADDRESS, null, String.class));
		columnList.add(new DBColumn(TYPE, null, int.class));
		columnList.add(new DBColumn(TYPE_STR, null, String.class));
		columnList.add(new DBColumn(CONTACT_ID, null, long.class));
		columnList.add(new DBColumn(SYNC_STATUS, null, String.class));
		return columnList;
	}

	public void setSyncAddress(SyncAddress syncAddress) {
		// The row is picked by CONTACT_ID and ADDRESS together. getValues also writes SYNC_STATUS,
		// so a row flagged deleted gets the object's status back.
		StringBuilder where = getIdString(syncAddress.id);
		where = getWhereString(where, true, ADDRESS, true, syncAddress.address);
		insert(syncAddress, where);
	}

	public void setAddresses(List<SyncAddress> syncAddressList) {
		insert(syncAddressList);
	}

	public List<SyncAddress> getAddresses(long contactId) {
		List<SyncAddress> syncAddressList = new ArrayList<SyncAddress>();
		query(new SyncAddress(), syncAddressList, getIdString(contactId));
		return syncAddressList;
	}

	public void remove(long contactId) {
		deleteDBObject(getIdString(contactId));
	}

	public void remove(SyncAddress syncAddress) {
		StringBuilder where = getIdString(syncAddress.id);
		where = getWhereString(where, true, ADDRESS, true, syncAddress.address);
		deleteDBObject(where);
	}

	private StringBuilder getIdString(long id) {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, CONTACT_ID, true, String.valueOf(id));
		return where;
	}

	public void resetSyncStatus(long id) {
		// Only deletes this contact's rows marked deleted; the other rows keep their status.
		removeSyncDeleted(id);
	}

	private void removeSyncDeleted(long contactId) {
		StringBuilder where = getIdString(contactId);
		where = getWhereString(where, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	public void resetSyncStatus() {
		// First deletes every row marked deleted. Then it writes none into SYNC_STATUS on rows
		// matched against none with the flag false.
		removeSyncDeleted();
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, SYNC_STATUS, false, SyncStatus.none.toString());
		ContentValues contentValues = new ContentValues();
		contentValues.put(SYNC_STATUS, SyncStatus.none.toString());
		insert(contentValues, where);

	}

	private void removeSyncDeleted() {
		StringBuilder where = new StringBuilder();
		where = getWhereString(where, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(where);
	}

	public void markAsDeleted(long id) {
		// Flags every address of the contact, not a single one.
		ContentValues contentValues = new ContentValues();
		contentValues.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(contentValues, getIdString(id));
	}

	@Override
	public String setTableName() {
		return "SyncAddressesTable";
	}

	@Override
	public String setContentType() {
		return "SyncAddressesTable";
	}

	@Override
	public Uri setContentUri() {
		return getUri("SyncAddressesTable");
	}

	@Override
	public String setTag() {
		return "SyncAddressesTable";
	}

	public static class SyncAddress extends DBObject {
		/**
		 * Holds the contact id, stored in CONTACT_ID, not the row key.
		 */
		public long id;
		private int type;
		private String typeStr;
		public String address;
		private SyncStatus status = SyncStatus.none;

		public void setType(int type) {
			this.type = type;
		}

		public void setTypeStr(String typeStr) {
			this.typeStr = typeStr;
		}

		/**
		 * Prefers the stored label. Otherwise it uses the platform postal-address type names at
		 * index type minus one, e.g. type 2 reads entry 1. A type outside the array, such as 0,
		 * falls back to entry 0.
		 */
		public String getType() {

			return typeStr!=null?typeStr:getTypeAsString(type, android.R.array.postalAddressTypes);
		}

		@Override
		public DBObject createNewObject() {
			return new SyncAddress();
		}

		private String getTypeAsString(int type, int rstStr) {
			String[] resArr;
			Context ctx = AndroidAdapter.getContext();
			resArr = ctx.getResources().getStringArray(rstStr);
			String endStr = "";
			try {
				endStr = resArr[type - 1];
			} catch (Exception e) {
				endStr = resArr[0];
			}
			return endStr;
		}

		public void setSSyncStatus(SyncStatus status) {
			this.status = status;
		}

		@Override
		public void setValues(List<DBColumn> dbColumnList) {
			for (DBColumn column : dbColumnList) {
				if (column.columnName.equals(ADDRESS)) {
					this.address = (String) column.columnValue;
				} else if (column.columnName.equals(CONTACT_ID)) {
					this.id = (Long) column.columnValue;
				} else if (column.columnName.equals(TYPE)) {
					this.type = (Integer) column.columnValue;
				}else if (column.columnName.equals(TYPE_STR)) {
					this.typeStr = (String) column.columnValue;
				}
			}

		}

		@Override
		public ContentValues getValues() {
			ContentValues retValue = new ContentValues();
			retValue.put(CONTACT_ID, id);
			retValue.put(ADDRESS, address);
			retValue.put(TYPE, type);
			retValue.put(TYPE_STR, typeStr);
			retValue.put(SYNC_STATUS, status.toString());
			return retValue;
		}

	}

}

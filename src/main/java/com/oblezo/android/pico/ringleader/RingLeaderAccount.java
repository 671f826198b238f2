/*
 * Holds one ring-leader account row and converts it to and from the database layer. setValues
 * fills the fields from a list of named columns, and getValues writes them back as ContentValues
 * under the same column names from RingLeaderAccountsTable. The group field links the account to a
 * RingLeaderGroup by that group's name.
 */
package com.oblezo.android.pico.ringleader;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class RingLeaderAccount extends DBObject implements RingLeaderRow {

	private String accountName;
	private String accountExtension;
	private String accountAccountId;
	private int accountOrder;
	private String accountActive;
	private String group;
	
	
	@Override
	public DBObject createNewObject() {
		return new RingLeaderAccount();
	}

	/**
	 * Copies each column whose name matches a RingLeaderAccountsTable constant into its field;
	 * columns with any other name are ignored.
	 */
	@Override
	public void setValues(List<DBColumn>  columnList) {
		for(DBColumn column : columnList){
			if(column.columnName.equals(RingLeaderAccountsTable.NAME)) {
				accountName = (String)(column.columnValue);
			}
			if(column.columnName.equals(RingLeaderAccountsTable.EXTENSION)) {
				accountExtension = (String)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderAccountsTable.ID)) {
				accountAccountId = (String)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderAccountsTable.ORDER)) {
				// The value is cast to Integer and unboxed into the int field, which matches the
				// int.class type declared for this column in RingLeaderAccountsTable.
				accountOrder = (Integer)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderAccountsTable.ACTIVE)) {
				accountActive = (String)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderAccountsTable.GROUP)) {
				group = (String)(column.columnValue);
			}
		}
	}

	/**
	 * Mirrors setValues: every field is written under its column constant, and the order is stored
	 * as an int.
	 */
	@Override
	public ContentValues getValues() {
		ContentValues cv=new ContentValues();
		cv.put(RingLeaderAccountsTable.NAME, accountName);
		cv.put(RingLeaderAccountsTable.EXTENSION, accountExtension);
		cv.put(RingLeaderAccountsTable.ID, accountAccountId);
		cv.put(RingLeaderAccountsTable.ORDER, accountOrder);
		cv.put(RingLeaderAccountsTable.ACTIVE, accountActive);
		cv.put(RingLeaderAccountsTable.GROUP, group);
		
		return cv;
	}

	@Override
	public String getName() {
		return accountName;
	}

	@Override
	public String getExtension() {
		return accountExtension;
	}

	public String getId() {
		return accountAccountId;
	}

	public int getOrder() {
		return accountOrder;
	}

	/**
	 * Only the exact string "Y" counts as active, so "y", "N" or any other value gives false.
	 */
	@Override
	public boolean isActive() {
		return accountActive.equals("Y");
	}
	
	public String getGroup() {
		return group;
	}
	public void setGroup(String group) {
		this.group = group;
	}
	
}

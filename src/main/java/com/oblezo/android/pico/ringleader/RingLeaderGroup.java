/*
 * Holds one ring-leader group row with its name, extension, id and sequence text, and converts it
 * to and from database columns the same way RingLeaderAccount does. Its account list is not a
 * column. It is either loaded from RingLeaderAccountsTable by group name through initAccounts, or
 * filled by Gson from the server JSON field named groupExtensions.
 */
package com.oblezo.android.pico.ringleader;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;

import java.util.List;

public class RingLeaderGroup extends DBObject implements RingLeaderRow  {

	private String groupName;
	private String groupExtension;
	private String groupGroupId;
	private String groupSequence;

	/**
	 * Stays null until initAccounts runs or Gson sets it, so getAccounts can return null.
	 */
	private List<RingLeaderAccount> groupExtensions;

    @Override
    public DBObject createNewObject() {
        return new RingLeaderGroup();
    }

    /**
     * Queries the accounts whose group column equals this group's name, so groupName must already
     * be set by setValues or Gson.
     */
    public void initAccounts() {
        groupExtensions = RingLeaderAccountsTable.getInstance().getAccounts(groupName);
    }

    @Override
	public void setValues(List<DBColumn>  columnList) {
		for(DBColumn column : columnList){
			if(column.columnName.equals(RingLeaderGroupsTable.NAME)) {
				groupName = (String)(column.columnValue);
			}
			if(column.columnName.equals(RingLeaderGroupsTable.EXTENSION)) {
				groupExtension = (String)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderGroupsTable.ID)) {
				groupGroupId = (String)(column.columnValue);
			}
			else if(column.columnName.equals(RingLeaderGroupsTable.SEQUENCE)) {
				groupSequence = (String)(column.columnValue);
			}
		}
	}

	@Override
	public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put(RingLeaderGroupsTable.NAME, groupName);
        cv.put(RingLeaderGroupsTable.EXTENSION, groupExtension);
        cv.put(RingLeaderGroupsTable.ID, groupGroupId);
        cv.put(RingLeaderGroupsTable.SEQUENCE, groupSequence);
        return cv;
	}

	@Override
	public String getName() {
		return groupName;
	}

	@Override
	public String getExtension() {
		return groupExtension;
	}

	/**
	 * A group counts as active no matter what its stored values are.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	public String getId() {
		return groupGroupId;
	}

	/**
	 * Converts the stored text to the enum on each call; RingLeaderSequence lists the accepted
	 * spellings.
	 */
	public RingLeaderSequence getSequence() {
		return RingLeaderSequence.getSequence(groupSequence);
	}

	public List<RingLeaderAccount> getAccounts() {
		return groupExtensions;
	}

}

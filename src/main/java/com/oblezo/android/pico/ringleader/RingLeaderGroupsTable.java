/*
 * Maps ring-leader groups onto a database table through DBBaseTable, declaring the four group
 * columns and building escaped where clauses for insert and for query by id or name.
 * RingLeaderManager writes rows here after a server sync and reads them back to build its group
 * lists.
 */
package com.oblezo.android.pico.ringleader;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class RingLeaderGroupsTable extends DBBaseTable {

	// Table name
	public final static String TAG="RingLeaderGroupsTable";

	// Columns Names
	public static final String NAME = "group_name";
	public static final String EXTENSION = "group_extension";
	public static final String ID = "group_id";
	public static final String SEQUENCE = "group_sequence";

	private static RingLeaderGroupsTable instance;
	
	/**
	 * Uses the same lazy single instance as RingLeaderAccountsTable, with tableName set to TAG on
	 * first use.
	 */
	public static RingLeaderGroupsTable getInstance(){
		if(instance==null){
			instance= new RingLeaderGroupsTable();
			instance.tableName = TAG;
		}
		return instance;
	}
	private RingLeaderGroupsTable(){
	}

	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(NAME, null, String.class));
		list.add(new DBColumn(EXTENSION, null, String.class));
		list.add(new DBColumn(ID, null, String.class));
		list.add(new DBColumn(SEQUENCE, null, String.class));
		return list;
	}



	@Override
	public String setTag() {
		return TAG;
	}
	@Override
	public Uri setContentUri() {
		return getUri(TAG);
	}
	
	@Override
	public String setTableName() {
		return TAG;
	}

	@Override
	public String setContentType() {
		return TAG;
	}

	/**
	 * The where clause matches on group_id only, unlike RingLeaderAccountsTable.setAccount, which
	 * also passes the group.
	 */
	public void setGroup(RingLeaderGroup group){
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = '").append(escape(group.getId())).append("'");
		insert(group, where);
	}
	
	public void setGroups(List<RingLeaderGroup> Groups) {
		insert(Groups);
	}
	
	public List<RingLeaderGroup> getGroups(){
		StringBuilder where = new StringBuilder();

		List<RingLeaderGroup> list = new ArrayList<RingLeaderGroup>();
		// Passes an empty where clause and, unlike getAccounts in the accounts table, no ORDER
		// column.
		query(new RingLeaderGroup(), list, where);
		return list;
	}
	
	public RingLeaderGroup getGroup(String name){
		StringBuilder where = new StringBuilder();
		where.append(NAME).append(" = '").append(escape(name)).append("'");
		RingLeaderGroup group = new RingLeaderGroup();
		query(group, where);
		return group;
	}

	// Doubles single quotes so the value cannot end the SQL string literal
	private static String escape(String value){
		return String.valueOf(value).replace("'", "''");
	}
}

/*
 * Maps ring-leader accounts onto a database table through DBBaseTable. The column list declares
 * the six account columns, and the helper methods build SQL where clauses from quoted, escaped
 * values before handing off to the base class's insert and query. RingLeaderManager fills the
 * table from server data, and RingLeaderGroup reads it back by group name.
 */
package com.oblezo.android.pico.ringleader;

import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;

import java.util.ArrayList;
import java.util.List;

public class RingLeaderAccountsTable extends DBBaseTable {

	// Table name
	public final static String TAG="RingLeaderAccountsTable";

	// Columns Names
	public static final String NAME = "account_name";
	public static final String EXTENSION = "account_extension";
	public static final String ID = "account_id";
	public static final String ORDER = "account_order";
	public static final String ACTIVE = "account_active";
	public static final String GROUP = "account_group";

	private static RingLeaderAccountsTable instance;
	
	/**
	 * Lazily creates the one shared instance and sets its tableName to TAG on first use, so later
	 * calls reuse that instance.
	 */
	public static RingLeaderAccountsTable getInstance(){
		if(instance==null){
			instance= new RingLeaderAccountsTable();
			instance.tableName = TAG;
		}
		return instance;
	}
	private RingLeaderAccountsTable(){
	}

	/**
	 * Appends the account columns to the list the base class returns; their types must agree with
	 * the casts in RingLeaderAccount.setValues.
	 */
	@Override
	public List<DBColumn> setColumnList() {
		List<DBColumn> list = super.setColumnList();
		list.add(new DBColumn(NAME, null, String.class));
		list.add(new DBColumn(EXTENSION, null, String.class));
		list.add(new DBColumn(ID, null, String.class));
		list.add(new DBColumn(ORDER, null, int.class));
		list.add(new DBColumn(ACTIVE, null, String.class));
		list.add(new DBColumn(GROUP, null, String.class));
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
	 * Builds a where clause on the account id, so an id of it's gives account_id = 'it''s'. It
	 * then passes the group column and the account's group to getWhereString before calling insert
	 * with the clause.
	 */
	public void setAccount(RingLeaderAccount account){
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = '").append(escape(account.getId())).append("'");
		getWhereString(where, true, RingLeaderAccountsTable.GROUP, true, account.getGroup());
		insert(account, where);
	}
	
	public List<RingLeaderAccount> getAccounts(){
		StringBuilder where = new StringBuilder();

		List<RingLeaderAccount> list = new ArrayList<RingLeaderAccount>();
		// The filter is empty, and the ORDER column name is passed as the extra query argument.
		query(new RingLeaderAccount(), list, where, ORDER);
		return list;
	}
	
	public List<RingLeaderAccount> getAccounts(String group){
		StringBuilder where = new StringBuilder();
		where.append(RingLeaderAccountsTable.GROUP).append(" = '").append(escape(group)).append("'");
		List<RingLeaderAccount> list = new ArrayList<RingLeaderAccount>();
		query(new RingLeaderAccount(), list, where, ORDER);
		return list;
	}

	public RingLeaderAccount getAccount(String name){
		StringBuilder where = new StringBuilder();
		where.append(NAME).append(" = '").append(escape(name)).append("'");
		RingLeaderAccount account = new RingLeaderAccount() ;
		// query fills the instance that was passed in, and that same instance is returned.
		query(account, where);
		return account;
	}

	public void setAccounts(List<RingLeaderAccount> accounts){
		insert(accounts);
	}

	// Doubles single quotes so the value cannot end the SQL string literal
	private static String escape(String value){
		return String.valueOf(value).replace("'", "''");
	}
}

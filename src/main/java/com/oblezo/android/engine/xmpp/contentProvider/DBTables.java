/*
 * Registry of the app's table singletons, built on the first getInstance call and keyed by each
 * table's contentUri. It runs each table's create statement on a database, passes local-JID
 * changes and clearing on to all tables, and gives DBBasicTable the column list for a URI when it
 * fills objects from cursors. Static helpers drop a table or add a column.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ringleader.RingLeaderAccountsTable;
import com.oblezo.android.pico.ringleader.RingLeaderGroupsTable;
import com.oblezo.android.pico.social.SocialContactsTable;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DBTables
{
	private static DBTables instance = null;
	/**
	 * A table registered under a URI that is already present replaces the earlier entry.
	 */
	public HashMap<Uri, DBBaseTable> tableList;
	
	private DBTables()
	{
		tableList = new HashMap<Uri, DBBaseTable>();

		setTable(XMPPContactsTable.getInstance());
		setTable(XMPPGroupsTable.getInstance());
		setTable(XMPPMessagesTable.getInstance());
		setTable(XMPPPhonesTable.getInstance());
		setTable(XMPPPresencesTable.getInstance());
		setTable(SyncContactsTable.getInstance());
		setTable(SyncPhonesTable.getInstance());
		setTable(XMPPMucsTable.getInstance());
		setTable(CallsTable.getInstance());
		setTable(SmsTable.getInstance());
		setTable(SocialContactsTable.getInstance());
		setTable(XMPPNativeJidsTable.getInstance());
		setTable(XMPPAttachedMessageTable.getInstance());
		setTable(SyncEmailsTable.getInstance());
		setTable(SyncAddressesTable.getInstance());
		setTable(RingLeaderGroupsTable.getInstance());
		setTable(RingLeaderAccountsTable.getInstance());
	}
	
	public static DBTables getInstance()
	{
		if (instance == null)
		{
			instance = new DBTables();
		}
		return instance;
	}
	
	private void setTable(DBBaseTable table)
	{
		tableList.put(table.contentUri, table);
	}
	
	/**
	 * Tables are created in HashMap iteration order, which is not defined.
	 */
	public void createTables(SQLiteDatabase db)
	{
		for (DBBaseTable table : tableList.values())
		{
			db.execSQL(table.createSQL());
		}
	}
	
	public void setLocalJid(String localJid)
	{
		for (DBBaseTable table : tableList.values())
		{
			table.setLocalJid(localJid);
		}
	}
	
	/**
	 * Clears the message, MUC and attachment data before each table takes the new JID, then stores
	 * the part before the first "@" as username and the next part as domain: "user@host" gives
	 * "user" and "host". A JID without "@" throws ArrayIndexOutOfBoundsException after the tables
	 * have already changed.
	 */
	public void replaceLocalJid(String localJid)
	{
		XMPPMessagesTable.getInstance().clearAll();
		XMPPMucsTable.getInstance().clearAll();
		XMPPAttachedMessageTable.getInstance().clearAll();
		XMPPContactsTable.getInstance().removeMucs();
		XMPPContactsTable.getInstance().removeMessages();
		for (DBBaseTable table : tableList.values())
		{
			table.replaceLocalJid(localJid);
		}
		String[] arr = localJid.split("@");
		Prefs2.setString(Prefs2.PF.XMPP_LOCAL_USERNAME, arr[0]);
		Prefs2.setString(Prefs2.PF.XMPP_DOMAIN, arr[1]);
	}
	
	public void clear() 
	{
		for (DBBaseTable table : tableList.values())
		{
			table.clearAll();
		}
	}
	
	/**
	 * Throws NullPointerException for a URI that is not registered. The returned list is the
	 * table's own list, not a copy.
	 */
	public List<DBColumn> getColumns(Uri contentUri)
	{
		return tableList.get(contentUri).columnList;
	}
	
	public Set<Uri> getTableUris()
	{
		// The returned set is the map's live key view.
		return tableList.keySet();
	}
	
	public static void dropTable(SQLiteDatabase db, String tableName) 
	{
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
	}
	/**
	 * Any failure of the ALTER statement is ignored, not only a duplicate column.
	 */
	public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String parameters) 
	{
		try 
		{
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + parameters);
		} 
		catch (Throwable t) 
		{
			// already exist
		}
	}
}

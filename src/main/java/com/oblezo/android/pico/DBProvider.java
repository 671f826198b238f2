/*
 * Exposes the app's SQLite database as a ContentProvider. Each request's Uri is resolved to a
 * table through the shared DBTables registry, and the work runs on the database opened by
 * DBAdapter.DatabaseHelper. Insert, update and delete notify the content resolver on the affected
 * Uri, and query attaches that same Uri to the cursor it returns, so observers of a table see
 * changes made through this provider. Failures are logged and reported as -1, null or, for insert,
 * a SQLException. onCreate must run before any other method, since it fills the static authority,
 * the table registry and the helper.
 */
package com.oblezo.android.pico;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBasicTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.mvutil.Log;

import java.util.HashMap;

public class DBProvider extends ContentProvider{
	
	private static final String TAG = "DBProvider";

	/**
	 * Built as package name plus class simple name, so package "com.example.app" gives
	 * "com.example.app.DBProvider"; it stays null until onCreate has run.
	 */
	public static String AUTHORITY;
	
	public static DBProvider instance;
	
	private static final HashMap<Integer,Uri> uriList = new HashMap<Integer,Uri>();
	private static DBTables tables;
    
	private DBAdapter.DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		instance = this;
		AUTHORITY = getContext().getPackageName() + "." + getClass().getSimpleName();
		tables = DBTables.getInstance();

        mOpenHelper = new DBAdapter.DatabaseHelper(getContext());
		return true;
	}

	/**
	 * For an unregistered Uri the lookup returns null and reading tableName throws; that exception
	 * is logged and null is returned, and the database call that receives it then fails into its
	 * own catch.
	 */
	private String getTableName(Uri uri) 
	{
		String tableName = null;
		try 
		{
			DBBasicTable table = tables.tableList.get(uri);
			tableName = table.tableName;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "", e);
		}
		return tableName;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) 
	{
		int ret = -1;
		
		try 
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			ret = db.delete(getTableName(uri), selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null); 
		}
		catch (Throwable e) 
		{
			Log.e(TAG, "error in query", e);
			ret = -1;
		}
		return ret;
	}

	@Override
	public String getType(Uri uri) 
	{
		String contentType = null;
		try 
		{
			DBBasicTable table = tables.tableList.get(uri);
			contentType = table.contentType;
		}
		catch (Exception e) 
		{
			Log.e(TAG, "", e);
		}
		return contentType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) 
	{
		try 
		{
			String insertTableName = getTableName(uri);
			
			// Any caller-supplied _ID is dropped so that SQLite assigns the row id itself.
			if (initialValues.containsKey(BaseColumns._ID))
				initialValues.remove(BaseColumns._ID);

			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			long rowId = db.insert(insertTableName, null, initialValues);
			if (rowId >= 0) 
			{
				Uri wantedUri = ContentUris.withAppendedId(uri, rowId);
				getContext().getContentResolver().notifyChange(wantedUri, null); 
				return wantedUri;
			}
		} 
		catch (Throwable e) 
		{
			Log.e(TAG, "error in query", e);
		}
		// Reached both when insert returned -1 and when an exception was caught above.
		throw new SQLException("Failed to insert row into " + uri); 
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) 
	{
		Cursor c = null;
		try 
		{
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(getTableName(uri));
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
			// Registering the Uri lets the cursor's observers hear the notifyChange calls made by
			// insert, update and delete on this Uri.
			if (c != null)
				c.setNotificationUri(getContext().getContentResolver(), uri);
		} 
		catch (Throwable e) 
		{
			Log.e(TAG, "error in query", e);
			c = null;
		}
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) 
	{
		int ret = -1;
		
		try 
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			ret = db.update(getTableName(uri), values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null); 
		}
		catch (Throwable e) 
		{
			Log.e(TAG, "error in query", e);
			ret = -1;
		}
		return ret;
	}

	/**
	 * Gives direct access to the helper's readable database outside the provider methods;
	 * mOpenHelper is only set in onCreate.
	 */
	public SQLiteDatabase getDB()
	{
		return mOpenHelper.getReadableDatabase();
	}
	
}

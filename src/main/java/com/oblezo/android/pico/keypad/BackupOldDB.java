/*
 * Migrates call and message history from a legacy SQLite file into CallsTable and SmsTable, then
 * deletes that file. syncDB opens the database on the calling thread and does the copy, close and
 * delete on a new background thread, so it returns before the migration finishes.
 */
package com.oblezo.android.pico.keypad;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.mvutil.Log;

import java.io.File;

public class BackupOldDB
{
	private static final String	TAG		= "OLD_DB";
	private static final String	DBNAME	= "PicoDB.db";
	private static final String	CALL_HISTORY		= "call_history";
	private static final String	MESSAGE_HISTORY		= "message_history";

	public static void syncDB(final Context context) throws SQLException
	{
		String filePath = context.getDatabasePath(DBNAME).getPath();
		Log.d(TAG,"Opening database at " + filePath);
		final File dbFile = new File(filePath);
		// Without the legacy file nothing is opened or migrated.
		if (!dbFile.exists())
		{
			Log.d(TAG, "No old DB!");
			return;
		}
		// Opening can throw SQLException, which reaches the caller before any thread starts.
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.CREATE_IF_NECESSARY);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					syncCalls(context, db);
					syncSmss(context, db);
					// The database is closed before its file is deleted.
					close(db);
					if(dbFile.delete())
					{
						Log.d(TAG, "deleteDatabase OK");
					}
					else
					{
						Log.d(TAG, "deleteDatabase FAILED");
					}
				}
				catch (Throwable e)
				{
					// Any failure stops the remaining steps, so a failed migration skips the
					// delete and leaves the file in place.
					Log.e(TAG, "Error in backupDB!",e);
				}
			}
		});
		thread.start();
		Log.d(TAG, "Database opened OK!");
	}

	private static void close(SQLiteDatabase db)
	{
		if (db != null)
		{
			try
			{
				db.close();
			}
			catch (Exception e)
			{
				//softfail
				Log.w(TAG,"oops "+e  );
			}
		}
	}

	private static void syncCalls(Context context, SQLiteDatabase db)
	{
		String sql = "SELECT * FROM " + CALL_HISTORY;
		Cursor cursor = db.rawQuery(sql, null);
		// An empty table skips the loop; the count logged below is then 0.
		if (cursor.moveToFirst())
		{
			do
			{
				// Columns are read by position, starting at index 1, so the legacy table's column
				// order must match these indexes.
				String phoneNumber = cursor.getString(1);
				int callType = cursor.getInt(2);
				long startTime = cursor.getLong(3);
				long endTime = cursor.getLong(4);
				// This constructor looks up the contact name from the address book for each
				// imported row.
				CallEntry call = new CallEntry(phoneNumber, startTime, endTime, callType, null, null);
				CallsTable.getInstance().addCall(call);
			}
			while (cursor.moveToNext());
		}
		Log.d(TAG,"Number of old Db calls updates: " + cursor.getCount());
		cursor.close();
	}

	private static void syncSmss(Context context, SQLiteDatabase db)
	{
		String sql = "SELECT * FROM " + MESSAGE_HISTORY;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst())
		{
			do
			{
				String phoneNumber = cursor.getString(1);
				String message = cursor.getString(2);
				long createTime = cursor.getLong(3);
				// Column 4 is inverted: a true stored value yields isNew false.
				boolean isNew = !PicoUtils.getStringBoolean(cursor.getInt(4));
				boolean outgoing = PicoUtils.getStringBoolean(cursor.getInt(5));
				SmsEntry sms = new SmsEntry(phoneNumber, createTime, outgoing, isNew, message);
				SmsTable.getInstance().addSMS(sms);
			}
			while (cursor.moveToNext());
		}
		Log.d(TAG,"Number of old Db sms updates: " + cursor.getCount());
		cursor.close();
	}
}

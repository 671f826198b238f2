/*
 * Opens the app's single SQLite file, called DBAdapter, at schema version 20, and brings older
 * files up to that version. One shared DatabaseHelper is built on first use by openReadableDB or
 * openWritableDB. Android calls onCreate for a new file and onUpgrade for an older one. onUpgrade
 * applies its version steps and then hands over to onCreate. upgradeDBSchema renames tables from
 * legacy layouts to the current table names. It runs in onCreate before createTables, and it also
 * runs on every writable open.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;

public class DBAdapter
{

    /**
     * Lazily created by the open methods below and shared by every caller afterwards; both methods
     * are synchronized so two threads cannot each build a helper.
     */
    private static DatabaseHelper dbHelper;
    private static final String TAG = "XMPPDB";

    public static class DatabaseHelper extends SQLiteOpenHelper
    {

        /**
         * onUpgrade's last step tests oldVersion < 20, so a schema change means raising this
         * number and adding a matching oldVersion block there.
         */
        private static final int DATABASE_VERSION = 20;
        private static final String DATABASE_NAME = "DBAdapter";

        public DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {

            Log.d(TAG, "Oncreate of db");
            DBTables tables = DBTables.getInstance();
            // Legacy tables are renamed before createTables runs, so those tables already carry
            // the current names when creation happens.
            upgradeDBSchema(db);
            tables.createTables(db);

            // Stamps version 20 on the file, so the next open sees the current version and skips
            // onUpgrade.
            db.setVersion(DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // These blocks are separate ifs, not else-ifs, so they add up: a file at version 12
            // runs the <13, <14, <15, <18, <19 and <20 steps in that order, while a file at
            // version 4 runs every step.
            if(oldVersion < 5)
            {
                DBTables.dropTable(db, SyncContactsTable.getInstance().tableName);
                DBTables.dropTable(db, SyncPhonesTable.getInstance().tableName);
            }
            if(oldVersion < 6)
            {
                DBTables.addColumn(db, XMPPMessagesTable.getInstance().tableName, "is_attached", "INTEGER DEFAULT 0");
            }
            if(oldVersion < 8)
            {
                DBTables.dropTable(db, XMPPPresencesTable.getInstance().tableName);
                DBTables.dropTable(db, SocialContactsTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPPhonesTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPMessagesTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPGroupsTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPMucsTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
                DBTables.dropTable(db, XMPPContactsTable.getInstance().tableName);
            }
            if(oldVersion < 9)
            {
                DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
            }
            if(oldVersion < 13)
            {
                DBTables.addColumn(db, SyncPhonesTable.getInstance().tableName, "PHONE_NUMBER_E164", "text DEFAULT null");
                // Runs right after PHONE_NUMBER_E164 is added, so the sync can already see that
                // column.
                SyncPhonesTable.doSync();
                DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "JOB", "text DEFAULT null");
                DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "COMPANY", "text DEFAULT null");
            }
            if(oldVersion < 14)
            {
                DBTables.addColumn(db, XMPPContactsTable.getInstance().tableName, "JID_E164", "text DEFAULT null");
            }
            if(oldVersion < 15)
            {
                DBTables.addColumn(db, XMPPMessagesTable.getInstance().tableName, "RESEND_TIMES", "INTEGER DEFAULT 0");
            }
            if(oldVersion < 18)
            {
                DBTables.addColumn(db, SyncPhonesTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
                DBTables.addColumn(db, SyncEmailsTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
                DBTables.addColumn(db, SyncAddressesTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
                DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "WEB", "text DEFAULT null");
            }
            if(oldVersion < 19)
            {
                DBTables.addColumn(db, XMPPContactsTable.getInstance().tableName, "MUTE", "LONG DEFAULT 0");
            }
           
            if(oldVersion < 20)
            {
            	DBTables.addColumn(db, CallsTable.getInstance().tableName, "CALL_ID", "text DEFAULT null");
            	DBTables.addColumn(db, CallsTable.getInstance().tableName, "CALL_REPLACE_ID", "text DEFAULT null");
            }
            // Ends by running onCreate, which repeats the legacy rename pass, calls createTables
            // and stamps version 20.
            onCreate(db);
        }
    }

    /**
     * Asking for a readable database makes SQLiteOpenHelper call onCreate or onUpgrade when
     * needed; unlike openWritableDB, this path does not run the rename pass itself.
     */
    public static synchronized SQLiteDatabase openReadableDB() throws SQLException
    {

        if(null == dbHelper)
        {
            dbHelper = new DatabaseHelper(AndroidAdapter.getContext());
        }
        return dbHelper.getReadableDatabase();

    }

    /**
     * Any Throwable from opening or renaming is only logged, and db stays null, so callers must
     * handle a null return.
     */
    public static synchronized SQLiteDatabase openWritableDB() throws SQLException
    {
        SQLiteDatabase db = null;

        if(null == dbHelper)
        {
            dbHelper = new DatabaseHelper(AndroidAdapter.getContext());
        }
        try
        {
            db = dbHelper.getWritableDatabase();
            Log.d(TAG, "openWritableDB");
            // Runs the legacy rename check on every writable open, not only on create or upgrade.
            upgradeDBSchema(db);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "oops: " + e.getMessage());
        }
        return db;

    }

    /**
     * Reads every table name from sqlite_master and makes one pass to set the three flags. A
     * second pass then applies at most one rename set and returns. When no flag is set, the second
     * loop walks the rows and changes nothing.
     */
    private static void upgradeDBSchema(SQLiteDatabase db)
    {
        try
        {
            String selectQuery = "SELECT name FROM sqlite_master WHERE type='table'";

            Cursor cursor = db.rawQuery(selectQuery, null);
            boolean bExistk = false, bExistl = false, bExistj = false;
            if(cursor.moveToFirst())
            {
                while (cursor.isAfterLast() == false)
                {

                    // ------------check version of DB
                    // table "k" is the calls table in 2.x.x versions
                    // table "l" is the calls table in 3.x.x versions
                    // table "j" is the calls table in 2.x.x versions
                    if(cursor.getString(0).equals("k")) bExistk = true;
                    if(cursor.getString(0).equals("l")) bExistl = true;
                    if(cursor.getString(0).equals("j")) bExistj = true;

                    // ------------check version of DB --END

                    try
                    {
                        // Opens each listed table and reads its column names; any failure here is
                        // swallowed so the flag scan carries on to the next table.
                        Cursor curs2 = db.query(cursor.getString(0), null, null, null, null, null, null);

                        if (null != curs2)
                        {
                            int num = curs2.getColumnCount();

                            for (int i = 0; i < num; i++)
                            {
                                curs2.getColumnName(i);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    cursor.moveToNext();
                }

            }
            if(cursor.moveToFirst())
            {
                while (cursor.isAfterLast() == false)
                {
                    {
                        // ------------upgrade DB------------------------------------------
                        if(bExistk)
                        {
                            Log.e("BBB", "upgrade from ACME 2.x.x PL IE RO HU");
                            db.execSQL("ALTER TABLE k RENAME TO " + CallsTable.getInstance().tableName);

                            // The same old name can go to a different table depending on the
                            // branch: z becomes the SyncEmailsTable table here, the
                            // SyncContactsTable table in the l set and the SyncPhonesTable table
                            // in the j set.
                            db.execSQL("ALTER TABLE z RENAME TO " + SyncEmailsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE s RENAME TO " + SyncAddressesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE o RENAME TO " + SmsTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE y RENAME TO " + SyncContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE ab RENAME TO " + SyncPhonesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE e RENAME TO " + XMPPMucsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE d RENAME TO " + XMPPMessagesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE g RENAME TO " + XMPPPhonesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE c RENAME TO " + SocialContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE b RENAME TO " + XMPPContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE h RENAME TO " + XMPPPresencesTable.getInstance().tableName);
                                                       
                            db.execSQL("ALTER TABLE a RENAME TO " + XMPPAttachedMessageTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE f RENAME TO " + XMPPNativeJidsTable.getInstance().tableName);
                        	
                            // Returning right after the first matching set means these renames run
                            // at most once per call.
                            return;
                        }

                        if(bExistl && !bExistj)
                        {
                            Log.e("BBB", "upgrade from ACME 3.x.x CH NEW");
                            db.execSQL("ALTER TABLE l RENAME TO " + CallsTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE aa RENAME TO " + SyncEmailsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE t RENAME TO " + SyncAddressesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE p RENAME TO " + SmsTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE z RENAME TO " + SyncContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE ac RENAME TO " + SyncPhonesTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE e RENAME TO " + XMPPMucsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE d RENAME TO " + XMPPMessagesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE g RENAME TO " + XMPPPhonesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE c RENAME TO " + SocialContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE b RENAME TO " + XMPPContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE h RENAME TO " + XMPPPresencesTable.getInstance().tableName);
                            
                            db.execSQL("ALTER TABLE a RENAME TO " + XMPPAttachedMessageTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE f RENAME TO " + XMPPNativeJidsTable.getInstance().tableName);

                            return;
                        }

                        if(bExistj)
                        {
                            Log.e("BBB", "upgrade from ACME 2.x.x CH_OLD CZ ");
                            db.execSQL("ALTER TABLE j RENAME TO " + CallsTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE x RENAME TO " + SyncEmailsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE q RENAME TO " + SyncAddressesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE n RENAME TO " + SmsTable.getInstance().tableName);

                            db.execSQL("ALTER TABLE w RENAME TO " + SyncContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE z RENAME TO " + SyncPhonesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE e RENAME TO " + XMPPMucsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE d RENAME TO " + XMPPMessagesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE g RENAME TO " + XMPPPhonesTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE c RENAME TO " + SocialContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE b RENAME TO " + XMPPContactsTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE h RENAME TO " + XMPPPresencesTable.getInstance().tableName);
                            
                            db.execSQL("ALTER TABLE a RENAME TO " + XMPPAttachedMessageTable.getInstance().tableName);
                            db.execSQL("ALTER TABLE f RENAME TO " + XMPPNativeJidsTable.getInstance().tableName);

                            return;
                        }

                        // ------------upgrade DB------------------------------------------

                    }
                    cursor.moveToNext();
                }

            }
        }
        catch (Exception e)
        {
            // Any exception, for example from renaming a table that is not there, ends the method
            // quietly, so later renames in the same set do not run.
            return;
        }
    }
}

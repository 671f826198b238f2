/*
 * Stores contact phone numbers in the SyncPhonesTable table and answers lookups from a number back
 * to a contact id. Each SyncPhone keeps its raw number together with a form computed by
 * AddressBookUtils.ParseNumberToE164 whenever the number is set. That stored form is what
 * getIdByE164Number and getIdByPhoneNumber match on. doSync raises a static flag that lets sync()
 * recompute that column for every row. Deletion runs in two steps: markAsDeleted flags a contact's
 * rows, and resetSyncStatus removes the flagged rows and sets the rest back to none.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncPhonesTable extends DBBaseTable
{
    public static final String PHONE_NUMBER = "PHONE_NUMBER";
    public static final String PHONE_NUMBER_E164 = "PHONE_NUMBER_E164";
    public static final String TYPE = "TYPE";
    public static final String TYPE_STR = "TYPE_STR";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    private static final String TAG = "SyncPhonesTable";
    private static SyncPhonesTable instance;
    /**
     * Set by doSync and read by sync(); nothing in this class sets it back to false, so once
     * raised, every later sync() call rewrites the E164 column.
     */
    private static boolean sync = false;

    /**
     * Creates the singleton on first call and sets its tableName field there, since the private
     * constructor sets nothing.
     */
    public static SyncPhonesTable getInstance()
    {

        if (instance == null)
        {
            instance = new SyncPhonesTable();
            instance.tableName = "SyncPhonesTable";
        }
        return instance;
    }

    private SyncPhonesTable()
    {

    }

    public static void doSync()
    {
        sync = true;

    }

    /**
     * Appends six columns after the base class ones; PHONE_NUMBER_E164 is the column the number
     * lookups match on.
     */
    @Override
    public List<DBColumn> setColumnList()
    {
        List<DBColumn> columns = super.setColumnList();
        columns.add(new DBColumn(PHONE_NUMBER, null, String.class));
        columns.add(new DBColumn(PHONE_NUMBER_E164, null, String.class));
        columns.add(new DBColumn(TYPE, null, int.class));
        columns.add(new DBColumn(TYPE_STR, null, String.class));
        columns.add(new DBColumn(CONTACT_ID, null, long.class));
        columns.add(new DBColumn(SYNC_STATUS, null, String.class));
        return columns;
    }

    public static class SyncPhone extends DBObject
    {
        public long id;
        private String number;
        private int type;
        private String typeStr;
        /**
         * Derived, never set from outside: setNumber refreshes it from the raw number.
         */
        private String numberE164;
        private SyncStatus status = SyncStatus.none;

        public SyncPhone()
        {
            super();
        }

        public void setType(int type)
        {
            this.type = type;
        }

        public void setTypeStr(String typeStr)
        {
            this.typeStr = typeStr;
        }

        /**
         * A stored label string wins; otherwise the numeric type is looked up in the platform
         * phoneTypes array.
         */
        public String getType()
        {
            return (typeStr != null) ? typeStr : getTypeAsString(type, android.R.array.phoneTypes);
        }

        private void setNumberE164(String number)
        {
            this.numberE164 = AddressBookUtils.ParseNumberToE164(number);
        }

        @Override
        public DBObject createNewObject()
        {
            return new SyncPhone();
        }

        /**
         * Same 1-based mapping as the email labels; e.g. type 3 gives labels[2], while type 0 or
         * one past the end throws and yields labels[0].
         */
        private String getTypeAsString(int type, int array)
        {
            String[] labels = AndroidAdapter.getContext().getResources().getStringArray(array);
            String label;
            try
            {
                label = labels[type - 1];
            } catch (Exception e)
            {
                label = labels[0];
            }

            return label;
        }

        public void setSSyncStatus(SyncStatus status)
        {
            this.status = status;
        }

        /**
         * PHONE_NUMBER goes through setNumber, so numberE164 is recomputed rather than read; the
         * PHONE_NUMBER_E164 and SYNC_STATUS columns are skipped. CONTACT_ID must arrive as Long
         * and TYPE as Integer.
         */
        @Override
        public void setValues(List<DBColumn> columnList)
        {
            for (DBColumn column : columnList)
            {
                if (column.columnName.equals(PHONE_NUMBER))
                {
                    setNumber((String) column.columnValue);

                }
                else if (column.columnName.equals(CONTACT_ID))
                {
                    id = (Long) column.columnValue;

                }
                else if (column.columnName.equals(TYPE))
                {
                    type = (Integer) column.columnValue;

                }
                else if (column.columnName.equals(TYPE_STR))
                {
                    typeStr = (String) column.columnValue;
                }
            }

        }

        @Override
        public ContentValues getValues()
        {
            ContentValues cv = new ContentValues();
            cv.put(CONTACT_ID, id);
            cv.put(PHONE_NUMBER, getNumber());
            cv.put(TYPE, type);
            cv.put(TYPE_STR, typeStr);
            cv.put(PHONE_NUMBER_E164, numberE164);
            cv.put(SYNC_STATUS, status.toString());

            return cv;
        }

        public String getNumber()
        {
            return number;
        }

        /**
         * The E164 form is computed before the raw number is stored, so both fields always change
         * together.
         */
        public void setNumber(String number)
        {

            setNumberE164(number);
            this.number = number;
        }


    }

    @Override
    public String setTableName()
    {
        return "SyncPhonesTable";
    }

    @Override
    public String setContentType()
    {
        return "SyncPhonesTable";
    }

    @Override
    public Uri setContentUri()
    {
        return getUri("SyncPhonesTable");
    }

    @Override
    public String setTag()
    {
        return "SyncPhonesTable";
    }

    /**
     * Writes one phone keyed by contact id plus raw number, so two spellings of one number make
     * two rows.
     */
    public void setPhone(SyncPhone phone)
    {
        StringBuilder sb = getIdString(phone.id);
        getWhereString(sb, true, PHONE_NUMBER, true, phone.getNumber());
        insert(phone, sb);
    }

    public void setPhones(List<SyncPhone> phones)
    {
        insert(phones);
    }

    public List<SyncPhone> getPhones(long id)
    {
        List<SyncPhone> list = new ArrayList<SyncPhone>();
        query(new SyncPhone(), list, getIdString(id));
        return list;
    }

    /**
     * Matches any row whose raw number contains the argument, through SQL LIKE. It returns one id
     * string per matching row, so a contact with two matching numbers appears twice; e.g. 555
     * matches both 0555123 and 5551.
     */
    public List<String> getIdsByPhoneNumber(String number)
    {
        StringBuilder sb = new StringBuilder();
        // quotes are doubled so the number stays inside the SQL literal
        String escaped = number != null ? number.replace("'", "''") : null;
        sb.append(PHONE_NUMBER + " LIKE '%" + escaped + "%'");
        Cursor cursor = queryCursor(sb, null);
        List<String> ids = new ArrayList<String>();
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    ids.add(String.valueOf(cursor.getLong(cursor.getColumnIndex(CONTACT_ID))));

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return ids;
    }

    /**
     * Exact match on the raw number column; returns the first row's contact id, or -1 when there
     * is no row or no cursor.
     */
    private long getIdByExactPhoneNumber(String number)
    {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, PHONE_NUMBER, true, number);
        Cursor cursor = queryCursor(sb, null);
        if (cursor != null)
        {
            long ret = -1;
            if (cursor.moveToFirst())
            {
                ret = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));

            }

            cursor.close();
            return ret;
        }
        return -1;
    }

    /**
     * The query number goes through the same conversion setNumber applies to stored rows, so both
     * sides are compared in one form. The first matching row's contact id is returned, or -1 when
     * none matches.
     */
    public long getIdByE164Number(String number)
    {
        String numberE164 = AddressBookUtils.ParseNumberToE164(number);
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, PHONE_NUMBER_E164, true, numberE164);
        Cursor cursor = queryCursor(sb, null);
        if (cursor != null)
        {
            long ret = -1;
            if (cursor.moveToFirst())
            {
                ret = cursor.getLong(cursor.getColumnIndex(CONTACT_ID));

            }

            cursor.close();
            return ret;
        }
        return -1;
    }

    /**
     * An empty where builder selects every row in the table.
     */
    public List<SyncPhone> getPhones()
    {
        List<SyncPhone> list = new ArrayList<SyncPhone>();
        query(new SyncPhone(), list, new StringBuilder());

        return list;
    }

    /**
     * Does nothing until doSync has been called. After that, it reads every phone and writes back
     * its converted number, one update per row matched by contact id and raw number.
     */
    public void sync()
    {
        if (sync)
        {
            List<SyncPhone> list = SyncPhonesTable.getInstance().getPhones();

            for (SyncPhone phone : list)
            {
                setE164Number(phone.id, phone.getNumber(), AddressBookUtils.ParseNumberToE164(phone.getNumber()));
            }
        }

    }

    /**
     * The values hold only PHONE_NUMBER_E164, written to the rows matching both contact id and raw
     * number.
     */
    public void setE164Number(long id, String number, String numberE164)
    {
        StringBuilder sb = getIdString(id);
        getWhereString(sb, true, PHONE_NUMBER, true, number);
        ContentValues cv = new ContentValues();
        cv.put(PHONE_NUMBER_E164, numberE164);
        insert(cv, sb);

    }

    /**
     * Returns the label of the first matching row's TYPE. With no row or no cursor, ret stays -1,
     * labels[-2] throws and the first label comes back. Unlike SyncPhone.getType, it ignores
     * TYPE_STR.
     */
    public String getTypeByPhoneNumber(String number)
    {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, PHONE_NUMBER, true, number);
        Cursor cursor = queryCursor(sb, null);
        int ret = -1;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                ret = cursor.getInt(cursor.getColumnIndex(TYPE));

            }

            cursor.close();
        }
        String[] labels = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);
        String label;
        try
        {
            label = labels[ret - 1];
        } catch (Exception e)
        {
            label = labels[0];
        }
        return label;
    }

    /**
     * Goes through the singleton's E164 lookup, so it matches on the converted number, not the raw
     * one.
     */
    public long getIdByPhoneNumber(String number)
    {
        return getInstance().getIdByE164Number(number);
    }

    /**
     * Wraps each stored number of the contact in a NativePhoneNumber with 0 as its first argument,
     * in query order.
     */
    public List<NativePhoneNumber> getPhonesList(long id)
    {
        List<SyncPhone> phones = getPhones(id);
        List<NativePhoneNumber> nativePhones = new ArrayList<NativePhoneNumber>();
        for (SyncPhone phone : phones)
        {
            nativePhones.add(new NativePhoneNumber(0, phone.getNumber()));
        }
        return nativePhones;
    }

    /**
     * Deletes every phone row of the contact.
     */
    public void remove(long id)
    {
        deleteDBObject(getIdString(id));
    }

    /**
     * Deletes one row, matched by contact id and raw number, the same key setPhone uses.
     */
    public void remove(SyncPhone phone)
    {
        StringBuilder sb = getIdString(phone.id);
        getWhereString(sb, true, PHONE_NUMBER, true, phone.getNumber());
        deleteDBObject(sb);

    }

    /**
     * Starts a fresh where builder holding only the contact-id condition; callers append further
     * conditions to it.
     */
    private StringBuilder getIdString(long id)
    {
        StringBuilder sb = new StringBuilder();
        return getWhereString(sb, false, CONTACT_ID, true, String.valueOf(id));
    }

    /**
     * Per-contact variant; it only removes that contact's rows flagged deleted and leaves its
     * other rows unchanged.
     */
    public void resetSyncStatus(long nativeId)
    {
        removeSyncDeleted(nativeId);
    }

    private void removeSyncDeleted(long nativeId)
    {
        StringBuilder sb = getIdString(nativeId);
        getWhereString(sb, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
        deleteDBObject(sb);
    }

    /**
     * Flagged rows are deleted first, so they are gone before the rest are set back to none; the
     * reverse order would keep them as none.
     */
    public void resetSyncStatus()
    {
        removeSyncDeleted();
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, SYNC_STATUS, false, SyncStatus.none.toString());
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.none.toString());
        insert(cv, sb);
    }

    private void removeSyncDeleted()
    {
        StringBuilder sb = new StringBuilder();
        getWhereString(sb, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
        deleteDBObject(sb);
    }

    /**
     * Flags every phone row of the contact as deleted without removing it; resetSyncStatus removes
     * those rows later.
     */
    public void markAsDeleted(long nativeId)
    {
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.deleted.toString());
        insert(cv, getIdString(nativeId));
    }

}

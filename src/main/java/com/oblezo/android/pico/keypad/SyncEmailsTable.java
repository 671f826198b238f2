/*
 * Stores contact email rows in the SyncEmailsTable table through the DBBaseTable helpers and
 * defines SyncEmail, the row object those helpers read and write. Rows are selected by contact id,
 * or by contact id plus address for single-row changes. A sync cycle flags a contact's rows with
 * markAsDeleted. resetSyncStatus later drops the rows still flagged deleted and sets the rest back
 * to none. The table is reached through a lazily created singleton.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;

import java.util.ArrayList;
import java.util.List;

public class SyncEmailsTable extends DBBaseTable
{
    public static final String EMAIL = "EMAIL";
    public static final String TYPE = "TYPE";
    public static final String TYPE_STR = "TYPE_STR";
    public static final String CONTACT_ID = "CONTACT_ID";
    public static final String SYNC_STATUS = "SYNC_STATUS";
    private static SyncEmailsTable instance;

    /**
     * Creates the singleton on first call and sets its tableName field there, since the private
     * constructor sets nothing.
     */
    public static SyncEmailsTable getInstance()
    {

        if (instance == null)
        {
            instance = new SyncEmailsTable();
            instance.tableName = "SyncEmailsTable";
        }
        return instance;
    }

    private SyncEmailsTable()
    {

    }

    /**
     * Appends this table's five columns after the ones the base class supplies.
     */
    @Override
    public List<DBColumn> setColumnList()
    {
        List<DBColumn> columns = super.setColumnList();
        columns.add(new DBColumn(EMAIL, null, String.class));
        columns.add(new DBColumn(TYPE, null, int.class));
        columns.add(new DBColumn(TYPE_STR, null, String.class));
        columns.add(new DBColumn(CONTACT_ID, null, long.class));
        columns.add(new DBColumn(SYNC_STATUS, null, String.class));
        return columns;
    }

    public static class SyncEmail extends DBObject
    {
        /**
         * Id of the owning contact, read from and written to CONTACT_ID.
         */
        public long id;
        public String email;
        private int type;
        private String typeStr;
        /**
         * Written as SYNC_STATUS; setValues does not read it back, so loaded objects keep none
         * until setSSyncStatus is called.
         */
        private SyncStatus status = SyncStatus.none;

        public SyncEmail()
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
         * A stored label string wins; otherwise the numeric type is turned into a label from the
         * platform emailAddressTypes array.
         */
        public String getType()
        {
            return (typeStr != null) ? typeStr : getTypeAsString(type, android.R.array.emailAddressTypes);
        }

        @Override
        public DBObject createNewObject()
        {
            return new SyncEmail();
        }

        /**
         * Maps a 1-based type to labels[type - 1]. A type outside 1..length throws inside the try
         * and falls back to labels[0]; e.g. type 2 gives labels[1], and type 0 gives labels[0].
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
         * Fills the fields from a queried row. CONTACT_ID must arrive as Long and TYPE as Integer.
         * SYNC_STATUS and unknown columns are skipped.
         */
        @Override
        public void setValues(List<DBColumn> columnList)
        {
            for (DBColumn column : columnList)
            {
                if (column.columnName.equals(EMAIL))
                {
                    email = (String) column.columnValue;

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
            cv.put(EMAIL, email);
            cv.put(TYPE_STR, typeStr);
            cv.put(TYPE, type);
            cv.put(SYNC_STATUS, status.toString());

            return cv;
        }

    }

    @Override
    public String setTableName()
    {
        return "SyncEmailsTable";
    }

    @Override
    public String setContentType()
    {
        return "SyncEmailsTable";
    }

    @Override
    public Uri setContentUri()
    {
        return getUri("SyncEmailsTable");
    }

    @Override
    public String setTag()
    {
        return "SyncEmailsTable";
    }

    /**
     * Writes one email keyed by contact id plus address, so a contact can hold several rows, one
     * per address.
     */
    public void setEmail(SyncEmail email)
    {
        StringBuilder sb = getIdString(email.id);
        getWhereString(sb, true, EMAIL, true, email.email);
        insert(email, sb);
    }

    public void setEmails(List<SyncEmail> emails)
    {
        insert(emails);
    }

    public List<SyncEmail> getemails(long id)
    {
        List<SyncEmail> list = new ArrayList<SyncEmail>();
        query(new SyncEmail(), list, getIdString(id));
        return list;
    }

    /**
     * Deletes every email row of the contact.
     */
    public void remove(long id)
    {
        deleteDBObject(getIdString(id));
    }

    /**
     * Deletes a single row, matched the same way setEmail keys it.
     */
    public void remove(SyncEmail email)
    {
        StringBuilder sb = getIdString(email.id);
        getWhereString(sb, true, EMAIL, true, email.email);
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
     * Per-contact variant; it only removes that contact's rows flagged deleted and leaves the
     * status of its other rows unchanged.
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
     * Deletion runs first, so flagged rows are gone before the remaining rows are set back to
     * none; in the other order they would be reset and kept.
     */
    public void resetSyncStatus()
    {
        removeSyncDeleted();
        StringBuilder sb = new StringBuilder();
        // Selects on SYNC_STATUS with the fourth flag false, the only such selection in this
        // class; the values then set SYNC_STATUS to none on the matched rows.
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
     * Flags every email row of the contact as deleted without removing it; resetSyncStatus removes
     * those rows later.
     */
    public void markAsDeleted(long nativeId)
    {
        ContentValues cv = new ContentValues();
        cv.put(SYNC_STATUS, SyncStatus.deleted.toString());
        insert(cv, getIdString(nativeId));
    }

}

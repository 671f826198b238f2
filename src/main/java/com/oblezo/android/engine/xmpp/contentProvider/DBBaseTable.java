/*
 * Base class for tables that carry an _id column and a LOCAL_JID column. Its where-clause helpers
 * build SQL text in a StringBuilder, turn it into a String and pass it to the matching
 * DBBasicTable method. Values are written as quoted literals, with fixValue doubling each single
 * quote. The localJid field, set through setLocalJid, feeds getLocalJidString, so setLocalJid must
 * be called first.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.oblezo.android.pico.DBProvider;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBaseTable extends DBBasicTable
{
    public static final String LOCAL_JID = "LOCAL_JID";
    public static final String COLLATE_NOCASE_ASC = " COLLATE NOCASE ASC ";
    public static final String DESC = " DESC ";
    protected String localJid;

    public static synchronized String turnStrToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    /**
     * Returns a new list on each call, holding just the _id and LOCAL_JID columns.
     */
    @Override
    public List<DBColumn> setColumnList()
    {
        List<DBColumn> columns = new ArrayList<DBColumn>();
        columns.add(new DBColumn("_id", null, int.class));
        columns.add(new DBColumn(LOCAL_JID, null, String.class));
        return columns;
    }

    public void replaceLocalJid(String jid)
    {
        ContentValues cv = new ContentValues();
        cv.put(LOCAL_JID, jid);
        // The empty StringBuilder becomes an empty where string; insert(cv) would pass null
        // instead.
        insert(cv, new StringBuilder());
    }

    public String getExtendColumn(String Column)
    {
        // A tableName of T and a Column of NAME give T.NAME.
        return tableName + "." + Column;
    }

    protected Uri getUri(String urlPart)
    {
        Uri uris = null;
        try
        {
            uris = Uri.parse("content://" + DBProvider.AUTHORITY + "/" + urlPart);

        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
        return uris;
    }

    public void setLocalJid(String jid)
    {
        // Throws NullPointerException on a null jid. The value is stored lowercased, just as
        // getWhereString lowercases its values.
        this.localJid = jid.toLowerCase();
    }

    public boolean query(DBObject dbobj, StringBuilder where, String sortOrder)
    {
        return super.query(dbobj, where.toString(), sortOrder);
    }

    public boolean query(DBObject dbobj, StringBuilder where)
    {
        // Orders the results by _id.
        return super.query(dbobj, where.toString(), "_id");
    }

    public boolean query(DBObject dbObject, List dbobjList, StringBuilder where, String[] joinTables, String sortOrder)
    {
        return super.query(dbObject, dbobjList, where.toString(), joinTables, sortOrder);
    }

    public boolean query(DBObject dbobj, List dbobjList, StringBuilder where, String sortOrder)
    {
        return super.query(dbobj, dbobjList, where.toString(), sortOrder);
    }

    public boolean query(DBObject dbobj, List dbobjList, StringBuilder where)
    {
        return super.query(dbobj, dbobjList, where.toString(), null);
    }

    public long queryCount(StringBuilder where)
    {
        return super.queryCount(where.toString());
    }

    public boolean queryStrings(String column, List<String> strList, StringBuilder where, String sortOrder)
    {
        return super.queryStrings(column, strList, where.toString(), sortOrder);
    }

    public boolean queryLimit(StringBuilder where, int limit)
    {
        return super.queryLimit(where.toString(), limit);
    }

    public long insert(DBObject dbobj)
    {
        return super.insert(dbobj, null);
    }

    public void insert(ContentValues cv)
    {
        super.insert(cv, null, false);
    }

    /**
     * Calls where.toString(), so where must not be null here, unlike the DBObject overload further
     * down, which checks for null.
     */
    public void insert(ContentValues cv, StringBuilder where)
    {
        super.insert(cv, where.toString(), false);
    }

    public boolean insertIfNoUpdate(ContentValues cv, StringBuilder where)
    {
        return super.insert(cv, where.toString(), true);
    }

    public boolean ifExistQuery(StringBuilder where)
    {
        return super.ifExistQuery(where.toString());
    }

    public Cursor queryCursor(StringBuilder where, String sortBy)
    {
        return super.queryCursor(where.toString(), sortBy, null);
    }

    public Cursor queryCursor(StringBuilder where, String sortBy, String[] columns)
    {
        return super.queryCursor(where.toString(), sortBy, columns);
    }

    public long insert(DBObject dbObj, StringBuilder where)
    {
        String whereStr = null;
        if(where != null)
        {
            whereStr = where.toString();
        }
        return super.insert(dbObj, whereStr);
    }

    public boolean deleteDBObject(StringBuilder where)
    {
        return super.deleteDBObject(where.toString());
    }

    public Cursor join(String joinTable, String joinOnColumns, String where)
    {
        return join(null, joinTable, joinOnColumns, where, null);
    }

    /**
     * If setLocalJid was never called, appending the null value gives the text LOCAL_JID = 'null'.
     */
    public StringBuilder getLocalJidString()
    {
        StringBuilder where = new StringBuilder();
        where.append(LOCAL_JID).append(" = ").append("'").append(localJid == null ? null : fixValue(localJid)).append("'");
        return where;
    }

    /**
     * A null arg leaves where unchanged, including no AND. With where empty, append false, column
     * NAME, equal true and arg O'Neil, the result is NAME = 'o''neil'. Values are lowercased for
     * every column, so stored values must be lowercase to match.
     */
    public StringBuilder getWhereString(StringBuilder where, boolean append, String column, boolean equal, String arg)
    {
        if(arg != null)
        {
            if(append)
            {
                where.append(" AND ");
            }
            where.append(column);
            if(equal)
            {
                where.append(" = ");
                where.append("'");
            }
            else
            {
                where.append(" <> ");
                where.append("'");
            }
            where.append(fixValue(arg).toLowerCase());
            where.append("'");
        }
        return where;
    }

    /**
     * With an empty where and column NAME, the result is _id <> '-1') GROUP BY (NAME. That text is
     * valid SQL only once it is wrapped in an outer pair of parentheses.
     */
    public void setGroupBy(StringBuilder where, String column)
    {
        if(where.toString().equals(""))
        {
            getWhereString(where, false, "_id", false, "-1");
        }
        where.append(") GROUP BY (" + column);
    }

    /**
     * A null image throws inside the try and is caught, so both null input and undecodable bytes
     * give a null Bitmap.
     */
    public Bitmap blobToBitmap(byte[] image)
    {
        Bitmap bitmap = null;
        try
        {
            bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        catch (Throwable thr)
        {
            Log.d(TAG, "bitmap exeption", thr);
        }
        return bitmap;
    }

    /**
     * Removes duplicates and keeps the order of first occurrence: [a, b, a] gives [a, b].
     */
    public List<String> fixGroupBy(List<String> columnToGroup)
    {
        List<String> groupBy = new ArrayList<String>();
        for (String column :  columnToGroup)
        {
            if(!groupBy.contains(column))
            {
                groupBy.add(column);
            }
        }
        return groupBy;
    }

    /**
     * Doubling quotes keeps a value inside its quoted SQL literal, so it' becomes it''.
     */
    public String fixValue(String in)
    {
        return in.replaceAll("'", "''");
    }
}

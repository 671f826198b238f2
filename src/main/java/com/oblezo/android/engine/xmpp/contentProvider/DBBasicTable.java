/*
 * Base for tables reached through the platform ContentResolver. Subclasses supply tag, content
 * URI, table name, content type and column list, which are read into public fields when an
 * instance is built, and createSQL turns the column list into a create-table statement with an
 * autoincrement _id key. Query methods build each result row by asking a prototype DBObject for a
 * fresh instance and filling it from the column list that DBTables holds for the same URI. Every
 * data method except printDB and printCursor holds the ThreadsSyncer lock and releases it in a
 * finally block, and most of them first refill a null contentUri from setContentUri.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.DBProvider;
import com.oblezo.android.pico.ui.ThreadsSyncer;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class DBBasicTable
{
	/**
	 * Page size for the paged query: at most this many rows are read per resolver call.
	 */
	private static final int QUERY_MAX_LINES = 100;

	/**
	 * These initializers run while the base class is being constructed, before any subclass field
	 * initializer, so a setter that reads subclass fields sees their default values.
	 */
	public String TAG = setTag();
	public Uri contentUri = setContentUri();
	public String tableName = setTableName();
	public String contentType = setContentType();
	
	public List<DBColumn> columnList = setColumnList();
	
	public abstract String setTag();
	public abstract Uri setContentUri();
	public abstract String setTableName();
	public abstract String setContentType();
	public abstract List<DBColumn> setColumnList();
	
	protected ThreadsSyncer syncer;
	
	/**
	 * Starts with a syncer for one thread; initSyncer can replace it later with a different thread
	 * count.
	 */
	public DBBasicTable()
	{
		initSyncer(1);
	}
	
	/**
	 * _id is always emitted first, so a column in columnList that is also named _id is skipped.
	 * Example: table t with columns name (String) and age (int) gives "create table if not exists
	 * t (_id integer primary key autoincrement ,name text,age integer);".
	 */
	public String createSQL()
	{
		StringBuilder createSQL = new StringBuilder("create table if not exists ");
		createSQL.append(tableName);
		createSQL.append(" (");
		createSQL.append(BaseColumns._ID);
		createSQL.append(" integer primary key autoincrement ");
		
		for(DBColumn column : columnList)
		{
			if (BaseColumns._ID.equals(column.columnName) == false)
			{
				createSQL.append(",");
				createSQL.append(column.columnName);
				createSQL.append(" ");
				createSQL.append(getColumnType(column.columnType));
			}
		}
		
		createSQL.append(");");
		return createSQL.toString();
	}

	public void initSyncer(int amountOfThreads)
	{
		this.syncer = new ThreadsSyncer(amountOfThreads);
	}
	
	/**
	 * Matches the column's Class by identity and returns the SQLite type word; any other class
	 * yields null, which the StringBuilder writes out as the text "null".
	 */
	private static String getColumnType(Object columnType)
	{
		return columnType == int.class ? "integer" :
			columnType == long.class ? "long" :
			columnType == String.class ? "text" :
			columnType == byte[].class ? "blob" :
			columnType == double.class ? "double" :
			columnType == short.class ? "short" :
			columnType == float.class ? "float" :
			null;
	}
	
	/**
	 * 
	 * @param object - a new object to create
	 * @param list - the list to insert the objects into
	 * @param where - the where condition
	 * @param order - the orderby clause
	 */
	public boolean query(DBObject object, List list, String where,
			String order)
	{
		return query(object, list, where, null, order);
	}
	
	/**
	 * Counts the matching rows first, then reads them in pages of QUERY_MAX_LINES. Objects are
	 * appended to list page by page. Returns true when nothing matches. Returns false if a cursor
	 * is null or empty, and in that case the rows from earlier pages are already in list.
	 */
	public boolean query(DBObject object, List list, String where,
			String[] selection, String order)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver;
			ArrayList tmpObjects = new ArrayList();

			// Counts with the where clause and the same selection arguments.
			long numberOfRows = queryCount(where, selection);
			if (numberOfRows == 0)
			{
				return true;
			}

			int indexOfRows = 0;
			if (order == null)
			{
				order = BaseColumns._ID;
			}
			// Example with 250 matching rows: pages start at offsets 0 and 100, the loop stops at
			// 200 because 300 is not below 250, and the final query reads LIMIT 200, 50. With
			// exactly 100 rows the loop never runs.
			while (indexOfRows + QUERY_MAX_LINES < numberOfRows)
			{
				resolver = AndroidAdapter.getContext().getContentResolver();
				// The LIMIT is appended to the sort clause because the resolver query takes no
				// separate limit argument.
				String tmpOrder = order + " LIMIT '" + indexOfRows + "', "
						+ QUERY_MAX_LINES + " ";
				Cursor cursor = resolver.query(contentUri, null, where,
						selection, tmpOrder);
	
				if (cursor == null)
				{
					return false;
				}
	
				if (cursor.moveToFirst() == false)
				{
					cursor.close();
					return false;
				}
	
				do
				{
					DBObject tmp = object.createNewObject();
					createObjectFromCursor(tmp, cursor);
					tmpObjects.add(tmp);
				}
				while (cursor.moveToNext());
	
				cursor.close();
				indexOfRows = indexOfRows + QUERY_MAX_LINES;
				list.addAll(tmpObjects);
				tmpObjects = new ArrayList();
			}
	
			resolver = AndroidAdapter.getContext().getContentResolver();
			String tmpOrder = order;
			// When no page was read, the final query carries no LIMIT and returns every row that
			// matches at that moment.
			if (indexOfRows != 0)
			{
				tmpOrder = order + " LIMIT '" + indexOfRows + "', "
						+ (numberOfRows - indexOfRows) + " ";
			}
			// This final query passes the same selection arguments as the paged queries.
			Cursor cursor = resolver.query(contentUri, null, where, selection, tmpOrder);
	
			if (cursor == null)
			{
				return false;
			}
	
			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return false;
			}
	
			do
			{
				DBObject tmp = object.createNewObject();
				createObjectFromCursor(tmp, cursor);
				tmpObjects.add(tmp);
			}
			while (cursor.moveToNext());
	
			cursor.close();
			list.addAll(tmpObjects);
			tmpObjects = new ArrayList();
		}
		finally
		{
			syncer.release();
		}
		return true;
	}
		
	/**
	 * Reads the named column as a string from every matching row, in the given order. Returns
	 * false and leaves list unchanged when no row matches.
	 */
	public boolean queryStrings(String columnName, List<String> list, String where,
			String order)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver;
			resolver = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = resolver.query(contentUri, null, where, null, order);
	
			if (cursor == null)
			{
				return false;
			}
	
			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return false;
			}
	
			do
			{
				String value = cursor.getString(cursor.getColumnIndex(columnName));
				list.add(value);
			}
			while (cursor.moveToNext());
	
			cursor.close();
		}
		finally
		{
			syncer.release();
		}
		return true;
	}
	
	/**
	 * The lock covers only issuing the query; the caller owns the returned cursor, reads it
	 * outside the lock and must close it.
	 */
	public Cursor queryCursor(String where, String order, String[] selectedRows)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			return resolver.query(contentUri, selectedRows, where, null, order);
		}
		finally
		{
			syncer.release();
		}
	}
	
	/**
	 * Appends an OR group of _id tests, one per id, bound as selection arguments. Example: a null
	 * where and ids ["3","7"] give " ( _id = ? OR _id = ? ) ". With no ids the group becomes " ( 0
	 * ) ".
	 */
	public Cursor queryPictures(String pictureColumnName, List<String> stringsWhere, StringBuilder where)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			// A builder passed in by the caller is changed in place, so the caller sees the added
			// group after the call.
			if (where == null)
			{
				where = new StringBuilder();
				where.append(" ( ");
			}
			else
			{
				where.append(" AND (");
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			// With an empty id list the group is closed as a condition that matches nothing.
			for (int i = 0; i < stringsWhere.size(); i++)
			{
				// the ids are bound as selection arguments
				where.append(BaseColumns._ID).append(" = ?");
				if (i < stringsWhere.size() - 1)
				{
					where.append(" OR ");
				}
				else
				{
					where.append(" ) ");
				}
			}
			if (stringsWhere.isEmpty())
			{
				where.append(" 0 ) ");
			}
			return resolver.query(contentUri, new String[]{ BaseColumns._ID, pictureColumnName }, where.toString(),
					stringsWhere.toArray(new String[0]), BaseColumns._ID);
		}
		finally
		{
			syncer.release();
		}
	}
	
	/**
	 * Fills emptyObject from the first row only and returns false when nothing matches.
	 */
	public boolean query(DBObject emptyObject, String where,
			String orderBy)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = resolver.query(contentUri, null, where, null, orderBy);

			if (cursor == null)
			{
				return false;
			}

			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return false;
			}
			createObjectFromCursor(emptyObject, cursor);
			cursor.close();
			return true;
		}
		finally
		{
			syncer.release();
		}
	}

	public long queryCount(String where)
	{
		return queryCount(where, null);
	}

	/**
	 * Asks the provider for count(*) with the given selection; a null cursor or one without rows
	 * counts as 0.
	 */
	private long queryCount(String where, String[] selection)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = resolver.query(contentUri, new String[] { "count(*)" }, where, selection, null);
	
			if (cursor == null)
			{
				return 0;
			}
	
			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return 0;
			}
			long count = cursor.getLong(0);
			cursor.close();
			return count;
		}
		finally
		{
			syncer.release();
		}
	}
	
	/**
	 * Trims the matching rows to the newest ones by _id. With limit 50, the row at offset 50 in
	 * descending _id order is the 51st newest; every matching row with a smaller _id is deleted,
	 * so 51 rows remain. Returns false, deleting nothing, when there are no more than limit rows.
	 */
	public boolean queryLimit(String where, int limit)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			Cursor cursor = resolver.query(contentUri, new String[] { BaseColumns._ID }, where, null, BaseColumns._ID + " DESC LIMIT 1 OFFSET " + limit);

			if (cursor == null)
			{
				return false;
			}

			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return false;
			}
			long result = cursor.getLong(0);
			cursor.close();
			// where must be non-null here; an empty string means no filter.
			if (where.equals(""))
			{
				deleteDBObject(BaseColumns._ID + "<" + result);
			}
			else
			{
				deleteDBObject(where + " AND " + BaseColumns._ID + "<" + result);
			}
			return true;
		}
		finally
		{
			syncer.release();
		}
	}
	
	/**
	 * Query the db to check if an row exist
	 * @param where condition
	 * @return true if exist
	 */
	public boolean ifExistQuery(String where)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			// Fetches all columns but only tests whether a first row exists.
			Cursor cursor = resolver.query(contentUri, null, where, null, null);

			if (cursor == null)
			{
				return false;
			}

			if (cursor.moveToFirst() == false)
			{
				cursor.close();
				return false;
			}
			cursor.close();
			return true;
		}
		finally
		{
			syncer.release();
		}
	}

	/**
	 * 
	 * @param emptyObject - object to add properties to
	 * @param cursor - the cursor to read data from
	 */
	private void createObjectFromCursor(DBObject emptyObject, Cursor cursor)
	{	
		// The values are written into the shared DBColumn instances held by DBTables, so each row
		// overwrites the previous one and setValues sees the current row only. A column whose type
		// matches no branch keeps whatever value it had before.
		List<DBColumn> values =  DBTables.getInstance().getColumns(contentUri);

		for (DBColumn column : values)
		{
			if (column.columnType == int.class)
			{
				column.columnValue = cursor.getInt(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == long.class)
			{
				column.columnValue = cursor.getLong(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == String.class)
			{
				column.columnValue = cursor.getString(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == byte[].class)
			{
				column.columnValue = cursor.getBlob(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == double.class)
			{
				column.columnValue = cursor.getDouble(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == short.class)
			{
				column.columnValue = cursor.getShort(cursor
						.getColumnIndex(column.columnName));
			}
			else if (column.columnType == float.class)
			{
				column.columnValue = cursor.getFloat(cursor
						.getColumnIndex(column.columnName));
			}
		}
		
		emptyObject.setValues(values);
	}

	/**
	 * With a null where this is a plain insert. Otherwise it updates the matching rows and inserts
	 * only when none matched. It returns the new row id after an insert, and -1 after a successful
	 * update or when anything throws.
	 */
	public long insert(DBObject dbObject, String where)
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			if (where == null)
			{
				return insert(resolver, dbObject);
			}
			else
			{
				int nr = resolver.update(contentUri, dbObject.getValues(), where, null);
				if (nr != 0)
				{
					return -1;
				}
				// else, the object does not exist - so add it.
				else
				{
					return insert(resolver, dbObject);
				}
			}
		}
		catch (Throwable e)
		{
			return -1;
		}
		finally
		{
			syncer.release();
		}
	}
	
	private long insert(ContentResolver resolver, DBObject dbObject)
	{
		syncer.lock();
		long id = -1;
		try
		{
			Uri uri = resolver.insert(contentUri, dbObject.getValues());
			String idStr = uri.getPathSegments().get(1);
			try
			{
				id = Long.parseLong(idStr);
			}
			catch (Exception e)
			{
				Log.e(TAG, "", e);
			}
			// dbObject._id receives -1 when the segment does not parse as a number.
			dbObject._id = id;
		}
		catch (Throwable e)
		{
		}
		finally
		{
			syncer.release();
		}
		return id;
	}
	
	/**
	 * Sends every object's ContentValues in one bulkInsert. Every element must be a DBObject. Any
	 * exception is swallowed, and contentUri is not refreshed here.
	 */
	public void insert(List dbObjects)
	{
		syncer.lock();
		try
		{
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			ContentValues[] valuesArray = new ContentValues[dbObjects.size()];
			int index = 0;
			for (Object object: dbObjects)
			{
				valuesArray[index] = ((DBObject)object).getValues();
				index ++;
			}
			// Bulk insert
			int num = resolver.bulkInsert(contentUri, valuesArray);
			Log.d(TAG, "inserted rows: " + num);
		}
		catch (Throwable e)
		{
		}
		finally
		{
			syncer.release();
		}
	}
	
	
	/**
	 * Returns true only when the update matched nothing and the fallback insert ran; the plain
	 * insert path for a null where returns false even after inserting.
	 */
	public boolean insert(ContentValues cv, String where, boolean insertIifNoUpdate)
	{
		syncer.lock();
		boolean inserted = false;
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			if (where == null)
			{
				Uri uri = resolver.insert(contentUri, cv);
				String idStr = uri.getPathSegments().get(1);
				try
				{
					Long.parseLong(idStr);
				}
				catch (Exception e)
				{
					Log.e(TAG, "", e);
				}
			}
			else
			{
				int nr = resolver.update(contentUri, cv, where, null);
				if (nr == 0 && insertIifNoUpdate)
				{
					resolver.insert(contentUri, cv);
					inserted = true;
				}
			}
		}
		catch (Throwable e)
		{
		}
		finally
		{
			syncer.release();
		}
		return inserted;
	}

	/**
	 * Delete DBObject.
	 * 
	 * @param where the condition of the rows to remove
	 * @return true if object was removed, false otherwise.
	 */
	public boolean deleteDBObject(String where)
	{
		int nr = 0;
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			nr = resolver.delete(contentUri, where, null);
		}
		finally
		{
			syncer.release();
		}
		// True when at least one row was deleted.
		boolean res = false;
		if (nr > 0)
		{
			res = true;
		}
		return res;
	}
	
	/**
	 * Builds raw SQL and runs it directly on the database, bypassing the content provider; all
	 * arguments are inserted verbatim. Null selection becomes "*", and a null where or orderBy
	 * drops that clause.
	 */
	public Cursor join(String selection, String table2, String on, String where, String orderBy) 
	{
		syncer.lock();
		try
		{
	    	if(selection == null)
	    	{
	    		selection = "*";
	    	}
	    	String orderByToSql = "";
	    	if(orderBy != null)
	    	{
	    		orderByToSql = " ORDER BY " + orderBy;
	    	}
	    	String whereToSql = "";
	    	if(where != null)
	    	{
	    		whereToSql = " WHERE " + where;
	    	}
			// Example: selection null, table2 "b", on "a.x=b.x", where null and orderBy "a.x" give
			// "SELECT * FROM a LEFT JOIN b ON a.x=b.x ORDER BY a.x" for table a.
			String query = "SELECT " + selection+ " FROM " + tableName + " LEFT JOIN " + table2 + " ON " + on + whereToSql + orderByToSql;
			return getDB().rawQuery(query, null);
		}
		finally
		{
			syncer.release();
		}
	}

	private SQLiteDatabase getDB()
	{
		return DBProvider.instance.getDB();
	}
	
	/**
	 * Remove all rows
	 */
	public void clearAll()
	{
		syncer.lock();
		try
		{
			if (contentUri == null)
			{
				contentUri = setContentUri();
			}
			ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
			// A null selection deletes every row of this table's URI.
			resolver.delete(contentUri, null, null);
		}
		finally
		{
			syncer.release();
		}
	}
	
	/**
	 * Takes no lock and does not refresh contentUri; it logs every row ordered by _id.
	 */
	public void printDB()
	{
		ContentResolver resolver = AndroidAdapter.getContext().getContentResolver();
		Cursor cursor = resolver.query(contentUri, null, null, null,
				BaseColumns._ID);
		printCursor(cursor);
	}

	/**
	 * Logs each row as name= value pairs, leaves out any column that cannot be read as a string,
	 * and closes the cursor at the end; the cursor must be non-null.
	 */
	public static void printCursor(Cursor cursor)
	{
		Log.d("aaa", "============================================================================================");
		int cnt = 0;
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			String logRow = "";
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				try
				{
					logRow = logRow + cursor.getColumnName(i) + "= "
							+ cursor.getString(i) + ", ";
				}
				catch (Throwable t)
				{
				}
			}
			Log.d("aaa", "Row (" + cnt + ") " + logRow);
			cursor.moveToNext();
			cnt++;
		}
		cursor.close();
	}
}

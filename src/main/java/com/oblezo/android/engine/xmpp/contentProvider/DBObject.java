/*
 * Base for row objects handled by DBBasicTable. createNewObject supplies a fresh instance for each
 * result row, setValues receives the column list after its values are filled from a cursor, and
 * getValues supplies the ContentValues used for inserts and updates. put writes one typed column
 * value into ContentValues.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.ContentValues;

import java.util.List;

public abstract class DBObject
{
	/**
	 * Set by DBBasicTable's single-object insert to the new row id, or to -1 when the id cannot be
	 * read.
	 */
	public long _id;

	public abstract DBObject createNewObject();

	public abstract void setValues(List<DBColumn> values);
	
	public abstract ContentValues getValues();

	/**
	 * A non-static inner class, so each instance is created through an enclosing DBObject.
	 */
	public class UnsupportedDBClassException extends Exception
	{
		public UnsupportedDBClassException(String detailMessage)
		{
			super(detailMessage);
		}
		
		public UnsupportedDBClassException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}
	}

	/**
	 * val must be the boxed type that matches columnType, for example Integer for int.class; any
	 * other type fails the cast with ClassCastException. A columnType outside the seven handled
	 * classes throws UnsupportedDBClassException.
	 */
	public void put(ContentValues cv, DBColumn dbColumn, Object val) throws UnsupportedDBClassException
	{
		if (dbColumn.columnType == int.class)
		{
			cv.put(dbColumn.columnName, (Integer) val);
		}
		else if (dbColumn.columnType == long.class)
		{
			cv.put(dbColumn.columnName, (Long) val);
		}
		else if (dbColumn.columnType == String.class)
		{
			cv.put(dbColumn.columnName, (String) val);
		}
		else if (dbColumn.columnType == byte[].class)
		{
			cv.put(dbColumn.columnName, (byte[]) val);
		}
		else if (dbColumn.columnType == double.class)
		{
			cv.put(dbColumn.columnName, (Double) val);
		}
		else if (dbColumn.columnType == short.class)
		{
			cv.put(dbColumn.columnName, (Short) val);
		}
		else if (dbColumn.columnType == float.class)
		{
			cv.put(dbColumn.columnName, (Float) val);
		}
		else if (dbColumn.columnType == null)
		{
			throw new UnsupportedDBClassException("The class type is not set");
		}
		else
		{
			throw new UnsupportedDBClassException("This class type is not supported: " + dbColumn.columnType.getName());
		}
	}
	
	/**
	 * Any nonzero value, such as 2 or -1, gives true.
	 */
	public boolean intToBoolean(int intBool)
	{
		return !(intBool == 0);
	}
}

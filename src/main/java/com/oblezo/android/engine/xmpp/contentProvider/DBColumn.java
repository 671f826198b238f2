package com.oblezo.android.engine.xmpp.contentProvider;

/**
 * One column of a table: its name, the value last read or to be written, and its Java type, which
 * selects the SQL type in DBBasicTable.createSQL and the cursor getter when a row is read.
 */
public class DBColumn
{
	public String columnName;
	/**
	 * Column definitions, as in XMPPBaseOldTable, pass null here; only name and type define the
	 * column.
	 */
	public Object columnValue;
	public Class<?> columnType;

	public DBColumn(String columnName, Object columnValue, Class<?> columnType)
	{
		this.columnName = columnName;
		this.columnValue = columnValue;
		this.columnType = columnType;
	}
}

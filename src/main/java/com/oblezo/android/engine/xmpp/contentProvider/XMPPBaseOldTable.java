package com.oblezo.android.engine.xmpp.contentProvider;

import java.util.List;

/**
 * Base for the roster tables whose rows carry an "old" flag: rows written again from the server
 * are stored with old = 0, and the tables' removeAllOld deletes the rows still flagged 1.
 */
public abstract class XMPPBaseOldTable extends DBBaseTable
{
	public static final String OLD = "old";

	@Override
	public List<DBColumn> setColumnList()
	{
		List<DBColumn> columns = super.setColumnList();
		// Declared int: a boolean written to it is stored as 0 or 1.
		columns.add(new DBColumn(OLD, null, int.class));
		return columns;
	}
}

package com.oblezo.android.infra;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * Test host stand-in for the device's contacts provider (Robolectric has none): the raw_contacts
 * and data tables of ContactsContract in an in-memory SQLite database. Each raw contact is its own
 * aggregate contact (contact_id = its _id); a name row's display name (data1) is made from the
 * given and family names as they are written; data rows are read through a view that adds the
 * contact's id, account, display name and has_phone_number (data/phones and data/emails only their
 * kind), the contacts through a view of one row per contact. Groups are empty.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so all contacts disappear when shutdown()
		// closes it.
		db = SQLiteDatabase.create(null);
		// contact_id is filled in by insert() after the row exists, because it equals the row's
		// own _id.
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
		// Columns data1 to data14 are TEXT and data15 is a BLOB, following ContactsContract.Data.
		for (int i = 1; i <= 14; i++)
			data.append(", data").append(i).append(" TEXT");
		db.execSQL(data.append(", data15 BLOB)").toString());
		// group_sourceid and photo_id are always NULL. If a raw contact has several name rows,
		// SQLite's scalar subquery uses only one of them.
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id, r.account_type AS account_type,"
				+ " r.account_name AS account_name, r.starred AS starred, NULL AS group_sourceid, NULL AS photo_id,"
				+ " (SELECT n.data1 FROM data n"
				+ " WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
				+ " AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
				+ " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
		// One row per raw contact, and in_visible_group is always 1, so every contact is visible.
		db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.starred AS starred, NULL AS photo_id,"
				+ " 1 AS in_visible_group, (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id"
				+ " AND n.mimetype = 'vnd.android.cursor.item/name') AS display_name,"
				+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id"
				+ " AND p.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number FROM raw_contacts r");
		return true;
	}

	/**
	 * For reads, data maps to the view carrying the contact columns and contacts maps to
	 * view_contacts. Writes go to the base tables, and every other path returns null.
	 */
	private static String table(Uri uri, boolean read) {
		String path = uri.getPathSegments().get(0);
		if (path.equals("raw_contacts"))
			return "raw_contacts";
		if (path.equals("data"))
			return read ? "view_data" : "data";
		if (path.equals("contacts") && read)
			return "view_contacts";
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri, true);
		// Unknown paths such as groups get an empty cursor that still has _id, title and sourceid,
		// so callers reading those columns find them.
		if (table == null)
			return db.rawQuery("SELECT NULL AS _id, NULL AS title, NULL AS sourceid WHERE 0", null);
		// data/phones and data/emails hold the rows of that kind only
		List<String> path = uri.getPathSegments();
		if (path.size() > 1 && (path.get(1).equals("phones") || path.get(1).equals("emails"))) {
			String kind = "mimetype = 'vnd.android.cursor.item/" + (path.get(1).equals("phones") ? "phone_v2'" : "email_v2'");
			// The caller's selection is bracketed so an OR inside it cannot escape the kind
			// filter, e.g. "a OR b" becomes "(a OR b) AND mimetype = '...phone_v2'".
			selection = selection == null ? kind : "(" + selection + ") AND " + kind;
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	private void nameDisplayNames() {
		// Recomputes every name row on each write, which overwrites any data1 written directly.
		// Examples: given "Dana" and family "Lee" give "Dana Lee"; given "Eli" alone gives "Eli"
		// after TRIM.
		db.execSQL("UPDATE data SET data1 = TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, ''))"
				+ " WHERE mimetype = 'vnd.android.cursor.item/name'");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri, false);
		long id = db.insert(table, null, values);
		// contact_id can be set only after the insert, because the id is known only then.
		if (table.equals("raw_contacts")) {
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update(table, contact, "_id = " + id, null);
		}
		// Runs after each insert because a new data row may be a name row.
		nameDisplayNames();
		return ContentUris.withAppendedId(uri, id);
	}

	/** Data rows are picked through the view, so a selection may name the contact's columns. */
	private static String rows(Uri uri, String selection) {
		if (selection == null || !table(uri, false).equals("data"))
			return selection;
		// The data table has no contact_id column. For example, "contact_id = ?" becomes "_id IN
		// (SELECT _id FROM view_data WHERE contact_id = ?)", and the ? placeholders still take
		// selectionArgs.
		return "_id IN (SELECT _id FROM view_data WHERE " + selection + ")";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table(uri, false), values, rows(uri, selection), selectionArgs);
		nameDisplayNames();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri, false), rows(uri, selection), selectionArgs);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}

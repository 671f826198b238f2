package com.fenrirel.brilliant.com.bd;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/**
 * Test host stand-in base for a system provider that the app only reads: it starts at once, keeps
 * nothing it is given and names no types; a subclass answers the queries.
 */
public abstract class ReadOnlyProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Nothing is stored: inserts return no URI, and deletes and updates touch 0 rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}

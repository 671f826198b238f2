/*
 * Collects contact data into two in-memory text buffers: raw cursor rows written column by column,
 * and CSV lines built through NativeContactObjectForAnalysis. init must run first, because it
 * creates both buffers and sets the in-use flag. While that flag is false, every add method
 * returns 1 and leaves the buffers untouched; on success each returns 0. Each buffer gets one
 * header line, written just before its first row.
 */
package com.oblezo.android.dbcontacttest;

import android.database.Cursor;

import java.util.List;

/**
 * Collects contact data as text in two buffers: raw cursor rows and CSV rows with one header line.
 */
public class NativeContactAnalysisObject {
	private StringBuilder _strRawContacts;
	private StringBuilder _strContacts;
	/**
	 * Every add method checks this flag, and only init sets it.
	 */
	private boolean _bInUse = false;
	private boolean rawContactsHasHeader = false;
	public int init(boolean bInUse) {
		_strRawContacts = new StringBuilder();
		_strContacts = new StringBuilder();
		_bInUse=bInUse;
		return 0;
	}
	
	public int terminate() {
		
		return 0;
	}
	
	public int addRawContactEntry(Cursor raw) {
		if (!_bInUse) {
			return 1; // error
		}

		String str = this.NativeContactRowToString(raw);
		
		_strRawContacts.append(str);
		
		return 0; // success
	}
	
	public int addContactEntry(NativeContactObject contactIn) {
		if (!_bInUse) {
			return 1; // error
		}

		NativeContactObjectForAnalysis contact = new NativeContactObjectForAnalysis(contactIn);
		
		
		String str = contact.toCSV();
		
		// Append header
		if (_strContacts.length()==0) {
			_strContacts.append(contact.headerCSV()+"\n");
		}
		
		_strContacts.append(str+"\n");
		
		return 0; // success
	}
	
	public int addAllContacts(List<NativeContactObject> listContactIn) {
		if (!_bInUse) {
			return 1; // error
		}
		
		// A null list is rejected, while an empty list appends nothing and still returns 0.
		if (listContactIn == null) {
			return 1; // error
		}
		
		for (NativeContactObject contactIn : listContactIn) {
			NativeContactObjectForAnalysis contact = new NativeContactObjectForAnalysis(contactIn);
			
			
			String str = contact.toCSV();
			
			// Append header
			if (_strContacts.length()==0) {
				_strContacts.append(contact.headerCSV()+"\n");
			}
			
			_strContacts.append(str+"\n");
		}
		
		return 0; // success
	}
	
	
	
	private String NativeContactRowToString(Cursor raw) {
		StringBuilder sRes = new StringBuilder();
		String[] arrCols = null;
		int nColumns = raw.getColumnCount();
		
		// Print the header first
		if (rawContactsHasHeader == false) {
			arrCols = raw.getColumnNames();
			for (String strCol : arrCols) {
				sRes.append(strCol+",");
			}
			sRes.append("\n");
			rawContactsHasHeader=true;
		}
		
		// Each cell is followed by a comma, so every row ends with a trailing comma before the
		// newline, and string cells are wrapped in angle brackets.
		for (int i = 0; i < nColumns; ++i) {

			int nColumnType = raw.getType(i);
			if (nColumnType == Cursor.FIELD_TYPE_STRING) {
				sRes.append("< "+raw.getString(i)+" >");
			}
			else if (nColumnType == Cursor.FIELD_TYPE_INTEGER) {
				sRes.append(raw.getInt(i));
			}
			else if (nColumnType == Cursor.FIELD_TYPE_FLOAT) {
				sRes.append(raw.getFloat(i));
			}
			else if (nColumnType == Cursor.FIELD_TYPE_BLOB) {
				// StringBuilder.append(Object) writes the array's default toString here, not its
				// bytes.
				sRes.append(raw.getBlob(i));
			}
			else {
				// Any other type, such as a null cell, is written as its numeric type code.
				sRes.append("type "+nColumnType+"");
			}
			sRes.append(",");
		}
		sRes.append("\n");
		return sRes.toString();
	}
}

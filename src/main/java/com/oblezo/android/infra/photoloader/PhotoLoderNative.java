/*
 * Queries the native contacts data table for the rows whose photo ID is in a list of string IDs
 * and returns a cursor over their ID and photo columns. loadPhoto builds an IN clause with one
 * placeholder per ID, binds the IDs as arguments and sorts by photo ID, highest first; any
 * exception is swallowed, so the result may be null.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoLoderNative implements ContactPhotoLoader.PhotoLoader {
	private static final String TAG = "PhotoLoderNative";

	public final static String TYPE = "NATIVE";
	
	/**
	 * Column order matters to cursor readers: index 0 holds the photo ID, index 1 the photo data.
	 */
	private final String[] COLUMNS = new String[] { NativeContactAdapter.getInstance().DATA_PHOTO_ID,NativeContactAdapter.getInstance().PHOTO};
	
	private final static String[] EMPTY_STRING_ARRAY = new String[0];
	
	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> mPhotoIds, String type, HashMap<String, List<String>> ids) {
	    ContentResolver mResolver = context.getContentResolver();  
	    
	    Cursor cursor = null;
	    
	    StringBuilder mStringBuilder = new StringBuilder();
	    mStringBuilder.setLength(0);
	    mStringBuilder.append(NativeContactAdapter.getInstance().DATA_PHOTO_ID + " IN(");
	    // For three IDs the selection becomes "<photo ID column> IN(?,?,?)", with the IDs bound in
	    // list order.
	    for (int i = 0; i < mPhotoIds.size(); i++) {
	    	if (i != 0)
	    		mStringBuilder.append(',');
	    	mStringBuilder.append('?');
	    }
		mStringBuilder.append(')');
	    try {
		    cursor = mResolver.query(NativeContactAdapter.getInstance().DATA_CONTENT_URI, COLUMNS, mStringBuilder.toString(), mPhotoIds.toArray(EMPTY_STRING_ARRAY), NativeContactAdapter.getInstance().DATA_PHOTO_ID + " DESC");
		    if(cursor != null){
		    	Log.d(TAG, "loadPhoto cursor size: " + cursor.getCount());
		    }
	    } catch (Exception e) {
	    }  

	    return cursor;
	}

}

/*
 * Resolves contact photos for one source, chosen by the type string. "NATIVE" and "SOCIAL" first
 * pass the incoming ids through their contacts table's getPhotoIdsByPhoneNumbers, then hand the
 * result to the matching loader. "XMPP" calls the native loader with an empty id list. Any other
 * type returns a null cursor.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhotoLoaderPhoneNumber implements ContactPhotoLoader.PhotoLoader {

		
	public Cursor loadPhoto(Context context, ArrayList<String> mPhotoIds, String type, HashMap <String,List<String>> buddyToDomain) {
		Cursor cursor = null;
		
		// type must be non-null, because equals is called on it.
		if(type.equals("NATIVE")){
			ArrayList<String> photoIds = SyncContactsTable.getInstance().getPhotoIdsByPhoneNumbers(mPhotoIds,buddyToDomain);
			cursor = new PhotoLoderNative().loadPhoto(context, photoIds, type, buddyToDomain);
		}
		else if(type.equals("XMPP")){
			cursor = new PhotoLoderNative().loadPhoto(context, new ArrayList<String>(), type, buddyToDomain);
		}
		else if(type.equals("SOCIAL")){
			ArrayList<String> photoIds = SocialContactsTable.getInstance().getPhotoIdsByPhoneNumbers(mPhotoIds,buddyToDomain);
			cursor = new SocialPhotoLoader().loadPhoto(context, photoIds, type, buddyToDomain);
		}
		
		return cursor;
	}

}

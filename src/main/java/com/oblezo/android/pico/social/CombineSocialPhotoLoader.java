package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads a chat contact's photo from where the contact comes from: the social contacts table for
 * "SOCIAL", the native address book otherwise.
 */
public class CombineSocialPhotoLoader implements ContactPhotoLoader.PhotoLoader {

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> photoIds, String type, HashMap<String, List<String>> ids) {
		// Only the exact string "SOCIAL" uses the social table; null or any other type goes to the
		// native loader.
		if ("SOCIAL".equals(type))
			return new SocialPhotoLoader().loadPhoto(context, photoIds, type, ids);
		return new PhotoLoderNative().loadPhoto(context, photoIds, type, ids);
	}
}

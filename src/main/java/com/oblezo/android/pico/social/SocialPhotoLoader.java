package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reads social contacts' photos from the social contacts table by their ids.
 */
public class SocialPhotoLoader implements ContactPhotoLoader.PhotoLoader {

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> photoIds, String type, HashMap<String, List<String>> ids) {
		// Only photoIds select the rows; context, type and ids are not used.
		return SocialContactsTable.getInstance().getPictures(photoIds);
	}
}

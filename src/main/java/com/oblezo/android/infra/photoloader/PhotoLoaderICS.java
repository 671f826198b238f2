package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Source of photos for ContactPhotoLoaderICS: a cursor whose column 0 is the photo id and column 1
 * the image blob.
 */
public interface PhotoLoaderICS {
	Cursor loadPhoto(Context context, ArrayList<String> photoIds);
}

package com.oblezo.android.infra.photoloader;

import android.widget.ImageView;

/**
 * Used without the contacts permission: loads nothing and has no large photos.
 */
public class EmptyContactPhotoLoaderICS extends ContactPhotoLoaderICS {

	/**
	 * Loads nothing and leaves the view unchanged, with no placeholder; getLargePhoto returns
	 * null.
	 */
	@Override
	public void loadPhoto(ImageView view, long contactId, long photoId) {
	}

	@Override
	protected byte[] getLargePhoto() {
		return null;
	}
}

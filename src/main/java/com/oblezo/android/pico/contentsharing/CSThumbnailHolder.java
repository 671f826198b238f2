package com.oblezo.android.pico.contentsharing;

/**
 * Carries the thumbnail (or small content) bytes a content-sharing request fills in.
 */
public class CSThumbnailHolder {
	/**
	 * Public and mutable, so the request can fill it in place.
	 */
	public byte[] thumbnail;
}

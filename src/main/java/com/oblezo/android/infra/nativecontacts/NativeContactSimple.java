package com.oblezo.android.infra.nativecontacts;

/**
 * The id, name and photo of an address book contact, for lists.
 */
public class NativeContactSimple {
	public long id;
	public String displayName;
	public long photoId;
	/**
	 * Filled only by getSimpleContacts with photos requested and photoId above 0.
	 */
	public byte[] photo;
}

/*
 * A NativeContactNewVersion subclass in which every override either does nothing or returns a
 * fixed null, false or -1 without reading its arguments or any contact data. The protected set...
 * hooks return null in place of the String and Uri values they are declared to supply. Add, edit,
 * delete and update calls report failure with false, or -1 for the NativeContact overload of
 * addContact. Lookups return null rather than empty collections or contacts, so callers must check
 * for null before use.
 */
package com.oblezo.android.infra.nativecontacts;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Placeholder implementation; every method does nothing and returns an empty result.
 */
public class EmptyNativeContactNewVersion extends NativeContactNewVersion 
{

	/**
	 * This hook and every other protected String or Uri hook in this class return null, so any
	 * value the base class builds from them will be null.
	 */
	@Override
	protected String setEmailContentItemType() {
		return null;
	}

	@Override
	protected String setEmailRawContactId() {
		return null;
	}

	@Override
	protected String setDataPhotoId() {
		return null;
	}


	@Override
	protected String setPhoneIsPrimery() {
		return null;
	}


	@Override
	protected String setHasPhone() {
		return null;
	}


	@Override
	protected String setContactContentType() {
		return null;
	}


	@Override
	protected String setContactContentItemType() {
		return null;
	}


	@Override
	protected String setInVisibleGroup() {
		return null;
	}


	@Override
	protected String setStarred() {
		return null;
	}


	@Override
	protected String setAccountName() {
		return null;
	}


	@Override
	protected String setAccountType() {
		return null;
	}


	@Override
	protected String setContactId() {
		return null;
	}


	@Override
	protected String setContactIdRaw() {
		return null;
	}


	/**
	 * Returns no content URI, so no contacts URI is available from this class.
	 */
	@Override
	protected Uri setContactsContentUri() {
		return null;
	}


	@Override
	protected Uri setDataContentUri() {
		return null;
	}


	@Override
	protected String setDataMimetype() {
		return null;
	}


	@Override
	protected String setDataRawContactId() {
		return null;
	}


	@Override
	protected String setDisplayName() {
		return null;
	}


	@Override
	protected String setEmailContactId() {
		return null;
	}


	@Override
	protected Uri setEmailContentUri() {
		return null;
	}


	@Override
	protected String setEmailName() {
		return null;
	}


	@Override
	protected String setEmailType() {
		return null;
	}


	@Override
	protected String setFamilyName() {
		return null;
	}


	@Override
	protected String setGivenName() {
		return null;
	}


	@Override
	protected String setMiddleName() {
		return null;
	}


	@Override
	protected String setPhoneContactId() {
		return null;
	}


	@Override
	protected String setPhoneContentItemType() {
		return null;
	}


	@Override
	protected Uri setPhoneContentUri() {
		return null;
	}


	@Override
	protected String setPhoneNumber() {
		return null;
	}


	@Override
	protected String setPhoneRawContactId() {
		return null;
	}


	@Override
	protected String setPhoneType() {
		return null;
	}


	@Override
	protected String setPhoneDisplayName() {
		return null;
	}


	@Override
	protected String setPhoto() {
		return null;
	}


	@Override
	protected String setPhotoContentItemType() {
		return null;
	}


	@Override
	protected String setPhotoId() {
		return null;
	}


	@Override
	protected String setRawContactId() {
		return null;
	}


	@Override
	protected Uri setRawContactsContentUri() {
		return null;
	}


	@Override
	protected String setSimName() {
		return null;
	}


	@Override
	protected String setSimNumber() {
		return null;
	}


	@Override
	protected String setSimTag() {
		return null;
	}


	@Override
	protected String setSimUri() {
		return null;
	}


	@Override
	protected String setStructuredNameContentItemType() {
		return null;
	}


	/**
	 * Always reports failure; no contact is written and the photo and account arguments are
	 * ignored.
	 */
	@Override
	public synchronized boolean addContact(String firstName, String lastName, String mobileNumber, int mobileType, String email, int emailType,byte[] photo, String accountName, String accountType) 
	{
		return false;
	}
	
	/**
	 * -1 is returned in place of a new contact id, so no contact was created.
	 */
	@Override
	public synchronized long addContact(NativeContact contact, byte[] photo, String accountName, String accountType) 
	{
		return -1;
	}


	/**
	 * Returns false for any id; nothing is removed.
	 */
	@Override
	public boolean deleteContact(long simId) {
		return false;
	}


	/**
	 * Returns false without changing the phone number or email.
	 */
	@Override
	public synchronized boolean editContact(long simId, String mobile, int mobileType, String email, int emailType) 
	{
		return false;
	}
	
	@Override
	public synchronized boolean editContact(NativeContact contact, byte[] photo) {
		return false;
	}

	/**
	 * Always false; the contact and photo passed in are not stored.
	 */
	@Override
	public boolean update(NativeContact nativeContact, byte[] photo)
	{
		return false;
	}


	/**
	 * Returns false; the contact is not marked in any way.
	 */
	@Override
	public boolean setContactAsXMPP(NativeContact simpleContactSim) {
		return false;
	}


	@Override
	public synchronized NativeContactSimple getSimpleContact(long id) {
		return null;
	}


	/**
	 * Returns null, not an empty list, whatever withPhoto is; callers iterating the result must
	 * check for null first.
	 */
	@Override
	public synchronized List<NativeContactSimple> getSimpleContacts(boolean withPhoto)
	{
		return null;
	}


	@Override
	public List<NativeContact> getContacts(boolean withPhoto)
	{
		return null;
	}


	/**
	 * No cursor is opened, so there is nothing for the caller to close; a null check is still
	 * needed.
	 */
	@Override
	public Cursor getCursorContacts(boolean withPhoto)
	{
		return null;
	}


	/**
	 * Returns null for any cursor; the cursor is not read or moved.
	 */
	@Override
	public NativeContact getContact(Cursor cursor) {
		return null;
	}


	@Override
	public synchronized NativeContact getContactByDisplayName(String displayName) 
	{
		return null;
	}


	/**
	 * Every lookup by phone number, name, jid or id returns null, meaning no match.
	 */
	@Override
	public synchronized NativeContact getContactByPhoneNumber(String phoneNumber) 
	{
		return null;
	}


	@Override
	public String getNameByPhoneNumber(String phoneNumber) {
		return null;
	}


	@Override
	public NativeContact getContactByJid(String jid) 
	{
		return null;
	}


	@Override
	public synchronized NativeContact getContactById(long id) 
	{
		return null;
	}

	/**
	 * No photo bytes are returned for any photo id.
	 */
	@Override
	public byte[] getPhotobyId(long lPhotoId) {
		
		return null;
	}


	/**
	 * Does nothing; the favourite state of the contact is not changed.
	 */
	@Override
	public void setFavoriteEnabled(long contactId, boolean isFavorite) {
	}


	/**
	 * Returns null rather than an empty list of emails for any id.
	 */
	@Override
	public List<String> getEmailsById(long simId) {
		return null;
	}

	
}

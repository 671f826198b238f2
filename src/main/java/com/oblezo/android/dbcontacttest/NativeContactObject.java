/*
 * Holds one contact read from the device's contact data: its identity, name parts, organisation,
 * group and account, plus lists of phones, emails and addresses. NativeContactUtils fills
 * instances field by field while walking data rows, and NativeContactObjectForAnalysis copies one
 * through the long constructor. Most reads are plain getters. getDisplayName substitutes a
 * fallback name and stores it, and getPhoto loads the picture from NativeContactAdapter on first
 * call and keeps it.
 */
package com.oblezo.android.dbcontacttest;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts order by contactId alone, and instances that share the same contactId compare as
 * equal.
 */
public class NativeContactObject implements Comparable<NativeContactObject> {
	/**
	 * Sole key used by compareTo; NativeContactUtils also uses it to merge all data rows of one
	 * contact into a single object.
	 */
	protected long contactId;
	// To represent Internal contact app identifier
	private long rawId;
	/**
	 * Id handed to NativeContactAdapter by getPhoto; it stays 0 unless a photo row or setPhotoId
	 * sets it.
	 */
	protected long photoId;
	protected boolean favorite;
	protected String displayName;
	protected String namePrefix;
	protected String nameGiven;
	protected String nameMiddle;
	protected String nameFamily;
	protected String nameSuffix;
	protected String nickName;
	protected String company;
	protected String companytitle;
	protected String groupName;
	protected String phoneticName;
	
	private String accountName;
	private String accountType;
	
	/**
	 * Cached picture bytes; null until getPhoto loads them, and a null result from the adapter
	 * leaves it null so the next call tries again.
	 */
	private byte[] photo;
	private String web;
	
	/**
	 * Starts as an empty list so row readers can append to it directly; the long constructor and
	 * setPhones replace it with the caller's list, which may be null.
	 */
	protected List<NativePhoneNumber> phones = new ArrayList<NativePhoneNumber>();
	protected List<NativeEmail> emails = new ArrayList<NativeEmail>();
	/**
	 * No constructor sets this, so it stays the empty list unless setAddresses replaces it.
	 */
	private List<NativeAddress> addresses = new ArrayList<NativeAddress>();

	
	// flags
	public boolean photoRemoved;
	public boolean nameEdited;
	
	/**
	 * empty constructor
	 */
	public NativeContactObject(){
		
	}
	
	/**
	 * 
	 * @param contactId
	 * @param displayName
	 * @param phones
	 * @param emails
	 */
	public NativeContactObject(long contactId, String displayName,
			String namePrefix, String nameGiven , String nameMiddle, String nameFamily, 
			String nameSuffix, String nickName, String company, String companytitle, 
			String groupName, String phoneticName, List<NativePhoneNumber> phones, List<NativeEmail> emails) {
		// List and string arguments are stored as given, not copied, so this object and the caller
		// share the same phone and email lists; rawId, photoId, the account fields, web and
		// addresses keep their defaults.
		this.contactId = contactId;
		this.displayName = displayName;
		this.namePrefix= namePrefix;
		this.nameGiven = nameGiven;
		this.nameMiddle = nameMiddle;
		this.nameFamily = nameFamily;
		this.nameSuffix = nameSuffix;
		this.nickName = nickName;
		this.company = company;
		this.companytitle = companytitle;
		this.groupName = groupName;
		this.phoneticName = phoneticName;
		this.phones = phones;
		this.emails = emails;
	}
	
	/**
	 * return the photo.
	 * @return byte []
	 */
	public byte[] getPhoto(){
		// Loaded only on first call and kept, so later calls return the same array without another
		// lookup.
		if(photo == null){
			photo = NativeContactAdapter.getInstance().getPhotobyId(photoId);    
		}
		return photo;
	}
	
	/**
	 * contact has phonesList
	 * @return
	 */
	public boolean hasPhones(){
		// False both when the list is null, which the long constructor or setPhones can leave, and
		// when it is empty.
		return (phones != null && phones.size() > 0) ? true : false;
	}

	public long getContactId() {
		return contactId;
	}
	
	
	public long getRawId() {
		return rawId;
	}
	
	public void setRawId(long rawId) {
		this.rawId = rawId;
	}
	/**
	 * Changing the id after the object is in a sorted collection changes its ordering and its
	 * equality under compareTo.
	 */
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	
	public long getPhotoId() {
		return photoId;
	}

	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * A missing name (null, empty, or the text "null null") is replaced by the first phone number,
	 * else the first email, else "Unknown". The choice is written back to the field, so later
	 * reads and toString see it; for example an empty name with phones ["555-0100"] becomes
	 * "555-0100".
	 */
	public String getDisplayName() {
		// if there's no name
		if(displayName == null || displayName.equals("") || displayName.equals("null null"))
		{
			// Try to get it from his phone
			if(!getPhones().isEmpty())
				displayName = getPhones().get(0).getNumber();
			// Try to get it from his email
			else if (!getEmails().isEmpty())
				displayName = getEmails().get(0).getEmail();
			else
				displayName = "Unknown";
		}
		// Do not allow @ in contact name
		if(displayName != null)
		{
			displayName=displayName.replace("@", "");
		}
		
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	
	public String getNamePrefix() {
		return namePrefix;
	}

	public void setNamePrefix(String namePrefix) {
		this.namePrefix = namePrefix;
	}
	
	public String getNameGiven() {
		return nameGiven;
	}

	public void setNameGiven(String nameGiven) {
		this.nameGiven = nameGiven;
	}
	
	public String getNameMiddle() {
		return nameMiddle;
	}

	public void setNameMiddle(String nameMiddle) {
		this.nameMiddle = nameMiddle;
	}
	
	public String getNameFamily() {
		return nameFamily;
	}

	public void setNameFamily(String nameFamily) {
		this.nameFamily = nameFamily;
	}
	
	public String getNameSuffix() {
		return nameSuffix;
	}

	public void setNameSuffix(String nameSuffix) {
		this.nameSuffix = nameSuffix;
	}
	
	public String getNickName() { return nickName; }

	public void setNickName(String nickName) 
	{
		this.nickName = nickName;
	}
	
	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}
	
	public String getCompanytitle() {
		return companytitle;
	}

	public void setCompanytitle(String companytitle) {
		this.companytitle = companytitle;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getPhoneticName() {
		return phoneticName;
	}

	public void setPhoneticName(String phoneticName) {
		this.phoneticName = phoneticName;
	}

	public List<NativePhoneNumber> getPhones() {
		return phones;
	}

	public void setPhones(List<NativePhoneNumber> phones) {
		this.phones = phones;
	}

	public List<NativeEmail> getEmails() {
		return emails;
	}

	public void setEmails(List<NativeEmail> emails) {
		this.emails = emails;
	}

	public List<NativeAddress> getAddresses() {
		return addresses;
	}

	public void setAddresses(List<NativeAddress> addresses) {
		this.addresses = addresses;
	}
	
	
	
	public String getAccountName() { return accountName; }

	public void setAccountName(String accountName) 
	{
		this.accountName = accountName;
	}
	
	public String getAccountType() { return accountType; }

	public void setAccountType(String accountType) 
	{
		this.accountType = accountType;
	}
	
	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	@Override
	public String toString() {
		// Leaves out addresses, web and the photo bytes, and reads displayName directly, so no
		// fallback name is computed here.
		return "NativeContactObject [contactId=" + contactId + ", rawId=" + rawId + ", photoId=" + photoId
				+ ", favorite=" + favorite + ", displayName=" + displayName
				+ ", namePrefix=" + namePrefix + ", nameGiven=" + nameGiven + ", nameMiddle="
				+ nameMiddle + ", nameFamily=" + nameFamily
				+ ", nameSuffix=" + nameSuffix + ", nickName=" + nickName
				+ ", company=" + company + ", companytitle=" + companytitle+ 
				", groupName=" + groupName + ", phoneticName=" + phoneticName + 
				", accountName=" + accountName + ", accountType=" + accountType +
				", phones=" + phones + ", emails=" + emails + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(NativeContactObject another) {

			// This returns 0 whenever both objects have the same contactId.
			if (this.contactId == another.contactId)
				return 0;
			// Compares rather than subtracting, since the difference of two longs could overflow
			// or be cut when narrowed to int; for example 3 against 10 gives -1.
			return (this.contactId < another.contactId) ? (-1) : (1);
	}
}

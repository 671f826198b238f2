package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import mv.cmms.CMMSData;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 
 * The object that represents contacts.
 */

public class XMPPContact extends DBObject {

public static final String TAG = "XMPPContact";
	
	/**
	 * The contact JID.
	 */
	public String jid;
	
	public String jidE164;
	
	/**
	 * The contact name.
	 */
	public String name;
	
	private final XMPPAdapter xmppAdapter;
	
	
	/**
	 * Represent the subscription type, could be from, both, to or none.
	 */
	public RosterPacket.ItemType type;
	public byte[] avatar;
	
	public boolean isTyping;


	public int unreadMessages;
	public long lastMsgDate;
	public String lastMsgText;
	public int lastMsgStatus;
	public boolean favorite;
	public boolean unknownContact;

	public long muteUntil;
	public boolean participant;
	public long recordId;
	public int downloadPictureCounter;
	
	public List<XMPPPhoneNumber> phoneNumbers = new ArrayList<XMPPPhoneNumber>();
	public List<String> groups = new ArrayList<String>();
	public final XMPPPresence presence;
	public CMMSData cmmsData = new CMMSData();
	public boolean isGroup = false;
	
	/**
	 * Construct an empty XMPPContact object.
	 * @param adapter
	 */
	public XMPPContact(XMPPAdapter adapter) {
		xmppAdapter = adapter;
		this.presence = new XMPPPresence();
		this.type = RosterPacket.ItemType.from;		
	}

	/**
	 * This constructor creates contact from friendly jid.
	 * @param jid
	 */
	public XMPPContact(String jid, String name){
		
		this.jid = jid;
		this.name = name;
		xmppAdapter = XMPPAdapter.getInstance();
		// The presence resource starts as the bare jid, marked available, until a real presence
		// arrives.
		this.presence = new XMPPPresence(xmppAdapter.getLocalJid(),jid);
		this.presence.resource = jid;
		this.presence.showType = XMPPUtils.XMPPShowType.AVAILABLE;
		this.type = RosterPacket.ItemType.from;		
	}
	
	/**
	 * This constructor creates contact from roster data.
	 * @param userJid
	 */
	public XMPPContact(String userJid,String name, RosterPacket.ItemType type,List<String> groups){
			
		xmppAdapter = XMPPAdapter.getInstance();
		this.jid = userJid;
		this.name = name;
		this.groups = groups;
		this.type = type;		
		this.presence = new XMPPPresence(xmppAdapter.getLocalJid(),userJid);
	}	
	
	
	/**
	 * Set the presence that was received from the server.
	 * @param pres Smack's presence object
	 */
	public void setPresence(Presence pres) { 
		
		// The show type is derived first; an error packet then overrides it to ERROR and keeps the
		// previous status text, while any other type copies the packet's status, possibly null.
		this.presence.showType = XMPPUtils.getShowTypeFromPresence(pres, this.type);  
		if(pres.getType()==Presence.Type.error){
			this.presence.showType=XMPPUtils.XMPPShowType.ERROR;
			
		}
		else{
			this.presence.statusStr =  pres.getStatus();
		}
		if (pres.getFrom()!=null)
			this.presence.resource = pres.getFrom();
		// Smack reports a presence without priority as Integer.MIN_VALUE; such a presence has
		// priority 0.
		this.presence.priority = pres.getPriority() == Integer.MIN_VALUE ? 0 : pres.getPriority();
		
		// An offline contact's presence row is deleted by resource, not stored, so the resource
		// must already be set above, from the packet or from the caller.
		if(this.presence.showType == XMPPUtils.XMPPShowType.OFFLINE){
			XMPPPresencesTable.getInstance().removePresenceByResource(this.presence.resource); 
			XMPPContactsTable.getInstance().setShowType(this.jid,XMPPUtils.XMPPShowType.OFFLINE);
		}
		else{
			insertPresenceToDB();			
		}
	}
		
	
	public void setPresence(Presence pres,String aresource) { 
		
		presence.resource = aresource;
		// Clearing the sender stops the other setPresence from replacing the given resource with
		// the packet's "from" address.
		pres.setFrom(null);		
		setPresence(pres);
	}	
	
	
	public void insertToDB(){
		
		XMPPContactsTable.getInstance().setContact(this);
		insertPresenceToDB();
		// Groups are not written for the local user's own entry; Objects.equals also covers a null
		// jid or local jid.
		if(!Objects.equals(this.jid, xmppAdapter.getLocalJid()))
			setGroupsToDB();
	}
	
	public void insertPresenceToDB(){
		
		XMPPPresencesTable.getInstance().setPresence(presence);
		XMPPContactsTable.getInstance().setShowType(this.jid,this.presence.showType);
	}
	

	private void setGroupsToDB(){
		
		// A contact with no groups is stored under the default group, so every stored contact has
		// at least one group row.
		if(!groups.isEmpty()){
			
			for (String group : groups) {
				
				XMPPGroupsTable.getInstance().setGroup(this.jid, group);
			}
		}
		else{
			
			XMPPGroupsTable.getInstance().setGroup(this.jid, XMPPUtils.getDefaultGroupName());
		}
	}
	
	/**
	 * Get user's JID.
	 */
	public String getJID() {		
		return jid;
	}
	
	/**
	 * Get user's name (might need some handling to use often).
	 */
	public String getName() {
		// A non-empty stored name is passed through getNameFromJid unless this is a group, whose
		// name is returned as is; an empty or null name falls back to the jid.
		if(name!=null && !name.equals(""))
			if (isGroup)
	    		return name; 
			else
				return XMPPAdapter.getInstance().getNameFromJid(name);
		else
			return XMPPAdapter.getInstance().getNameFromJid(jid);
	}
	
	/**
	 * Get user's avatar image, or the default contact picture if none is stored.
	 */
	public Bitmap getImage() {
				
    	Bitmap bm = XMPPContactsTable.getInstance().getAvatarBitmap(this.jid) ;
    	// The avatar is read a second time here only to test for null; bm already holds the first
    	// read.
    	if(XMPPContactsTable.getInstance().getAvatarBitmap(this.jid) == null)
    		bm = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), XMPPUtils.getDefaultContactPic());  
    	
    	return bm;
	}
	
	/**
	 * Get user's Avatar byte array  
	 */
	public byte[] getImageByte() {
		
		return SocialManager.getInstance().isSocialXmppContact(this) ? SocialContactsTable.getInstance().getPhotoByJid(jid) :  XMPPContactsTable.getInstance().getAvatar(jid);
		
	}
	
	
	/**
	 * Get contact photo hash
	 * @return
	 */
	public String getImageHash(){
		return this.presence.imageHash == null ? "" : this.presence.imageHash;	
	}
	
	/**
	 * Get contact status message, or the show type's text if there is none.
	 */
	public String getStatusStr() {
		if (this.presence.statusStr!=null && !this.presence.statusStr.equals("")){
				return this.presence.statusStr;
		}
		else{
			// Used when the status text is null or empty; showType must be non-null here.
			return this.presence.showType.getStatusTypeAsString();
		}
	}
	
	/**
	 * Get contact status message with out 'default'. 
	 */
	public String getCleanStatus() {
			return this.presence.statusStr;
	}
	
	/**
	 * Get the contact's show type; offline when not connected or the contact is unknown.
	 */
	public XMPPUtils.XMPPShowType getShowType() {
		
		// Presence is reported as offline whenever the adapter is disconnected or the contact is
		// unknown, whatever the stored show type is.
		return (XMPPAdapter.getInstance().isConnected() && !unknownContact) ? presence.showType : XMPPUtils.XMPPShowType.OFFLINE;
	}
	
	
	/**
	 * Update the contact's roster data and store it.
	 */
	public void updateContact(String name,RosterPacket.ItemStatus status,RosterPacket.ItemType type,List<String> groups){
		
		//Set member data
		this.name = name;
		this.type = type;		
		this.groups = groups;
		
		//Set to DB
		insertToDB();
	}
	
	
	
	/**
	 * Download vcard and set the phones numbers 
	 */
	public boolean downloadVcard(){
	
		
		VCard vCard = xmppAdapter.downloadVCard(this.jid);			
		// vCard telephone type names, each looked up under home and work.
		String[] numbers ={"VOICE","FAX","PAGER","MSG",
							"CELL","VIDEO","BBS","MODEM",
							"ISDN","PCS","PREF"};
		
		if (vCard != null){
			Log.d(TAG,jid+ ": vCard not null");
				XMPPPhonesTable.getInstance().removePhonesByContact(jid);
				// Each label is tried for both home and work numbers, so up to 22 rows can be
				// written; old phone rows are removed first so numbers dropped from the vCard do
				// not remain.
				for (String lable : numbers) {
					
					setPhone(vCard, lable, true);
					setPhone(vCard, lable, false);					
				}
				
				// Only the in-memory avatar is updated; no table is written here.
				avatar = vCard.getAvatar();
				return true;
		 }
		Log.d(TAG,jid+ ": vCard null");
		return false;
	}

	private void setPhone(VCard vcard,String lable,boolean isHome){
		
		String location = "";
		String number = "";
		if(isHome){
			
			number = vcard.getPhoneHome(lable);
			location = "Home";
		}
		else{
			
			number = vcard.getPhoneWork(lable);
			location="Work";
		}
		
		// Labels the vCard does not hold return null and are skipped.
		if(number != null)
			XMPPPhonesTable.getInstance().setPhone(new XMPPPhoneNumber(number, lable, location, this.jid, xmppAdapter.getLocalJid()));
	}
	
	
	
	/**
	 * Get the contact phone numbers
	 */
	public List<XMPPPhoneNumber> getPhoneNumbers() {
		
		// With no stored numbers a single placeholder entry carrying the jid, labelled "Jid", is
		// returned; this list is new on each call and is not kept in phoneNumbers.
		if(phoneNumbers.isEmpty()){
			
			List<XMPPPhoneNumber> numbers = new ArrayList<XMPPPhoneNumber>();
			numbers.add(new XMPPPhoneNumber(jid, "Jid", "", jid, xmppAdapter.getLocalJid()));
			return numbers;
		}
		else 
			return phoneNumbers;
		
	}
	
	/**
	 * Get the contact real phone numbers
	 * @return
	 */
	public List<XMPPPhoneNumber> getRealPhoneNumbers() {
		return phoneNumbers;
	}
		

	/**
	 * Set the contact phone numbers 
	 */
	public void setPhoneNumbers() {
		
		phoneNumbers = XMPPPhonesTable.getInstance().getPhonesBycontact(jid);		
	}
	
	
	
	/**
	 * Get contact's image icon respectively to its presence.
	 * @return the image icon that represents the status.
	 */
	public Drawable getIconMode() {
		
		return XMPPUtils.getIconMode(getShowType(), type,unknownContact);
	}
	
	
	
	/**
	 * Construct a Presence object respectively to the set fields.
	 * @return a new Presence object
	 */
	public Presence getPresence() {
		
		XMPPUtils.XMPPShowType showType = getShowType();
		
		Presence.Mode mode = XMPPUtils.getModeFromShowType(showType);
		Presence.Type type = XMPPUtils.getTypeFromShowType(showType);		
		String status = getStatusStr();
		int priority = presence.priority;
		
		return new Presence(type, status, priority, mode);		
	}
	
	/**
	 * @param resource the resource to set
	 */
	public void setResource(String resource) {
		this.presence.resource = resource;
	}
	
	//#### DB #####
	 
	@Override
	public DBObject createNewObject() {
		
		return new XMPPContact(XMPPAdapter.getInstance());
	}

	@Override
	public ContentValues getValues() {
		
		
		ContentValues cv = new ContentValues();
		// Null strings are stored as empty values through turnStrToEmpty.
		cv.put("LOCAL_JID",DBBaseTable.turnStrToEmpty(xmppAdapter.getLocalJid()));
		cv.put("contactJid",DBBaseTable.turnStrToEmpty(getJID()));
		cv.put("JID_E164",DBBaseTable.turnStrToEmpty(this.jidE164));
		// Stores the display name from getName(), so a null name is saved as the jid-derived name
		// rather than left empty.
		cv.put("contactName",DBBaseTable.turnStrToEmpty(getName()));
		if(type != null)
			cv.put("type", type.toString());

		cv.put("old", false);
		// isTyping is only written when offline, so it is reset to false then and left unchanged
		// otherwise.
		if(getShowType() == XMPPUtils.XMPPShowType.OFFLINE)
			cv.put("isTyping",false);
		
		cv.put("UNKNOWN_CONTACT",unknownContact);
		
		//Native id
		if(this.cmmsData.nativeEntryId != -1){
			cv.put("NATIVE_ID",this.cmmsData.nativeEntryId);
			long nativePhotoId = cmmsData.nativePhotoId != -1 ? cmmsData.nativePhotoId : SyncContactsTable.getInstance().getNAtivePhotoId(cmmsData.nativeEntryId);
			cv.put("NATIVE_PHOTO_ID", nativePhotoId);
		}
		
		if(this.cmmsData.sipUserName != null){
			cv.put("SIP_USER_NAME",this.cmmsData.sipUserName);
		}

		 //Is Group
		cv.put("IS_GROUP", isGroup);
		
		return cv;		
	}

	@Override
	public void setValues(List<DBColumn> columns) {

		for (Iterator<DBColumn> iterator = columns.iterator(); iterator.hasNext();) {
			
			DBColumn column = iterator.next();
			
			if(column.columnName.equals("contactJid"))
				this.jid = (String)column.columnValue;
			
			// The missing "else" means this check runs for every column, including after a
			// "contactJid" match; the chain below only starts from this test.
			if(column.columnName.equals("JID_E164"))
				this.jidE164 = (String)column.columnValue;
			
			else if(column.columnName.equals("contactName"))
				name = (String)column.columnValue;
			else if(column.columnName.equals("type")){
				String typeStr = (String)column.columnValue;
				if(typeStr != null)
					type = RosterPacket.ItemType.valueOf(typeStr); 
			}
			else if(column.columnName.equals("isTyping"))
				isTyping = intToBoolean((Integer)column.columnValue);
			else if(column.columnName.equals("UNREAD_MESSAGES"))
				unreadMessages = (Integer)column.columnValue;
			else if(column.columnName.equals("LAST_MESSAGE_TIME"))
				lastMsgDate = (Long)column.columnValue;
			else if(column.columnName.equals("LAST_MESSAGE_TEXT"))
				lastMsgText=  (String)column.columnValue;
			else if(column.columnName.equals("LAST_MESSAGE_STATUS"))
				lastMsgStatus = (Integer)column.columnValue;
			else if(column.columnName.equals("FAVORITE"))
				favorite = intToBoolean((Integer)column.columnValue); 
			else if(column.columnName.equals("MUTE"))
				muteUntil= (Long)column.columnValue; 
			else if(column.columnName.equals("UNKNOWN_CONTACT"))
				unknownContact= intToBoolean((Integer)column.columnValue);
			else if (column.columnName.equals("NATIVE_ID"))
				cmmsData.nativeEntryId = (Long)column.columnValue;
			else if (column.columnName.equals("NATIVE_PHOTO_ID"))
				cmmsData.nativePhotoId = (Long)column.columnValue;
			else if (column.columnName.equals("SIP_USER_NAME"))
				cmmsData.sipUserName = (String)column.columnValue;
			else if(column.columnName.equals("IS_GROUP"))
				isGroup = intToBoolean((Integer)column.columnValue);
			else if(column.columnName.equals("_id"))
			recordId= (Integer)column.columnValue; 
		}
			// Runs after all columns are read so the presence lookup uses the loaded jid; a row
			// without "contactJid" leaves jid as it was, null for an object from
			// createNewObject().
			this.presence.jid = jid;
			// Fills this presence in place with the stored presence chosen by priority for this
			// jid.
			XMPPPresencesTable.getInstance().getPresenceByPriority(this.presence);
			
	}
	
	
	/**
	 * Set the contact as favorite.
	 * @param isFavorite
	 */
	public void setFavorite(boolean isFavorite){
		
		this.favorite = isFavorite;		
		XMPPContactsTable.getInstance().setFavorite(this.jid, isFavorite);
	}
	
	/**
	 * Set the contact as mute
	 * @param hours - amount of mute hours, fill 0 to unmute
	 */
	public void setMute(int hours){
		
		Calendar calc;
		if(hours == 0)
		{
			calc = null;
			// Zero means unmuted; muteUntil is stored as 0.
			this.muteUntil = hours;
		}
		else
		{
			calc = Calendar.getInstance();
			Date date = new Date();
			calc.setTime(date);
			// Adds hours to the current time; for example, hours = 2 at 10:00 gives a muteUntil of
			// 12:00 that day, in epoch milliseconds.
			calc.add(Calendar.HOUR_OF_DAY,hours);
			this.muteUntil = calc.getTimeInMillis();
		}
				
		XMPPContactsTable.getInstance().setMute(this.jid, this.muteUntil);
	}
	
	
	/**
	 * Get the contact presence in case that its offline
	 */
	public Presence getSavedPresence(){
		
			// Reloads the stored presence before building the packet, so in-memory fields are
			// replaced by the stored values.
			XMPPPresencesTable.getInstance().getPresenceByPriority(this.presence);
			return getPresence();
		
	}
	
	/**
	 * Returns the contact's native photo id, or -1 if there is none.
	 * @return
	 */
	
	public long getCmmsPhotoId(){
		
		// A native photo id of 0 is treated as missing and reported as -1, the same as no entry.
		return cmmsData.nativePhotoId== 0 ? -1 : cmmsData.nativePhotoId; 
	}
	
	@Override
	public boolean equals(Object o){
		
		// Contacts are equal by jid alone; this throws ClassCastException for another type and
		// NullPointerException for a null argument or a null jid.
		XMPPContact c = (XMPPContact)o;
		return c.getJID().equals(getJID());
	}
}

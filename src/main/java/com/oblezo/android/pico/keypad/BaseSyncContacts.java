/*
 * Keeps a local sync database of contacts, phones, emails and addresses in step with the device's
 * native contact list, and in phone-style mode mirrors each contact's phone numbers as XMPP JIDs
 * and XMPP contacts. syncContacts chooses a full rebuild while FIRST_SYNC_FLAG is set, and
 * otherwise an incremental pass that compares a per-contact hash against the stored hashes; any
 * stored id not matched by a phone contact is treated as deleted. Static state is shared across
 * instances: inFirstSync, syncRunning, vocaCallBack and the listener list. The SYNC_FLAG
 * preference is true while a sync runs. Changes reach the UI through onContactsChanged, called
 * directly or 30 seconds later by a one-shot Timer.
 */
package com.oblezo.android.pico.keypad;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.BadgeManager;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPPhoneUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Callers reach the shared static state through any instance, so the re-entry guards below apply
 * across all instances.
 */
public class BaseSyncContacts {
	private static final String TAG = "BaseSyncContacts";

	/**
	 * Delay before the timer-driven change notification: 30 * 1000 = 30000 ms, that is 30 seconds.
	 */
	private static final int SYNC_TIME_REFRESH = 30 * 1000;
	/**
	 * During the first sync, listeners are notified after every 20 simple entries. With 45
	 * contacts they are notified at 20 and 40, and once more after the loop.
	 */
	private static final int FIRST_SYNC_AMOUNT_REFRESH = 20;
	
	/**
	 * Pending one-shot notification timer. It is null when none was created or after
	 * stopSyncTimer.
	 */
	private Timer updateContactTime;
	/**
	 * Set when a contact is added or deleted, or when a modified contact's name test passes. It is
	 * cleared only when vocaCallBack actually fires.
	 */
	private boolean vocaChange;
	private long vocaLastTime;
	/**
	 * Minimum gap between vocaCallBack calls: 5 * 60 * 1000 = 300000 ms. A change inside the gap
	 * stays pending until a later sync.
	 */
	private long vocaUpdateInterval = 5 * 60* 1000;
	/**
	 * Makes firstSync return at once while another first sync is still running.
	 */
	public static boolean inFirstSync;
	/**
	 * Set by a syncContacts call that finds a sync already running. The running sync checks it at
	 * the end and repeats itself.
	 */
	private boolean syncAgain = false;
	/**
	 * Claimed under the BaseSyncContacts class lock in syncContacts, so only one incremental sync
	 * starts at a time.
	 */
	private static volatile boolean syncRunning;
	/**
	 * Reread from resources on each syncContacts call. It gates all XMPP mirroring in the add,
	 * modify and delete helpers.
	 */
	private boolean phoneDesign;
	/**
	 * True while a timer task is pending, so a burst of changes schedules only one delayed
	 * notification.
	 */
	private boolean isUpdate;
	
	public static enum SyncStatus {
		added, modified, deleted, none
	}

	/**
	 * This class calls only onAdded, onModified, onDeleted and onSyncDone.
	 */
	public static interface SyncCallBack {
		public void onSyncStart();

		public void onSyncDone();

		public void onAdded(SyncContact sc);

		public void onModified(SyncContact sc);

		public void onDeleted(SyncContact sc);

		public void onFirstAdded(SyncContact sc);

		public void onFirstModified(SyncContact sc);

		public void onFirstDeleted(SyncContact sc);
	}
	
	public static interface VocaCallBack {
		public void onChange();
	}
	
	/**
	 * Called at the end of an incremental sync, at most once per vocaUpdateInterval, and only
	 * while vocaChange is set.
	 */
	public static VocaCallBack vocaCallBack;
	
	public static void setVocaCallBack(VocaCallBack voca) {
		vocaCallBack = voca;
	}

	private void vocaChange() {
		vocaChange = true;
	}
	
	/**
	 * Cancels the timer and purges its queue, dropping a delayed notification that has not run
	 * yet.
	 */
	private void stopSyncTimer() {
		if (updateContactTime != null) {
			updateContactTime.cancel();
			updateContactTime.purge();
			updateContactTime = null;
		}
	} 

	/**
	 * Schedules a single run of onContactsChanged after presencePeriod ms. While a task is
	 * pending, further calls do nothing; the task clears isUpdate after notifying.
	 */
	private void startSyncTimer(int presencePeriod) {
		
		if (!isUpdate) {
			isUpdate = true;
			updateContactTime = new Timer();
			updateContactTime.schedule(new TimerTask() {

				@Override
				public void run() {
					onContactsChanged();
					isUpdate = false;
				}
			}, presencePeriod); 
		}

	}

	public void syncContacts() {
		syncContacts(null);
	}

	/**
	 * Rebuilds everything in two passes. The first pass writes lightweight entries and notifies
	 * listeners as it goes. The second pass builds full records in memory and writes them to each
	 * table in bulk.
	 */
	private void firstSync(List<NativeContactObject> phoneContacts,SyncCallBack callback) {
				
		if (inFirstSync) return;
		inFirstSync = true;
		
		BadgeManager.resetAllBadges();
		
	
		long timerStart = System.currentTimeMillis();
		
		// Persisted as true for the whole rebuild and set back to false at the end.
		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);

		// init sync DB
		Log.d(TAG, "firstSync");
		Log.d(TAG, "local jid: " + XMPPAdapter.getInstance().getLocalJid());

		// All four sync tables and the native-JID table are emptied, and XMPPContactsTable is
		// reset through clearAllInit, so only rows written below remain.
		SyncContactsTable.getInstance().clearAll();
		SyncPhonesTable.getInstance().clearAll();
		SyncEmailsTable.getInstance().clearAll();
		SyncAddressesTable.getInstance().clearAll();

		XMPPContactsTable.getInstance().clearAllInit();
		XMPPNativeJidsTable.getInstance().clearAll();
		
		int counter = 0;
		// insert simple entry to sync DB
		for (NativeContactObject phoneContact : phoneContacts) {
			SyncContactsTable.getInstance().setSimpleEntry(phoneContact);
			counter++;
			if (counter == FIRST_SYNC_AMOUNT_REFRESH) {
				counter = 0;
				onContactsChanged();
			}
		}
		// Covers the entries left after the last multiple of FIRST_SYNC_AMOUNT_REFRESH.
		onContactsChanged();
		
		Log.d(TAG, "firstSync finish simple");

		List<SyncContact> syncContcats = new ArrayList<SyncContact>();
		List<SyncPhonesTable.SyncPhone> syncPhones = new ArrayList<SyncPhonesTable.SyncPhone>();
		List<SyncEmailsTable.SyncEmail> syncEmails = new ArrayList<SyncEmailsTable.SyncEmail>();
		List<SyncAddressesTable.SyncAddress> syncAddresses = new ArrayList<SyncAddressesTable.SyncAddress>();

		List<XMPPNativeJidEntry> jids = new ArrayList<XMPPNativeJidEntry>();
		List<XMPPContact> xmppContacts = new ArrayList<XMPPContact>();
		List<String> jidsE164 = new ArrayList<String>();

		
		// For each contact, the full SyncContact is read back, and its phones, emails and
		// addresses are gathered into flat lists for the bulk writes below.
		for (NativeContactObject phoneContact : phoneContacts) {
			
			SyncContact syncContact = SyncContactsTable.getInstance().getSyncByNative(phoneContact);
			syncContcats.add(syncContact);

			for (SyncPhonesTable.SyncPhone sp : syncContact.getPhones()) {
				syncPhones.add(sp);
			}
			for (SyncEmailsTable.SyncEmail se : syncContact.getEmails()) {
				syncEmails.add(se);
			}
			for (SyncAddressesTable.SyncAddress sa : syncContact.getAddresses()) {
				syncAddresses.add(sa);
			}

			// hash contact
			syncContact.hash = makeHash(phoneContact);
			// The hash assigned above is what later incremental syncs compare in
			// getContactChangeType. Every contact is reported to the callback as added.
			syncContact.setSyncStatus(SyncStatus.added);
			if (callback != null) {
				callback.onAdded(syncContact);
			}
			
			// Only in phone style. jidsE164 is shared across all contacts, so a number already
			// taken by an earlier contact gets no second JID.
			addContactXmppPhoneFirstSync(jidsE164, jids, xmppContacts,phoneContact);
		}

		Log.d(TAG, "first sync insert DB");
		// Full rows are written before the simple entries from the first pass are removed.
		SyncContactsTable.getInstance().setContacts(syncContcats);
		SyncContactsTable.getInstance().removeSimpleEntries();
		Log.d(TAG, "first sync insert DB setContacts");
		SyncPhonesTable.getInstance().setPhones(syncPhones);
		Log.d(TAG, "first sync insert DB setPhones");
		SyncEmailsTable.getInstance().setEmails(syncEmails);
		Log.d(TAG, "first sync insert DB setEmails");
		SyncAddressesTable.getInstance().setAddresses(syncAddresses);
		Log.d(TAG, "first sync insert DB setAddresses");
		
		XMPPContactsTable.getInstance().setContacts(xmppContacts);
		Log.d(TAG, "first sync insert DB setXMPPContacts");
		XMPPNativeJidsTable.getInstance().setJids(jids);
		Log.d(TAG, "first sync insert DB setJids");

		SocialManager.getInstance().fixNumbersE164();
		SocialManager.getInstance().refreshNativeContacts();
		Log.d(TAG, "first sync refresh social contacts");
		
		onContactsChanged();
		
		if (callback != null) {
			callback.onSyncDone();
		}
		
		long timerStop = System.currentTimeMillis();
		// timerStart is reused to hold elapsed whole seconds; for example, 4500 ms gives 4 by
		// integer division.
		timerStart = (timerStop - timerStart)/1000;
		
		Log.d(TAG, "on first sync done: " + timerStart + " seconds");

		String domainId = getDomainId();
		
		Log.d(TAG, "Saving domainId: " + domainId);

		Prefs2.setString(Prefs2.PF.LAST_DOMAIN_ID, domainId);
		
		// Clearing this flag sends every later syncContacts call down the incremental path.
		Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, false);

		Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
		inFirstSync = false;		
		
		// XMPP is started only after the contact and native-JID tables have been filled.
		XMPPAdapter.startXMPP();
		
	}

	/**
	 * Entry point for both sync modes. The callback may be null, and each use of it is
	 * null-checked.
	 */
	public void syncContacts(SyncCallBack callback) {
		Log.d(TAG, "syncContacts");
		phoneDesign = PicoUtils.getStringBoolean(R.string.xmpp_phone_style);
		
		boolean firstSync = Prefs2.getBoolean(Prefs2.PF.FIRST_SYNC_FLAG);
		if (firstSync) {
			List<NativeContactObject> phoneContacts = NativeContactUtils.getContactList(!phoneDesign);

			firstSync(phoneContacts, callback); 
			
		} else {
			
			// A running sync is tracked in memory, and SYNC_FLAG is also stored in preferences;
			// both are cleared when a sync completes. A request that arrives during a sync only
			// sets syncAgain, and the running sync then repeats itself at the end.
			boolean inSync;
			// The check and the claim happen in one locked block, so two concurrent callers cannot
			// both start a sync.
			synchronized (BaseSyncContacts.class) {
				inSync = syncRunning;
				if (!inSync) {
					syncRunning = true;
				}
			}
			if (inSync) {
				Log.d(TAG, "already in sync");
				syncAgain = true;
				return;
			}
			
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, true);
			Log.d(TAG, "start sync!!");
			// sync mode: get all contacts from phone
			List<NativeContactObject> phoneContacts = NativeContactUtils.getContactList(!phoneDesign);

			// get all contacts with hash values form DB
			HashMap<Long, Long> dbHashList = SyncContactsTable.getInstance().getHashList();
			long timerStop;
			long timerStart = System.currentTimeMillis();
			
			int counter = 0;
			
			// go over phone list and compare to hash list: new, modified or no change
			Log.d(TAG, "number of contacts: " + phoneContacts.size());
			
			List<String> addedJids = new ArrayList<String>();
			// Each call removes the contact's id from dbHashList. After the loop, only ids with no
			// matching phone contact remain. For example, stored ids {1,2,3} and phone contacts
			// {1,3,4} leave {2}.
			for (NativeContactObject phoneContact : phoneContacts) {
				boolean isChange = syncContact(phoneContact, callback, dbHashList, addedJids);
				if (isChange) {
					counter++;
				}	
			}
			// Any pending delayed notification is dropped, because onContactsChanged is called
			// directly below.
			stopSyncTimer();
			
			// Adds deletions to the change count: 3 added or modified plus 2 leftover ids gives 5.
			counter += dbHashList.keySet().size();

			// after compare, all that contains in hash DB list are deleted contacts
			// go over hash list and delete all contacts
			checkForDeletedEntires(dbHashList, callback, addedJids);
			// Both flags are cleared before the callbacks below. A sync requested from a listener
			// or callback therefore starts a new nested sync instead of setting syncAgain.
			Prefs2.setBoolean(Prefs2.PF.SYNC_FLAG, false);
			syncRunning = false;

			timerStop = System.currentTimeMillis();
			timerStart = (timerStop - timerStart)/1000;
			
			Log.d(TAG, "on sync done: " + timerStart + " seconds"); 
			Log.d(TAG, "end sync contacts. number of changed contact: " + counter);
			
			onContactsChanged();
			if (callback != null) {
				callback.onSyncDone();
			}
			// Rate limit example: with vocaLastTime at 1000000 and now at 1200000, the 200000 ms
			// gap is not over 300000, so the call is skipped and vocaChange stays set. A sync at
			// 1400000 fires it.
			if (vocaCallBack != null && vocaChange) {
				long nowTime = System.currentTimeMillis();
				if (nowTime - vocaLastTime > vocaUpdateInterval) {
					vocaChange = false;
					vocaLastTime = nowTime;
					vocaCallBack.onChange();
				}
			}
			CallBackHandler.callLogChange();
			// The repeat is a recursive call with the same callback, so each repeat nests one call
			// deeper.
			if (syncAgain) {
				Log.d(TAG, "contacts changed. sync again");
				syncAgain = false;
				syncContacts(callback);
			}
		}
		// Runs after both first and incremental syncs, but not when the call returned early
		// because a sync was already running.
		SyncPhonesTable.getInstance().sync();
		if (phoneDesign) {
			
			resetContacts();
		}
	}

	/**
	 * Classifies one phone contact, drops its id from the pending-delete map, reports it, and
	 * mirrors it to XMPP. Returns true for added or modified.
	 */
	private boolean syncContact(NativeContactObject phoneContact, SyncCallBack callback, HashMap<Long, Long> dbHashList, List<String> addedJids) {
		SyncStatus result = getContactChangeType(dbHashList, phoneContact);
		// This removal must happen for unchanged contacts as well; otherwise
		// checkForDeletedEntires would delete them.
		dbHashList.remove(phoneContact.getContactId());
		switch (result) {
		case added: {
			if (callback != null) {
				// getContactChangeType has already written the entry, so the callback receives the
				// stored, updated row.
				callback.onAdded(SyncContactsTable.getInstance().getSyncByNative(phoneContact));
			}
			addContactXmppPhone(phoneContact, addedJids);
			break;
		}
		case modified: {
			if (callback != null) {
				callback.onModified(SyncContactsTable.getInstance().getSyncByNative(phoneContact));
			}
			modifyContactXmppPhone(phoneContact);
			break;
		}
		default:
			break;
		}
		boolean isChange = false;
		if (result != SyncStatus.none) {
			isChange = true;
			// Each change tries to arm the delayed notification, but only the first one while none
			// is pending actually schedules it.
			startSyncTimer(SYNC_TIME_REFRESH);
		}
		return isChange;
	}

	/**
	 * Compares the stored hash of the phone contact with its current hash.
	 * Added or modified contacts are written to the sync DB.
	 * 
	 * @param dbHashList
	 * @param phoneContact
	 * @return the change type of the contact
	 */
	private SyncStatus getContactChangeType(HashMap<Long, Long> dbHashList, NativeContactObject phoneContact) {
		// A missing id gives null. Like a stored -1, it marks the contact as new.
		Long dbValue = dbHashList.get(phoneContact.getContactId());
		Long newValue = makeHash(phoneContact);

		SyncStatus status = SyncStatus.none;
		// For both new and modified contacts, the entry is written here with the fresh hash,
		// before syncContact runs its callbacks.
		if (dbValue == null || dbValue.longValue() == -1) {
			// contact was not exists in the hash list
			vocaChange();
			Log.d(TAG, "added " + phoneContact.getContactId());
			SyncContactsTable.getInstance().setEntry(phoneContact, newValue, SyncStatus.added);
			status = SyncStatus.added;
		} else if (dbValue.equals(newValue)) {
			// contact was exists, and not modified
		} else {
			// contact was exists, but was modified
			// update the new value
			SyncContactsTable.getInstance().setEntry(phoneContact, newValue, SyncStatus.modified);
			String name = SyncContactsTable.getInstance().getName(phoneContact.getContactId());
			if (!phoneContact.getDisplayName().equals(name)) {
				vocaChange();
			}
			Log.d(TAG, "name " + phoneContact.getDisplayName());
			Log.d(TAG, "modified " + phoneContact.getContactId());
			Log.d(TAG, "new hash " + newValue);
			Log.d(TAG, "old hash " + dbValue);
			status = SyncStatus.modified;
		}
		return status;
	}

	/**
	 * Handles every id left in dbHashList as a contact that no longer exists on the phone.
	 * vocaChange is set once if there is at least one.
	 */
	private void checkForDeletedEntires(HashMap<Long, Long> dbHashList, SyncCallBack callback, List<String> addedJids) {
		Set<Long> dbItems = dbHashList.keySet();
		if (!dbItems.isEmpty()) {
			vocaChange();
		}
		for (Long contactId : dbItems) {
			// The native contact is gone, so a stub is rebuilt from the stored id and phones.
			NativeContactObject phoneContact = getContactToDelete(contactId);
			if (callback != null) {
				callback.onDeleted(SyncContactsTable.getInstance().getSyncByNative(phoneContact));
			}
			// The JIDs are read before deleteContact runs, because in phone style it removes all
			// native-JID rows for the contact.
			List<String> jids = XMPPNativeJidsTable.getInstance().getJidsBycontact(phoneContact.getContactId());
			deleteContact(contactId);
			
			// addedJids lets a JID that another contact claimed during this sync survive the
			// deletion.
			deleteContactXmppPhone(phoneContact.getContactId(), jids, addedJids);
			Log.d(TAG, "deleted " + contactId);
		}
	}

	/**
	 * The stub carries only the contact id and the phone numbers stored in SyncPhonesTable; other
	 * fields keep their defaults.
	 */
	public static NativeContactObject getContactToDelete(long contactID) {
		NativeContactObject res = new NativeContactObject();
		res.setContactId(contactID);
		
		List<NativePhoneNumber> phones = SyncPhonesTable.getInstance().getPhonesList(contactID);
		res.setPhones(phones);
		return res;
	}

	/**
	 * Removes the id from the four sync tables only; XMPP tables are left untouched.
	 */
	protected void removeEntry(long id) {
		SyncContactsTable.getInstance().remove(id);
		SyncPhonesTable.getInstance().remove(id);
		SyncEmailsTable.getInstance().remove(id);
		SyncAddressesTable.getInstance().remove(id);
		
	}

	protected void resetContacts(long id) {
		SyncContactsTable.getInstance().resetSyncStatus(id);
		SyncPhonesTable.getInstance().resetSyncStatus(id);
		SyncEmailsTable.getInstance().resetSyncStatus(id);
		SyncAddressesTable.getInstance().resetSyncStatus(id);
	}

	/**
	 * Resets the sync status of all rows in the four sync tables. syncContacts calls this after
	 * every phone-style sync.
	 */
	protected void resetContacts() {
		Log.d(TAG, "resetContacts ");

		SyncContactsTable.getInstance().resetSyncStatus();
		SyncPhonesTable.getInstance().resetSyncStatus();
		SyncEmailsTable.getInstance().resetSyncStatus();
		SyncAddressesTable.getInstance().resetSyncStatus();
	}

	/**
	 * Sums getValue over names, every phone, email and address with its type, and the remaining
	 * fields. Because addition is commutative, reordering phones gives the same value. Different
	 * contents can also produce the same sum, which would read as unchanged.
	 */
	public static long makeHash(NativeContactObject phoneContact) {
		long size = 0;
		size += getValue(phoneContact.getDisplayName());
		size += getValue(phoneContact.getNameGiven());
		size += getValue(phoneContact.getNameMiddle());
		size += getValue(phoneContact.getNameFamily());

		List<NativePhoneNumber> phones = phoneContact.getPhones();
		for (NativePhoneNumber phone : phones) {
			size += getValue(phone.getNumber());
			size += getValue(phone.getPhoneTypeStr());
		}

		List<NativeEmail> eMails = phoneContact.getEmails();
		for (NativeEmail eMail : eMails) {
			size += getValue(eMail.getEmail());
			size += getValue(eMail.getEmailTypeStr());
		}

		List<NativeAddress> addresses = phoneContact.getAddresses();
		for (NativeAddress adress : addresses) {
			size += getValue(adress.getFullAddress());
			size += getValue(adress.getAddressTypeStr());
		}

		// Non-string fields are converted with String.valueOf before weighting.
		size += getValue(String.valueOf(phoneContact.getFavorite()));
		size += getValue(String.valueOf(phoneContact.getPhotoId()));
		
		size += getValue(String.valueOf(phoneContact.getAccountName()));
		size += getValue(String.valueOf(phoneContact.getAccountType()));
		
		size += getValue(String.valueOf(phoneContact.getCompany()));
		size += getValue(String.valueOf(phoneContact.getCompanytitle()));
		
		size += getValue(String.valueOf(phoneContact.getWeb()));

		return size;
	}

	/**
	 * Position-weighted character sum, so swapped letters differ: "ab" = 1*97 + 2*98 = 293 and
	 * "ba" = 1*98 + 2*97 = 292. Null and empty both give 0.
	 */
	public static long getValue(String data) {
		long result = 0;
		if (data != null) {
			int size = data.length();
			for (int i = 0; i < size; i++) {
				result += (i + 1) * data.charAt(i);
			}
		}
		return result;
	}

	/**
	 * Runs only when xmpp_enable is set. Work happens on a new background thread, so listeners are
	 * notified from that thread.
	 */
	public void syncXMPPContacts() {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					List<XMPPContact> contacts = XMPPAdapter.getInstance().getContactRoster().getContacts("");
					for (XMPPContact c : contacts) {
						setXMPPContactInNativeByXMPP(c);
					}

					onContactsChanged();

				}
			}).start();
		}
	}

	public void setXMPPContactInNative(String xmppJid, long nativeId) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {
			SyncContactsTable.getInstance().setJid(nativeId,xmppJid);
		}
	}

	public void setXMPPContactInNativeByXMPP(XMPPContact xc) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_enable)) {

			// The row is looked up by the native id stored on the XMPP contact. A null result is
			// tolerated by setXMPPContactInNative.
			SyncContact sc = SyncContactsTable.getInstance().getContactById(xc.cmmsData.nativeEntryId);

			setXMPPContactInNative(sc, xc);
		}
	}

	private void setXMPPContactInNative(SyncContact sc, XMPPContact xc) {
		if (sc != null && xc != null) {
			// The JID is written only when the stored one is null or differs, which avoids
			// redundant updates.
			if (sc.xmppJid == null || !sc.xmppJid.equals(xc.getJID())) {
				SyncContactsTable.getInstance().setJid(sc.id,xc.getJID());
			}
		}
	}

	/**
	 * Unlinks a native contact by setting its stored JID to an empty string, then notifies
	 * listeners.
	 */
	public void resetXMPPContact(String xmppJid) {

		XMPPContact xc = XMPPContactsTable.getInstance().getContact(xmppJid);
		SyncContactsTable.getInstance().setJid(xc.cmmsData.nativeEntryId,"");
		onContactsChanged();
	}


	// *************** On contacts changed callback register **********************
	private static ArrayList<SyncContactsChangedListener> contactsChangedListeners = new ArrayList<SyncContactsChangedListener>();

	public static interface SyncContactsChangedListener {
		public void contactsChanged();
	}

	/**
	 * ArrayList allows duplicates, so a listener registered twice is called twice, and one
	 * unregister removes only one occurrence.
	 */
	public static void registerContactsChangedListener(SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.add(listener);
		}
	}

	public static void unregisterContactsChangedListener(SyncContactsChangedListener listener) {
		synchronized (contactsChangedListeners) {
			contactsChangedListeners.remove(listener);
		}
	}

	/**
	 * Listeners are called on the caller's thread, which can be a Timer or worker thread. A copy
	 * of the list is taken under its lock before iterating.
	 */
	public static void onContactsChanged() {
		// Iterating a copy lets listeners register or unregister during the callback without a
		// ConcurrentModificationException, and without holding the lock.
		ArrayList<SyncContactsChangedListener> listeners;
		synchronized (contactsChangedListeners) {
			listeners = new ArrayList<SyncContactsChangedListener>(contactsChangedListeners);
		}
		for (SyncContactsChangedListener listener : listeners) {
			listener.contactsChanged();
		}
	}

	public void setFavorite(long _id, boolean isChecked) {
		SyncContactsTable.getInstance().setFavorite(_id,isChecked);
		onContactsChanged();
	}

	/**
	 * In phone style, rows are removed and the contact's XMPP JIDs are cleaned up. Otherwise, rows
	 * are only marked as deleted. Call and SMS name cleanup and the social update run in both
	 * modes.
	 */
	public static void deleteContact(long _id) {
		String name = SyncContactsTable.getInstance().getName(_id);
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			SyncContactsTable.getInstance().remove(_id);
			SyncPhonesTable.getInstance().remove(_id);
			SyncEmailsTable.getInstance().remove(_id);
			SyncAddressesTable.getInstance().remove(_id);

			List<String> jids = XMPPNativeJidsTable.getInstance().getJidsBycontact(_id);
			// A JID whose number still belongs to another stored contact is renamed to that
			// contact; otherwise its XMPP contact is removed.
			for (String jid : jids) {
				String phone = XMPPAdapter.getInstance().getNameFromJid(jid);
				SyncContact contactByPhoneNumber = SyncContactsTable.getInstance().getContactByPhoneNumber(phone);
				if (contactByPhoneNumber != null) {
					XMPPContactsTable.getInstance().setName(jid, contactByPhoneNumber.displayName);
				} else {
					XMPPContactsTable.getInstance().removeContact(jid);
				}

			}
			XMPPNativeJidsTable.getInstance().removeAllJidsByContact(_id);

		} else {
			SyncContactsTable.getInstance().markAsDeleted(_id);
			SyncPhonesTable.getInstance().markAsDeleted(_id);
			SyncEmailsTable.getInstance().markAsDeleted(_id);
			SyncAddressesTable.getInstance().markAsDeleted(_id);
		}
		// The name is read before the rows are removed or marked.
		CallsTable.getInstance().removeContactName(name);
		SmsTable.getInstance().removeContactName(name);

		SocialManager.getInstance().updateRemoveNativeContact(_id);

		onContactsChanged();
	}

	/**
	 * Builds the XMPP lists in memory for the bulk writes in firstSync. Numbers that normalize to
	 * an E.164 value already in jidsE164 are skipped.
	 */
	private void addContactXmppPhoneFirstSync(List<String> jidsE164, List<XMPPNativeJidEntry> jids, List<XMPPContact> xContact, NativeContactObject pc) {

		if (phoneDesign) {
			List<NativePhoneNumber> phones = pc.getPhones();

			for (NativePhoneNumber np : phones) {
				String jid = getJidForPhoneNumber(np.getNumber());
				String e164 = jidToE164(jid);
				if (!jidsE164.contains(e164)) {
					jidsE164.add(e164);
					// The stored JID keeps the raw number; the normalized form goes only into
					// jidE164.
					jids.add(new XMPPNativeJidEntry(pc.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
					XMPPContact xc = new XMPPContact(jid, pc.getDisplayName());
					xc.cmmsData.nativeEntryId = pc.getContactId();
					xc.cmmsData.nativePhotoId = pc.getPhotoId();
					xc.jidE164 = e164;
					xContact.add(xc);
				}
			}
		}
	}

	/**
	 * Unlike the first-sync variant, this does no deduplication. Each number writes its rows
	 * immediately and is recorded in addedJids for the deletion pass.
	 */
	private void addContactXmppPhone(NativeContactObject pc, List<String> addedJids) {
		if (phoneDesign) {
			List<NativePhoneNumber> phones = pc.getPhones();
			for (NativePhoneNumber np : phones) {
				String jid = getJidForPhoneNumber(np.getNumber());
				XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(pc.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
				addedJids.add(jid);
				XMPPContact xc = new XMPPContact(jid, pc.getDisplayName());
				xc.cmmsData.nativeEntryId = pc.getContactId();
				xc.cmmsData.nativePhotoId = pc.getPhotoId();
				XMPPContactsTable.getInstance().setContact(xc);

				XMPPPhoneUtils.updateRooms(jid);
			}

		}
	}

	/**
	 * Runs two passes. The first pass drops native-JID rows whose number is no longer on the
	 * contact and removes every old XMPP contact. The second pass recreates rows from the current
	 * numbers.
	 */
	private void modifyContactXmppPhone(NativeContactObject pc) {
		if (phoneDesign) {
			List<String> jids = XMPPNativeJidsTable.getInstance().getJidsBycontact(pc.getContactId());

			for (String jid : jids) {
				String numberInJid = XMPPAdapter.getInstance().getNameFromJid(jid);
				boolean found = false;
				List<NativePhoneNumber> phones = pc.getPhones();
				for (NativePhoneNumber np : phones) {
					String phone = np.getNumber();
					String number = AddressBookUtils.ParseNumberToE164(phone);
					// A JID built from a raw number that differs from its E.164 form never matches
					// here. Its row is removed, and the second pass writes it again.
					if (number.equals(numberInJid)) {
						found = true;
						break;
					}
				}
				if (!found) {
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid, pc.getContactId());
				}
			
				// Runs for every stored JID, found or not; the XMPP contact is recreated below
				// when the number remains.
				XMPPContactsTable.getInstance().removeContact(jid);
			}

			List<NativePhoneNumber> phones = pc.getPhones();
			for (NativePhoneNumber np : phones) {
				String jid = getJidForPhoneNumber(np.getNumber());
					// A native-JID row is written only when isJidExist reports none. The XMPP
					// contact is rewritten either way.
					if (!XMPPNativeJidsTable.getInstance().isJidExist(jid)) {
						XMPPNativeJidsTable.getInstance().setJid(new XMPPNativeJidEntry(pc.getContactId(), jid, XMPPAdapter.getInstance().getLocalJid()));
					}
					XMPPContact xc = new XMPPContact(jid, pc.getDisplayName());
					xc.cmmsData.nativeEntryId = pc.getContactId();
					xc.cmmsData.nativePhotoId = pc.getPhotoId();
					XMPPContactsTable.getInstance().setContact(xc);
					XMPPAdapter.getInstance().getMessageList().messageListChanged(jid);
					XMPPPhoneUtils.updateRooms(jid);
			}

		}

	}

	/**
	 * Runs only in phone style. JIDs in addedJids were claimed during this sync, so only their
	 * rooms are updated.
	 */
	public void deleteContactXmppPhone(long contactId, List<String> jids, List<String> addedJids) {
		
		if (phoneDesign) {
			Log.d("aaa", "deleteContactXmppPhone");
			for (String jid : jids) {
				XMPPPhoneUtils.updateRooms(jid);
				if (!addedJids.contains(jid)) {
					String phone = XMPPAdapter.getInstance().getNameFromJid(jid);
					SyncContact contactByPhoneNumber = SyncContactsTable.getInstance().getContactByPhoneNumber(phone);
					if (contactByPhoneNumber != null) {
						XMPPContactsTable.getInstance().setName(jid, contactByPhoneNumber.displayName);
					} else {
						XMPPContactsTable.getInstance().removeContact(jid);
					}
					XMPPNativeJidsTable.getInstance().removeJidByContact(jid, contactId);
				}
			}
			
		}
	}

	/**
	 * Appends "@" plus the XMPP domain when the value has no "@": "12345" becomes "12345@" +
	 * domain. A value that already contains "@" is returned unchanged. A null number throws
	 * NullPointerException.
	 */
	public static String getJidForPhoneNumber(String number) {
		if (!number.contains("@")) {
			number = number + "@" + XMPPAdapter.getInstance().getDomain();
		}
		return number;
	}

	/**
	 * In phone style, returns the number part normalized to E.164 plus the domain. Otherwise the
	 * JID is returned as given.
	 */
	public static String jidToE164(String jid) {
		String res = jid;
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String phone = XMPPAdapter.getInstance().getNameFromJid(jid);
			phone = AddressBookUtils.ParseNumberToE164(phone);
			res = phone + "@" + XMPPAdapter.getInstance().getDomain();
		}

		return res;
	}

	/**
	 * Maps a JID to the one stored under the same E.164 key, so different spellings of a number
	 * resolve to a single stored JID. The input is returned when none is found.
	 */
	public static String getFixedJid(String origJid) {
		String res = origJid;
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String xmppE164 = jidToE164(origJid);
			XMPPContactsTable xmppDB = XMPPContactsTable.getInstance();
			String jid = xmppDB.getJidByE164(xmppE164);
			if (jid != null) {
				res = jid;
			}
		}
		return res;
	}

	/**
	 * The stored name replaces c.name only when it exists and is not just the bare number from the
	 * JID.
	 */
	public static String getFixedXmppName(XMPPContact c) {
		String res = c.name;
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String xmppE164 = jidToE164(c.jid);
			XMPPContactsTable xmppDB = XMPPContactsTable.getInstance();
			String name = xmppDB.getNameByE164(xmppE164);
			String peeApiName = XMPPAdapter.getInstance().getNameFromJid(c.jid);
			if (name != null && !name.equals(peeApiName)) {
				res = name;
			}
		}
		return res;
	}

	/**
	 * Tries the current STO domain id, then the default_domain_id resource, and keeps each only if
	 * it is exactly 2 characters. Otherwise it falls back to the SIM country ISO.
	 */
	private String getDomainId() {
		String domainId = ResourceManager.getInstance().getCurrentSto().getDomainID();
		if (domainId.length() != 2) {
			domainId = AndroidAdapter.getContext().getString(R.string.default_domain_id);
			if (domainId.length() != 2) {
				TelephonyManager telManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				domainId = telManager.getSimCountryIso();
			}
		}
		// Only a null SIM value reaches this default. A non-null SIM value of any length is
		// returned as is.
		if (domainId == null) {
			domainId = "IL";
		}
		return domainId;
	}
	
	/**
	 * One-time migration, guarded by a preference set before the work starts, so it runs at most
	 * once. It recomputes each group's id from its member list and renames the group in four
	 * tables when the id changes.
	 */
	public static void syncNewPeerlessMucDB() {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			
			if (!Prefs2.getBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC)) {
				
				Prefs2.setBoolean(Prefs2.PF.PEERLESS_SYNC_NEW_MUC, true);
				
				Log.d("aaa","syncNewPeerlessMucDB");

				XMPPAdapter.getInstance().setLocalJid();
				List<String> mucs = XMPPMucsTable.getInstance().getMucs();
				Log.d("aaa","mucs: " + mucs.size());
				
				for (String oldMuc : mucs) {
	
					List<String> contactsByMuc = XMPPMucsTable.getInstance().getContactsByMuc(oldMuc);
					// The "dummy" member is excluded before the group id is recomputed.
					contactsByMuc.remove("dummy");
					String newMuc = XMPPPhoneUtils.makeGroup(contactsByMuc).groupId;
					
					Log.d("aaa","old muc: " + oldMuc);

					if (!oldMuc.equals(newMuc)) {
						Log.d("aaa","new muc: " + newMuc);
						XMPPMucsTable.getInstance().updateNewMuc(oldMuc,newMuc);
						XMPPAttachedMessageTable.getInstance().updateNewMuc(oldMuc,newMuc);
						XMPPContactsTable.getInstance().updateNewMuc(oldMuc,newMuc);
						XMPPMessagesTable.getInstance().updateNewMuc(oldMuc,newMuc);
					} 
				}

			}
		}

	}
}

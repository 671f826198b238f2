/*
 * A singleton ContentObserver that relays changes under the native contacts URI to a static list
 * of listeners. getInstance creates the Handler on the first caller's thread, so that thread needs
 * a Looper, and onChange callbacks run on it. start registers the observer and stop unregisters
 * it. Listener registration is independent of start and stop.
 */
package com.oblezo.android.pico.addressbook;

import android.database.ContentObserver;
import android.os.Handler;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ContactContentObserver extends ContentObserver {
	

	public interface ContactsChangedListener{
		public void contactsChanged();
	}
	
	private static final String TAG = "ContactContentObserver";
	/**
	 * A plain ArrayList iterated in onChange. Registering or unregistering from inside
	 * contactsChanged throws ConcurrentModificationException.
	 */
	private static ArrayList<ContactsChangedListener> contactsChangedListeners = new ArrayList<ContactContentObserver.ContactsChangedListener>() ; 
	
	
	private static ContactContentObserver instance;
	private static Handler handler;
	
	private ContactContentObserver(Handler handler) {
		super(handler);		
	}
	
	public void start() {
		if (NativeContactAdapter.getInstance().CONTACTS_CONTENT_URI == null) {
			Log.e(TAG, "contacts uri is null don't start content observer");
		} else {
			// Passing true also reports changes to descendant URIs, such as individual contact
			// rows.
			AndroidAdapter.getContext().getContentResolver().registerContentObserver(NativeContactAdapter.getInstance().CONTACTS_CONTENT_URI, true, this);		
		}
	}
	
	public void stop() {
		AndroidAdapter.getContext().getContentResolver().unregisterContentObserver(this);
	}
	
	public static synchronized ContactContentObserver getInstance() {
		if(instance == null) {
			handler = new Handler();
			instance = new ContactContentObserver(handler);
		}
		return instance;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.d(TAG, "contacts changed " + selfChange);
		
		for (ContactsChangedListener contactsChangedListener : contactsChangedListeners) {
			contactsChangedListener.contactsChanged();
		}
	}
	
	public static void registerContactsChangedListener(ContactsChangedListener contactsListener) {
		contactsChangedListeners.add(contactsListener);
	}
	
	public static void unregisterContactsChangedListener(ContactsChangedListener contactsListener) {
		contactsChangedListeners.remove(contactsListener);
	}
	
	
	

}

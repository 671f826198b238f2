package com.oblezo.android.pico.keypad;

import com.oblezo.mvutil.Log;

import java.util.Locale;

/**
 * The app's contact synchronisation: start runs the sync of the native address book into the
 * app's tables in the background.
 */
public class SyncContactManager extends BaseSyncContacts {
	private static final String TAG = "SyncContactManager";

	private static SyncContactManager instance;

	/**
	 * Lazily created, and synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized SyncContactManager getInstance() {
		if (instance == null)
			instance = new SyncContactManager();
		return instance;
	}

	/**
	 * Each call starts a new thread, so overlapping calls run syncContacts concurrently.
	 */
	public void start() {
		Log.d(TAG, "start");
		new Thread(new Runnable() {
			@Override
			public void run() {
				syncContacts();
			}
		}, TAG).start();
	}

	/**
	 * The letters on a dial pad key in the device language.
	 */
	public String getStringFromNumber(int number) {
		// Uses the device language code as given by Locale, e.g. "en".
		return CharacterConvertor.getInstance().getAbcByLangAndNumber(Locale.getDefault().getLanguage(), number);
	}
}

package com.oblezo.android.pico.data;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Keeps the last login result (CLRW) on the device, so the app can start without reaching the
 * server.
 */
public class OfflineMode {
	private static final String TAG = "OfflineMode";
	private static final String CLRW_FILE_NAME = "clrw.dat";

	private BCombinedLoginResultWrapper clrw;

	/**
	 * @param clrw a login result to answer readClrw with, or null to read the saved one
	 */
	public OfflineMode(BCombinedLoginResultWrapper clrw) {
		this.clrw = clrw;
	}

	public void saveClrw(BCombinedLoginResultWrapper clrw) {
		Log.d(TAG, "saveClrw");
		this.clrw = clrw;
		// The field is set before the write, so this instance's readClrw returns the new value
		// even if saving to the file fails.
		GeneralUtils.saveSerializableObject(AndroidAdapter.getContext(), clrw, CLRW_FILE_NAME);
	}

	public BCombinedLoginResultWrapper readClrw() {
		// The file is read only while the field is null. Once it is loaded or saved, this instance
		// does not read the file again.
		if (clrw == null) {
			Object saved = GeneralUtils.readSerializableObject(AndroidAdapter.getContext(), CLRW_FILE_NAME);
			// Anything that is not a BCombinedLoginResultWrapper, null included, leaves the field
			// null.
			if (saved instanceof BCombinedLoginResultWrapper)
				clrw = (BCombinedLoginResultWrapper) saved;
		}
		return clrw;
	}
}

package com.oblezo.android.pico.settings;

import android.os.AsyncTask;

import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Asks the CMS whether a newer version is available and, when one is, announces it through the
 * UpdateManager (notification and registered callbacks).
 */
public class SettingsUpdate extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "SettingsUpdate";
	private SettingsManager manager;
	private BCombinedLoginResultWrapper clrw = null;

	public SettingsUpdate(SettingsManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground; onPostExecute hides the dialog again.
		manager.showProgressDialog();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Any failure is only logged; clrw then stays null and onPostExecute reports no
			// update.
			CmsWrapper.getToken();
			clrw = CmsWrapper.combinedLogin();
		} catch (Throwable t) {
			Log.e(TAG, "SettingsUpdate", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Hidden first, so the dialog closes whether or not an update is found.
		manager.hideProgressDialog();
		// As at login, an update is announced only with a non-empty link.
		if (clrw != null && clrw.isUa() && clrw.getUl() != null && !clrw.getUl().equals("")) {
			UpdateManager.getInstance().setUpdateVersionLink(clrw.getUl());
			UpdateManager.getInstance().newUpdateAvailable(clrw.getUvfi(), clrw.isCu());
		} else {
			Log.d(TAG, "no update available");
		}
	}
}

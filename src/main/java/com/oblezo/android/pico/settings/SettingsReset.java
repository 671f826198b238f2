package com.oblezo.android.pico.settings;

import android.content.DialogInterface;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Resets the service of this customer on the CMS from the settings screen, then logs in again
 * with the fresh configuration.
 */
public class SettingsReset extends AsyncTask<Void, Void, Void> {
	private static final String TAG = "SettingsReset";
	private SettingsManager manager;
	private ReactivateServiceResultWrapper dsr = null;
	private BCombinedLoginResultWrapper clrw = null;

	public SettingsReset(SettingsManager manager) {
		this.manager = manager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before the background work; onPostExecute hides it whatever the
		// outcome.
		manager.showProgressDialog();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Called before the reset; its return value is not used.
			CmsWrapper.getToken();
			// Resets the customer whose id is in Prefs.
			dsr = CmsWrapper.resetService(Prefs.getCustomerId());
			// Logout and re-login run only after a successful service reset.
			if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE) {
				MVPhoneCommands.logout();
				clrw = CmsWrapper.combinedLogin();
			}
		} catch (Throwable t) {
			// Any throwable is caught so onPostExecute still runs and shows the error popup.
			Log.e(TAG, "SettingsReset", t);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		manager.hideProgressDialog();

		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The OK button only closes the dialog, in both outcomes.
				dialog.cancel();
			}
		};
		// Success needs the re-login too: a good reset followed by a failed login shows the error
		// popup.
		if (clrw != null && clrw.getFr() == OperationFailureReasons.NONE) {
			// The new login result replaces the stored one before reset is called with it.
			LoginManager.clrw = clrw;
			LoginManager.reset(clrw);
			GUIUtils.createAlertDialog(manager.getContext(), manager.getContext().getString(R.string.reset_success_popup_title),
					manager.getContext().getString(R.string.reset_success_popup_msg), okButton,
					manager.getContext().getString(R.string.reset_success_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());
			// The GUI is told only after the new login result is in place.
			CallBackHandler.loginStateChangedGUI();
		} else {
			// dsr is null when resetService returned null or threw.
			Log.d(TAG, "reset failed: " + (dsr != null ? dsr.getFailureReason() : null));
			GUIUtils.createAlertDialog(manager.getContext(),
					manager.getContext().getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_title),
					manager.getContext().getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_msg), okButton,
					manager.getContext().getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_ok), null, null,
					BaseToolbarActivity.getPopUpErrorIcon());
		}
	}
}

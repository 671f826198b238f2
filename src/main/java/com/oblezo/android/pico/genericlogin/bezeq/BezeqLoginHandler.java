package com.oblezo.android.pico.genericlogin.bezeq;

import android.os.AsyncTask;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity.LoginCMSResult;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUpdatePushTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Runs the CMS login phases of this provider (token, language resources, CLRW, push token) one
 * AsyncTask each and reports every result to the listener on the UI thread.
 */
public class BezeqLoginHandler {

	private static final String TAG = "BezeqLoginHandler";

	private static BezeqLoginHandler instance;

	private BezeqLoginGuiListener loginGuiListener;

	private LoginPhase lastLoginPhase;

	public enum LoginPhase {
		GET_TOKEN, RETRIEVE_STRINGS, GET_CLRW, UPDATE_PUSH_TOKEN
	}

	/**
	 * One handler per process. The listener must be set before any phase finishes, since results
	 * reach it without a null check.
	 */
	public static synchronized BezeqLoginHandler getInstance() {
		if (instance == null) {
			instance = new BezeqLoginHandler();
		}
		return instance;
	}

	/**
	 * There is only one listener. A new one replaces the old one, even for tasks already running.
	 */
	public void setPhoneListener(BezeqLoginGuiListener phoneListener) {
		loginGuiListener = phoneListener;
	}

	/**
	 * Runs again the phase that ran last; before any phase it starts from the token.
	 */
	public void runLastLoginPhase() {
		// lastLoginPhase is null until the first phase has run.
		if (lastLoginPhase == null) {
			runGetToken();
			return;
		}
		switch (lastLoginPhase) {
		case RETRIEVE_STRINGS:
			runGetClientLanguageResources();
			break;
		case GET_CLRW:
			runGetClrw();
			break;
		case UPDATE_PUSH_TOKEN:
			runUpdatePushToken();
			break;
		// GET_TOKEN lands here.
		default:
			runGetToken();
			break;
		}
	}

	public void runGetToken() {
		// The phase is recorded before its task starts, so runLastLoginPhase after a failure
		// reruns the failed phase.
		lastLoginPhase = LoginPhase.GET_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetTokenTask().execute();
	}

	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}

	public void runGetClrw() {
		lastLoginPhase = LoginPhase.GET_CLRW;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetClrwTask().execute();
	}

	public void runUpdatePushToken() {
		lastLoginPhase = LoginPhase.UPDATE_PUSH_TOKEN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new UpdatePushTokenTask().execute();
	}

	/**
	 * Any exception, for example no recorded error, yields 0. So 0 stands both for success and for
	 * a failure without details.
	 */
	private static int getLastCmsErrorCode() {
		int cmsResult = 0;
		try {
			cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
		} catch (Exception e) {
			// no error details available, report code 0
		}
		return cmsResult;
	}

	private class GetTokenTask extends AsyncTask<Void, Void, Void> {

		private boolean success = false;

		@Override
		protected Void doInBackground(Void... arg0) {
			success = LoginManager.performGetToken();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loginGuiListener.onGetTokenResult(success ? ResultState.SUCCESS : ResultState.FAILURE, 0);
			// Only the token phase chains on by itself; the later phases are started by their
			// callers.
			if (success) {
				runGetClientLanguageResources();
			}
		}
	}

	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

		private ClientLanguageResourceResultWrapper clrrw;

		@Override
		protected Void doInBackground(Void... arg0) {
			String domain = Prefs.getDomain();
			// Without a stored domain, the app's default domain is used.
			if (domain == null) {
				domain = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			clrrw = CmsWrapper.getClientLanguageResource(domain, ResourceManager.getInstance().getLanguageID(), "Android",
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (clrrw != null && clrrw.isOperationResult()) {
				// Only NONE parses a new language file. Any other reason with a successful
				// operation keeps the current file and still reports SUCCESS.
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
					new XmlParser().parse(clrrw.getLanguageCode());
				}
				loginGuiListener.onGetClientLanguageResourcesResult(ResultState.SUCCESS, 0);
			} else {
				loginGuiListener.onGetClientLanguageResourcesResult(ResultState.FAILURE, getLastCmsErrorCode());
			}
		}
	}

	private class GetClrwTask extends AsyncTask<Void, Void, Void> {

		private BCombinedLoginResultWrapper clrw;

		@Override
		protected Void doInBackground(Void... arg0) {
			// The customer id of this provider is its UUID, stored by BezeqLoginActivity.startLogin.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
			clrw = CmsWrapper.combinedLogin();
			// A null result leaves the saved offline copy and the login method as they were.
			if (clrw != null) {
				OfflineMode offlineMode = new OfflineMode(null);
				offlineMode.saveClrw(clrw);
				LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
			}
			LoginManager.setClrw(clrw);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (clrw == null) {
				loginGuiListener.onGetClrwResult(ResultState.FAILURE, getLastCmsErrorCode(), null);
				return;
			}
			// A non-null result from checkVersionUpdate blocks the login. The register state is
			// removed, the app state set to CLOSED, and FAILURE reported with code 0.
			LoginCMSResult updateResult = PeerlessLoginHandler.checkVersionUpdate(clrw);
			if (updateResult != null) {
				NotificationUtils.getInstance().removeRegisterState();
				LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
				loginGuiListener.onGetClrwResult(ResultState.FAILURE, 0, updateResult);
			} else {
				loginGuiListener.onGetClrwResult(ResultState.SUCCESS, 0, null);
			}
		}
	}

	/**
	 * The token goes to the CMS only for a logged-in, activated customer (a full update, after
	 * which the main screen opens); before that the phase only reports that the login screen is
	 * needed.
	 */
	private class UpdatePushTokenTask extends AsyncTask<Void, Void, Void> {

		private boolean fullUpdatePushToken;
		private BUpdatePushTokenResultWrapper uptrw;

		@Override
		protected Void doInBackground(Void... arg0) {
			// Evaluated on the background thread, so it uses the state as it is when the task
			// runs.
			fullUpdatePushToken = LoginManager.getClrw() != null && Prefs.getCustomerId() != null
					&& Prefs.isActivated(Prefs.getCustomerId());
			String pushToken = Prefs.getDeviceRegistrationID();
			// Without a stored push token nothing is sent, and the phase reports FAILURE with
			// isRegistered false.
			if (fullUpdatePushToken && pushToken != null) {
				uptrw = CmsWrapper.updatePushToken(pushToken, AndroidAdapter.getContext().getString(R.string.app_name));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			boolean isRegistered = uptrw != null && uptrw.isOperationResult();
			// The error code is looked up only for a full update that failed. A skipped update
			// reports 0.
			int errorCode = (fullUpdatePushToken && !isRegistered) ? getLastCmsErrorCode() : 0;
			loginGuiListener.onUpdatePushTokenResult(isRegistered ? ResultState.SUCCESS : ResultState.FAILURE, errorCode, isRegistered,
					fullUpdatePushToken);
		}
	}
}

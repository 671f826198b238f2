/*
 * Drives a multi-step login against the CMMS API, with one background task per step. Each run
 * method records the current phase, stores any input the task needs, and starts an AsyncTask. The
 * network call runs in doInBackground, and most result handling and listener callbacks run in
 * onPostExecute. A single shared instance holds the GUI listener, the IMEI and the silent flag, so
 * a task reports to whichever listener is registered when it finishes. The silent login fetches
 * language resources and logs in within one background pass; without a listener, a failure opens
 * the login activity itself. Both login paths detect version updates through checkVersionUpdate.
 */
package com.oblezo.android.pico.peerless;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity.LoginCMSResult;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.peerless.PeerlessLoginGuiListener.ResultState;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import org.json.JSONException;

public class PeerlessLoginHandler {

	/**
	 * Steps of the interactive flow. runSilentLogin records no phase, so lastLoginPhase keeps
	 * whatever the previous run method set.
	 */
	public enum LoginPhase {
		RETRIEVE_STRINGS, GET_USER_CREDANTIALS, GET_USER_BY_LOGIN, LOGIN, UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS
	}

	private static final String TAG = "PeerlessLoginHandler";

	/**
	 * Created lazily by getInstance. Its fields are shared by every task it launches.
	 */
	private static PeerlessLoginHandler instance;
	/**
	 * May be null. Each task checks it before calling back, and a null listener means results are
	 * dropped, except for the silent-login failure path, which starts an activity instead.
	 */
	private PeerlessLoginGuiListener loginGuiListener;
	private LoginPhase lastLoginPhase;

	/**
	 * Written by runGetUserCredentials and runSilentLogin. GetUserCredentialsTask reads the field
	 * when its background step runs, so a later call that sets the field first changes which IMEI
	 * that task sends.
	 */
	private String imei;
	private String pushToken;
	/**
	 * True only from the start of SilentLoginTask's background step until its onPostExecute, so
	 * isSilent lets other code tell a silent login from an interactive one.
	 */
	private boolean silent;

	private PeerlessLoginHandler() {}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public synchronized static PeerlessLoginHandler getInstance() {
		if (instance == null) {
			instance = new PeerlessLoginHandler();
		}
		return instance;
	}

	public void setLoginGuiListener(PeerlessLoginGuiListener phoneListener) {
		this.loginGuiListener = phoneListener;
	}

	public boolean isSilent() {
		return silent;
	}

	private void setSilent(boolean silent) {
		this.silent = silent;
	}

	public void runGetClientLanguageResources() {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}

	public void runGetUserCredentials(String imei) {
		lastLoginPhase = LoginPhase.GET_USER_CREDANTIALS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.imei = imei;
		new GetUserCredentialsTask().execute();
	}

	/**
	 * Unlike the IMEI, the credentials go to the task's constructor and are not kept on the
	 * handler.
	 */
	public void runGetUserByLogin(String username, String password) {
		lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new GetUserByLoginTask(username, password).execute();
	}

	public void runLogin() {
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new LoginTask().execute();
	}

	/**
	 * No phase is set here, and the silent flag is raised later, inside the task.
	 */
	public void runSilentLogin(String imei) {
		Log.d(TAG, "LoginPhase: silent login");
		this.imei = imei;
		new SilentLoginTask().execute();
	}

	/**
	 * Returns null unless the server reports an update and at least one holds: the version name
	 * differs from the last one stored, the display flag is already set, or the update is
	 * critical. Example: ua true, cu false, same version name as stored, display flag false gives
	 * null; change only the version name and it stores the name, sets the flag and link, and
	 * returns UPDATE_VERSION. Callers read the stored name back after a non-null result.
	 */
	public static BezeqLoginActivity.LoginCMSResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
		// get updateAvailable & link
		boolean criticalUpdate = clrw.isCu();
		boolean updateAvailable = clrw.isUa();
		String updateLink = clrw.getUl();
		String updateVersionName = clrw.getUvfi();
		Log.d(TAG, "updateAvailable: " + updateAvailable);
		Log.d(TAG, "updateLink: " + updateLink);
		Log.d(TAG, "updateVersionName: " + updateVersionName);

		BezeqLoginActivity.LoginCMSResult loginCMSResult = null;
		if (updateAvailable
				&& ((!Prefs.getLastUpdateVersionMsg().equals(updateVersionName)) || Prefs.getDisplayUpdateVersionMsg() || criticalUpdate)) {
			Log.d(TAG, "update available");
			Prefs.setDisplayUpdateVersionMsg(true);
			Prefs.setLastUpdateVersionMsg(updateVersionName);
			UpdateManager.getInstance().setUpdateVersionLink(updateLink);
			loginCMSResult = criticalUpdate ? LoginCMSResult.CRITICAL_UPDATE_VERSION : LoginCMSResult.UPDATE_VERSION;
		}

		return loginCMSResult;
	}

	/**
	 * Fetches language resources and logs in within one background pass, then chooses the
	 * notification, activity or service start in onPostExecute.
	 */
	private class SilentLoginTask extends AsyncTask<Void, Void, Void> {

		private ResultState resultState;
		/**
		 * Stays -1 unless a JsonManagerException supplies a code. A failure with -1 therefore
		 * takes the failure branch in onPostExecute.
		 */
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Starts as success; each failure branch below overwrites it.
				resultState = ResultState.SUCCESS;

				setSilent(true);

				ClientLanguageResourceResultWrapper clrrw;

				Log.d(TAG, "languaeg file");
				// Uses ResourceManager.getLocalLanguage(), where RetrieveStringsTask uses
				// getLanguageID().
				clrrw = CmmsApi.getClientLanguageResource(null, ResourceManager.getLocalLanguage(), "Android",
						String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);

				// If the language request fails, the login call is never made and the task reports
				// failure.
				if (clrrw != null && clrrw.isOperationResult()) {
					// Check if new xml exists on server
					if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {

						// Here the new file is parsed on the background thread;
						// RetrieveStringsTask parses it in onPostExecute instead.
						XmlParser xmlParser = new XmlParser();
						Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: "
								+ clrrw.getLanguageVerion());
						// parse new file
						xmlParser.parse(clrrw.getLanguageCode());
					}

					// continue to login
					Log.d(TAG, "login");
					CmmsApiLoginResponse calr = CmmsApi.login();

					// A null response with no exception leaves errorCode at -1.
					if (calr == null) {
						resultState = ResultState.FAILURE;
					}
					else {
						BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);

						Prefs.setSPUuid("3");
						// When parsing yields null, the update check and offline save are skipped,
						// but setClrw(null) still runs and the result stays SUCCESS.
						if (clrw != null) {

							Log.d("aaa","calr!=null");

							// Check updateVersionAvailable
							BezeqLoginActivity.LoginCMSResult loginCMSResult = checkVersionUpdate(clrw);
							if (loginCMSResult != null) {
								// checkVersionUpdate has just stored the version name in Prefs, so
								// this reads the version that triggered the result.
								String updateVersionNumber = Prefs.getLastUpdateVersionMsg();
								boolean isCritical = (loginCMSResult == LoginCMSResult.CRITICAL_UPDATE_VERSION);
								UpdateManager.getInstance().newUpdateAvailable(updateVersionNumber, isCritical);

							}

							final OfflineMode offlineMode = new OfflineMode(null);
							offlineMode.saveClrw(clrw);

							LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
						}
						LoginManager.setClrw(clrw);
						XMPPAdapter.getInstance().setLocalJid();
						// Clears the stored error code so a later read does not show a stale
						// failure.
						Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);

						Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());


					}
				} else {
					resultState = ResultState.FAILURE;
				}
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				resultState = ResultState.FAILURE;
				Log.e(TAG, "LoginTask", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			Log.d(TAG, "SilentLoginTask: " + resultState);
			// Cleared on the UI thread before any callback, so listeners already see isSilent() as
			// false.
			setSilent(false);

			Log.d("aaa", "resultState " + resultState);
			Log.d("aaa", "errorCode " + errorCode);

			// failures with error codes 2 and 9999 take the success path
			if (resultState == ResultState.FAILURE && errorCode != 2 && errorCode != 9999) {
				// The NLP notification is posted only if the preference was set earlier; success
				// clears both.
				if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_NLP)) {
					Log.d("aaa", "set NLP");
					NotificationUtils.getInstance().addNotificationNlp();
				}
				Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, errorCode);

				if (loginGuiListener != null) {
					loginGuiListener.onSilentLoginResult(resultState, errorCode);
				} else {
					// Without a listener, the login screen is opened with the error code.
					// FLAG_ACTIVITY_NEW_TASK is needed because the context comes from
					// AndroidAdapter, not from an activity.
					Intent intent = new Intent(AndroidAdapter.getContext(), PeerlessLoginActivity.class);
					intent.putExtra("ERROR", errorCode);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					AndroidAdapter.getContext().startActivity(intent);
				}

			} else {
				Log.d("aaa", "silent login success");
				Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
				NotificationUtils.getInstance().removeNotificationNlp();

				WifiManagmentManager.getInstance().refresh();

				// Runs only when the app is not yet initialized. The one-shot restart flag is
				// cleared before PhApp.init() so the next silent login starts SipPhoneService
				// instead.
				if (!PhApp.appInit) {
					LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
					Log.d("aaa", "Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN) " + Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));
					if (Prefs2.getBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN))
					{
						Prefs2.setBoolean(Prefs2.PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
						PhApp.init();
					}
					else	AndroidAdapter.getContext().startService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
				}
			}
			
			// Runs on both outcomes, so a listener that gets onSilentLoginResult for a failure
			// also gets onLoginResult.
			if (loginGuiListener != null) {
				loginGuiListener.onLoginResult(resultState, errorCode);
			}
		}
	}


	/**
	 * Only the network call runs in the background; parsing and storing preferences happen on the
	 * UI thread in onPostExecute.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		
		private CmmsApiLoginResponse calr;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				calr = CmmsApi.login();
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "LoginTask", e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;
			// calr is null after an exception or a null API response; in the second case errorCode
			// is still -1.
			if (calr == null) {
				resultState = ResultState.FAILURE;
			} else {
				BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
				
				Prefs.setSPUuid("3");
				if (clrw != null) {
					
					// Check updateVersionAvailable
					BezeqLoginActivity.LoginCMSResult loginCMSResult = checkVersionUpdate(clrw);
					if (loginCMSResult != null) {
						String updateVersionNumber = Prefs.getLastUpdateVersionMsg();
						boolean isCritical = (loginCMSResult == LoginCMSResult.CRITICAL_UPDATE_VERSION);
						UpdateManager.getInstance().newUpdateAvailable(updateVersionNumber, isCritical);
						
					}
					
					final OfflineMode offlineMode = new OfflineMode(null);
					offlineMode.saveClrw(clrw);
					
					LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
				}
				LoginManager.setClrw(clrw);
				// Unlike the silent path, the NLP flag and notification are cleared here in the
				// same step as storing the login result.
				Prefs2.setBoolean(Prefs2.PF.PEERLESS_NLP, false);
                NotificationUtils.getInstance().removeNotificationNlp();
				XMPPAdapter.getInstance().setLocalJid();
				Prefs2.setInt(Prefs2.PF.PEERLESS_LAST_ERROR_CODE, -1);
				
				Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis());
				
				resultState = ResultState.SUCCESS;
			}
			Log.d(TAG, "LoginTask: " + resultState);
			if (loginGuiListener != null) {
				loginGuiListener.onLoginResult(resultState, errorCode);
			}
		}
		
	}


	/**
	 * Authenticates with username and password, then reassigns the account to this device using an
	 * ID built from the IMEI and subscriber ID.
	 */
	private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {

		private String username;
		private String password;
		
		private boolean res;
		private int errorCode = -1;

		public GetUserByLoginTask(String username, String password) {
			this.username =  username;
			this.password =  password;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				res = CmmsApi.getUserByLogin(username, password);
				final TelephonyManager telephonyManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	        	String imsi = telephonyManager.getSubscriberId();
	        	// The subscriber ID is dropped when the resource flag is set or the value is null.
	        	// Example: IMEI "123" and subscriber ID "456" give "123456"; with the flag set,
	        	// just "123".
	        	if (PicoUtils.getStringBoolean(R.string.cmms_no_imsi) || imsi == null) imsi = "";
	        	String deviceId =  PicoUtils.getIMEI(AndroidAdapter.getContext())+imsi;
				// This result replaces res, so the state reported to the listener follows the
				// reassignment call. If getUserByLogin throws, this call is skipped and res stays
				// false.
				res = CmmsApi.reassignDevice(password, deviceId );
			
				
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetUserCredentialsTask", e);
			} catch (JSONException e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;
			if (!res) {
				resultState = ResultState.FAILURE;
			} else {
				resultState = ResultState.SUCCESS;
				// On success the stored push token is cleared.
				Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, null);
			}
			
			if (loginGuiListener != null) {
				loginGuiListener.onGetUserByLogin(resultState, errorCode);
			}
		}
		
	}

	
	private class GetUserCredentialsTask extends AsyncTask<Void, Void, Void> {

		private boolean res;
		private int errorCode = -1;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Sends the IMEI set by the most recent runGetUserCredentials or runSilentLogin
				// call.
				res = CmmsApi.getUserCredentials(imei);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetUserCredentialsTask", e);
			} catch (JSONException e) {
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;
			if (!res) {
				resultState = ResultState.FAILURE;
			} else {
				resultState = ResultState.SUCCESS;
			}
			
			if (loginGuiListener != null) {
				loginGuiListener.onGetUserCredantials(resultState, errorCode);
			}
		}
		
	}

	
	/**
	 * Fetches language resources in the background, then on the UI thread parses any new file and
	 * reports only a result state to the listener.
	 */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

		private ClientLanguageResourceResultWrapper clrrw;
		private int errorCode = -1;

		@Override
		protected Void doInBackground(Void... params) {
			clrrw = CmmsApi.getClientLanguageResource(null, ResourceManager.getInstance().getLanguageID(), "Android", String
					.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState resultState;
			// Success needs a non-null wrapper with a positive operation result; whether a new
			// file was parsed does not change the state.
			if (clrrw != null && clrrw.isOperationResult()) {
				// Check if new xml exists on server
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: "
							+ clrrw.getLanguageVerion());
					// parse new file
					xmlParser.parse(clrrw.getLanguageCode());
				}
				resultState = ResultState.SUCCESS;
			} else {
				resultState = ResultState.FAILURE;
			}
			
			Log.d(TAG, "ClientLanguageResourceResultWrapper: " + resultState);
			if (loginGuiListener != null) {
				loginGuiListener.onGetClientLanguageResourcesResult(resultState);
			}
		}
	}

}

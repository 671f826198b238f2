/*
 * Runs the client's sign-up and login steps against the CmmsApi server, each step on its own
 * background task. A single shared handler keeps the numbers, email, pass key, country, language
 * and validation method from the last validate or domain lookup, and the parameterless run methods
 * reuse them. Each run method stores its inputs, sometimes persists them to Prefs2, and starts an
 * AsyncTask. The task calls the server in doInBackground and reports a ResultState with an error
 * code to the registered listener from onPostExecute. The expected order is domain lookup,
 * validate, signup and then login.
 */
package com.oblezo.android.pico.paltel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainByMDNResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.ixlator.android.downloadutilities.IDownloadProgressListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification.LoginMethod;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqLoginActivity.LoginCMSResult;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity.ValidationMethod;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginManager.AppLoginState;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton whose fields are written by the run methods on the caller's thread and
 * read later by the tasks' doInBackground, so a second run call before a task finishes changes
 * what that task sends.
 */
public class PaltelLoginHandler {

	/**
	 * Key looked up in the validation response's attribute map; its value is handed to the
	 * listener as the validation type.
	 */
	private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
	/**
	 * Each run method records its step in lastLoginPhase before starting the task; runResendCode
	 * and runSilentLogin leave it unchanged.
	 */
	public enum LoginPhase {
		RETRIEVE_STRINGS, VALIDATE, SIGNUP, LOGIN,	
		UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS, DOWNLOAD_VOCA_FILES, GET_DOMAIN_BY_MDN, GET_USER_BY_LOGIN, REASSIGN_DEVICE
	}
	
	private static final String TAG = "PaltelLoginHandler";

	/**
	 * Read from a string resource once, when the singleton is constructed, and sent with both the
	 * validate and the resend-code calls.
	 */
	private final boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);
	
	private static PaltelLoginHandler instance;
	
	/**
	 * May be null; every task checks it before reporting, so results that arrive while no listener
	 * is set are dropped.
	 */
	private PaltelLoginGuiListener loginGuiListener;
		
	// last data provided for validation
	private String country;
	private String paltelNumber;
	private String email;
	
	private String passKey;
	
	
	private String language;
	private String validateMethod;
	private String validationCode;
	private String pushToken;
	/**
	 * Only written and logged in this class.
	 */
	private LoginPhase lastLoginPhase;

	private PaltelLoginHandler() {}
	
	/**
	 * Lazy creation is synchronized so two threads calling at once still share one handler.
	 */
	public synchronized static PaltelLoginHandler getInstance() {
		if (instance==null) {
			instance = new PaltelLoginHandler();
		}
		return instance;
	}

	public void setLoginGuiListener(PaltelLoginGuiListener phoneListener) {
		this.loginGuiListener = phoneListener;
	}

	public void runGetClientLanguageResources() {		
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		new RetrieveStringsTask().execute();
	}
	
	/**
	 * Sends no arguments of its own; it reuses the fields stored by the last validate or domain
	 * lookup.
	 */
	public void runResendCode() {
		new ResendCodeTask().execute();
	}
	
	/**
	 * Replays the domain lookup with the stored fields, which are null if no earlier call stored
	 * them; the network call is always made here.
	 */
	public void runGetDomainByMDN() {
		runGetDomainByMDN(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod, true);
	}

	public void runGetDomainByMDN(String paltelNumber, String mobileNumber,	String email, String passKey,
			String country, String language, String validateMethod, boolean enable) {
	
		lastLoginPhase = LoginPhase.GET_DOMAIN_BY_MDN;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		
		this.paltelNumber = paltelNumber;
		this.mobileNumber = mobileNumber;
		this.email = email;
		this.passKey = passKey;
		this.country = country;
		this.language = language;
		this.validateMethod = validateMethod;
		
		// Persisted so the entered landline, mobile, email and pass key survive past this object;
		// the passed-in country and language are kept in memory only.
		Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, paltelNumber);
		Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(PF.PALTEL_VALIDATE_EMAIL, email);
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, passKey);
		this.mobileNumber = mobileNumber;
		
		// When enable is false no server call is made, and the listener gets SUCCESS with error
		// code 0 at once, on the calling thread.
		if (enable) new GetDomainByMDNTask().execute();
		else if (loginGuiListener!=null) loginGuiListener.onGetDomainByMDN(PaltelLoginGuiListener.ResultState.SUCCESS, 0);
		
	}
	
	public void runSilentLogin() {
		Log.d(TAG, "LoginPhase: silent login");
		new SilentLoginTask().execute();
	}
	
	/**
	 * Validates again with a different method but with the stored numbers, email, pass key,
	 * country and language.
	 */
	public void runValidate(final String validateMethod) {
		runValidate(paltelNumber, mobileNumber, email, passKey, country, language, validateMethod);
	}
	
	/**
	 * Overwrites every stored field, including with nulls, before the task reads them, and
	 * persists the same four values as the domain lookup.
	 */
	public void runValidate(final String paltelNumber, final String mobileNumber,
			final String email, final String passKey, final String country, 
			final String language, final String validateMethod) {
		lastLoginPhase = LoginPhase.VALIDATE;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		
		this.paltelNumber = paltelNumber;
		this.mobileNumber = mobileNumber;
		this.email = email;
		this.passKey = passKey;
		this.country = country;
		this.language = language;
		this.validateMethod = validateMethod;  
		
		Prefs2.setString(PF.PALTEL_VALIDATE_LANDLINE, paltelNumber);
		Prefs2.setString(PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(PF.PALTEL_VALIDATE_EMAIL, email);
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, passKey);
		
		new ValidateTask().execute();			
	}
	
	/**
	 * Reuses the code from the last runSignup(String) call; it is null if none was made.
	 */
	public void runSignup() {
		runSignup(validationCode);
	}
	
	public void runSignup(String code) {
		lastLoginPhase = LoginPhase.SIGNUP;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		// Stored so a later parameterless runSignup can resend the same code.
		validationCode = code;
		new SignupTask().execute();
	}
	
	public void runLogin() {
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		new LoginTask().execute();
	}
	
	public void runReassignDevice(String pass) {
		lastLoginPhase = LoginPhase.REASSIGN_DEVICE;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		// The new pass key replaces the stored one in memory and in Prefs2, so later validate
		// calls send it too.
		passKey = pass;
		Prefs2.setString(PF.PALTEL_VALIDATE_PASSKEY, passKey);
		new ReassignDeviceTask().execute();
	}
	
	public void runGetUserByLogin(String address) {
		lastLoginPhase = LoginPhase.GET_USER_BY_LOGIN;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		// The address replaces the stored email, so later validate calls send it instead of the
		// one entered earlier.
		this.email = address;
		new GetUserByLoginTask().execute();
	}
		
	public void runDownloadVocaFiles(IDownloadProgressListener downloadProgressListener) {
		lastLoginPhase = LoginPhase.DOWNLOAD_VOCA_FILES;
		Log.d(TAG, "LoginPhase: "+lastLoginPhase);
		boolean vocanomEnabled = CmsAttributeWrapper.getInstance().isVocanomEnabled();
		Log.d(TAG, "vocanomEnabled: " + vocanomEnabled);
		// Only when the server attributes enable this feature are the language and enterprise file
		// names set and the download started.
		if (vocanomEnabled) {
			VocanomManager.setSupportedResourcesFileNames(
					CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_LANGUAGE),
					CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.VOCA_ORGANIZATION_ENTERPRISE));
			// The listener travels as the task's single varargs parameter and is read back as
			// params[0].
			new DownloadVocaFilesTask().execute(new IDownloadProgressListener[]{downloadProgressListener});
		}
		else if (loginGuiListener!=null) loginGuiListener.onDownloadVocaFiles(PaltelLoginGuiListener.ResultState.SUCCESS, -1);
	}
		
	
	ProgressDialog mProgressDialog;
	/**
	 * Public and also overwritten by runGetDomainByMDN and runValidate.
	 */
	public String mobileNumber;

	
	/**
	 * Checks whether the server knows the stored email. Any caught failure leaves res false, and
	 * the listener then gets FAILURE.
	 */
	private class GetUserByLoginTask extends AsyncTask<Void, Void, Void> {

		private boolean res;
		/**
		 * Stays -1 unless the server reports an error through JsonManagerException.
		 */
		private int errorCode = -1;
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			PaltelLoginGuiListener.ResultState resultState;
			if (!res) resultState = PaltelLoginGuiListener.ResultState.FAILURE;
			else resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
			if (loginGuiListener!=null) loginGuiListener.onGetUserByLoginResult(resultState, errorCode);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				res = CmmsApi.getUserByLogin(email);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetUserCredentialsTask", e);
			} catch (JSONException jsonException) {
				
			}


			return null;
		}

	}
	
	
/**
 * Looks up the server domain for the landline number and, on success, makes it the active domain
 * for later CmmsApi calls.
 */
private class GetDomainByMDNTask extends AsyncTask<Void, Void, Void> {
		
		private int errorCode = -1; 
		private DomainByMDNResponse dbmr;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String domainName;
			PaltelLoginGuiListener.ResultState resultState;
			// dbmr stays null when any exception was thrown, so every failure, with or without a
			// server error code, lands here.
			if (dbmr == null) {
				resultState = PaltelLoginGuiListener.ResultState.FAILURE;
			} 
			else {
				domainName = dbmr.getDomainName();
				// Written to Prefs2, Prefs and CmmsApi so later tasks and later runs use the same
				// domain.
				Prefs2.setString(PF.CMMS_DOMAIN_NAME, domainName);
				Prefs.setDomain(domainName);
				CmmsApi.setDomainName(domainName);
				resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
			}
			Log.d(TAG,"GetDomainByMDNTask: "+resultState);
			if (loginGuiListener!=null) loginGuiListener.onGetDomainByMDN(resultState, errorCode);
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			
			// Defaults to the raw input, so a number that cannot be parsed or is not valid is sent
			// exactly as typed.
			String e164NormalizedNumber = paltelNumber, userEnteredPhoneNumber = paltelNumber;
			try {
			
				// The country string is the region used to read a number typed without an
				// international prefix.
				Phonenumber.PhoneNumber numberProto = phoneUtil.parse(paltelNumber, country);
				boolean isValid = phoneUtil.isValidNumber(numberProto);
				if (isValid) {
					// E.164 form is "+" followed by the country calling code and the national
					// digits, with spaces, dashes and any leading trunk zero removed.
					userEnteredPhoneNumber = e164NormalizedNumber = PhoneNumberUtil.getInstance().format(numberProto, PhoneNumberFormat.E164);
				}
			
			} catch (NumberParseException e) {
				userEnteredPhoneNumber = paltelNumber;
			}
			
			try {
				// Any throwable other than JsonManagerException is swallowed and leaves errorCode
				// at -1.
				dbmr = CmmsApi.getDomainByMDN(e164NormalizedNumber);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "GetDomainByMDNTask", e);
			} catch (Throwable t) {				
			}
			return null;
		}
	}


// Validating user
private class ValidateTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * -1 means no server error code was received; only a JsonManagerException replaces it.
	 */
	private int errorCode = -1; 
	private CmmsApiPhoneValidationResponse capvr;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		boolean alreadyInstalled = false;
		String validationType = null;
		
		if (capvr == null) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			alreadyInstalled = capvr.isAlreadyInstalled();
			// The validation type comes from the response's attribute map and is null when that
			// key is absent.
			validationType = capvr.getAttributes().get(VALIDATION_TYPE);
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
			// The country used for this successful validation is saved for later E.164 formatting,
			// but only when this resource flag is set.
			if (PicoUtils.getStringBoolean(R.string.use_country_code_for_e164))
				Prefs2.setString(PF.COUNTRY_CODE_BY_LOGIN, country);
		}
		Log.d(TAG,"ValidateTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onValidateResult(resultState,
				errorCode, alreadyInstalled, validationType); 
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// The landline number fills both of the first two arguments; the mobile number, email
			// and pass key travel separately.
			capvr = CmmsApi.validateMobileNumber(
				paltelNumber, paltelNumber, country, language, 
				PASSIVE_VALIDATION, validateMethod, mobileNumber, email, passKey);
		} catch (JsonManagerException e) {
			errorCode = e.getErrorCode();
			Log.e(TAG, "ValidateTask", e);
		} catch (Throwable t) {				
		}
		return null;
	}
}


// signup
private class SignupTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Signs up with the stored validation code. On success it resets local contact data so the
	 * first sync after sign-up starts empty.
	 */
	private int errorCode = -1; 
	private CmmsApiSignupResponse casr;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		String phoneNumber = null;
		if (casr == null) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			// Clearing the tables and setting the first-sync flag go together, so the next sync
			// rebuilds contacts from scratch.
			DBTables.getInstance().clear();
			Prefs2.setBoolean(PF.FIRST_SYNC_FLAG, true);
			if (!PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, true);
			// The stored push token is cleared, so it is null again after every successful
			// sign-up.
			Prefs2.setString(PF.PALTEL_PUSH_TOKEN, null);
			Log.d(TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());
			phoneNumber = casr.getPhoneNumber();
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		}
		Log.d(TAG,"SignupTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onSignupResult(phoneNumber, resultState, errorCode); 
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			// In phone-style XMPP builds the address book clear flag is set before the server
			// call, so it is set even if sign-up fails; other builds set it only on success.
			if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) Prefs2.setBoolean(PF.PALTEL_CLEAR_ADDRESSBOOK, true);
			casr = CmmsApi.signup(validationCode);
		} catch (JsonManagerException e) {
			errorCode = e.getErrorCode();
			Log.e(TAG, "SignupTask", e);
		} catch (Throwable t) {				
		}
		return null;
	}
}
// relogin
private class LoginTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Logs in with the session built by signup. Only JsonManagerException is caught in
	 * doInBackground.
	 */
	private int errorCode = -1; 
	private CmmsApiLoginResponse calr;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		if (calr == null) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			// The login response is converted into the combined login wrapper, which may come back
			// null.
			BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
			Prefs.setSPUuid("3");
			// Only a non-null wrapper is saved for offline use and switches the login method.
			if (clrw != null){
				OfflineMode offlineMode = new OfflineMode(null);
				offlineMode.saveClrw(clrw);
				LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
			}
			// The wrapper is installed even when null, and the local XMPP JID is set in either
			// case before SUCCESS is reported.
			LoginManager.setClrw(clrw);
			XMPPAdapter.getInstance().setLocalJid();
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		}
		Log.d(TAG,"LoginTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onLoginResult(resultState, errorCode); 
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			calr = CmmsApi.login();

		} catch (JsonManagerException e) {
			errorCode = e.getErrorCode();
			Log.e(TAG, "LoginTask", e);
		} 
		return null;
	}
}

/**
 * Downloads the language files for the current server settings; res reports success only when the
 * download returns true.
 */
private class DownloadVocaFilesTask extends AsyncTask<IDownloadProgressListener, Void, Void> {
	
	private int errorCode = -1;
	private boolean res;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		if (!res) resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		else resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		Log.d(TAG,"DownloadVocaFilesTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onDownloadVocaFiles(resultState, errorCode); 
	}

	@Override
	protected Void doInBackground(IDownloadProgressListener... params) {
		try {
			// Any exception leaves res false, and errorCode stays -1 because it is never set here.
			res = VocanomManager.downloadLanguageFiles(params[0]);
		} catch (Exception e) {} 
		return null;
	}
}

// resend validation code
private class ResendCodeTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Asks the server to send the code again by the fixed "IVR" method, using the stored fields.
	 */
	private int errorCode = -1; 
	private CmmsApiPhoneValidationResponse capvr;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		if (capvr == null) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		}
		Log.d(TAG,"ResendCodeTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onReSendResult(resultState, errorCode); 
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			capvr = CmmsApi.validateMobileNumber(paltelNumber, paltelNumber, country, 
					language, PASSIVE_VALIDATION, "IVR", mobileNumber, email, passKey);
			// A response with no attributes counts as a failure: capvr is set to null so
			// onPostExecute reports FAILURE.
			if (capvr.getAttributes().size() == 0) capvr = null;
			
		} catch (JsonManagerException e) {
			errorCode = e.getErrorCode();
			Log.e(TAG, "ResendCodeTask", e);
		} 
		return null;
	}
}

//get strings phase
private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {
	
	
	/**
	 * Fetches the client language strings before login and reports success or failure without an
	 * error code.
	 */
	private int errorCode = -1; 
	private ClientLanguageResourceResultWrapper clrrw;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		// Failure needs either no response or an operation result of false; a false result is
		// never paired with an error code.
		if ((clrrw == null) || !clrrw.isOperationResult()) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			// A failure reason of NONE means the server sent a new file, which is parsed now; any
			// other reason keeps the current strings and still counts as SUCCESS.
			if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
				XmlParser xmlParser = new XmlParser();
				Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion() );
				xmlParser.parse(clrrw.getLanguageCode());
			} 
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		}
		
		Log.d(TAG,"ClientLanguageResourceResultWrapper: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onGetClientLanguageResourcesResult(resultState); 
		
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		ValidationMethod validationMethod = BaseCmmsLoginActivity.getValidationMethod();
		String dominName = null;
		// For user/password validation the domain is sent as null. Otherwise the saved domain is
		// used, or the default domain from resources when none is saved.
		if (validationMethod != ValidationMethod.USER_PASS) {
			dominName = Prefs.getDomain();
			
			if (dominName == null) {
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
		}
		
		// Sends the local language and the current resource version, so the server can report that
		// no newer file exists.
		clrrw = CmmsApi.getClientLanguageResource(dominName, ResourceManager.getLocalLanguage(), 
				"Android", String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
		return null;
	}
}


/**
 * Logs in again with no UI listener. On failure it closes the app; on success it brings the engine
 * back up if the app was not initialized.
 */
private class SilentLoginTask extends AsyncTask<Void, Void, Void> {
	
	private boolean success;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.d(TAG, "silent login success: " + success);
		if (!success) {
			// Stored credentials are cleared before closing unless the user chose to be
			// remembered.
			if (!Prefs.getRememberMe()) {
				Prefs.setCustomerId(null);
				Prefs.setUserName(null);
			}
			LogoutManager.closeApplication(!Prefs.getRememberMe());
		} else if (!PhApp.appInit) {
			LoginManager.setAppState(AppLoginState.CRUSHED);
			Log.d(TAG, "SECOND_RESTART_MODE_WITH_SILENT_LOGIN " + Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN));
			// The restart flag is cleared before PhApp.init runs, so the next silent login takes
			// the service path instead.
			if (Prefs2.getBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN)) {
				Prefs2.setBoolean(PF.SECOND_RESTART_MODE_WITH_SILENT_LOGIN, false);
				PhApp.init();
			} else {				
				AndroidAdapter.getContext().startService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
			}		
		}		
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		try {
			Log.d(TAG,"start silent login");
			// success becomes true only when the response is non-null and nothing below throws;
			// any throwable leaves it false.
			CmmsApiLoginResponse calr = CmmsApi.login();

			if (calr != null) {
				Log.d(TAG,"calr!=null");
				BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
				Prefs.setSPUuid("3");
				if (clrw != null){
					// A non-null result means an update exists; it is critical only when it equals
					// CRITICAL_UPDATE_VERSION.
					LoginCMSResult loginCMSResult = PeerlessLoginHandler.checkVersionUpdate(clrw);
					if (loginCMSResult != null) {
						String version = Prefs.getLastUpdateVersionMsg();
						final boolean isCritical = loginCMSResult == LoginCMSResult.CRITICAL_UPDATE_VERSION;
						UpdateManager.getInstance().newUpdateAvailable(version, isCritical);
					}
					OfflineMode offlineMode = new OfflineMode(null);
					offlineMode.saveClrw(clrw);
					LoginManager.loginMethod = LoginMethod.UPC_LOGIN;
				}
				// As in LoginTask, the wrapper is installed and the JID set even when parsing gave
				// null.
				LoginManager.setClrw(clrw);
				XMPPAdapter.getInstance().setLocalJid();
				success = true;
			}
		} 
		
		catch (Throwable e) {
			Log.e(TAG, "silent LoginTask", e);
		}
		return null;
	}
}


/**
 * Moves the account to this device using the stored pass key and a device identifier.
 */
private class ReassignDeviceTask extends AsyncTask<Void, Void, Void> {
	
	private int errorCode = -1; 
	/**
	 * Holds the server's Boolean answer; it stays null only when the call threw, and that is the
	 * one case reported as FAILURE.
	 */
	private Boolean capvr;
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		PaltelLoginGuiListener.ResultState resultState;
		if (capvr == null) {
			resultState = PaltelLoginGuiListener.ResultState.FAILURE;
		} 
		else {
			resultState = PaltelLoginGuiListener.ResultState.SUCCESS;
		}
		Log.d(TAG,"ValidateTask: "+resultState);
		if (loginGuiListener!=null) loginGuiListener.onReassignDeviceResult(resultState, errorCode); 
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		
		try {
			final TelephonyManager tm = (TelephonyManager)AndroidAdapter.getContext().
					getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			// The IMSI part is dropped when the resource flag says so or the SIM gives none,
			// leaving the identifier as the IMEI alone.
			if (PicoUtils.getStringBoolean(R.string.cmms_no_imsi) || imsi == null) imsi = "";
			String identifier = PicoUtils.getIMEI(AndroidAdapter.getContext())+imsi;
			capvr = CmmsApi.reassignDevice(passKey, identifier);
			
		} catch (JsonManagerException e) {
			errorCode = e.getErrorCode();
			Log.e(TAG, "ValidateTask", e);
		} catch (Throwable t) {				
		}
		return null;
	}
	
	/**
	 * Reads the raw clrw resource line by line and joins the lines with no separators before
	 * parsing them as JSON. It returns null on any read or parse error.
	 */
	private BCombinedLoginResultWrapper standAlone () {
		BufferedReader bufferreader = new BufferedReader(new InputStreamReader(
				AndroidAdapter.getContext().getResources().openRawResource(R.raw.clrw)));
		StringBuilder tmp = new StringBuilder();
		JSONObject json;
		BCombinedLoginResultWrapper clrw = null;
		String bufferLine;
		try {
			while ((bufferLine = bufferreader.readLine()) != null) {
				tmp.append(bufferLine);
			}
			json = new JSONObject(tmp.toString());
			clrw = new BCombinedLoginResultWrapper(json);
		} catch (Exception e) {
			Log.d(TAG, "oops: " + e.toString());
		}
		return clrw;	
	}
}



}

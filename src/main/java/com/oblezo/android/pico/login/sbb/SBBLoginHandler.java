/*
 * A singleton that runs each step of a sign-in flow as its own AsyncTask: domain list, domain
 * languages, language resources, phone validation, code resend, signup and login. Each run method
 * records the phase, then starts a task whose doInBackground calls one static CmmsApi method and
 * keeps the response. Its onPostExecute then turns that response into SUCCESS or FAILURE, applies
 * side effects to preferences or stores, and reports to the registered listener. The validation
 * fields stored by the six-argument runValidate are later read by runValidate(String) and
 * ResendCodeTask, and runSignup(String) stores the code that SignupTask sends, so those calls must
 * come first.
 */
package com.oblezo.android.pico.login.sbb;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.DomainLanguagesResponse;
import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.ixlator.android.cmmsclient.data.DomainListResponse;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;
import com.oblezo.android.pico.genericlogin.LoginGuiListener.ResultState;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.util.List;

public class SBBLoginHandler {
	/**
	 * Key looked up in the validation response's attribute map; the value found is handed to the
	 * listener as the validation type.
	 */
	private static final String VALIDATION_TYPE = "com.ixlator.cmms.application.validation.type";
	private static final String TAG = "SBBLoginHandler";
	/**
	 * Created lazily by getInstance, which is synchronized so concurrent first calls cannot build
	 * two instances.
	 */
	private static SBBLoginHandler instance;
	/**
	 * Every task reports here on the main thread; if no listener is set, a finished task only logs
	 * its result and the outcome is dropped.
	 */
	private SBBLoginGuiListener loginGuiListener;
	/**
	 * Updated by every run method except runResendCode, so a resend leaves the phase unchanged
	 * from the preceding call.
	 */
	private LoginPhase lastLoginPhase;
	private String sbbNumber;
	private String mobileNumber;
	private String passKey; 
	/**
	 * Read from preferences once, when the single instance is constructed, so later changes to
	 * that preference are not picked up.
	 */
	private String userName = Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME);
	private int inStatus;
	private String country;
	private String language;
	private String validateMethod;
	/**
	 * Resolved once from a string resource at construction and sent unchanged with every validate
	 * and resend request.
	 */
	private boolean PASSIVE_VALIDATION = PicoUtils.getStringBoolean(R.string.passive_validation);
	private String validationCode;
	private String pushToken;
	
	public enum LoginPhase {
		RETRIEVE_DOMAINS, RETRIEVE_STRINGS, VALIDATE, RESEND, SIGNUP,LOGIN, UPDATE_PUSH_TOKEN, CHECK_ADDRESS_BOOK_RECORDS, RETRIEVE_LANGUAGES
	}
	
	public static synchronized SBBLoginHandler getInstance (){
			if (instance == null) {
				instance = new SBBLoginHandler();
			}
		
		return instance;
	}
	
	private SBBLoginHandler(){}
	
	public void setLoginGuiListener (SBBLoginGuiListener phoneListener) {
		this.loginGuiListener = phoneListener;
	}
	
	public void runGetDomains () {
		lastLoginPhase = LoginPhase.RETRIEVE_DOMAINS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveDomainsTask().execute();
	}
	public void runRetrieveClientLanauges () {
		lastLoginPhase = LoginPhase.RETRIEVE_LANGUAGES;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveLanguagesTask().execute();
	}
	
	public void runGetClientLanguageResources () {
		lastLoginPhase = LoginPhase.RETRIEVE_STRINGS;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new RetrieveStringsTask().execute();
	}
	
	/**
	 * Repeats the last full validation with only the method changed; before any six-argument call
	 * every stored field is still null and nulls are sent.
	 */
	public void runValidate (String validateMethod) {
		runValidate (this.sbbNumber, this.mobileNumber, this.passKey, this.country, this.language, validateMethod);
	}
	
	/**
	 * Stores the values in fields for later validate and resend calls and also persists them; the
	 * saved domain is whatever UPC_DOMAIN holds at this moment.
	 */
	public void runValidate (String sbbNumber, String mobileNumber,String passKey,  String country, String language, String validateMethod) {
		lastLoginPhase = LoginPhase.VALIDATE;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.sbbNumber = sbbNumber;
		this.mobileNumber = mobileNumber;
		this.passKey = passKey;
		this.country = country;
		this.language = language;
		this.validateMethod = validateMethod;
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_LANDLINE, sbbNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_MOBILE, mobileNumber);
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_DOMAIN, Prefs2.getString(Prefs2.PF.UPC_DOMAIN));
		Prefs2.setString(Prefs2.PF.PALTEL_VALIDATE_PASSKEY, passKey);
		new ValidateTask().execute();
	}
	
	/**
	 * Reuses the fields from the last runValidate, and ResendCodeTask always sends "IVR" as the
	 * method, whatever method was used before.
	 */
	public void runResendCode () {
		new ResendCodeTask().execute();
	}
	
	/**
	 * Sends the code kept from the last runSignup(String) call, or null if none was made.
	 */
	public void runSignup () {
		runSignup (this.validationCode);
	}
	
	public void runSignup (String validationCode) {
		lastLoginPhase = LoginPhase.SIGNUP;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		this.validationCode = validationCode;
		new SignupTask().execute();
	}
	
	public void runLogin (){
		lastLoginPhase = LoginPhase.LOGIN;
		Log.d(TAG, "LoginPhase: " + lastLoginPhase);
		new LoginTask().execute();
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                        Login Task                              */
	/*                                                                */
	/******************************************************************/
	private class LoginTask extends AsyncTask <Void, Void, Void>{

		/**
		 * Stays null when CmmsApi.login throws JsonManagerException, which onPostExecute reports
		 * as FAILURE.
		 */
		private CmmsApiLoginResponse calr;
		/**
		 * Remains -1 unless the caught exception supplies a code; the value is passed to the
		 * listener on success too.
		 */
		private int errorCode = -1;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
		
			if (calr == null)
					rs = LoginGuiListener.ResultState.FAILURE;
				else {
					// Any non-null response counts as SUCCESS even if parsing yields null, in
					// which case setClrw receives null and nothing is saved offline.
					BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(calr);
					// Set to a fixed value whenever a response arrived, before the parse result is
					// checked.
					Prefs.setSPUuid("3");
					if (clrw != null) {
						// The offline copy and the UPC_LOGIN login method are recorded only when
						// parsing produced a result.
						OfflineMode offlineMode = new OfflineMode(null);
						offlineMode.saveClrw(clrw);
						LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
					}
					LoginManager.setClrw(clrw);
					
					// Timestamp of this login, recorded for every non-null response regardless of
					// the parse outcome.
					Prefs2.setLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN, System.currentTimeMillis()); 
					
					rs = LoginGuiListener.ResultState.SUCCESS;
				}
			
			Log.d(TAG, "LoginTask: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onLoginResult(rs, errorCode);
			}
		}
		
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
		
	}
	/******************************************************************/
	/*                                                                */
	/*                        Signup Task                             */
	/*                                                                */
	/******************************************************************/
	private class SignupTask extends AsyncTask <Void, Void, Void>{

		private CmmsApiSignupResponse casr;
		/**
		 * Null unless signup returned a response, so the listener gets a null number on failure.
		 */
		private String phoneNumber = null;
		private int errorCode = -1;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
		
			if (casr == null)
					rs = LoginGuiListener.ResultState.FAILURE;
				else {
					// A successful signup wipes the local tables, flags a first sync, requests an
					// address book clear and drops the stored push token, so the next sync starts
					// from empty state.
					DBTables.getInstance().clear();
					Prefs2.setBoolean(Prefs2.PF.FIRST_SYNC_FLAG, true);
					Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
					Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, null);
					Log.d (TAG, "casr.getPhoneNumber(): " + casr.getPhoneNumber());
					phoneNumber = casr.getPhoneNumber();
					rs = LoginGuiListener.ResultState.SUCCESS;
				}
			
			Log.d(TAG, "SignupTask: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onSignupResult(phoneNumber, rs, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Set before the request, so the clear-address-book flag is on even when signup
				// fails.
				Prefs2.setBoolean(Prefs2.PF.PALTEL_CLEAR_ADDRESSBOOK, true);
				casr = CmmsApi.signup(validationCode);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "SignupTask", e);
			} catch (Throwable t) {
				
			}
			return null;
		}
		
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                      Resend Code Task                          */
	/*                                                                */
	/******************************************************************/
	private class ResendCodeTask extends AsyncTask <Void, Void, Void>{

		private CmmsApiPhoneValidationResponse capvr;
		private int errorCode = -1;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
		
			if (capvr == null)
					rs = LoginGuiListener.ResultState.FAILURE;
				else {
					rs = LoginGuiListener.ResultState.SUCCESS;
				}
			
			Log.d(TAG, "ResendCodeTask: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onReSendResult(rs, errorCode);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Uses the fields stored by the last six-argument runValidate, with "IVR" as the
				// method.
				capvr = CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, "IVR", passKey);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "ResendCodeTask", e);
			}
			return null;
		}
		
	}
	
	/******************************************************************/
	/*                                                                */
	/*                        Validate Task                           */
	/*                                                                */
	/******************************************************************/
	private class ValidateTask extends AsyncTask <Void, Void, Void>{

		private CmmsApiPhoneValidationResponse capvr;
		/**
		 * On failure these keep their defaults, so the listener receives false and null.
		 */
		private boolean isAlreadyInstalled = false;
		private String validationType = null;
		private int errorCode = -1;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
		
			if (capvr == null)
					rs = LoginGuiListener.ResultState.FAILURE;
				else {
					isAlreadyInstalled = capvr.isAlreadyInstalled();
					// The validation type comes from the response attributes under VALIDATION_TYPE
					// rather than from a dedicated getter.
					validationType  = capvr.getAttributes().get(  VALIDATION_TYPE);
					rs = LoginGuiListener.ResultState.SUCCESS;
				}
			
			Log.d(TAG, "ValidateTask: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onValidateResult(rs, errorCode, isAlreadyInstalled, validationType);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				capvr =  CmmsApi.validateMobileNumberSBB(sbbNumber, mobileNumber, country, language, PASSIVE_VALIDATION, validateMethod, passKey);
			} catch (JsonManagerException e) {
				errorCode = e.getErrorCode();
				Log.e(TAG, "ValidateTask", e);
				} catch (Throwable t){
					Log.e(TAG, "ValidateTask Throwable", t);
				}
			return null;
		}
		
	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                 Retrieve ClientLanguageResources               */
	/*                                                                */
	/******************************************************************/

	private class RetrieveStringsTask extends AsyncTask <Void, Void, Void>{
		private int errorCode = -1;
		private ClientLanguageResourceResultWrapper clrrw;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
			
			// Success needs a wrapper whose operation result is true; when the failure reason is
			// anything but NONE, the step still reports SUCCESS but no new file is parsed.
			if (clrrw != null && clrrw.isOperationResult()){
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: " + clrrw.getLanguageVerion());
					// Parsing is keyed by the language code the server returned, which may differ
					// from the ID that was requested.
					xmlParser.parse(clrrw.getLanguageCode());
				}
				rs = LoginGuiListener.ResultState.SUCCESS;
			} else {
				rs = LoginGuiListener.ResultState.FAILURE;
			}
			Log.d(TAG, "ClientLanguageResourceResultWrapper: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onGetClientLanguageResourcesResult(rs);
			}		
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Falls back to the default domain resource when no domain preference has been saved
			// yet.
			String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
			if ( dominName == null) {
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			// Sends the current language ID and stored resource version with the platform name and
			// file name; there is no try here, so this call's exceptions are not caught in this
			// task.
			clrrw = CmmsApi.getClientLanguageResource(dominName, ResourceManager.getInstance().getLanguageID(), "Android",
					String.valueOf(ResourceManager.getInstance().getVersion()), XmlParser.xmlfileName, true);
			return null;
		}

	}

	
	private class RetrieveLanguagesTask extends AsyncTask <Void, Void, Void>{
		private DomainLanguagesResponse dlr;
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
					
			// Both the response and its language list must be non-null before the entities are
			// saved; either one missing gives FAILURE.
			if (dlr != null && dlr.getDomainLanguages() != null) {
				Log.d(TAG, "dlr is not empty ");
				LanguageManager.getInstance().saveDomainLanguagesEntity(dlr.getDomainLanguageEntities());
				rs = LoginGuiListener.ResultState.SUCCESS;
			} else {
				Log.d(TAG, "dlr = null ");
				rs = LoginGuiListener.ResultState.FAILURE;
			}
			
			
			Log.d(TAG, "ClientLanguageResourceResultWrapper: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onRetrieveClientLanguagesResult(rs);
			}		
		}

		@Override
		protected Void doInBackground(Void... params) {
			String dominName = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
			if ( dominName == null) {
				dominName = AndroidAdapter.getContext().getString(R.string.default_domain_name);
			}
			try {
				// The platform name is sent lower-cased, as "android".
				dlr = CmmsApi.getDomainLanguages(dominName, "Android".toLowerCase());
			} catch (JsonManagerException e) {
				// The error code is not kept: dlr stays null and the listener, which gets only a
				// state, is told FAILURE.
				Log.d(TAG, "oops: "+e.getMessage());
				return null;
			}
			Log.d(TAG, "success");
			return null;
		}

	}
	
	
	/******************************************************************/
	/*                                                                */
	/*                       Retrieve Domains                        */
	/*                                                                */
	/******************************************************************/
	private class RetrieveDomainsTask extends AsyncTask <Void, Void, Void>{
		private DomainListResponse dlr;
		private int errorCode = -1;
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ResultState rs = LoginGuiListener.ResultState.FAILURE;
			// Stays null on failure, so the listener receives a null list rather than an empty
			// one.
			List<DomainListObject> domainList = null;
			
			if (dlr == null)
					rs = LoginGuiListener.ResultState.FAILURE;
				else {
					rs = LoginGuiListener.ResultState.SUCCESS;
					domainList = dlr.getDomainListObjects();
				}
			
			Log.d(TAG, "RetrieveDomainsTask: " + rs);
			
			if (loginGuiListener != null) {
				loginGuiListener.onGetDomainList(rs, domainList);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				dlr = CmmsApi.getDomainList();
			} catch (Exception e) {
				Log.e(TAG, "getDomainList error: " + e);
			}
			return null;
		}
		
	}	
	
}

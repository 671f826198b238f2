/*
 * Runs the shared CMMS login steps for the login screens: it initialises the CMMS client once per
 * process, enters offline mode when there is no usable connection, hands off to the main screen,
 * and turns error types and server error codes into dialogs. checkOfflineMode decides whether to
 * go offline, and enterOfflineMode either calls startMainActivity or reports OFFLINE_MODE through
 * handleErrors. The handleErrors overloads all end in the four-argument version, which uses
 * getTitle for the dialog title. The static cmmsInitiated flag and numberOfUrls are shared across
 * all instances and are set only by initCMMS.
 */
package com.oblezo.android.pico.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.util.DeviceUtils;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * cmms login base class - used for common functionalities for cmms login
 *
 */
public class BaseCmmsLoginActivity extends BaseLoginActivity {

	private static final String TAG = "BaseCmmsLoginActivity";

    /**
     * Has its own case in handleErrors, which also uses its own title string instead of the one
     * from getTitle.
     */
    public static final int PELEPHONE_PORTAL_ERROR = 701;
	/**
	 * number of provided CMMS urls
	 */
	protected static int numberOfUrls;


    /**
	 * Check if application currently are not connected and if permit - enters offline mode
	 */
    protected boolean checkOfflineMode() {
        // Offline mode is tried in two cases: when there is no connection at all, or when the
        // local connection policy is enabled and the stored policy fails the check. Otherwise
        // nothing happens and false is returned.
        boolean enteredOfflineMode=false;
        if(ConnectionManager.getNetworkType()==ConnectionManager.ConnectionState.NO_CONNECTION){
            enteredOfflineMode=enterOfflineMode();
        }else if (ConnectionManager.isLocalConnectionPolicyEnabled() && (ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())==false)){
            enteredOfflineMode=enterOfflineMode();
        }
        // True means enterOfflineMode took over the flow, either by starting the main screen or by
        // showing the offline error dialog.
        return enteredOfflineMode;
    }


	/**
	 * Static, so it outlives each activity instance; it is set only in initCMMS after CmmsApi.init
	 * returns.
	 */
	private static boolean cmmsInitiated = false;

	/**
	 * Returns true whenever the user has completed a CMMS login before, whichever branch runs.
	 * Returns false only when CMMS_LOGGED_IN is unset, and in that case no state is changed.
	 */
	private boolean enterOfflineMode()
	{
		boolean isLoggedInOnce=Prefs2.getBoolean(Prefs2.PF.CMMS_LOGGED_IN);
		if(isLoggedInOnce==true){
			int offlineModeCounter=Prefs.getOfflineModeCounter();
			int offlineModeMaxCounter=Prefs.getOfflineModeMaxCounter();
			Log.d(TAG, "offlineModeCounter: "+offlineModeCounter+" offlineModeMaxCounter: "+offlineModeMaxCounter);

			// Offline logins are capped by a stored counter. For example, with max 3 and counter
			// 2, the counter becomes 3 and the app starts offline; on the next attempt 3 < 3 is
			// false, so the error dialog is shown instead.
			if(offlineModeCounter<offlineModeMaxCounter){
				offlineModeCounter++;
				// The increment is saved before the main screen starts, so the count survives this
				// activity finishing.
				Prefs.setOfflineModeCounter(offlineModeCounter);
				// Marks the login method before startMainActivity, so code that runs after launch
				// sees OFFLINE_LOGIN.
				LoginManager.loginMethod=LoginClassification.LoginMethod.OFFLINE_LOGIN;
				startMainActivity();

			}else{
				hideProgressDialog();
				// In the offline-limit dialog, the retry button closes the whole application and
				// OK does nothing.
				PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack = new PaltelErrorAndMessageHandler.ErrorButtonCallBack() {
					@Override
					public void onRetryClick() {
						LogoutManager.closeApplication(true);
					}
					@Override
					public void onOkClick() {
					}
				};

				// The error code -1 matches no case, so handleErrors falls to its default message.
				// OFFLINE_MODE has no case in getTitle, so the title passed on is null.
				handleErrors(ErrorType.OFFLINE_MODE,callBack,-1);
			}
			return true;
		}
		return false;
	}

	/**
	 * Start main activity in application
	 */
	protected void startMainActivity()
	{
	    // The progress dialog is dismissed before this activity is finished, so it is not left
	    // attached to a closed window.
	    hideProgressDialog();
	    // Calls getInstance only for its side effect of creating the address book records
	    // singleton before the main screens open.
	    CMMSAdderessBookRecords.getInstance();
	    // Finalize login flow
	    LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);

	    // Start facebook if enabled - and first login
	    if (!(getString(R.string.facebook_app_id).equals("")) && Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) == null && Prefs2.getBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN) == true ) {
		// The first-login flag is cleared before FacebookActivity starts, so that screen is shown
		// at most once. It is also shown only when the app id string is not empty and no token is
		// stored yet.
		Prefs2.setBoolean(Prefs2.PF.FACEBOOK_FIST_LOGIN, false);
		startActivity(new Intent(this, FacebookActivity.class).putExtra("START_APP", true));
	    } else {
		// In every other case the tab screen opens directly, with no bundle.
		PicoStartTab.startTabWithBundle(null, null);
	    }
	    // Removes the login activity from the back stack in both branches.
	    finish();
	}

   /**
	 * Handle Error - show relevant error dialog
	 */
	protected void handleErrors(final ErrorType errorType)
	{
		// No callback, no error code and both dialog buttons. The code -1 routes to the default
		// message.
		handleErrors(errorType, null, -1);
	}

	/** Handle error - including specific error code
	 */
	protected void handleErrors(final ErrorType errorType, PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack, int errorCode)
	{
	    handleErrors(errorType, callBack, errorCode, false);
	}

	/**
	 * Chooses the message from errorCodeToShow and the title from errorType. ok_button_only is
	 * passed on only for codes 5 and 13, and PELEPHONE_PORTAL_ERROR uses a fixed title instead.
	 * callBack may be null here; what happens then depends on handleConnectionError.
	 */
	protected void handleErrors(final ErrorType errorType, PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack, int errorCode, boolean ok_button_only)
	{
		int errorCodeToShow;
		Log.d(TAG, "errorCode: "+errorCode);
		String connectionErrorMsg;
		String connectionErrorTitle;

		// Without a network the server code is replaced by 9999. No case matches 9999, so the
		// default branch builds the message from errorType. For example, errorCode 6 while offline
		// shows the generic connection message, not the validation-code text.
		if (!NetworkUtils.isConnectedToNetwork(this)) {
			errorCodeToShow = 9999;
		} else {
			errorCodeToShow = errorCode;
		}

		// Worked out before the switch because every branch except PELEPHONE_PORTAL_ERROR uses it.
		connectionErrorTitle=getTitle(errorType);

		// Any progress dialog is hidden before the error dialog appears.
		hideProgressDialog();
		switch (errorCodeToShow) {
			case 2:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_some_unknown_error), connectionErrorTitle);
				break;

			case 3:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_reuest_was_denied), connectionErrorTitle);
				break;

			case 4:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_during_additional_entity), connectionErrorTitle);
				break;

			case 5:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_request_should_be_authenticated), connectionErrorTitle, ok_button_only);
				break;

			case 6:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_validatuion_code_incorrect), connectionErrorTitle);
				break;

			case 7:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_request_id_is_invalid), connectionErrorTitle);
				break;

			case 8:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_failed_validating_mobile_number), connectionErrorTitle);
				break;

			case 9:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_validating_code_has_expired), connectionErrorTitle);
				break;

			case 10:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_non_mobile_number_is_being_used), connectionErrorTitle);
				break;

			case 11:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_validating_is_ok_but), connectionErrorTitle);
				break;

			case 12:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_login_from_unassigned_device), connectionErrorTitle);
				break;

			case 13:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_target_user_was_not_located), connectionErrorTitle, ok_button_only);
				break;

			case 14:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_target_social_network_is_not_connected), connectionErrorTitle);
				break;

			case 15:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_user_is_not_active), connectionErrorTitle);
				break;

			case 23:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_check_tel_number_format), connectionErrorTitle);
				break;

			case 24:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_check_mobile_format), connectionErrorTitle);
				break;

			case 25:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_tel_number_not_valid_or_active), connectionErrorTitle);
				break;

			case 26:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_customer_already_have_the_service), connectionErrorTitle);
				break;

			case 27:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_the_customer_is_corporate), connectionErrorTitle);
				break;

			case 28:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_the_customer_is_isdn), connectionErrorTitle);
				break;

			case 29:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_the_customer_is_prepiad), connectionErrorTitle);
				break;

			case 30:
				// Shows the same message as code 25.
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_tel_number_not_valid_or_active), connectionErrorTitle);
				break;

			case 31:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_invalid_email), connectionErrorTitle);
				break;

			case 32:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_invalid_passkey), connectionErrorTitle);
				break;

			case 33:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_internal_error), connectionErrorTitle);
				break;

			case 34:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_wrong_pin_code), connectionErrorTitle);
				break;

			case 35:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.paltel_error_pending_registration), connectionErrorTitle);
				break;

			case 37:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.pelephone_error_not_user_pelephone), connectionErrorTitle);
				break;

			case 39:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.pelephone_error_otp_validation), connectionErrorTitle);
				break;

			case 40:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.pelephone_error_token_validation), connectionErrorTitle);
				break;

			case PELEPHONE_PORTAL_ERROR:
				PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.pelephone_error_portal_msg), getString(R.string.pelephone_error_portal_title));
				break;

			// Reached for codes with no case, such as -1, 1 or 36, and for 9999. The later checks
			// override the generic connection message for four error types; any other type keeps
			// the generic text.
			default:
				// No network or unlisted error code - message depends on error type
				connectionErrorMsg = getString(R.string.connection_error_message);
				if(errorType == ErrorType.EMPTY_FIELD_ERROR)
					connectionErrorMsg=getString(R.string.empty_fields_body);
				if(errorType == ErrorType.VALIDATE_FIELD_ERROR)
					connectionErrorMsg=getString(R.string.validation_number_error_body);
				if(errorType == ErrorType.UPDATE_PUSH_TOKEN_ERROR)
					connectionErrorMsg=getString(R.string.update_push_token_error_body);
				if(errorType == ErrorType.DOWNLOAD_VOCA_FILES_ERROR)
					connectionErrorMsg=getString(R.string.download_voca_files_error_body);

				PaltelErrorAndMessageHandler.handleConnectionError(this,callBack, connectionErrorMsg, connectionErrorTitle);
				break;
		}
	}

	/**
	 * Returns null for types with no case, which are OFFLINE_MODE. That null is passed on as the
	 * dialog title.
	 */
	private String getTitle(ErrorType errorType) {
		String connectionErrorTitle=null;

		switch (errorType) {

			case CONNECTION_ERROR:
				connectionErrorTitle = getString(R.string.connection_error_title);
				break;

			case VALIDATION_ERROR:
				connectionErrorTitle = getString(R.string.validate_error);
				break;

			case SIGNUP_ERROR:
				connectionErrorTitle = getString(R.string.signup_error);
				break;

			case UPDATE_PUSH_TOKEN_ERROR:
				connectionErrorTitle = getString(R.string.update_push_token_error);
				break;

			case ADDRESS_BOOK_ERROR:
				connectionErrorTitle = getString(R.string.address_book_error);
				break;

			case LOGIN_ERROR:
				connectionErrorTitle = getString(R.string.login_error);
				break;
			case EMPTY_FIELD_ERROR:
				connectionErrorTitle = getString(R.string.upc_fields_error);
				break;

			case VALIDATE_FIELD_ERROR:
				connectionErrorTitle = getString(R.string.validation_number_error_title);
				break;
			case PELEPHONE_GET_POPUP_ERROR:
				connectionErrorTitle = getString(R.string.get_popup_error);
				break;

			case PELEPHONE_SIGN_POPUP_ERROR:
				connectionErrorTitle = getString(R.string.signup_popup_error);
				break;
			case PELEPHONE_GET_CLIENT_STATUS_ERROR:
				connectionErrorTitle = getString(R.string.get_client_status_error);
				break;
			case PELEPHONE_UPDATE_CLIENT_STATUS_ERROR:
				connectionErrorTitle = getString(R.string.update_client_status_error);
				break;
			case DOWNLOAD_VOCA_FILES_ERROR:
				connectionErrorTitle = getString(R.string.download_voca_files_error);
				break;

		}
		return connectionErrorTitle;
	}

    /**
     * Handle login error 5 - requires authentication - reloigin required
     */
    protected void handleLoginError5(final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack) {
	// callBack must be non-null, because both buttons call into it. The OK button calls onOkClick,
	// and the relogin button calls onRetryClick.
	hideProgressDialog();
	DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int arg1)
	    {
		// Each button cancels the dialog before calling the callback, so the callback can open a
		// new dialog without this one still showing.
		dialog.cancel();
		callBack.onRetryClick();
	    }
	};
	DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int arg1)
	    {
		dialog.cancel();
		callBack.onOkClick();
	    }
	};
	// Built in the same way as the code 5 branch of handleErrors, but with a relogin label on the
	// second button instead of the handler's own buttons.
	GUIUtils.createAlertDialog(this, getString(R.string.login_error), getString(R.string.paltel_error_request_should_be_authenticated), okButton, getString(R.string.ok_button), retryButton, getString(R.string.pelephone_relogin_authenticate_error_btn), android.R.drawable.ic_dialog_alert);

    }

    /**
     * Handle login error 13 - target not found - relogin required
     */
    protected void handleLoginError13(final PaltelErrorAndMessageHandler.ErrorButtonCallBack callBack) {
	// Same pattern as handleLoginError5: callBack must be non-null; OK calls onOkClick and the
	// relogin button calls onRetryClick.
	hideProgressDialog();
	DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int arg1)
	    {
		dialog.cancel();
		callBack.onRetryClick();
	    }
	};
	DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int arg1)
	    {
		dialog.cancel();
		callBack.onOkClick();
	    }
	};
	// Only the message and the second button's label differ from handleLoginError5.
	GUIUtils.createAlertDialog(this, getString(R.string.login_error), getString(R.string.paltel_error_target_user_was_not_located), okButton, getString(R.string.ok_button), retryButton, getString(R.string.pelephone_relogin_not_found_error_btn), android.R.drawable.ic_dialog_alert);

    }

    /** init CMMS api - use when performing cmms login or other login using cmms methods
     *
     */
    public static void initCMMS() {
    	// cmmsInitiated is set only once CmmsApi.init has run. If it throws, or the phone
    	// permission is missing, a later call tries the initialisation again.
    	if (cmmsInitiated) {
    		Log.d("aaa", "initCMMS already initiated");
    	} else {
    		try {
    			final Context context = AndroidAdapter.getContext();
    			Log.d("aaa", "initCMMS");
    			// numberOfUrls is updated on every attempt that gets this far, even when
    			// initialisation does not complete later.
    			String[] cmmsUrls = AndroidAdapter.getContext().getResources().getStringArray(R.array.cmms_urls);
    			BaseCmmsLoginActivity.numberOfUrls=cmmsUrls.length;
    			String language = Prefs2.getString(Prefs2.PF.USER_CHOSEN_LANGUAGE);
    			// An empty or missing user language falls back to the cmms_language resource.
    			if(language==null || language.equals("")) language = context.getString(R.string.cmms_language);

			    boolean isGranted = PermissionManager.getInstance().checkPermission(PermissionManagerType.PHONE);
			    com.oblezo.mvutil.Log.e(TAG, "Phone permission state: " + (isGranted ? "granted" : "revoked"));
			    // Without phone permission, CmmsApi.init is skipped entirely, and the class is
			    // not marked as initialised.
			    if (!isGranted) {
					com.oblezo.mvutil.Log.e(TAG, "Phone permission is revoked client cannot init CMMS login");
				} else {

					// The final argument is true only when use_native_trust_manager parses to 2. A
					// non-numeric value throws here, before init runs, so cmmsInitiated stays
					// false.
					CmmsApi.init(AndroidAdapter.getContext(),
							cmmsUrls,
		    				context.getString(R.string.cmms_end_point),
		    				language,
		    				DeviceUtils.getVersion(context, 0),
		    				DeviceUtils.getVersion(context, 1),
		    				DeviceUtils.getVersion(context, 2),
		    				context.getString(R.string.cmms_application_provider),
		    				context.getString(R.string.cmms_application_vendor),
		    				Build.VERSION.RELEASE,
		    				PicoUtils.getStringBoolean(R.string.cmms_no_imsi),
		    				context.getString(R.string.cmms_base_url_version),
		    				Integer.parseInt(AndroidAdapter.getContext().getString(R.string.use_native_trust_manager)) == 2);
					cmmsInitiated = true;

					// The domain name and timeouts are set only for GENERIC validation. If the
					// resource string names no enum constant, valueOf throws; this happens after
					// cmmsInitiated is already true, so no retry follows.
					if (getValidationMethod() == ValidationMethod.GENERIC) {

						String region;
						String domainName = Prefs2.getString(Prefs2.PF.CMMS_DOMAIN_NAME);
						// A stored domain name wins over the resource. An empty result from both
						// leaves the client's domain unchanged.
						if (domainName != null && (domainName.equals("") == false)) {
							region = domainName;
						} else {
							region = AndroidAdapter.getContext().getString(R.string.cmms_domain_name);
						}

						if (!region.equals("")) {
							CmmsApi.setDomainName(region);
						}
						// 20 * 1000 = 20000 ms, applied to both the long and the short timeout.
						final int TIME_OUT = 20 * 1000;
						CmmsApi.setLongTimeout(TIME_OUT);
						CmmsApi.setShortTimeout(TIME_OUT);
					}
				}
    		} catch(Throwable t) {
		
                // Catches any Throwable from the steps above, so callers of initCMMS never see an
                // exception; only the message is logged.
                Log.d(TAG, "oops: "+t.getMessage());
			}
     	}
    }


	/**
	 * Shows and immediately dismisses an empty alert dialog
	 */
	protected void fixLayout() {
		// Needs a valid activity window, since the dialog is shown with this activity as its
		// context.
		AlertDialog.Builder alertDialog =  new AlertDialog.Builder(this);
		Dialog dialog = alertDialog.create();
		dialog.show();
		dialog.dismiss();
	}


	/**
	 * error type defintion
	 */
	public enum ErrorType
	{

		CONNECTION_ERROR,
		VALIDATION_ERROR,
		SIGNUP_ERROR,
		UPDATE_PUSH_TOKEN_ERROR,
		ADDRESS_BOOK_ERROR,
		LOGIN_ERROR,
		EMPTY_FIELD_ERROR,
		VALIDATE_FIELD_ERROR,
		/**
		 * Has no case in getTitle, so dialogs for this type get a null title.
		 */
		OFFLINE_MODE,
		PELEPHONE_GET_POPUP_ERROR,
		PELEPHONE_SIGN_POPUP_ERROR, PELEPHONE_UPDATE_CLIENT_STATUS_ERROR, PELEPHONE_GET_CLIENT_STATUS_ERROR,
		DOWNLOAD_VOCA_FILES_ERROR
	}

	/**
	 * The cmms_validation_method resource must spell a constant exactly, such as GENERIC; any
	 * other value makes valueOf throw IllegalArgumentException.
	 */
	public static ValidationMethod getValidationMethod(){
		return ValidationMethod.valueOf(AndroidAdapter.getContext().getString(R.string.cmms_validation_method));
	}

	public enum ValidationMethod {
		GENERIC,
		USER_PASS;
	}
}

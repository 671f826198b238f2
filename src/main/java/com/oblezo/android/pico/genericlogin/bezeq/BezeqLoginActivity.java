/*
 * Runs the login screens and reacts to each login phase that BezeqLoginHandler reports back
 * through the BezeqLoginGuiListener callbacks. onCreate starts the token phase. Language resources
 * then lead either to startLogin or to a push-token update, and the push-token result opens the
 * main activity or the login screen. startLogin picks the next step from two facts, whether a clrw
 * is loaded and whether the customer is activated: fetch the clrw, show the T&C, or update the
 * push token. Failures turn numeric codes into LoginCMSResult values and show the matching
 * BezeqErrorHandler dialog. currentBezeqLoginScreen holds which of the two screens is shown, and
 * the back key moves between them.
 */
package com.oblezo.android.pico.genericlogin.bezeq;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.ExternalStatisticsManager;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.genericlogin.bezeq.BezeqErrorHandler.DialogCallBackHandler;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.LoginManager.AppLoginState;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity.EmbeddedType;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UPCLoginActivity.LoginResult;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.preferences.Prefs2.PF;
import com.oblezo.android.pico.sms.SmsReader;
import com.oblezo.mvutil.Log;

public class BezeqLoginActivity extends BaseLoginActivity implements BezeqLoginGuiListener{

	/**
	 * Chooses the layout that showLoginScreen builds. It starts at the new/existing user query,
	 * changes to ENTER_UUID after "existing user", and the back key resets it.
	 */
	private BezeqLoginScreen currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;
	private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;

	/**
	 * result from tAndC of successfull login
	 */
	public static final int TC_RESULT = 1;

	/**
	 * result from update version of successfull login
	 */
	public static final int UPDATE_RESULT = 2;

	/**
	 * The Intent extra key that handleVersionUpdate uses to pass the LoginResult to
	 * UPCDialogActivity.
	 */
	public static final String LOGIN_RESULT = "LOGIN_RESULT";

	private static final String TAG = "BezeqLoginActivity";
	
	/**
	 * Read by returnToLoginScreen to decide whether to rebuild the login screen.
	 */
	private boolean guiInitialized;
	
	public enum BezeqLoginScreen{
		NEW_OLD_USER_QUERY,
		ENTER_UUID
	}

	public enum LocalLoginError{

		USERNAME_DOES_NOT_CONTAIN_DOMAIN

	}

	/**
	 * error codes returned by the login phases
	 */
	public enum LoginCMSResult {

		/**
		 * OTHER is what findValue returns for any unknown code, and it is also the code a
		 * cancelled T&C progress dialog passes (0). Both end in the connection-error dialog.
		 */
		OTHER(0),

		CRITICAL_UPDATE_VERSION(-1),

		UPDATE_VERSION(-2),

		USER_DOES_NOT_EXIST(404),
		
		AUTHORIZATON_REQUIRED(401);

		private final int value;

		private LoginCMSResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Scans all constants in order. Example: 404 gives USER_DOES_NOT_EXIST, and 500 matches
		 * nothing, so it gives OTHER.
		 */
		public static LoginCMSResult findValue(int value) {
			LoginCMSResult[] values = values();
			for (LoginCMSResult cur : values) {
				if (cur.value == value) return cur;
			}

			// for safety
			return OTHER;
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// showTitleBar is false only while the splash layout is set, then goes back to true for
		// the screens that follow.
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;
		showProgressDialog();
		Prefs.setLastCustomerId(null);
		// The activity registers as the handler's listener before runGetToken, so the phase
		// results reach the on...Result methods below.
		BezeqLoginHandler.getInstance().setPhoneListener(this);
		BezeqLoginHandler.getInstance().runGetToken();
		Log.d(TAG, "onCreate end");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	

	@Override
	public void onGetTokenResult(ResultState state,	int loginCmsResult) {
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		
		switch (state) {
		case SUCCESS:
			break;
		case FAILURE:
			BezeqErrorHandler.handleFirstTimeConnectionError(this, new DialogCallBackHandler() {
				
				@Override
				public void retry() {
					showProgressDialog();
					BezeqLoginHandler.getInstance().runLastLoginPhase();
				}
				
				@Override
				public void close() {
					LogoutManager.closeApplication(true);
				}
				
				@Override
				public void backPressed() {
					LogoutManager.closeApplication(true);
				}
			});
			
			break;
		}

	}

	@Override
	public void onGetClientLanguageResourcesResult(ResultState state, int loginCmsResult) {
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		
		switch (state) {
		case SUCCESS:
			// A stored customer id that is already activated goes straight to startLogin with no
			// new uuid. Otherwise the display name is cleared and the push token is updated.
			if (Prefs.getCustomerId() != null && Prefs.isActivated(Prefs.getCustomerId())) {
				startLogin(null, false);
			} else {
				Prefs2.setString(PF.CLIENT_DISPLAY_NAME, "");
				BezeqLoginHandler.getInstance().runUpdatePushToken();
			}
			break ;
			
		case FAILURE:
			handelLoginCMSResult(loginCmsResult);
			
			break;
		}  
			
			
	}

	@Override
	public void onUpdatePushTokenResult(ResultState state, int loginCmsResult, boolean isRegistered, boolean fullUpdatePushToken) {
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered + " fullUpdatePushToken: " + fullUpdatePushToken);
		switch (state) {
		case SUCCESS:
			if (fullUpdatePushToken) startMainActivity();
			else showLoginScreen();
			break ;
			
		case FAILURE:
			if (fullUpdatePushToken) startMainActivity();
			else showLoginScreen();
			break;
		} 
	}

	@Override
	public void onGetClrwResult(ResultState state, int loginCmsResult,	LoginCMSResult cmsResult) {
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		
		switch (state) {
		case SUCCESS:
			hideProgressDialog();
			// With a null uuid, startLogin keeps the stored customer id and checks the clrw and
			// activation again.
			startLogin(null, false);
			break ;
			
		case FAILURE:
			// The typed cmsResult wins over the raw int when it is present. Otherwise the int is
			// converted through findValue.
			if (cmsResult == null) handelLoginCMSResult(loginCmsResult);
			else handelLoginCMSResult(cmsResult);
			
			break;
		}
	}

	
	/**
	 * shows the login screen for the current step, then tries to start the
	 * login with a stored uuid or one found in the sms list
	 */
	private void showLoginScreen() {
		// After building the screen this method starts login at most once, preferring a stored
		// UUID over an SMS match.
		Log.d(TAG, "showLoginScreen");
		// Progress is hidden before the layout changes, because the screen built next waits for
		// user input.
		hideProgressDialog();
		switch (currentBezeqLoginScreen) {
		case NEW_OLD_USER_QUERY: {
			showTitleBar = false;
			setContentView(R.layout.bezeq_login);
			final String createAccountUrl = this.getString(R.string.url_create_account);
			Button createUser = (Button) this.findViewById(R.id.bezeq_login_create_user_Button);
			createUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
					BezeqLoginActivity.this.startActivity(browserIntent);
				}

			});

			Button existingUser = (Button) this.findViewById(R.id.bezeq_login_existing_user_Button);
			existingUser.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					currentBezeqLoginScreen = BezeqLoginScreen.ENTER_UUID;
					// Calling itself rebuilds the view with the ENTER_UUID layout. It also repeats
					// the statistics calls and the automatic login checks below.
					showLoginScreen();
				}
			});

			break;
		}
		case ENTER_UUID: {
			showTitleBar = true;
			setContentView(R.layout.bezeq_enter_uuid);

			final EditText uuidET = (EditText) this.findViewById(R.id.bezeq_uuid_ET);

			Button loginButton = (Button) this.findViewById(R.id.bezeq_loginBtn);
			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty field shows the missing-settings dialog. A non-empty uuid starts
					// login without skipping the T&C.
					if (uuidET != null && !uuidET.getText().toString().equals("")) startLogin(uuidET.getText().toString(), false);
					else BezeqErrorHandler.handleEmptyParametersError(BezeqLoginActivity.this);

				}
			});

			break;
		}
		default:
			break;
		}

		// report statistics
		ExternalStatisticsManager.sendFacebookstatistic();
		ExternalStatisticsManager.sendAppsflyerstatistic(-1 , null);
		// third we check whether we got login name, if so we will check
		// whether we can start login
		String picoUuid = Prefs2.getString(PF.uniqueUserId);
		Log.d(TAG, "picoUuid: " + picoUuid);
		if (picoUuid != null && !picoUuid.equals("")) {
			Log.d(TAG, "update to generic");
			 startLogin(picoUuid, true);
			 // Returning here stops the SMS scan below from starting a second login.
			 return;
		}

		// With no stored id, the native SMS list is searched with the configured patterns. A
		// non-empty match starts login without skipping the T&C.
		String[] patternsList = AndroidAdapter.getContext().getResources().getStringArray(R.array.sms_patterns_array);
		String uuidFormatPattern = AndroidAdapter.getContext().getResources().getString(R.string.sms_pattern_uuid_format);
		String patternResult = SmsReader.getPatternFromNativeSmsList(patternsList, uuidFormatPattern);
		if (patternResult != null && !patternResult.equals("")) {
			startLogin(patternResult, false);
		}

	}

	private void startLogin(String uuid, boolean bypassTandCScreen) {
		Log.d(TAG, "startLogin uuid: " + uuid  +" bypassTandCScreen: " + bypassTandCScreen);
		
		// A null uuid keeps the customer id already stored. A non-null uuid is saved as both the
		// customer id and the SP uuid.
		if (uuid != null) {
			// set customerId for Prefs set (only for Bezeq)
			Prefs.setCustomerId(uuid);
			Prefs.setSPUuid(uuid);
		}
		
		if (bypassTandCScreen) {
			Prefs.setActivated(Prefs.getCustomerId(), true);
		}
		
		// The order of the checks matters. With no clrw it is fetched first, and its success calls
		// back into startLogin. Only with a clrw loaded does a non-activated customer see the T&C.
		// An activated one goes on to the push-token update.
		if (LoginManager.getClrw() == null) {
			showProgressDialog();
			BezeqLoginHandler.getInstance().runGetClrw();
		} else if (!Prefs.isActivated(Prefs.getCustomerId())) {
			handleTcScreen();
		} else {
			showProgressDialog();
			BezeqLoginHandler.getInstance().runUpdatePushToken();
		}
	}
	
	private void startMainActivity() {
		hideProgressDialog();
		
		// The app state is set to ACTIVE before the tab screen starts. finish then takes this
		// activity off the back stack.
		LoginManager.setAppState(AppLoginState.ACTIVE);
		
		PicoStartTab.startTabWithBundle(null, null);
		finish();
	}

	private void handelLoginCMSResult(int loginCmsResult) {	
		LoginCMSResult cmsResult = LoginCMSResult.findValue(loginCmsResult);
		handelLoginCMSResult(cmsResult);
	}
	
	/**
	 * Progress is hidden before any dialog appears. UPDATE_VERSION gives the optional-update
	 * dialog and CRITICAL_UPDATE_VERSION opens UPCDialogActivity. USER_DOES_NOT_EXIST gives the
	 * user-not-found dialog. OTHER and AUTHORIZATON_REQUIRED both fall to the connection-error
	 * dialog.
	 */
	private void handelLoginCMSResult(LoginCMSResult cmsResult) {
		hideProgressDialog();
		switch (cmsResult) {
		case UPDATE_VERSION:
			BezeqErrorHandler.handleNonCriticalUpdateVersion(BezeqLoginActivity.this);
			break;

		case CRITICAL_UPDATE_VERSION:
			handleVersionUpdate(UPCLoginActivity.LoginResult.CRITICAL_UPDATE_VERSION);
			break;

		case USER_DOES_NOT_EXIST:
			BezeqErrorHandler.handleUserNotFound(BezeqLoginActivity.this);
			break;

		default:
			BezeqErrorHandler.handleConnectionError(BezeqLoginActivity.this);
			break;
		}
	}
	
	/**
	 * handle user pressing on the hard key back
	 * 
	 * @param keyCode
	 * @param event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. On ENTER_UUID it returns to the query screen; on the
		// query screen it closes the app. Other keys go to the superclass.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentBezeqLoginScreen == BezeqLoginScreen.ENTER_UUID) {
				currentBezeqLoginScreen = BezeqLoginScreen.NEW_OLD_USER_QUERY;
				showLoginScreen();
			}
			else LogoutManager.closeApplication(true);
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	
	@Override
	public void onCloseActivity() {
		finish();
	}

	/**
	 * this function show the start screen again and hide all other views that
	 * used for other part of the proccess
	 */
	private void returnToLoginScreen() {
		hideProgressDialog();
		// Rebuilds the screen for the current currentBezeqLoginScreen value when guiInitialized is
		// false.
		if (!guiInitialized) showLoginScreen();
	}

	public void handleVersionUpdate(LoginResult versionUpdate) {
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra(LOGIN_RESULT, versionUpdate);
		intent.putExtra("NO_BACK_BTN", true);
		// NO_BACK_BTN is sent as true, and the result comes back under the UPDATE_RESULT request
		// code.
		this.startActivityForResult(intent, UPDATE_RESULT);
	}

	/**
	 * Shows the T&C from the summary URL with no title. Cancel and accept both go to tcResult, and
	 * the full-T&C button opens the embedded browser. Cancelling the progress dialog maps code 0
	 * to OTHER, which shows the connection-error dialog.
	 */
	public void handleTcScreen() {
		String title = null;
		String webViewText = this.getString(R.string.url_summery_tc);

		String cancelBtn = this.getString(R.string.upc_login_cancel);
		String acceptBtn = this.getString(R.string.upc_login_accept);
		String fullTcBtn = this.getString(R.string.upc_login_fulltc);

		OnClickListener cancelBtnListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				tcResult(false);

			}
		};

		OnClickListener acceptBtnListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				tcResult(true);

			}
		};

		OnClickListener fullTcBtnListener = new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent browserIntent = new Intent(BezeqLoginActivity.this, UPCEmbeddedBrowserActivity.class);

				browserIntent.putExtra("Embedded-Type", EmbeddedType.FULLTC.toString());
				BezeqLoginActivity.this.startActivity(browserIntent);
			}
		};

		CancleProgressDialog cancleProgressDialog = new CancleProgressDialog() {

			@Override
			public void onCancle() {
				handelLoginCMSResult(0);

			}
		};

		this.startTC(title, webViewText, cancelBtn, cancelBtnListener, acceptBtn, acceptBtnListener, fullTcBtn, fullTcBtnListener, cancleProgressDialog, true, null, false);
	}

	/**
	 * Handles T&C approve/cancel
	 * 
	 * @param isApproved
	 */
	private void tcResult(boolean isApproved) {
		// Approval stores both the T&C approval and activation for the current customer, then
		// reruns startLogin with bypass set. That run fetches the clrw if it is missing, or else
		// updates the push token. Cancel goes back to the login screen.
		if (isApproved) {
			showProgressDialog();
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			Prefs.setActivated(Prefs.getCustomerId(), true);
			startLogin(Prefs.getCustomerId(), true);
		} else {
			returnToLoginScreen();
		}
	}



	
}

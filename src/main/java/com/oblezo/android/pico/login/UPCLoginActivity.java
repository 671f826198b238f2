/*
 * Runs the login sequence as a state machine. handleLoginState dispatches each LoginState, mostly
 * by starting an AsyncTask whose onPostExecute picks the next state or reports a failure. The
 * usual path is START (offline check), GET_TOKEN, RETRIEVE_STRINGS, then either LOGIN_USER (wait
 * for the button) or AUTHENTICATE_USER, then ACTIVATE_USER (gated on terms acceptance), GET_CLRW,
 * and UPDATE_PUSH_TOKEN, which opens the main screen. Server failures become a numeric code, are
 * mapped through LoginCMSResult to a dialog or a LoginResult, and are shown to the user. Shared
 * state lives in Prefs (customer id, remember-me, per-customer activation and UUID) and in
 * lastLoginState and lastCustomerId. Each time initGui rebuilds the layout, it rebinds the view
 * fields.
 */
package com.oblezo.android.pico.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.resource.XmlParser;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.ProgressDialogExtended;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.CmsWrapper;

import java.net.URLEncoder;

/**
 * A login screen that offers login via username/password.
 * 
 * Prerequisite: need to get a token through GetToken
 * 
 * 1. firstAuthenticate/secondAuthenticate (depends on the truth condition) 2.
 * activateV2 3. combinedLogin
 */

public class UPCLoginActivity extends BaseToolbarActivity {

	/** last saved user id */
	public String lastCustomerId = null;
	/**
	 * When the launching intent sets this, RETRIEVE_STRINGS skips RetrieveStringsTask and calls
	 * stringsRetrieved() at once.
	 */
	private boolean stringsRetrieved = false;
	/**
	 * Set on every handleLoginState call. The login button checks it for START so that it restarts
	 * the flow from the offline check instead of authenticating.
	 */
	private LoginState lastLoginState = null;
	/**
	 * When true, GetTokenTask jumps straight to GET_CLRW and skips strings, authentication and
	 * activation. onCreate sets it before testing it.
	 */
	private boolean directUUIDMode = false;

	private static final String TAG = "UPCLoginActivity";
	
	private EditText usernameET;
	private EditText passwordET;
	private ACSwitch rememberMe;
	/**
	 * onCreate reads this extra as a string and parses it with LoginResult.valueOf.
	 * callUPCDialogActivity writes the enum value itself under the same key.
	 */
	public static final String LOGIN_RESULT = "LOGIN_RESULT";
	public static final String STRINGS_RETRIEVED = "strings_retrieved";

	/**
	 * Request codes that onActivityResult switches on: TC_RESULT for the terms screen and
	 * UPDATE_RESULT for the critical-update dialog.
	 */
	public static final int TC_RESULT = 1;
	public static final int UPDATE_RESULT = 2;
	
	/**
	 * Flow state - every task retrieved by the AsyncTask send to the next by
	 * this state
	 */
	private enum LoginState {
		/**
		 * Listed in the order of the normal flow. LOGIN_USER has no case in handleLoginState; it
		 * only records that the screen is waiting for the login button.
		 */
		START, GET_TOKEN, RETRIEVE_STRINGS, LOGIN_USER, AUTHENTICATE_USER, ACTIVATE_USER, GET_CLRW, UPDATE_PUSH_TOKEN
	}

	/**
	 * Outcomes dispatched by handelLoginResult. SERVICE_LOCKED, DEVICE_LOCKED, DEVICE_DELETED and
	 * SERVICE_DEACTIVATED have no case there and fall to its empty default. onCreate checks
	 * DEVICE_DELETED and SERVICE_DEACTIVATED only when they arrive as an intent extra.
	 */
	public static enum LoginResult {
		// cms result
		TC_NO_MIGRATION, WRONG_CREDENTIALS, NO_TELEPHONY, CONNECTION_ERROR, NO_INTERNET, MAX_NR_OF_CLIENTS_REACHED,
		
		// client system require
		UNSUPPORTED_VERSION, UPDATE_VERSION, CRITICAL_UPDATE_VERSION,
		
		// ui
		RELOGIN, TC,
		
		// App state
		SUCCESS, ACCOUNT_LOCKED, SERVICE_IS_DISABLED, USER_IS_LOCKED, USER_DOES_NOT_EXIST, SERVICE_LOCKED, DEVICE_LOCKED, DEVICE_DELETED, SERVICE_DEACTIVATED
	}

	/**
	 * Maps numeric failure codes from the server to named cases. handelLoginCMSResult switches on
	 * the name, so a code with no constant lands in OTHER.
	 */
	public static enum LoginCMSResult {
		OTHER(0), EMPTY_REQUIRED_SIP_PARAMETERS(22), NOT_VOICE_CUSTOMER(23), TOO_MANY_ACTIVE_DEVICES(28), ACCESS_DENIED(
				400), AUTHORIZATON_REQUIRED(401), ACCOUNT_LOCKED(403), USER_DOES_NOT_EXIST(404), SERVICE_IS_DISABLED(
				29), USER_IS_LOCKED(423), SERVICE_LOCKED(14), DEVICE_LOCKED(15);

		private final int value;

		private LoginCMSResult(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear search over all constants. For example, findValue(423) returns USER_IS_LOCKED and
		 * findValue(500) returns OTHER. Callers pass 0 for a network error with no server code,
		 * and that also matches OTHER.
		 */
		public static LoginCMSResult findValue(int value) {
			for (LoginCMSResult result : LoginCMSResult.values()) {
				if (result.getValue() == value) {
					return result;
				}
			}
			return LoginCMSResult.OTHER;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults to false, so a plain launch always fetches strings from the server.
		stringsRetrieved = getIntent().getBooleanExtra(STRINGS_RETRIEVED, false);
		lastCustomerId = Prefs.getCustomerId();
		// showTitleBar is false only while the splash layout is set and is true again for every
		// later setContentView in this activity.
		this.showTitleBar=false;
		setContentView(R.layout.splash);
		this.showTitleBar=true;
		String tmp = getIntent().getStringExtra(LOGIN_RESULT);
		if (tmp != null) {
			// An unknown name makes valueOf throw. The exception is swallowed and startup
			// continues down the normal path.
			try {
				LoginResult tmpRes = LoginResult.valueOf(tmp);
				Log.d(TAG, "Login result extra = " + tmpRes);
				// These two results skip START's offline check and fetch a fresh token directly.
				if (tmpRes == LoginResult.DEVICE_DELETED || tmpRes == LoginResult.SERVICE_DEACTIVATED) {
					handleLoginState(LoginState.GET_TOKEN);
					return;
				}
			}
			catch (Exception e) {}
		} else {
			Log.d(TAG, "No intent extra provided");
		}

		directUUIDMode = false;
		// This branch runs only when directUUIDMode is true. It seeds Prefs and ResourceManager
		// with fixed settings, saves them with saveSto and begins at GET_TOKEN, which then leads
		// straight to GET_CLRW.
		if (directUUIDMode) {
			initGui();
			Prefs.setSPUuid("YOUR_SP_UUID");
			ResourceManager.getInstance().setStringValue("branch_name", "Pico");
			ResourceManager.getInstance().setStringValue("cms_version", "5");
			ResourceManager.getInstance().setStringValue("cms", "http://203.0.113.10/cms");
			ResourceManager.getInstance().setStringValue("token_service",
					"http://203.0.113.10/cms");
			ResourceManager.getInstance().saveSto();
			handleLoginState(LoginState.GET_TOKEN);
		} else {
			handleLoginState(LoginState.START);
		}
	}

	/**
	 * Main login state flow handler
	 * 
	 * @param state
	 *            - new state
	 */
	private void handleLoginState(LoginState state) {
		// Recorded before dispatch because several cases call handleLoginState again. The value
		// left here is the last state entered, which the login button reads later.
		lastLoginState = state;
		// LOGIN_USER starts no task here: it only records the state and waits for the login button.
		switch (state) {
		case START:
			// checkOfflineMode returns true once offline handling has taken over, either by
			// opening the main screen or by showing the login screen with an error. Only a false
			// result continues to the token fetch.
			if (!checkOfflineMode())
				handleLoginState(LoginState.GET_TOKEN);
			break;
		case GET_TOKEN:
			new GetTokenTask().execute();
			break;
		case RETRIEVE_STRINGS:
			// RETRIEVE_STRINGS ends in stringsRetrieved() either way. The task version first
			// refreshes the language file.
			if (stringsRetrieved)
				stringsRetrieved();
			else
				new RetrieveStringsTask().execute();
			break;
		case AUTHENTICATE_USER:
			new AuthenticateUserTask().execute();
			break;
		case ACTIVATE_USER:
			// Terms approval is stored per customer id. Without it, the terms screen is shown, and
			// accepting records approval and re-enters ACTIVATE_USER, which then passes this
			// check.
			if (Prefs.isTAndCApproved(Prefs.getCustomerId())) {
				new ActivateUserTask().execute();
			} else {
				handleTc();
			}
			break;
		case GET_CLRW:
			new GetClrwTask().execute();
			break;
		case UPDATE_PUSH_TOKEN:
			// No push-token work happens in this class for this state. It reports SUCCESS, which
			// persists remember-me and opens the main screen.
			handelLoginResult(LoginResult.SUCCESS);
			break;
		default:
			break;
		}
	}

	/**
	 * Enters offline handling in two cases: there is no network at all, or a local connection
	 * policy is enabled and the current network fails the stored policy. Any other case returns
	 * false and the flow stays online.
	 */
	private boolean checkOfflineMode() {
		boolean enteredOfflineMode;
		
		if (ConnectionManager.getNetworkType() == ConnectionManager.ConnectionState.NO_CONNECTION) {
			enteredOfflineMode = enterOfflineMode();
		
		}else if (ConnectionManager.isLocalConnectionPolicyEnabled() && !ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())){
			enteredOfflineMode = enterOfflineMode();
		}else{
			enteredOfflineMode = false;
		}
		return enteredOfflineMode;
	}
	

		
	/**
	 * Applies only to a remembered user with a saved username whose lastCustomerId is activated;
	 * anyone else gets false and goes online. The counter caps consecutive offline logins. With
	 * counter 2 and max 3, the counter becomes 3 and the main screen opens. On the next offline
	 * start 3 < 3 fails, so the login screen and a no-internet error appear, yet true is still
	 * returned and no token is fetched.
	 */
	private boolean enterOfflineMode() {
		boolean enteredOfflineMode = false;
		
		if (Prefs.getRememberMe() && (Prefs.getUsername() != null)&& Prefs.isActivated(lastCustomerId)) {
			enteredOfflineMode = true;
			int offlineModeCounter = Prefs.getOfflineModeCounter();
			int offlineModeMaxCounter = Prefs.getOfflineModeMaxCounter();

			Log.d(TAG, "offlineModeCounter: " + offlineModeCounter + " offlineModeMaxCounter: "
					+ offlineModeMaxCounter);
			if (offlineModeCounter < offlineModeMaxCounter) {
				offlineModeCounter++;
				Prefs.setOfflineModeCounter(offlineModeCounter);
				// Recorded so that code outside this class can tell an offline login from
				// UPC_LOGIN, which GetClrwTask sets.
				LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
				
				startMainActivity();
				
			} else {
				// The offline allowance is used up. The login layout is built so that the button
				// can retry START.
				setContentView(R.layout.upclogin);
				initGui();
				ErrorHandler.handleNoInternetError(this);
			}
		}
		return enteredOfflineMode;
	}

	/**
	 * Returns the username field's text in lower case; for example, "Jane@Mail" becomes
	 * "jane@mail". It reads usernameET, so initGui must have bound the field first.
	 */
	private String getUserName() {
		Log.d(TAG,"Username before conversion = " + usernameET.getText().toString().toLowerCase());
		String tmp = "";
		try {
			tmp = URLEncoder.encode(usernameET.getText().toString().toLowerCase(), "UTF-8");
		}
		catch (Exception e) {
			Log.e(TAG, "oops:", e);
		}
		Log.d(TAG,"Username after conversion = " + tmp);
		return usernameET.getText().toString().toLowerCase();
	}

	/**
	 * Shown when the username or password is empty. Its single OK button only closes the dialog.
	 */
	public void handleEmptyParametersError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.missing_settings_title);
		String text = getString(R.string.missing_settings_message);
		GUIUtils.createAlertDialog(this, title, text, okButton, this.getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}
	
	/**
	 * Builds the login layout and then picks the next step. A remembered user with a saved
	 * username is authenticated without pressing the button; everyone else waits in LOGIN_USER.
	 */
	public void stringsRetrieved() {
		setContentView(R.layout.upclogin);
		initGui();
		if (Prefs.getRememberMe() && Prefs.getUsername() != null) {
			handleLoginState(LoginState.AUTHENTICATE_USER);
		} else {
			handleLoginState(LoginState.LOGIN_USER);
		}
	}

	/**
	 * Sets the login layout itself and rebinds usernameET, passwordET and rememberMe to the new
	 * views. It must run after any other setContentView before those fields are used again.
	 */
	private void initGui() {
		setContentView(R.layout.upclogin);
		
		Button loginBtn = (Button) findViewById(R.id.upc_loginBtn);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Clearing the stored customer id makes AuthenticateUserTask take the
				// firstAuthenticate path with the typed password, because secondAuthenticate is
				// used only when a customer id is stored.
				Prefs.setCustomerId(null);
				String userName = getUserName();
				String password = passwordET.getText().toString();
				// Both fields must be non-empty. A value made only of spaces counts as filled in.
				if (!userName.equals("") && !password.equals("")) {
					// While the flow is still at START (offline limit reached), the button reruns
					// the offline check instead of authenticating.
					if (lastLoginState == LoginState.START) {
						handleLoginState(LoginState.START);
					} else {
						// Saves the lower-cased username, which secondAuthenticate and the
						// remember-me prefill read later.
						Prefs.setUserName(userName);
						handleLoginState(LoginState.AUTHENTICATE_USER);
					}
				} else
					handleEmptyParametersError();
			}
		});

		usernameET = (EditText) findViewById(R.id.upc_usernameET);
		passwordET = (EditText) findViewById(R.id.upc_passwordET);
		passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The field is prefilled only when remember-me is on.
		if (Prefs.getRememberMe()) {
			usernameET.setText(Prefs.getUsername());
		}

		TextView createAccountTV = (TextView) findViewById(R.id.upc_create_account_tv);
		SpannableString content = new SpannableString(getString(R.string.upc_create_account));
		// A string resource decides whether the link text gets an underline span over its whole
		// length.
		if (PicoUtils.getStringBoolean(R.string.underline_login_links))
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		createAccountTV.setText(content);

		rememberMe = (ACSwitch) findViewById(R.id.upc_remember_me_switch);
		// The switch is checked before the listener is attached, so this default does not write
		// Prefs. Only later toggles and setChecked calls made after attaching persist remember-me.
		rememberMe.setChecked(true);
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Prefs.setRememberMe(isChecked);
			}
		});
		if (PicoUtils.getStringBoolean(R.string.use_remember_me_in_login)) {
			rememberMe.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the switch but keeps its space in the layout.
			rememberMe.setVisibility(View.INVISIBLE);
		}

		TextView forgotPasswordTV = (TextView) findViewById(R.id.upc_forgot_password_tv);
		SpannableString content1 = new SpannableString(getString(R.string.upc_forgot_password));
		if (PicoUtils.getStringBoolean(R.string.underline_login_links))
			content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
		forgotPasswordTV.setText(content1);
		final String forgotPassUrl = getString(R.string.url_forgot_password);
		LinearLayout forgotPasswordLL = (LinearLayout) findViewById(R.id.upc_forgotPasswordLL);
		forgotPasswordLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(forgotPassUrl));
				startActivity(browserIntent);
			}
		});
		// A URL resource equal to the literal text "NULL" hides the whole row. Otherwise a tap
		// opens the URL in a browser.
		if (forgotPassUrl.equals("NULL"))
			forgotPasswordLL.setVisibility(View.GONE);

		final String createAccountUrl = getString(R.string.url_create_account);
		LinearLayout createUPCAccountLL = (LinearLayout) findViewById(R.id.upc_createUpcAccountLL);
		createUPCAccountLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
				startActivity(browserIntent);
			}
		});
		if (createAccountUrl.equals("NULL"))
			createUPCAccountLL.setVisibility(View.GONE);
	}

	/**
	 * Persists remember-me and the username from the switch only when the login layout has been
	 * built. On an offline start straight from START, rememberMe is still null and Prefs stays as
	 * it was. The app state is then set to ACTIVE, the tab screen starts and this activity
	 * finishes.
	 */
	private void startMainActivity() {
		if (rememberMe != null) {
			Prefs.setRememberMe(rememberMe.isChecked());
			if (rememberMe.isChecked()) {
				Prefs.setUserName(getUserName());
			}
		}
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		PicoStartTab.startTabWithBundle(null, null);
		finish();
	}

	/**
	 * Shown for LoginResult.RELOGIN. Its only button closes the dialog.
	 */
	public void handleReloginError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.re_login_title);
		String text = getString(R.string.re_login_message);
		GUIUtils.createAlertDialog(this, title, text, okButton, this.getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	public void handleAccountBlockedError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.account_blocked_error_title);
		String text = getString(R.string.account_blocked_error_message);
		GUIUtils.createAlertDialog(this, title, text, okButton, this.getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	/**
	 * Clears activation for the current customer id, so the next successful authentication goes
	 * through activation again. The help button opens the embedded browser on the connection-error
	 * help page; the other button just closes.
	 */
	public void handleUserIsLocked() {
	
		Prefs.setActivated(Prefs.getCustomerId(), false);
		
		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		DialogInterface.OnClickListener helpButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.cancel();
				}
				Intent browserIntent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type",
						UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				UPCLoginActivity.this.startActivity(browserIntent);
			}
		};

		String title = getString(R.string.connection_error_title);
		String text = getString(R.string.connection_error_message);
		GUIUtils.createAlertDialog(this, title, text, helpButton, getString(R.string.upc_login_help), retryButton,
				getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
	}
	
	
	/**
	 * Closing does nothing else. The activate button clears activation for both the current and
	 * the last customer id and turns remember-me on, so the next login runs activation again.
	 */
	public void handleServiceDisabled() {
		
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setActivated(Prefs.getCustomerId(), false);
				if (dialog != null) {
					Prefs.setActivated(lastCustomerId, false);
					Prefs.setRememberMe(true);
					// Setting the switch fires its listener, which writes the same remember-me
					// value to Prefs again.
					rememberMe.setChecked(Prefs.getRememberMe());
					dialog.cancel();
				}
			}
		};
		String title = getString(R.string.upc_service_disactivated_title);
		String text = getString(R.string.upc_service_disactivated_msg);
		GUIUtils.createAlertDialog(this, title, text, closeButton, getString(R.string.tc_non_sip_migration_button_close), activateButton,
				getString(R.string.delete_device_activate), getPopUpErrorIcon());
		
	}

	public void handleWrongCredentialsError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.wrong_credentials_title);
		String text = getString(R.string.wrong_credentials_message);
		GUIUtils.createAlertDialog(this, title, text, okButton, this.getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	public void handleWrongPasswordError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.password_changed_title);
		String text = getString(R.string.password_changed_message);
		GUIUtils.createAlertDialog(this, title, text, okButton, this.getString(R.string.ok_button), null, null,
				getPopUpErrorIcon());
	}

	/**
	 * Opens the dialog activity for results that have their own screen, such as TC_NO_MIGRATION or
	 * MAX_NR_OF_CLIENTS_REACHED. No result is awaited.
	 */
	public void callUPCDialogActivity(LoginResult loginResult) {
		startActivity(new Intent(this, UPCDialogActivity.class).putExtra(LOGIN_RESULT, loginResult));
	}
	
	public void handleTc() {
		handleTcScreen();
	}

	/**
	 * Used for CRITICAL_UPDATE_VERSION. The dialog is shown without a back button, and the user's
	 * choice comes back to onActivityResult under UPDATE_RESULT.
	 */
	public void handleVersionUpdate(LoginResult loginResult) {
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra("LOGIN_RESULT", loginResult);
		intent.putExtra("NO_BACK_BTN", true);
		startActivityForResult(intent, UPDATE_RESULT);
	}

	/**
	 * Non-critical update prompt. Upgrade opens the link stored by checkVersionUpdate and closes
	 * the app.
	 */
	public void handleNonCriticalUpdateVersion() {
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = UpdateManager.getInstance().getUpdateVersionLink();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				UPCLoginActivity.this.startActivity(browserIntent);
				LogoutManager.closeApplication(true);
			}
		};
		
		DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// "No thanks" stops this version from prompting again and completes the
				// login.
				Prefs.setDisplayUpdateVersionMsg(false);
				// Finishes the login the same way as when no update is pending.
				handleLoginState(LoginState.UPDATE_PUSH_TOKEN);
			}
		};
		
		String title = getString(R.string.unsupported_version_title);
		String text = getString(R.string.unsupported_version_message);
		String cancelBtn = getString(R.string.unsupported_version_no_thanks);
		String okBtn = getString(R.string.unsupported_version_upgrade);
		GUIUtils.createAlertDialog(this, title, text, okBtnListener, okBtn, cancelBtnListener, cancelBtn, getPopUpErrorIcon());;
	}

	/**
	 * For TC_RESULT, missing data or a refusal closes the app, while acceptance records approval
	 * for the current customer and resumes activation. For UPDATE_RESULT, acceptance opens the
	 * market page and closes the app, a refusal opens the unsupported-version help page, and
	 * missing data does nothing.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult " + requestCode);
		switch (requestCode) {
		case TC_RESULT:
			if (data == null) {
				LogoutManager.closeApplication(true);
				break;
			}
			boolean accepted = data.getBooleanExtra("accepted", false);
			if (accepted) {
				Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
				handleLoginState(LoginState.ACTIVATE_USER);
			} else {
				// Close app
				LogoutManager.closeApplication(true);
			}
			break;
		case UPDATE_RESULT:
			if (data != null) {
				// Reuses the boolean declared in the TC_RESULT case; both cases share one switch
				// scope.
				accepted = data.getBooleanExtra("accepted", false);
				if (accepted) {
					String url = PicoUtils.getAppMarketURL();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					this.startActivity(browserIntent);
					// The username is read before closeApplication and written back after it, so
					// it is still in Prefs whatever that call does.
					String userName = Prefs.getUsername();
					LogoutManager.closeApplication(true);
					Prefs.setUserName(userName);
				} else {
					Intent browserIntent = new Intent(this, UPCEmbeddedBrowserActivity.class);
					browserIntent.putExtra("Embedded-Type",
							UPCEmbeddedBrowserActivity.EmbeddedType.HELP_UNSUPPORTED_VERSION.toString());
					this.startActivity(browserIntent);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Turns a numeric code into a dialog or a LoginResult through LoginCMSResult. For example, 22
	 * leads to TC_NO_MIGRATION and the dialog activity, while 0 or any unknown code reaches the
	 * default branch.
	 */
	private void handelLoginCMSResult(int result) {
		LoginCMSResult loginCMSResult = LoginCMSResult.findValue(result);
		switch (loginCMSResult) {
		case ACCESS_DENIED:
			// A remembered, activated user gets the password-changed message; everyone else gets
			// the generic wrong-credentials message.
			if (Prefs.isActivated(lastCustomerId) && Prefs.getRememberMe()) {
				handleWrongPasswordError();
			} else {
				handleWrongCredentialsError();
			}
			break;
		case EMPTY_REQUIRED_SIP_PARAMETERS:
			handelLoginResult(LoginResult.TC_NO_MIGRATION);
			break;
		case NOT_VOICE_CUSTOMER:
			handelLoginResult(LoginResult.NO_TELEPHONY);
			break;
		case TOO_MANY_ACTIVE_DEVICES:
			handelLoginResult(LoginResult.MAX_NR_OF_CLIENTS_REACHED);
			break;
		// Both service cases show the same service-disabled dialog.
		case SERVICE_IS_DISABLED:
		case SERVICE_LOCKED:
			handelLoginResult(LoginResult.SERVICE_IS_DISABLED);
			break;
		case ACCOUNT_LOCKED:
			handelLoginResult(LoginResult.ACCOUNT_LOCKED);
			break;
		case USER_IS_LOCKED:	
		case DEVICE_LOCKED:
			handelLoginResult(LoginResult.USER_IS_LOCKED);
			break;
		case USER_DOES_NOT_EXIST: 
		
			handelLoginResult(LoginResult.USER_DOES_NOT_EXIST);
			break;
		case AUTHORIZATON_REQUIRED:
			// Activation is cleared for the current customer id before the check. The check then
			// reads lastCustomerId, the id captured before authentication, which can be a
			// different value.
			Prefs.setActivated(Prefs.getCustomerId(), false);
			
			if (Prefs.isActivated(lastCustomerId) && Prefs.getRememberMe()) {
				handleWrongPasswordError();
			} else {
				handleWrongCredentialsError();
			}
			break;
		default:
			// When the no-internet handler returns false, the connection-error dialog is shown
			// instead.
			if (!ErrorHandler.handleNoInternetError(this)) {
				ErrorHandler.handleConnectionError(this);
			}
			break;
		}
	}

	/**
	 * Routes each LoginResult to a dialog, a screen or the main activity. Values with no case do
	 * nothing.
	 */
	private void handelLoginResult(LoginResult loginResult) {
		switch (loginResult) {
		case CONNECTION_ERROR:
			ErrorHandler.handleConnectionError(this);
			break;
		case MAX_NR_OF_CLIENTS_REACHED:
			callUPCDialogActivity(loginResult);
			break;
		case NO_INTERNET:
			ErrorHandler.handleNoInternetError(this);
			break;
		case NO_TELEPHONY:
			callUPCDialogActivity(loginResult);
			break;
		case RELOGIN:
			handleReloginError();
			break;
		case SUCCESS:
			startMainActivity();
			break;
		case UNSUPPORTED_VERSION:
			callUPCDialogActivity(loginResult);
			break;
		case WRONG_CREDENTIALS:
			handleWrongCredentialsError();
			break;
		case TC:
			handleTc();
			break;
		case TC_NO_MIGRATION:
			callUPCDialogActivity(loginResult);
			break;
		case UPDATE_VERSION:
			handleNonCriticalUpdateVersion();
			break;
		case CRITICAL_UPDATE_VERSION:
			handleVersionUpdate(loginResult);
			break;
		case ACCOUNT_LOCKED:
			handleAccountBlockedError();
			break;
		case SERVICE_IS_DISABLED:
			handleServiceDisabled();
			break;
		case USER_IS_LOCKED:
			handleUserDoesNotExist();
			break;
		case USER_DOES_NOT_EXIST:
			handleUserDoesNotExist();
			break;
		default:
			break;
		}
	}

	/**
	 * Closing cancels the dialog and finishes this activity. Activate clears activation for the
	 * current and the last customer id and turns remember-me on, so the next login activates the
	 * device again.
	 */
	private void handleUserDoesNotExist() {
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		};

		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setActivated(Prefs.getCustomerId(), false);
				if (dialog != null) {
					Prefs.setActivated(lastCustomerId, false);
					Prefs.setRememberMe(true);
					rememberMe.setChecked(Prefs.getRememberMe());
					dialog.cancel();
				}
			}
		};

		String title = getString(R.string.device_deleted_title);
		String text = getString(R.string.device_deleted_message);
		GUIUtils.createAlertDialog(this, title, text, closeButton, getString(R.string.delete_device_close),
				activateButton, getString(R.string.delete_device_activate), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Returns null when no prompt is due. Otherwise it stores the link and the version name and
	 * returns CRITICAL_UPDATE_VERSION or UPDATE_VERSION. For example, if the last name shown was
	 * "A", the user chose "No thanks", and a non-critical "A" is offered, the result is null; if
	 * "B" is offered instead, the prompt returns and the display flag is reset to true.
	 */
	private LoginResult checkVersionUpdate(BCombinedLoginResultWrapper clrw) {
		LoginResult loginResult = null;
		boolean criticalUpdate = clrw.isCu();
		boolean updateAvailable = clrw.isUa();
		String updateLink = clrw.getUl();
		String updateName = clrw.getUvfi();
		if (updateAvailable) {
			if (!Prefs.getLastUpdateVersionMsg().equals(updateName) || Prefs.getDisplayUpdateVersionMsg()
					|| criticalUpdate) {
				// With no usable link, nothing is recorded and null is returned, even for a
				// critical update.
				if (updateLink != null && !updateLink.equals("")) {
					Prefs.setDisplayUpdateVersionMsg(true);
					Prefs.setLastUpdateVersionMsg(updateName);
					UpdateManager.getInstance().setUpdateVersionLink(updateLink);
					if (criticalUpdate) {
						loginResult = LoginResult.CRITICAL_UPDATE_VERSION;
					} else {
						loginResult = LoginResult.UPDATE_VERSION;
					}
				}
			}
		}
		return loginResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Back on the login screen closes the whole application instead of returning to an earlier
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogoutManager.closeApplication(true);
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
	
 
	/**
	 * Replaces the content with the web dialog layout and shows the terms summary URL. Cancel
	 * returns to the login layout, accept goes through tcResult(true), and the third button opens
	 * the full terms in the embedded browser. A null title hides the title row.
	 */
	public void handleTcScreen() {
		String title = null;
		String webViewText = getString(R.string.url_summery_tc);
		String cancelBtn = getString(R.string.upc_login_cancel);
		String acceptBtn = getString(R.string.upc_login_accept);
		String fullTcBtn = getString(R.string.upc_login_fulltc);
		View.OnClickListener cancelBtnListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tcResult(false);
				
			}
		};
		
		View.OnClickListener acceptBtnListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tcResult(true);
				
			}
		};
		
		View.OnClickListener fullTcBtnListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(UPCLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				UPCLoginActivity.this.startActivity(browserIntent);
			}
		};
	
		start(title, webViewText, cancelBtn, cancelBtnListener, acceptBtn, acceptBtnListener, fullTcBtn, fullTcBtnListener, true);
	}
	
	/**
	 * Acceptance stores approval for the current customer id and re-enters ACTIVATE_USER. A
	 * refusal rebuilds the login layout and keeps the typed password.
	 */
	private void tcResult(boolean accepted) {
		if (accepted) {
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			handleLoginState(LoginState.ACTIVATE_USER);
		} else {
			returnToLoginScreen();
		}
	}
	
	/**
	 * Set when the web page finishes loading, so that the progress dialog's cancel listener can
	 * tell a loaded page from a user cancel.
	 */
	boolean webpageConnected = false ;
	/**
	 * Builds the three-button dialog layout. When isUrl is true, it loads the URL and keeps a
	 * progress dialog up until the page finishes; otherwise the text goes into the message view. A
	 * button whose label is null keeps the layout's default text and gets no listener, and btn3 is
	 * made visible only when it has a label.
	 */
	public void start(String title, String webViewText, String button1, View.OnClickListener button1Listener, String button2, View.OnClickListener button2Listener, String button3, 
			View.OnClickListener button3Listener, boolean isUrl) {

		setContentView(R.layout.upcwebdialog);

		if (title == null) {
			findViewById(R.id.linearLayout_title).setVisibility(View.GONE);
		}

	    setTitle(title);

		TextView titleTV = (TextView)findViewById(R.id.upcdialog_title);
		final WebView webView = (WebView)findViewById(R.id.upcdialog_webView);
		TextView messageTV = (TextView)findViewById(R.id.upcdialog_message);
		if (isUrl) {
			webView.loadUrl(webViewText);
			final ProgressDialogExtended pd =  new ProgressDialogExtended(this);
			pd.setMessage(getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getString(R.string.progress_dialog_connection_title));
			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumed = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {	                    	
						// Back on the progress dialog cancels it and finishes this activity.
						pd.cancel();
						consumed = true;
						finish();
					}
					return consumed;
				}
			});
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// onPageFinished also cancels the dialog, but it sets the flag first, so that
					// cancel raises no error. A cancel before the page loads reports code 0, the
					// generic network error.
					if (!webpageConnected) {
						handelLoginCMSResult(0);
					}
				}
			});
			pd.show();
			webView.setWebViewClient(new WebViewClient() {

				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}
				  
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					webpageConnected = true;
					pd.cancel();
					// Stops any further loading once the first page has finished.
					webView.stopLoading();
				}
			});
			webView.setVisibility(View.VISIBLE);
			messageTV.setVisibility(View.GONE);
		} else {
			messageTV.setText(webViewText);
			messageTV.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		}
		
		titleTV.setText(title);

		Button btn1 = (Button)findViewById(R.id.upcdialog_btn1);	
		if (button1 != null) {
			btn1.setText(button1);
			if (button1Listener != null) {
				btn1.setOnClickListener(button1Listener);
			}
		}

		Button btn2 = (Button)findViewById(R.id.upcdialog_btn2);
		if (button2 != null) {
			btn2.setText(button2);
			if (button2Listener != null) {
				btn2.setOnClickListener(button2Listener);
			}
		}

		Button btn3 = (Button)findViewById(R.id.upcdialog_btn3);
		if (button3 != null) {
			btn3.setVisibility(View.VISIBLE);
			btn3.setText(button3);
			if (button3Listener != null) {
				btn3.setOnClickListener(button3Listener);
			}
		}
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.upcdialog_btn_separator);
		// Hide buttons separator if one of the buttons is missing
		if (button1 == null || button2 == null){
			ll.setVisibility(View.GONE);
		}else{
			ll.setVisibility(View.VISIBLE);
		}		
	}

	
	/**
	 * The password Editable is read before setContentView because initGui rebinds passwordET to a
	 * new empty view. The username comes from Prefs, not from the old field.
	 */
	private void returnToLoginScreen() {
		Editable password = passwordET.getText();
		setContentView(R.layout.upclogin);
		initGui();
		usernameET.setText(Prefs.getUsername());
		passwordET.setText(password);
		rememberMe.setChecked(Prefs.getRememberMe());
	}

	/* ASYNC TASKS */
	/** Getting strings from server via CMS */
	private class RetrieveStringsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Result of the language resource call, written in the background and read in
		 * onPostExecute. A null value means there was no response.
		 */
		private ClientLanguageResourceResultWrapper clrrw;
		private ProgressDialog pd;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Exceptions from cancel are ignored so that the result handling below still runs.
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}

			// Network error
			if (clrrw == null) {
				// Every failure here, with or without a reason, is reported as code 0, the generic
				// no-internet or connection error.
				handelLoginCMSResult(0);
			} else if (!clrrw.isOperationResult()) {
				if (clrrw.getFailureReason() == null) {
					handelLoginCMSResult(0);
				} else {
					switch (clrrw.getFailureReason()) {
					case INTERNAL_SERVER_ERROR:
						handelLoginCMSResult(0);
						break;
					case NOT_FOUND:
						handelLoginCMSResult(0);
						break;
					case RECONDITION_FAILED:
						handelLoginCMSResult(0);
						break;
					}
				}
			} else {
				// NONE after a successful call means a new language file was delivered, and it is
				// parsed. Any other reason keeps the current strings. Both go on to
				// stringsRetrieved.
				if (clrrw.getFailureReason() == LanguageResourceFailureReason.NONE) {
					// new strings - update
					XmlParser xmlParser = new XmlParser();
					Log.d(TAG, "New language file from server, language: " + clrrw.getLanguageCode() + " version: "
							+ clrrw.getLanguageVerion());
					xmlParser.parse(clrrw.getLanguageCode());

				}
				stringsRetrieved();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable progress dialog blocks input until onPostExecute closes it.
			pd = new ProgressDialog(UPCLoginActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
				// Asks for the language file for the current language id and resource version.
				// Only the result is stored here; all UI work waits for onPostExecute on the main
				// thread.
				clrrw = CmsWrapper.getClientLanguageResource(Prefs.getDomain(), ResourceManager.getInstance()
					.getLanguageID(), "Android", String.valueOf(ResourceManager.getInstance().getVersion()),
					XmlParser.xmlfileName);
			return null;
		}
	}

	/** Fetches the token before the login flow continues */
	private class GetTokenTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;
		/**
		 * Written by performGetToken on the background thread and read in onPostExecute.
		 */
		private boolean success = false;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}

			// Network error
			if (success == false) {
				// On failure, the login layout is built before the error, so the user can retry
				// with the button.
				setContentView(R.layout.upclogin);
				initGui();
				handelLoginCMSResult(0);
			} else {
				if (directUUIDMode) {
					handleLoginState(LoginState.GET_CLRW);
				} else {
					handleLoginState(LoginState.RETRIEVE_STRINGS);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCLoginActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			success = LoginManager.performGetToken();
			return null;
		}
	}
	
	/**
	 * Performs the combined login with the stored SP UUID. The result is saved for offline mode
	 * and in LoginManager, and the login method is marked as UPC_LOGIN. onPostExecute then either
	 * reports an error, shows an update prompt, or completes the login.
	 */
	private class GetClrwTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog pd;
		BCombinedLoginResultWrapper clrw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}

			// Network error
			if (clrw == null) {
				returnToLoginScreen();
				int cmsResult = 0;
				try {
					// Any exception in this chain, such as no stored last error, leaves the code
					// at 0, the generic error.
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {}
				handelLoginCMSResult(cmsResult);					
			} else {
				LoginResult loginResult = checkVersionUpdate(clrw);
				if (loginResult != null) {
					// With an update pending, push registration state is removed, the app is
					// marked CLOSED and the login layout returns before the update result is
					// handled.
					NotificationUtils.getInstance().removeRegisterState();
					LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
					returnToLoginScreen();
					handelLoginResult(loginResult);
				} else {
					// With no update pending, the flow moves to UPDATE_PUSH_TOKEN and the main screen.
					handleLoginState(LoginState.UPDATE_PUSH_TOKEN);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCLoginActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The identifier must be set before combinedLogin. ActivateUserTask or
			// AuthenticateUserTask stores it in Prefs before GET_CLRW is entered.
			CmsWrapper.setUniqueUserIdentifier(Prefs.getSPUuid());
			clrw = CmsWrapper.combinedLogin();
			OfflineMode offlineMode = new OfflineMode(null);
			offlineMode.saveClrw(clrw);
			LoginManager.loginMethod = LoginClassification.LoginMethod.UPC_LOGIN;
			LoginManager.setClrw(clrw);;
			return null;
		}
	}
	
	/**
	 * Activates the current customer on this device with the typed password. On success, it stores
	 * activation and the returned UUID for the customer and as the SP UUID, then continues to
	 * GET_CLRW.
	 */
	private class ActivateUserTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;
		BActivateResultWrapperV2 arw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}
			// A null result means no response. The login layout comes back and the last server
			// error code is mapped to a dialog.
			if (arw == null) {
				returnToLoginScreen();
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {}
				handelLoginCMSResult(cmsResult);

			} else if (arw.isOperationResult()) {
				Prefs.setActivated(Prefs.getCustomerId(), true);
				Prefs.setUUID(Prefs.getCustomerId(), arw.getUniqueUserIdentifier());
				Prefs.setSPUuid(arw.getUniqueUserIdentifier());
				handleLoginState(LoginState.GET_CLRW);
			} else {
				// A response with a false result returns to the login layout without any dialog.
				returnToLoginScreen();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCLoginActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String userName = getUserName();
			arw = CmsWrapper.activateV2(userName, passwordET.getText().toString(), Prefs.getDomain(),
					Prefs.getCustomerId());

			return null;
		}
	}

	/**
	 * Authenticates the user and stores the returned customer id. An activated customer with a
	 * stored UUID skips activation and goes straight to GET_CLRW; others go to ACTIVATE_USER.
	 * PASSWORD_CHANGED_NEED_ACTIVATE clears activation and activates again, and any other failure
	 * maps the last server error code to a dialog.
	 */
	private class AuthenticateUserTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;
		BAuthenticateResultWrapper arw = null;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e) {}
			}

			if (arw == null) {
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {}

				handelLoginCMSResult(cmsResult);
			} else {
				// Stored before branching because the terms gate, activateV2 and the activation
				// flags all read Prefs.getCustomerId.
				if (arw.getCustomerId() != null) {
					Prefs.setCustomerId(arw.getCustomerId().toString());
				}
				if (arw.isOperationResult()) {
					// if customer already activated in
					// this phone, go directly to combinedLogin
					if (Prefs.isActivated(arw.getCustomerId().toString())
							&& Prefs.getUUID(arw.getCustomerId().toString()) != null) {
						Prefs.setSPUuid(Prefs.getUUID(arw.getCustomerId().toString()));
						handleLoginState(LoginState.GET_CLRW);
					} else {
						handleLoginState(LoginState.ACTIVATE_USER);
					}
				} else if (arw.getFailureReason() == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
					Prefs.setActivated(arw.getCustomerId().toString(), false);
					handleLoginState(LoginState.ACTIVATE_USER);
				} else {
					int cmsResult = 0;
					try {
						cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
					} catch (Exception e) {}

					handelLoginCMSResult(cmsResult);
				}

			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(UPCLoginActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Snapshot taken before the id is cleared. handelLoginCMSResult later uses it to
			// choose between the password-changed and wrong-credentials messages.
			lastCustomerId = Prefs.getCustomerId();
			// A remembered user with a stored customer id is authenticated by saved username and
			// domain alone through secondAuthenticate. Both paths clear the stored id first, so a
			// failed call leaves none until onPostExecute stores a returned one.
			if (Prefs.getRememberMe() && Prefs.getCustomerId() != null) {
				Prefs.setCustomerId(null);
				arw = CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
			} else {
				Prefs.setCustomerId(null);
				String userName = getUserName();
				arw = CmsWrapper.firstAuthenticate(userName, passwordET.getText().toString(), Prefs.getDomain());
			}
			return null;
		}
	}
}

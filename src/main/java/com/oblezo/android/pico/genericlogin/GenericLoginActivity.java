/*
 * Drives the login screen through a multi-phase login run by the LoginHandler singleton, which
 * reports each phase (token, language resources, authentication, activation, credential fetch,
 * push-token update) back through the listener callbacks here. The activity starts on a splash
 * layout with a progress dialog and builds the username/password form with initGui only when a
 * phase fails, the terms are declined, or no remembered user exists; guiInitialized records
 * whether the form views exist. Failures arrive either as an integer code, mapped by
 * handelLoginCMSResult, or as a result value, which handelLoginResult routes to error dialogs, the
 * terms screen, update screens or the main activity. The push-token callback ends the flow by
 * saving the remember-me choice and opening the start tab.
 */
package com.oblezo.android.pico.genericlogin;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.BaseLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ACSwitch;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * 
 * Generic Activity responsible for showing the Login GUI
 * 
 */
public class GenericLoginActivity extends BaseLoginActivity implements LoginGuiListener {
	private static final String TAG = "GenericLoginActivity";
	
	/**
	 * Null until initGui runs; holds text of the form "user@domain", which the click handler
	 * splits into username and domain.
	 */
	private EditText usernameET;
	private EditText passwordET;
	/**
	 * Null until initGui runs, which is why startMainActivity checks it before reading the switch.
	 */
	private ACSwitch rememberMe;

	/**
	 * Intent extra key under which a login result enum is handed to the dialog activity.
	 */
	public static final String LOGIN_RESULT = "LOGIN_RESULT";
	/**
	 * Request code for a terms result; onActivityResult expects an "accepted" boolean extra with
	 * it.
	 */
	public static final int TC_RESULT = 1;
	/**
	 * Request code used by handleVersionUpdate; its reply is handled in onActivityResult.
	 */
	public static final int UPDATE_RESULT = 2;

	/**
	 * Errors found on the device before any request is sent.
	 */
	public enum LocalLoginError {
		USERNAME_DOES_NOT_CONTAIN_DOMAIN
	}

	/**
	 * Set at the start of initGui and never reset here; the error handlers use it to build the
	 * form only once before showing a dialog over it.
	 */
	private boolean guiInitialized;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The base-class flag is cleared only around the splash layout and set back, so later
		// layouts such as the login form are set with it true.
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;

		showProgressDialog();
		
		// Cleared at the start of each run, so the ACCESS_DENIED branch of handelLoginCMSResult
		// reads only an id stored during this run.
		Prefs.setLastCustomerId(null);
		// Registered before the first phase starts so its callback reaches this activity.
		LoginHandler.getInstance().setPhoneListener(this);
		LoginHandler.getInstance().runGetToken();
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
	public void onGetTokenResult(ResultState state, int result) {
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		// Success needs no action here; only a failure code is mapped and shown.
		switch (state) {
			case SUCCESS:
				break;
			case FAILURE:
				handelLoginCMSResult(result);
				break;
		}
	}
	
	@Override
	public void onGetClientLanguageResourcesResult(ResultState state, int result) {
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		// On success the form is shown only when no remembered username exists; with remember-me
		// on and a stored username nothing is done, leaving the splash and progress dialog up.
		switch (state) {
			case SUCCESS:
				// If user is already logged in (no need to relogin)
				if (Prefs.getRememberMe() && Prefs.getUsername() != null) {
					
				} else {
					returnToLoginScreen();
				}
				break;
			case FAILURE:
				handelLoginCMSResult(result);
				break;
		}
	}
	
	@Override
	public void onAuthenticateResult(ResultState state, int result) {
		Log.d(TAG, "LoginPhase onAuthenticateResult state: " + state.toString());
		
		switch (state) {
			case SUCCESS:
				break;
			case FAILURE:
				handelLoginCMSResult(result);
				break;
		}
	}
	
	@Override
	public void onActivateResult(ResultState state, int result) {
		Log.d(TAG, "LoginPhase onActivateResult state: " + state.toString());
		
		switch (state) {
			case SUCCESS:	
				break;
			case FAILURE:
				// The form is rebuilt first so the error dialog opened next appears over it.
				returnToLoginScreen();
				handelLoginCMSResult(result);
				break;
		}
	}
	
	@Override
	public void onGetClrwResult(ResultState state, int result, UPCLoginActivity.LoginResult loginResult) {
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		
		switch (state) {
			case SUCCESS:
				break;
			case FAILURE:
				// A ready login result is preferred; only when it is null is the integer code
				// mapped instead.
				returnToLoginScreen();
				if (loginResult != null) {
					handelLoginResult(loginResult);
				} else {
					handelLoginCMSResult(result);
				}
				break;
		}
	}
	
	@Override
    public void onUpdatePushTokenResult(ResultState state, int result, boolean isRegistered) {
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered);
    	
		// Both outcomes fall through to startMainActivity, so a failed push-token update does not
		// stop the login.
		switch (state) {
			case SUCCESS:
			case FAILURE:
				startMainActivity();
				break;
		}
		
    }
	
	private String getUserNameFromTextView() {
		return usernameET.getText().toString().toLowerCase().split("@")[0];
	}
	
	/**
	 * Safe to call again: setContentView creates fresh views, so every field and listener below is
	 * bound anew each call.
	 */
	private void initGui() {
		guiInitialized = true;

		setContentView(R.layout.upclogin);

		Button loginBtn = (Button) findViewById(R.id.upc_loginBtn);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showProgressDialog();
				
				Prefs.setCustomerId(null);

				String[] usernameSpliteArray = usernameET.getText().toString().toLowerCase().split("@");
				String username;
				String password;

				if (usernameSpliteArray.length > 1) {
					// The domain is stored before the emptiness check, so it is kept even if the
					// login then stops with an empty-field error.
					Prefs.setDomain(usernameSpliteArray[1]);

					username = getUserNameFromTextView();
					password = passwordET.getText().toString();
					LoginHandler.getInstance().setUserName(username);
					LoginHandler.getInstance().setPassword(password);
					
					// The username part can be empty even with a domain, as in "@mail.net".
					if (username.equals("") || password.equals("")) {
						hideProgressDialog();
						handleEmptyParametersError();
					} else {
						// If the run last stopped at token fetch, it restarts from that phase;
						// otherwise it goes straight to authentication, storing the username
						// first.
						if (LoginHandler.getInstance().getLastLoginPhase() == LoginHandler.LoginPhase.GET_TOKEN) {
							LoginHandler.getInstance().runGetToken();
						} else {
							Prefs.setUserName(username);
							LoginHandler.getInstance().runAuthenticateUser();		
						}
					}
				} else {
					hideProgressDialog();
					handelLocalLoginErrors(LocalLoginError.USERNAME_DOES_NOT_CONTAIN_DOMAIN);
				}
			}
		});
		
		// Username
		usernameET = (EditText) findViewById(R.id.upc_usernameET);
		// Password
		passwordET = (EditText) findViewById(R.id.upc_passwordET);
		
		// Prefills the field only when remember-me is on and both username and domain are stored.
		if (Prefs.getRememberMe() && Prefs.getDomain() != null && Prefs.getUsername() != null) {
			usernameET.setText(Prefs.getUsername() + "@" + Prefs.getDomain());
		}

		//Create account hyperlink
		TextView createAccountTV = (TextView) findViewById(R.id.upc_create_account_tv);
		SpannableString content = new SpannableString(getString(R.string.upc_create_account));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		createAccountTV.setText(content);

		rememberMe = (ACSwitch) findViewById(R.id.upc_remember_me_switch);
		
		// The boolean resource decides visibility; INVISIBLE keeps the switch's space. The switch
		// is still set checked below even when hidden, so startMainActivity then stores
		// remember-me as on.
		if (PicoUtils.getStringBoolean(R.string.use_remember_me_in_login)) {
			rememberMe.setVisibility(View.VISIBLE);
		} else {
			rememberMe.setVisibility(View.INVISIBLE);
		}
		
		//Default remember me switch position is on
		rememberMe.setChecked(true);
		//Saving remember me button state in shared preferences
		rememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes every toggle at once; the default setChecked(true) above runs
						// before this listener is attached, so it writes nothing.
						Prefs.setRememberMe(isChecked);
					}
				});

		TextView forgotPasswordTV = (TextView) findViewById(R.id.upc_forgot_password_tv);
		SpannableString forgotPasswordContent = new SpannableString(
				getString(R.string.upc_forgot_password));
		forgotPasswordContent.setSpan(new UnderlineSpan(), 0,
				forgotPasswordContent.length(), 0);
		forgotPasswordTV.setText(forgotPasswordContent);

		// Forgot password hyperlink
		final String forgotPassUrl = getString(R.string.url_forgot_password);
		final LinearLayout forgotPasswordLL = (LinearLayout) findViewById(R.id.upc_forgotPasswordLL);
		forgotPasswordLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(forgotPassUrl));
				startActivity(browserIntent);
			}
		});
		// A resource value of the literal text "NULL" hides the link; the click listener stays
		// attached either way.
		if (forgotPassUrl.equals("NULL")) {
			forgotPasswordLL.setVisibility(View.GONE);
		}

		final String createAccountUrl = getString(R.string.url_create_account);
		final LinearLayout createUPCAccountLL = (LinearLayout) findViewById(R.id.upc_createUpcAccountLL);
		createUPCAccountLL.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(createAccountUrl));
				startActivity(browserIntent);
			}
		});
		// Same rule as the forgot-password link: the literal "NULL" hides the row.
		if (createAccountUrl.equals("NULL")) {
			createUPCAccountLL.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves remember-me and the lowercase username only when the form exists, then marks the app
	 * active, opens the start tab with no extras and finishes this activity so back does not
	 * return to login.
	 */
	private void startMainActivity() {
		hideProgressDialog();
		
		if (rememberMe != null) {
			Prefs.setRememberMe(rememberMe.isChecked());
			if (rememberMe.isChecked()) {
				Prefs.setUserName(getUserNameFromTextView().toLowerCase());
			}
		}

		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		PicoStartTab.startTabWithBundle(null, null);
		finish();
	}

	/**
	 * 
	 *  After re-login failed, restore login screen username and password
	 */
	private void returnToLoginScreen() {
		// The form is built first if needed because the password is read from passwordET below,
		// which is null before initGui runs.
		hideProgressDialog();
		
		if (!guiInitialized){
			initGui();
		}
		
		// The typed password is taken before the views are rebuilt, since initGui replaces
		// passwordET with a new, empty field.
		Editable password = passwordET.getText();
		setContentView(R.layout.upclogin);
		initGui();

		// The username is rebuilt from the stored name and domain instead of the old field text;
		// the remember-me switch is set from the stored flag rather than left at initGui's default
		// of checked.
		if (Prefs.getUsername() != null) {
			usernameET.setText(Prefs.getUsername() + "@" + Prefs.getDomain());
		}
		passwordET.setText(password);
		rememberMe.setChecked(Prefs.getRememberMe());
	}

	/**
	 * 
	 * Local login errors
	 * 
	 */
	private void handelLocalLoginErrors(LocalLoginError localLoginError) {
		// Maps each local error to its dialog; the missing-domain case is the only value of
		// LocalLoginError.
		switch (localLoginError) {
			case USERNAME_DOES_NOT_CONTAIN_DOMAIN:
				handleInvalidUserNamePatternError();
				break;
		}
	}

	/**
	 * Login Errors
	 */
	private void handelLoginCMSResult(int result) {
		// The form is built only once a domain is stored; with none, the first-login connection
		// error below is shown without the form.
		if (!guiInitialized && Prefs.getDomain() != null) {
			initGui();
		}

		// The integer code from a phase is turned into the enum; the terms screen's
		// progress-cancel passes 0 here too.
		UPCLoginActivity.LoginCMSResult loginCMSResult = UPCLoginActivity.LoginCMSResult.findValue(result);

		hideProgressDialog();
		// Several server codes collapse onto fewer login results: SERVICE_LOCKED shares
		// SERVICE_IS_DISABLED, DEVICE_LOCKED shares USER_IS_LOCKED, and
		// EMPTY_REQUIRED_SIP_PARAMETERS becomes TC_NO_MIGRATION.
		switch (loginCMSResult) {
			case NOT_VOICE_CUSTOMER:
				handelLoginResult(UPCLoginActivity.LoginResult.NO_TELEPHONY);
				break;
			case SERVICE_IS_DISABLED:
			case SERVICE_LOCKED:
				handelLoginResult(UPCLoginActivity.LoginResult.SERVICE_IS_DISABLED);
				break;
			case ACCOUNT_LOCKED:
				handelLoginResult(UPCLoginActivity.LoginResult.ACCOUNT_LOCKED);
				break;
			case USER_IS_LOCKED:
			case DEVICE_LOCKED:
				handelLoginResult(UPCLoginActivity.LoginResult.USER_IS_LOCKED);
				break;
			case USER_DOES_NOT_EXIST:
				handelLoginResult(UPCLoginActivity.LoginResult.USER_DOES_NOT_EXIST);
				break;
			case TOO_MANY_ACTIVE_DEVICES:
				handelLoginResult(UPCLoginActivity.LoginResult.MAX_NR_OF_CLIENTS_REACHED);
				break;
			case EMPTY_REQUIRED_SIP_PARAMETERS:
				handelLoginResult(UPCLoginActivity.LoginResult.TC_NO_MIGRATION);
				break;
			case ACCESS_DENIED:
				// A password-changed dialog is shown only when the last customer id is activated
				// and remember-me is on; every other access denial shows the wrong-credentials
				// dialog.
				if (Prefs.isActivated(Prefs.getLastCustomerId())&& Prefs.getRememberMe()) {
					handleWrongPasswordError();
				} else {
					handleWrongCredentialsError();
				}
				break;
			// For codes without their own case: authorization-required clears the current
			// customer's activation; then no stored domain gives the first-login connection error,
			// else the no-internet handler runs and, if it returns false, the general connection
			// error.
			default:
				//In case of authorization required error-need to perform activation 
				if (loginCMSResult == UPCLoginActivity.LoginCMSResult.AUTHORIZATON_REQUIRED) {
					Prefs.setActivated(Prefs.getCustomerId(), false);
				}
				
				// In case we never succeeded to get any response from the CMS
				if (Prefs.getDomain() == null) {
					// The break skips the internet and connection checks that follow.
					ErrorHandler.handleFirstLoginConnectionError(this);
					break;
				}

				// In case we did not have any Internet connection
				if (!ErrorHandler.handleNoInternetError(this)) {
					// Otherwise report a general connection error
					ErrorHandler.handleConnectionError(this);
				}
		}
	}

	/**
	 * 
	 * 
	 * Login Result errors
	 * 
	 */
	private void handelLoginResult(UPCLoginActivity.LoginResult loginResult) {

		// Same guard as in handelLoginCMSResult, so dialogs appear over the form once a domain is
		// stored.
		if (!guiInitialized && Prefs.getDomain() != null) {
			initGui();
		}

		hideProgressDialog();

		// USER_IS_LOCKED and USER_DOES_NOT_EXIST both show the device-deleted dialog; four results
		// go to the dialog activity; any value without a case only hides the progress dialog.
		switch (loginResult) {
			case SERVICE_IS_DISABLED:
				handleServiceDisabled();
				break;
			case NO_INTERNET:
				ErrorHandler.handleNoInternetError(this);
				break;
			case SUCCESS:
				startMainActivity();
				break;
			case CONNECTION_ERROR:
				ErrorHandler.handleConnectionError(this);
				break;
			case WRONG_CREDENTIALS:
				handleWrongCredentialsError();
				break;
			case USER_IS_LOCKED:
				handleUserDoesNotExist();
				break;
			case USER_DOES_NOT_EXIST:
				handleUserDoesNotExist();
				break;
			case NO_TELEPHONY:
			case MAX_NR_OF_CLIENTS_REACHED:
			case UNSUPPORTED_VERSION:
			case TC_NO_MIGRATION:
				callUPCDialogActivity(loginResult);
				break;
			case CRITICAL_UPDATE_VERSION:
				handleVersionUpdate(loginResult);
				break;
			case UPDATE_VERSION:
				handleNonCriticalUpdateVersion();
				break;
			case TC:
				handleTc();
				break;
			case RELOGIN:
				handleReloginError();
				break;
			case ACCOUNT_LOCKED:
				handleAccountBlockedError();
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Single-button dialog whose OK only dismisses it.
	 */
	public void handleReloginError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.re_login_title);
		String text = getString(R.string.re_login_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}
	
    /**
     * Single-button dialog whose OK only dismisses it.
     */
    public void handleAccountBlockedError() {
        DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        String title = getString(R.string.account_blocked_error_title);
        String text = getString(R.string.account_blocked_error_message);

        GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
    }
    

    /**
     * Clears the current customer's activation before showing the dialog; help opens the embedded
     * browser on the connection-error help page, and the second button only dismisses.
     */
    public void handleUserIsLocked() {
		Prefs.setActivated(Prefs.getCustomerId(), false);
		DialogInterface.OnClickListener retryButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		DialogInterface.OnClickListener helpButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.cancel();
				}
				Intent browserIntent = new Intent(GenericLoginActivity.this,UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type",
						UPCEmbeddedBrowserActivity.EmbeddedType.HELP_CONNECTION_ERROR.toString());
				startActivity(browserIntent);
			}
		};
		String title = getString(R.string.connection_error_title);
		String text = getString(R.string.connection_error_message);

		GUIUtils.createAlertDialog(this,
				title, text, helpButton,
				getString(R.string.upc_login_help), retryButton,
				getString(R.string.upc_ok), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * 
	 * Configuration errors
	 * 
	 */
	public void handleServiceDisabled() {
		// Close only dismisses; the activate button clears activation for the current customer
		// and, when a dialog is passed, for the last customer too, without starting a new login
		// itself.
		DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setActivated(Prefs.getCustomerId(), false);
				if (dialog != null) {
					Prefs.setActivated(Prefs.getLastCustomerId(), false);
					dialog.cancel();
				}
			}
		};

		String title = getString(R.string.upc_service_disactivated_title);
		String text = getString(R.string.upc_service_disactivated_msg);

		GUIUtils.createAlertDialog(this, title, text, closeButton, getString(R.string.tc_non_sip_migration_button_close), activateButton, getString(R.string.delete_device_activate), getPopUpErrorIcon());
	}

	public void handleInvalidUserNamePatternError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.invalid_username_pattern_title);
		String text = getString(R.string.invalid_username_pattern_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}

	/**
	 * Also used for ACCESS_DENIED when the password-changed case does not apply.
	 */
	public void handleWrongCredentialsError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.wrong_credentials_title);
		String text = getString(R.string.wrong_credentials_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}
	
	
	/**
	 * Chosen only for ACCESS_DENIED with an activated last customer and remember-me on.
	 */
	public void handleWrongPasswordError() {
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		
		String title = getString(R.string.password_changed_title);
		String text = getString(R.string.password_changed_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}

	/**
	 * The enum travels as a Serializable extra under LOGIN_RESULT.
	 */
	public void callUPCDialogActivity(UPCLoginActivity.LoginResult loginResult) {
		startActivity(new Intent(this, UPCDialogActivity.class).putExtra(LOGIN_RESULT, loginResult));
	}

	/**
	 * 
	 * Terms and Conditions
	 * 
	 */

	public void handleTc() {
		handleTcScreen();
	}

	/**
	 * 
	 * Update version
	 * 
	 */

	public void handleVersionUpdate(UPCLoginActivity.LoginResult loginResult) {
		// Unlike callUPCDialogActivity, this asks the dialog to hide its back button and is
		// started for a result, handled under UPDATE_RESULT.
		Intent intent = new Intent(this, UPCDialogActivity.class);
		intent.putExtra(LOGIN_RESULT, loginResult);
		intent.putExtra("NO_BACK_BTN", true);
		startActivityForResult(intent, UPDATE_RESULT);
	}

	/**
	 * Upgrade opens the update link and closes the app; "no thanks" stores that the message is not
	 * to be shown and continues the run at the activation phase behind a progress dialog.
	 */
	public void handleNonCriticalUpdateVersion() {
		DialogInterface.OnClickListener okBtnListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String url = UpdateManager.getInstance().getUpdateVersionLink();
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
				LogoutManager.closeApplication(true);
			}
		};

		DialogInterface.OnClickListener cancelBtnListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Prefs.setDisplayUpdateVersionMsg(false);
				LoginHandler.getInstance().runActivateUser();
				showProgressDialog();
			}
		};

		String title = getString(R.string.unsupported_version_title);
		String text = getString(R.string.unsupported_version_message);
		String cancelBtn = getString(R.string.unsupported_version_no_thanks);
		String okBtn = getString(R.string.unsupported_version_upgrade);

		GUIUtils.createAlertDialog(this, title, text, okBtnListener, okBtn,
				cancelBtnListener, cancelBtn, getPopUpErrorIcon());
	}

	/**
	 * 
	 * No username or server
	 * 
	 */

	public void handleEmptyParametersError() {
		// Shown when the username part or the password is empty.
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};

		String title = getString(R.string.missing_settings_title);
		String text = getString(R.string.missing_settings_message);

		GUIUtils.createAlertDialog(this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}
	
	/**
	 * Close also finishes this activity; activate clears the activation flags of the current and
	 * last customer ids without restarting login.
	 */
	private void handleUserDoesNotExist() {
        DialogInterface.OnClickListener closeButton = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                GenericLoginActivity.this.finish();
            }
        };

        DialogInterface.OnClickListener activateButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Prefs.setActivated(Prefs.getCustomerId(), false);
                if (dialog != null) {
					Prefs.setActivated(Prefs.getLastCustomerId(), false);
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
	 * Back closes the whole application and returns true so the key is consumed; other keys go to
	 * the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogoutManager.closeApplication(true);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	/**
	 * Shows the summary terms page with cancel, accept and full-terms buttons; cancel returns to
	 * the form, accept continues to activation, full terms opens the embedded browser, and
	 * cancelling the progress dialog is handled as a failure with code 0.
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
				Intent browserIntent = new Intent(GenericLoginActivity.this, UPCEmbeddedBrowserActivity.class);
				browserIntent.putExtra("Embedded-Type", UPCEmbeddedBrowserActivity.EmbeddedType.FULLTC.toString());
				startActivity(browserIntent);
			}
		};

		BaseLoginActivity.CancleProgressDialog cancleProgressDialog = new BaseLoginActivity.CancleProgressDialog() {
			@Override
			public void onCancle() {
				handelLoginCMSResult(0);
			}
		};

		startTC(title, webViewText, cancelBtn, cancelBtnListener, acceptBtn,
				acceptBtnListener, fullTcBtn, fullTcBtnListener,
				cancleProgressDialog, true, null, false);
	}
	
	/**
	 * Accepting stores approval for the current customer and runs activation; declining shows the
	 * form again with the typed password kept.
	 */
	private void tcResult(boolean accepted) {
		if (accepted) {
			showProgressDialog();
			Prefs.setTAndCApproved(Prefs.getCustomerId(), true);
			LoginHandler.getInstance().runActivateUser();
		} else {
			returnToLoginScreen();
		}
	}
	
	/**
	 * For TC_RESULT, missing data or a refusal closes the app and acceptance stores approval and
	 * runs activation; for UPDATE_RESULT, missing data does nothing, acceptance opens the update
	 * link and closes the app, and refusal opens the unsupported-version help page.
	 */
	@Override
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
					showProgressDialog();
					LoginHandler.getInstance().runActivateUser();
				} else {
					LogoutManager.closeApplication(true);
				}
				break;
			case UPDATE_RESULT:
				if (data == null) {
					break;
				}
				accepted = data.getBooleanExtra("accepted", false);
				String url;
				if (accepted) {
					url = UpdateManager.getInstance().getUpdateVersionLink();
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(browserIntent);
					LogoutManager.closeApplication(true);
				} else {
					Intent browserIntent = new Intent(this,UPCEmbeddedBrowserActivity.class);
					browserIntent.putExtra("Embedded-Type",UPCEmbeddedBrowserActivity.EmbeddedType.HELP_UNSUPPORTED_VERSION.toString());
					startActivity(browserIntent);
				}
				break;
		}
	}
	
	/**
	 * Called through the listener interface when the terms must be shown; the progress dialog is
	 * hidden first so the terms screen is not covered.
	 */
	@Override
	public void openTCScreen() {
		Log.d(TAG, "openTCScreen");
		hideProgressDialog();
		handleTc();
	}
}

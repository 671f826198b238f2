/*
 * Runs a phone-number login as a chain of asynchronous steps on the GVTLoginHandler singleton,
 * with this activity as its listener. onCreate shows the splash layout with a progress dialog and
 * starts the token step; each callback then starts the next step or swaps the screen on SUCCESS.
 * On FAILURE, the integer code is mapped to LoginCMSResult and routed to GVTErrorHandler. The
 * chain in this class runs portal page, validate user, number selection screen, activate user,
 * user data screen, update user data, then getClrw. The push-token result ends the flow by opening
 * the main tab.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.PhoneNumberSelectionRow;
import com.oblezo.android.pico.listadapter.GVTPhoneNumberSelectionAdapter;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

public class GVTLoginActivity extends BaseToolbarActivity implements GVTLoginGuiListener
{
	private static final String TAG = "GenericLoginActivity";

	/**
	 * Set to true once the phone number selection screen has been built.
	 */
	private boolean guiInitialized;
	/**
	 * Row chosen on the selection screen. It is shared by the list click listener, which sets it,
	 * and the continue button, which reads it. It stays null until a row is tapped or exactly one
	 * number is offered.
	 */
	private PhoneNumberSelectionRow currentPhoneNumberSelectionRow;

	public static final int TC_RESULT = 1;
	public static final int UPDATE_RESULT = 2;
	public static final String LOGIN_RESULT = "LOGIN_RESULT";

	/** Minimum phone number lenght in order to validate. */
	public static final int MINIMUM_PHONE_NUMBER_LENGTH = 10;

	/** MAXIMUM phone number lenght in order to validate. */
	public static final int MAXIMUM_PHONE_NUMBER_LENGTH = 11;

	/** Phone prefix for GVT clients. */
	public static final String PHONE_NUMBER_PREFIX = "+55";

	/**
	 * Maps the integer result codes passed to the callbacks to named cases. Any code not listed
	 * here resolves to OTHER.
	 */
	public enum LoginCMSResult
	{
		OTHER(0), FAIL_TO_VALIDATE(41), ERROR_ON_PORTAL_GVT(42), BUSINESS_ERROR_ON_SYSTEM_GVT(43), FATAL_ERROR_ON_SYSTEM_GVT(
				44), NOT_ASSOCIATED_PHONE_NUM(45), CONCURRENT_ERROR_ON_PORTAL_GVT(46), USER_IS_LOCKED(423), USER_DOES_NOT_EXIST(
				404), AUTHORIZATON_REQUIRED(401);

		private final int value;

		/**
		 * Linear scan over all constants. For example, 45 gives NOT_ASSOCIATED_PHONE_NUM, while
		 * 500 matches nothing and gives OTHER, as does 0.
		 */
		public static LoginCMSResult findValue(int value)
		{
			LoginCMSResult[] values = LoginCMSResult.values();

			for (final LoginCMSResult loginCMSResult : values)
			{
				if (loginCMSResult.value == value)
				{
					return loginCMSResult;
				}
			}

			return OTHER;
		}

		LoginCMSResult(final int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	public enum LocalLoginError
	{
		USERNAME_DOES_NOT_CONTAIN_DOMAIN;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		// The flag is cleared only around the splash setContentView call, so layouts set later by
		// this activity see it as true.
		showTitleBar = false;
		setContentView(R.layout.splash);
		showTitleBar = true;
		showProgressDialog();
		// Clears the last customer id so this login run starts without it.
		Prefs.setLastCustomerId(null);

		// The listener is registered before runGetToken so that the token result and later step
		// results reach this activity.
		GVTLoginHandler.getInstance().setPhoneListener(this);
		GVTLoginHandler.getInstance().runGetToken();
		Log.d(TAG, "onCreate end");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Success needs no action here. Failure hides the progress dialog and shows an error through
	 * handelLoginCMSResult.
	 */
	@Override
	public void onGetTokenResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onGetTokenResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				//no code needed
				break;
			case FAILURE:
				handelLoginCMSResult(loginCmsResult);
				break;
		}
	}

	/**
	 * Both outcomes are ignored and loginCmsResult is not read.
	 */
	@Override
	public void onGetNumberManipulationResourcesResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onGetNumberManipulationResourcesResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				//no code needed
				break;
			case FAILURE:
				//no code needed
				break;
		}
	}

	@Override
	public void onGetClientLanguageResourcesResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onGetClientLanguageResourcesResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				// With a saved customer id that is activated, the flow goes straight to getClrw.
				// With no saved id, or one not yet activated, GVTCheckUserActivity is opened
				// instead.
				if (Prefs.getCustomerId() != null) // we already have saved data (from previous login)
				{
					if (Prefs.isActivated(Prefs.getCustomerId()))
					{
						showProgressDialog();
						GVTLoginHandler.getInstance().runGetClrw();
					}
					else
					{
						Intent browserIntent = new Intent(GVTLoginActivity.this, GVTCheckUserActivity.class);
						startActivity(browserIntent);
					}
				}
				else
				//activate user
				{
					Intent browserIntent = new Intent(GVTLoginActivity.this, GVTCheckUserActivity.class);
					startActivity(browserIntent);
				}
				break;
			case FAILURE:
				handelLoginCMSResult(loginCmsResult);
				break;
		}
	}

	@Override
	public void onGetPortalWebpageResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onGetPortalWebpageResult state: " + state.toString());
		switch (state)
		{
			// Portal page loaded: the progress dialog stays visible while the user is validated.
			case SUCCESS:
				showProgressDialog();
				GVTLoginHandler.getInstance().runValidateUser();
				break;
			case FAILURE:
				handelLoginCMSResult(loginCmsResult);
				break;
		}
	}

	@Override
	public void onValidateResult(ResultState state, int loginCmsResult, List<String> mobileNumbers,
			OperationFailureReasons reason, int errorCode)
	{
		Log.d(TAG, "LoginPhase onValidateResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				showToPhonNumerSelectionScreen(mobileNumbers);
				break;
			case FAILURE:
				// The reason and errorCode are passed on, but only the FAIL_TO_VALIDATE and
				// portal-error cases use them.
				handelLoginCMSResult(loginCmsResult, reason, errorCode);
				break;
		}
	}

	@Override
	public void onActivateResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onActivateResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				showUserDataCollectionScreen();
				break;
			case FAILURE:
				// On activation failure the splash layout is put back before the error is shown.
				showSplashScreen();
				handelLoginCMSResult(loginCmsResult);
				break;
		}
	}

	@Override
	public void onUpdatePushTokenResult(final ResultState state, final int loginCmsResult, final boolean isRegistered)
	{
		// Both outcomes start the main tab, so push registration never blocks login.
		Log.d(TAG, "LoginPhase onUpdatePushTokenResult state: " + state.toString() + " isRegistered: " + isRegistered);
		switch (state)
		{
			case SUCCESS:
				startMainActivity();
				break;
			case FAILURE:
				startMainActivity();
				break;
		}
	}

	@Override
	public void onGetClrwResult(final ResultState state, int loginCmsResult, final UPCLoginActivity.LoginResult loginResult)
	{
		Log.d(TAG, "LoginPhase onGetClrwResult state: " + state.toString());
		switch (state)
		{
			case SUCCESS:
				//no code
				break;
			case FAILURE:
				// A non-null LoginResult takes priority over the integer code. Only UPDATE_VERSION
				// produces a dialog; any other LoginResult just hides the progress dialog.
				if (loginResult != null)
					handelLoginCMSResult(loginResult);
				else
					handelLoginCMSResult(loginCmsResult);
		}
	}

	/**
	 * Replaces the content with the number list, hides the progress dialog and turns on
	 * remember-me. The continue button starts activation for the chosen row.
	 */
	private void showToPhonNumerSelectionScreen(List<String> mobileNumbers)
	{
		guiInitialized = true;
		setContentView(R.layout.gvt_phone_number_selection);
		hideProgressDialog();

		Prefs.setRememberMe(true);

		Button continueButton = (Button) findViewById(R.id.gvt_phone_number_selection_continue_button);
		continueButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Continue does nothing until a row is chosen. Activation still runs when the
				// row's number is null; only the saved login number is skipped.
				if (currentPhoneNumberSelectionRow != null)
				{
					if (currentPhoneNumberSelectionRow.getPhoneNumber() != null)
						Prefs.setLoginPhoneNumber(currentPhoneNumberSelectionRow.getPhoneNumber());
					showProgressDialog();
					GVTLoginHandler.getInstance().runActivateUser();
				}
			}
		});

		final GVTPhoneNumberSelectionAdapter gvtPhoneNumberSelectionAdapter = new GVTPhoneNumberSelectionAdapter(this,
				R.id.gvt_phone_number_selection_listview, R.layout.gvt_phone_number_selection_row);
		// mobileNumbers must not be null. An empty list gives an empty screen on which continue
		// never acts.
		for (String phoneNumber : mobileNumbers)
		{
			gvtPhoneNumberSelectionAdapter.addListRow(phoneNumber);
		}

		gvtPhoneNumberSelectionAdapter.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
				// List items are PhoneNumberSelectionRow objects, and the adapter's selected
				// position is updated so the highlight follows the tap.
				currentPhoneNumberSelectionRow = (PhoneNumberSelectionRow) parent.getItemAtPosition(position);
				view.setSelected(true);
				gvtPhoneNumberSelectionAdapter.setSelectedPosition(position);
			}

		});

		// The row is built from the string rather than taken from the adapter. The user must still
		// press continue; only the selection is preset.
		if (mobileNumbers.size() == 1) // if we have only 1 number, then it is selected, hence we will continue without asking the user to select it
		{
			currentPhoneNumberSelectionRow = new PhoneNumberSelectionRow(mobileNumbers.get(0));
			gvtPhoneNumberSelectionAdapter.setSelectedPosition(0); // mark first row as selected
		}
	}

	/**
	 * Shows the email and phone form. Continue sends the data for update, and
	 * onUpdateUserDataResult receives the result.
	 */
	private void showUserDataCollectionScreen()
	{
		setContentView(R.layout.gvt_user_data_collection);
		hideProgressDialog();

		Button continueButton = (Button) findViewById(R.id.gvt_user_data_collection_continue_button);
		// Both watchers apply the same rule, so the button is enabled only while both fields are
		// non-empty, whichever field was edited last.
		continueButton.setEnabled(false);
		final EditText emailEt = (EditText) findViewById(R.id.gvt_user_data_email);
		final EditText phonenumberEt = (EditText) findViewById(R.id.gvt_user_data_phone);

		emailEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				//no code
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				//no code
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				boolean enabled = !(emailEt.getText().toString().equals("")) && !(phonenumberEt.getText().toString().equals(""));
				continueButton.setEnabled(enabled);
			}

		});

		phonenumberEt.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				//no code
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				//no code
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				boolean enabled = !(emailEt.getText().toString().equals("")) && !(phonenumberEt.getText().toString().equals(""));
				continueButton.setEnabled(enabled);
			}
		});

		continueButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//validate data and send to CMS
				String email = emailEt.getText().toString();
				String phonenumber = phonenumberEt.getText().toString();
				// An alert is shown only for non-empty input that fails validation. Email is
				// checked first, so a bad email hides a bad phone number until it is corrected.
				if (!GeneralUtils.validateEmail(email) && !email.equals(""))
				{
					GUIUtils.createAlertDialog(GVTLoginActivity.this,
							getString(R.string.gvt_user_data_collection_popUp_title_wrong_email),
							getString(R.string.gvt_user_data_collection_popUp_message_wrong_email), okButtonOnAlertPopUp,
							getString(R.string.wrong_msg_ok), null, null, android.R.drawable.ic_dialog_alert);
				}
				else if (!validatePhoneNumber(phonenumber) && !phonenumber.equals(""))
				{

					GUIUtils.createAlertDialog(GVTLoginActivity.this,
							getString(R.string.gvt_user_data_collection_popUp_title_wrong_phone_number),
							getString(R.string.gvt_user_data_collection_popUp_message_wrong_phone_number), okButtonOnAlertPopUp,
							getString(R.string.wrong_msg_ok), null, null, android.R.drawable.ic_dialog_alert);

				}
				else
				{
					showProgressDialog();
					Prefs2.setString(Prefs2.PF.GVT_USER_DATA_EMAIL, email);
					// The prefix is added to the raw input, so "11987654321" is stored as
					// "+5511987654321".
					Prefs2.setString(Prefs2.PF.GVT_USER_DATA_PHONENUMBER, PHONE_NUMBER_PREFIX + phonenumber);

					GVTLoginHandler.getInstance().runUpdateUserData();
				}
			}

			// Checks only length, inclusive from 10 to 11. "1198765432" (10 chars) passes, while 9
			// or 12 chars fail; digits are not checked.
			private boolean validatePhoneNumber(String phonenumber)
			{
				return ((phonenumber.length() >= MINIMUM_PHONE_NUMBER_LENGTH) && (phonenumber.length() <= MAXIMUM_PHONE_NUMBER_LENGTH));
			}

			// The OK listener of both alerts does nothing itself.
			final DialogInterface.OnClickListener okButtonOnAlertPopUp = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					//no code
				}
			};

		});

	}

	/**
	 * Used after an activation failure to leave the selection screen.
	 */
	private void showSplashScreen()
	{
		setContentView(R.layout.splash);
	}

	@Override
	public void onCloseActivity()
	{
		finish();
	}

	/**
	 * A success moves on to getClrw for the customer whose data was just sent, without reshowing
	 * the progress dialog.
	 */
	@Override
	public void onUpdateUserDataResult(final ResultState state, final int loginCmsResult)
	{
		Log.d(TAG, "LoginPhase onUpdateUserDataResult state: " + state.toString() + " loginCmsResult: " + loginCmsResult);
		switch (state)
		{
			case SUCCESS:
				//after UserData is sent let's try to GetClrw of the new customer
				GVTLoginHandler.getInstance().runGetClrw();
				break;
			case FAILURE:
				handelLoginCMSResult(loginCmsResult);
				break;
		}
	}

	/************************************************************
	 ********************* HELPER METHODS **********************
	 ************************************************************/
	/**
	 * This method will start the initial PicoStartTab and close this Activity. Use this only after login to PICO is successful
	 */
	private void startMainActivity()
	{
		// The app state is set to ACTIVE before the start tab opens. finish() keeps this activity
		// out of the back stack.
		hideProgressDialog();
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		//start initial tab
		PicoStartTab.startTabWithBundle(null, null);
		finish();
	}

	private void handelLoginCMSResult(final int result)
	{
		// The short form passes a null reason and an errorCode of -1 to the error handlers.
		handelLoginCMSResult(result, null, -1);
	}

	private void handelLoginCMSResult(final int result, OperationFailureReasons reason, int errorCode)
	{
		// The progress dialog is hidden first, for every code. Codes with no case here, including
		// OTHER and AUTHORIZATON_REQUIRED (401), fall to the connection-error handler.
		LoginCMSResult loginCMSResult = LoginCMSResult.findValue(result);
		hideProgressDialog();

		switch (loginCMSResult)
		{
			case FAIL_TO_VALIDATE:
				GVTErrorHandler.handleFailToValidate(GVTLoginActivity.this, reason, errorCode);
				break;
			// Concurrent and ordinary portal errors share one handler.
			case CONCURRENT_ERROR_ON_PORTAL_GVT:
				GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this, reason, errorCode);
				break;
			case ERROR_ON_PORTAL_GVT:
				GVTErrorHandler.handleServerErrorOnPortal(GVTLoginActivity.this, reason, errorCode);
				break;
			case BUSINESS_ERROR_ON_SYSTEM_GVT:
				GVTErrorHandler.handleBusinessErrorOnGVT(GVTLoginActivity.this);
				break;
			case FATAL_ERROR_ON_SYSTEM_GVT:
				GVTErrorHandler.handleFatalErrorOnSystemGVT(GVTLoginActivity.this);
				break;
			case NOT_ASSOCIATED_PHONE_NUM:
				GVTErrorHandler.handleNotAssociatedErrorPhone(GVTLoginActivity.this);
				break;
			case USER_IS_LOCKED:
				GVTErrorHandler.handleUserIsLocked(GVTLoginActivity.this);
				break;
			case USER_DOES_NOT_EXIST:
				GVTErrorHandler.handleUserNotFound(GVTLoginActivity.this);
				break;
			default:
				GVTErrorHandler.handleConnectionError(GVTLoginActivity.this);
				break;
		}
	}

	private void handelLoginCMSResult(UPCLoginActivity.LoginResult loginResult)
	{

		// Hides the dialog even when no message follows, which is every case except
		// UPDATE_VERSION.
		hideProgressDialog();
		switch (loginResult)
		{
			case UPDATE_VERSION:
				GVTErrorHandler.handleNonCriticalUpdateVersion(GVTLoginActivity.this);
				break;
			default:
				break;
		}

	}

	/******************************************************************************
	 ************************** Hardware button press methods *********************
	 ******************************************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the whole application through LogoutManager and reports the key as consumed.
		// Other keys go to the superclass.
		boolean consume = true;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				LogoutManager.closeApplication(true);
				break;
			default:
				consume = super.onKeyDown(keyCode, event);
				break;
		}
		return consume;
	}

}

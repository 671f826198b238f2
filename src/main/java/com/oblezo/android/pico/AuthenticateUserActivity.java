/*
 * Asks the signed-in user to re-enter username and password before opening AppManagementActivity.
 * The confirm button checks that both fields are non-empty and that the lowercased username equals
 * Prefs.getUsername(). AuthenticateUserTask then runs CmsWrapper.firstAuthenticate on a background
 * thread behind a progress dialog the user cannot dismiss. On success the task opens
 * AppManagementActivity and finishes this one; failures go through handelLoginCMSResult or one of
 * the two alert helpers.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class AuthenticateUserActivity extends BaseToolbarActivity {
	
	private EditText usernameET = null;
	private EditText passwordET = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticate_user);
		initGUI();
	}
	
	private void initGUI() {
		usernameET = (EditText)findViewById(R.id.auth_usernameET);
		passwordET = (EditText)findViewById(R.id.auth_passwordET);
		
		// Masks the typed password.
		passwordET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		Button confirmBtn = (Button)findViewById(R.id.auth_confirm_btn);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Lowercasing means a typed "ABC" matches a stored "abc", while a stored name
				// containing uppercase letters can never match.
				String userName = usernameET.getText().toString().toLowerCase();
				String password = passwordET.getText().toString();
				
				if (!userName.equals("") && !password.equals("")) {
					// The local username check runs before any network request. A mismatch shows
					// the wrong-credentials popup without contacting the server.
					if (Prefs.getUsername().equals(userName)) {
						AsyncTask<Void, Void, Void> task = new AuthenticateUserTask();
						task.execute();
					}
					else {
						handleWrongCredentialsError();
					}
				}
				else {
					handleEmptyParametersError();
				}
			}
		});
	}
	
	/**
	 * An AsyncTask to perform authenticate new user request
	 */
	private class AuthenticateUserTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog pd = null;
		/**
		 * Null means firstAuthenticate gave no result object; otherwise isOperationResult decides
		 * success.
		 */
		BAuthenticateResultWrapper arw = null;
		
		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			if (pd != null) {
				try {
					pd.cancel();
				} catch (Exception e){
					// No need to log exception since it's probably a standard exception.
				}
			}
			
			// With no result object, the code comes from CmsWrapper's last error, falling back to
			// 0 if reading it throws.
			if (arw == null) {
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
					// No need to log.
				}
				handelLoginCMSResult(cmsResult);
			}
			else {
				if (arw.isOperationResult()){
					
					Intent intent = new Intent(AuthenticateUserActivity.this, AppManagementActivity.class);
					startActivity(intent);
					// Finishing keeps this screen off the back stack, so back from
					// AppManagementActivity does not return here.
					finish();
				}
				else {
					// A negative answer is passed as -1, and its LoginCMSResult mapping picks the
					// dialog.
					handelLoginCMSResult(-1);
				}
			}		
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			pd = new ProgressDialog(AuthenticateUserActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// The fields are read again and lowercased the same way as in the click handler, and
			// the domain is taken from Prefs.
			String userName = usernameET.getText().toString().toLowerCase();
			arw = CmsWrapper.firstAuthenticate(userName, passwordET.getText().toString(), Prefs.getDomain());

			return null;
		}	
	}
	
	public void handleWrongCredentialsError()
	{
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};	      
		
		String title = getString(R.string.wrong_credentials_title);
		String text = getString(R.string.wrong_credentials_message);
		
		// The alert has a single OK button that cancels the dialog; the second button slot is
		// passed as null.
		GUIUtils.createAlertDialog(AuthenticateUserActivity.this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}
	
	/**
	 * Only ACCESS_DENIED leads to the wrong-credentials popup. Every other result first tries the
	 * no-internet handler and shows the generic connection error only when that returns false.
	 */
	private void handelLoginCMSResult(int result) {
		
		UPCLoginActivity.LoginCMSResult loginCMSResult = UPCLoginActivity.LoginCMSResult.findValue(result);
		switch (loginCMSResult) {
		case ACCESS_DENIED: 
			handleWrongCredentialsError();
			break;
		default:
			if (!ErrorHandler.handleNoInternetError(this)) {
				ErrorHandler.handleConnectionError(this);
			}
			break;
		}
	}
	
	public void handleEmptyParametersError()
	{
		DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};	      
		
		String title = getString(R.string.missing_settings_title);
		String text = getString(R.string.missing_settings_message);
		
		GUIUtils.createAlertDialog(AuthenticateUserActivity.this, title, text, okButton, getString(R.string.ok_button), null, null, getPopUpErrorIcon());
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes this activity, and the event is still passed on to the superclass
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}
}

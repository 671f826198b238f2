/*
 * Lets a signed-in user either remove this device's service installation or deactivate the
 * customer's service, each after a confirmation popup. Each button set up in initGUI opens
 * createValidationPopup with its own texts and proceed listener. That listener starts a fresh
 * AsyncTask, which shows a progress dialog the user cannot dismiss, calls CmsWrapper on a
 * background thread, and handles the outcome back on the UI thread. On success both tasks clear
 * remember-me, close the rest of the application and open UPCDialogActivity with a result extra.
 * On failure, handelLoginCMSResult shows an error popup chosen by the AppManAction.
 */
package com.oblezo.android.pico;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.oblezo.android.pico.login.UPCDialogActivity;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.DeactivateServiceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.UninstallServiceResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

public class AppManagementActivity extends BaseToolbarActivity {

	private EditText usernameET = null;
	private EditText passwordET = null;
	
	/**
	 * Proceed listener for the delete confirmation. A new task is built on each click because an
	 * AsyncTask instance can be executed only once.
	 */
	private DialogInterface.OnClickListener deleteButtonclick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AsyncTask<Void, Void, Void> task = new DeleteDeviceTask();
			task.execute();
		}
	};
	
	/**
	 * Same pattern for the deactivate confirmation, running DeactivateServiceTask instead.
	 */
	private DialogInterface.OnClickListener deactivateButtonclick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			AsyncTask<Void, Void, Void> task = new DeactivateServiceTask();
			task.execute();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_management);
		initGUI();	
	}
	
	private void initGUI() {
		
		Button deactivateServiceButton = (Button)findViewById(R.id.Button_deactivate_service);
		deactivateServiceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				createValidationPopup(deactivateButtonclick, R.string.deactivate_confirm_popup_title, R.string.deactivate_confirm_popup_msg, R.string.deactivate_confirm_popup_proceed, R.string.deactivate_confirm_popup_cancel);
			}
		});
		
		Button deleteDeviceButton = (Button)findViewById(R.id.Button_delete_device);
		deleteDeviceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				createValidationPopup(deleteButtonclick, R.string.delete_confirm_popup_title, R.string.delete_confirm_popup_msg, R.string.delete_confirm_popup_proceed, R.string.delete_confirm_popup_cancel);
			}
		});
	}
	
	/**
	 * Tells handelLoginCMSResult which action failed, and that selects the title, message, help
	 * and retry texts and the help page type of the error popup.
	 */
	private enum AppManAction
	{
		DELETE_DEVICE,
		DEACTIVATE_SERVICE
	};
	
	/**
	 * Maps the CMS code to a LoginCMSResult, but the outer switch has only a default branch, so
	 * the branch taken does not depend on which value findValue returns. The action picks the
	 * popup, not the code. When ErrorHandler.handleNoInternetError returns true, no further popup
	 * is shown here.
	 */
	private void handelLoginCMSResult(int result, AppManAction appManAction) {
		
		UPCLoginActivity.LoginCMSResult loginCMSResult = UPCLoginActivity.LoginCMSResult.findValue(result);
		switch (loginCMSResult) {
		default:
			if (!ErrorHandler.handleNoInternetError(this)) {
				switch (appManAction) {
				case DEACTIVATE_SERVICE:
					ErrorHandler.handleAppManagementError(this, R.string.deactivate_error_popup_title, R.string.deactivate_error_popup_msg, R.string.deactivate_error_popup_help, R.string.deactivate_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_DEACTIVATE_SERVICE_ERROR);
					break;
				case DELETE_DEVICE:
					ErrorHandler.handleAppManagementError(this, R.string.delete_error_popup_title, R.string.delete_error_popup_msg, R.string.delete_error_popup_help, R.string.delete_error_popup_retry, UPCEmbeddedBrowserActivity.EmbeddedType.HELP_DELETE_DEVICE_ERROR);
					break;
				default:
					ErrorHandler.handleConnectionError(this);
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Shows a two-button alert in which the proceed button runs proceedAction and the cancel
	 * listener has an empty body. The four int arguments are string resource ids, resolved with
	 * getString before the dialog is built.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef, int proceedRef, int cancelRef) {
		
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		String title =  getString(titleRef);
		String msg = getString(messageRef);
		String proceedActionButton = getString(proceedRef);
		String cancelActionButton = getString(cancelRef);
		
		GUIUtils.createAlertDialog(AppManagementActivity.this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton, getPopUpErrorIcon());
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
	
	/**
	 * An AsyncTask to perform device delete request 
	 */
	private class DeleteDeviceTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Lives from onPreExecute to onPostExecute. It is not cancelable, so the user cannot
		 * dismiss it with back while the request runs.
		 */
		private ProgressDialog pd = null;
		/**
		 * Written by doInBackground and read in onPostExecute after it returns. Null means the
		 * uninstall call gave no result object.
		 */
		UninstallServiceResultWrapper usr = null; 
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
			
			// A null result carries no failure reason, so the code is taken from CmsWrapper's last
			// error. If that lookup throws, code 0 is passed instead.
			if (usr == null) {
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
					// No need to log.
				}
				handelLoginCMSResult(cmsResult, AppManAction.DELETE_DEVICE);
			}
			else {
				// Only OperationFailureReasons.NONE counts as success. Any other reason is
				// reported with code -1.
				if ( usr.getFailureReason() == OperationFailureReasons.NONE){	
					
					// On success the other activities are ended and remember-me is cleared before
					// the application is closed. This activity then still serves as the context
					// that starts UPCDialogActivity.
					LogoutManager.killAllActivities();
					
					// Stop using remember me 
					Prefs.setRememberMe(false);
					
					// Close the entire application.
					LogoutManager.closeApplicationWithoutCloseCurrentActivity(true, false);
					
					// Open the app message dialog activity with the appropriate result
					Intent intent = new Intent(AppManagementActivity.this, UPCDialogActivity.class);
					// The enum value is attached as a Serializable extra under the key
					// LOGIN_RESULT.
					intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.DEVICE_DELETED);
					AppManagementActivity.this.startActivity(intent);
				}
				else {
					handelLoginCMSResult(-1, AppManAction.DELETE_DEVICE);
				}
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			pd = new ProgressDialog(AppManagementActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The token call runs first and its return value is not used. The uninstall request
			// follows on the same background thread.
			CmsWrapper.getToken();
			usr = CmsWrapper.uninstallServiceForDevice();
			return null;
		}	
		
	}
	/**
	 * An AsyncTask to perform deactivate service request. 
	 */
	private class DeactivateServiceTask extends AsyncTask<Void, Void, Void>{

		private ProgressDialog pd = null;
		/**
		 * Null means deactivateService gave no result object, and it is handled as in
		 * DeleteDeviceTask.
		 */
		DeactivateServiceResultWrapper dsr= null;
		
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
			
			if (dsr == null) {
				int cmsResult = 0;
				try {
					cmsResult = CmsWrapper.getLastErrorFromCMS().getFailureReason().getCode();
				} catch (Exception e) {
					// No need to log.
				}
				handelLoginCMSResult(cmsResult, AppManAction.DEACTIVATE_SERVICE);
			}
			else {
				// Same success and failure handling as DeleteDeviceTask. It differs only in the
				// AppManAction passed on failure and the SERVICE_DEACTIVATED result extra.
				if (dsr.getFailureReason() == OperationFailureReasons.NONE){
					
					LogoutManager.killAllActivities();
					
					// Stop using remember me 
					Prefs.setRememberMe(false);
					
					// Close the entire application.
					LogoutManager.closeApplicationWithoutCloseCurrentActivity(true, false);
					
					// Open the app message dialog activity with the appropriate result
					Intent intent = new Intent(AppManagementActivity.this, UPCDialogActivity.class);
					intent.putExtra("LOGIN_RESULT", UPCLoginActivity.LoginResult.SERVICE_DEACTIVATED);
					AppManagementActivity.this.startActivity(intent);
				}
				else {
					handelLoginCMSResult(-1, AppManAction.DEACTIVATE_SERVICE);
				}
			}
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			pd = new ProgressDialog(AppManagementActivity.this);
			pd.setMessage(getResources().getString(R.string.progress_dialog_connection_msg));
			pd.setTitle(getResources().getString(R.string.progress_dialog_connection_title));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			CmsWrapper.getToken();
			// Deactivation is requested for the customer id stored in Prefs, after the same token
			// call as the delete task.
			dsr = CmsWrapper.deactivateService(Prefs.getCustomerId());
			return null;
		}	
	}
}

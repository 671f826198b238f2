/*
 * Handles CMS keep-alive results and the recovery flows they start. The callback only logs a null
 * result and turns an authorization-required failure into a popup that signs the client off.
 * Otherwise it acts on the first client message: reload the phone configuration, sign off, or
 * reset and log in again. Reset and login runs in an AsyncTask that resets the service, logs the
 * phone engine out and waits for its logout callback on a shared lock object. It then performs a
 * combined login and picks a success, retry or restart popup from the outcomes. UI work started
 * from the callback is posted to the current activity's handler.
 */
package com.oblezo.android.pico.cms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BClientMessage;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ReactivateServiceResultWrapper;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import java.util.List;

public class CmsKeepAliveManager {
	
	private final static String TAG = "CmsKeepAliveManager";
	
	/**
	 * Runs on whichever thread calls it; when given to CmsKeepAlive that is its Timer thread, so
	 * UI changes here go through posted Runnables.
	 */
	public static CmsKeepAlive.KeepAliveResult keepAliveResult = new CmsKeepAlive.KeepAliveResult() {
		@Override
		public void onKeepAliveResult(BKeepAliveResultWrapper response) 
		{
			if (response != null)
			{
				List<BClientMessage> clientMsg = response.getMsg();
				
				// An authorization failure takes precedence, and any client messages in the same
				// response are ignored.
				if (response.getFr() == OperationFailureReasons.AUTHORIZATION_REQUIRED)
				{
					// for debugging
					Log.d(TAG, "CMS KeepAlive second AUTHORIZATION_REQUIRED simulate SIGN_OFF");
					handlePasswordChangedPopup();
				} 
				
				else 
				{
					// Other failure reasons are only logged, and the messages are still processed
					// below.
					if (response.getFr() != OperationFailureReasons.NONE)
					{
						Log.w(TAG, "CMS KeepAlive OperationFailureReasons: " + response.getFr().getMessage());
					}
					
					if (clientMsg == null || clientMsg.isEmpty())
						Log.d(TAG, "CMS KeepAlive 200 OK");
					else
					{
						// Only the first message in the list is acted on.
						BClientMessage.ClientMessageTypes clientMessageType = clientMsg.get(0).getMessageType();	
						switch (clientMessageType)
						{
							case RELOAD_CONFIGURATION:
								Log.d(TAG, "CMS KeepAlive RELOAD_CONFIGURATION");
								reloadCmsConfiguration();
								break;
							case SIGN_OFF: 
								Log.d(TAG, "CMS KeepAlive SIGN_OFF");
								LoginManager.signOffClient(false);
								break;
							case RESET_AND_LOGIN:
								Log.d(TAG, "CMS KeepAlive RESET_AND_LOGIN");
								resetAndLogin();
								break;
							default:
								break;
						}
					}
				}
			}
			else
			{
				// Coming from CmsKeepAlive, null means both the request and its one retry returned
				// nothing; only a warning is logged.
				Log.w(TAG, "CMS KeepAlive was unsuccessful");	
			}
		}
	};
	
	/**
	 * The synchronizer to monitor the reset request
	 */
	private final static Object waitFlag = new Object();
	

	/**
	 * Reload CMS Configuration
	 *
	 * @return operation result
	 */
	public static boolean reloadCmsConfiguration() {
		// Clears the phone engine's accounts and restarts its thread with the app context; returns
		// false if either step throws. The keep-alive caller ignores the result.
		boolean isReloadOk;
		try {
			MVPhoneCommands.clearAccounts();
			PhApp.reinitPhoneThread(AndroidAdapter.getContext());
			isReloadOk = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.w(TAG,"reloadCmsConfiguration error: " + e);
			isReloadOk = false;
		}
		return isReloadOk;
	}
	
	/**
	 * This method responsible to show popup when CMS response is "Authorization Required"
	 * when the user will click Ok the app will logout.
	 */
	public static void handlePasswordChangedPopup() {
		final DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Sign-off waits for the user to confirm and passes true, unlike the direct
				// SIGN_OFF message, which passes false.
				LoginManager.signOffClient(true);
			}

		};
		
		// With no current or previous activity nothing is shown and no sign-off happens; the
		// activity must also be a BaseToolbarActivity for the cast to its handler to work.
		final Activity activity = getCurrentActivity();
		if (activity != null)
		{
			final String title = activity.getString(R.string.keep_alive_password_change_error_popup_title);
			final String text = activity.getString(R.string.keep_alive_password_change_error_popup_msg);
				
			((BaseToolbarActivity)activity).handler.post(new Runnable() {
				
				@Override
				public void run() {
					GUIUtils.createAlertDialog(activity, title, 
							text, okButton, 
							activity.getString(R.string.keep_alive_password_change_error_popup_ok), 
							null, null, BaseToolbarActivity.getPopUpIcon());
				}
			});	
		}
	}
	
	public static void resetAndLogin() {
		final Activity activity = getCurrentActivity();
		if (activity != null)
		{
			((BaseToolbarActivity)activity).handler.post(new Runnable() {
				
				@Override
				public void run() {
					GUIUtils.createToast(activity, activity.getString(R.string.keep_alive_reset_and_login_toast));
					// Created and executed inside the posted Runnable on the handler's thread; the
					// argument 1 marks the first attempt, which onPostExecute uses to offer a
					// retry.
					new ResetAndLoginTask().execute(1);
				}
			});	
		}
	}
	
	public static Activity getCurrentActivity()
	{
		// Falls back to the previous activity when no current one is set, and may still return
		// null.
		Activity activity = PhApp.getCurrentActivity();
		
		if (activity == null)
			activity = PhApp.getPreviousActivity();
		
		Log.d(TAG, "getCurrentActivity Activity: " + activity);
		
		return activity;
	}
	
	/**
	 *	AsyncTask for the reset operation
	 */
	private static class ResetAndLoginTask extends AsyncTask<Integer, Void, Void>
	{
		/**
		 * pd stays null when no activity existed in onPreExecute, so onPostExecute checks it
		 * before cancelling.
		 */
		private ProgressDialog pd;
		/**
		 * Set in doInBackground and read in onPostExecute: dsr holds the reset outcome and clrw
		 * the combined login outcome.
		 */
		BCombinedLoginResultWrapper clrw = null;
		ReactivateServiceResultWrapper dsr = null;
		/**
		 * 1 for the first attempt from resetAndLogin, 2 for the retry started from the
		 * first-failure popup.
		 */
		private int resetCounter;
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			Activity activity = getCurrentActivity();
			if (activity != null)
			{
				pd = new ProgressDialog(activity);
				pd.setMessage(activity.getResources().getString(R.string.progress_dialog_connection_msg));
			    pd.setTitle(activity.getResources().getString(R.string.progress_dialog_connection_title));
				pd.setCancelable(false);
				pd.show();
			}
		}
		
		@Override
		protected Void doInBackground(Integer... count) {
			try
			{
				resetCounter = count[0];
				// Called before the reset; its return value is not used.
				CmsWrapper.getToken();
				dsr = CmsWrapper.resetService(Prefs.getCustomerId());
				
				// Logout and login follow only a reset that returned NONE; otherwise clrw stays
				// null and onPostExecute treats the run as a failed reset.
				if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
				{
					// -1 means the attribute is unset, so LogoutManager's default timeout is used.
					int unregisterTimeout = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT) == -1 ? LogoutManager.sipUnregisterTimeout : CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.CMS_SIP_UREGISTER_TIMEOUT);
					
					Log.d(TAG, "unregisterTimeout " + unregisterTimeout);
					
					// Registered before logout so the callback is in place when logout finishes;
					// it wakes the thread waiting on waitFlag below.
					MVPhoneCommands.setLogoutCallback(unregisterTimeout, new Runnable() {
			         @Override
			         public void run() {
		               synchronized (waitFlag) {
		                  Log.d("BBB", "Notify");
		                  waitFlag.notifyAll();
		               }
			         }
			      });
					
					MVPhoneCommands.logout();
					
					synchronized (waitFlag) {
		            Log.d("BBB", "Before Wait");
		            try {
		               // Waits at most 15 s; after a timeout or an interruption the combined login
		               // still runs.
		               waitFlag.wait(15000);
		            } catch (InterruptedException e) {
		               Log.d("BBB", "Thread interrupted");
		            }
	
		            Log.d("BBB", "After Wait");
		            clrw = CmsWrapper.combinedLogin();
		         }
				}
			}
			
			 catch (Throwable t) {
			}
			
			// Any throwable ends the work early and leaves dsr and clrw at whatever they reached;
			// onPostExecute decides using only those fields.
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)  {
			super.onPostExecute(result);
			if (pd!=null) {
				try {
					pd.cancel();
			    } catch (Exception e) {
			    }
			}
			
			// If the reset failed, attempt 1 gets the retry popup and attempt 2 gets the restart
			// popup with activation kept. If the reset worked but login is null or failed, the
			// restart popup keeps activation only for the lock, disabled or unknown-user reasons.
			// Login NONE applies the new login.
			if (dsr != null && dsr.getFailureReason() == OperationFailureReasons.NONE)
			{
				if (clrw == null)
				{
					Log.d(TAG, "clrw == null");
					
					// With no login result, the last CMS error sets the popup's flag; a null error
					// is handled like any unlisted reason and clears activation.
					BCmsError errorMessage = CmsWrapper.getLastErrorFromCMS();
					if (errorMessage != null)
						Log.d(TAG, "clrw error == " + errorMessage.getFailureReason());
					else
						Log.d(TAG, "clrw error == null");
					
					//user doesn't exist and service is disabled or locked
					if (errorMessage != null && (errorMessage.getFailureReason() == OperationFailureReasons.DEVICE_LOCKED || 
							errorMessage.getFailureReason() == OperationFailureReasons.SERVICE_IS_DISABLED ||
							errorMessage.getFailureReason() == OperationFailureReasons.SERVICE_LOCKED ||
							errorMessage.getFailureReason() == OperationFailureReasons.USER_DOES_NOT_EXIST ||
							errorMessage.getFailureReason() == OperationFailureReasons.USER_IS_LOCKED))
					{
						handleResetSecondFailurePopup(true);
					} else
					{
						handleResetSecondFailurePopup(false);
					}
				}
				else if (clrw.getFr() == OperationFailureReasons.DEVICE_LOCKED ||
						clrw.getFr() == OperationFailureReasons.SERVICE_IS_DISABLED ||
						clrw.getFr() == OperationFailureReasons.SERVICE_LOCKED ||
						clrw.getFr() == OperationFailureReasons.USER_DOES_NOT_EXIST ||
						clrw.getFr() == OperationFailureReasons.USER_IS_LOCKED ) 
				{
					handleResetSecondFailurePopup(true);
				}
				else if (clrw.getFr() != OperationFailureReasons.NONE)
				{
					handleResetSecondFailurePopup(false);
				}
				else
				{
					// Stores the new login result on LoginManager and applies it, then shows
					// success and refreshes the login state in the GUI.
					LoginManager.clrw = clrw;
					LoginManager.reset(clrw);
					handleResetSuccessPopup();
					CallBackHandler.loginStateChangedGUI();
				}
			} else
			{
				if (resetCounter == 1)
				{
					handleResetFirstFailurePopup(); //display message and let the user click retry
				}
				else
				{
					handleResetSecondFailurePopup(true); //TODO: check if for the second reset attempt we also want to try automatic login??
				}
			}
		}
		
		/**
		 * This method shows the first reset failure popup and restart the second reset attempt
		 */
		public void handleResetFirstFailurePopup() {
			DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// Starts a new task with count 2, so a second reset failure no longer offers a
					// retry.
					new ResetAndLoginTask().execute(2);
				}

			};
			
			Activity activity = getCurrentActivity();
			
			if (activity != null)
			{	
				String title = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_title);
				String text = activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_msg);
					
				GUIUtils.createAlertDialog(activity, title, text, okButton, 
						activity.getString(R.string.keep_alive_reset_and_login_first_reset_error_popup_retry), 
						null, null, BaseToolbarActivity.getPopUpIcon());
			}
		}
		
		/**
		 * This method show the second reset failure popup and kill the app.
		 * @param tryToSignInAutomatically - if false the customer is marked as not activated before the app restarts
		 */
		public void handleResetSecondFailurePopup(final boolean tryToSignInAutomatically) {
			// Without an activity no popup is shown and the app is not restarted.
			final Activity activity = getCurrentActivity();
			
			if (activity != null)
			{
				DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						//kill all activites
						try
						{
							// Only a false flag clears the customer's activation, before the
							// activities are closed and SplashActivity is started from the old
							// activity.
							if (!tryToSignInAutomatically) // set not activate in this case
							{
								Prefs.setActivated(Prefs.getCustomerId(), false);
							}
						
							LogoutManager.killAllActivities();
							LogoutManager.closeApplication(true, false);
							Intent mIntent = new Intent(activity, SplashActivity.class);
							activity.startActivity(mIntent);
						} catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
	
				};
				
				String title = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_title); 
				String text = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_msg);
				String buttonText = activity.getString(R.string.keep_alive_reset_and_login_second_reset_error_popup_ok);
					
				GUIUtils.createAlertDialog(activity, title, text, okButton, buttonText,
						null, null, BaseToolbarActivity.getPopUpIcon());
			}
		}
		
		/**
		 * This method shows the reset success popup.
		 */
		public void handleResetSuccessPopup() {
			// The button only closes the dialog; the login was already applied before this popup.
			DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}

			};
			
			Activity activity = getCurrentActivity();
			
			if (activity != null)
			{	
				String title = activity.getString(R.string.reset_success_popup_title);
				String text = activity.getString(R.string.reset_success_popup_msg);
					
				GUIUtils.createAlertDialog(activity, title, text, okButton, 
						activity.getString(R.string.reset_success_popup_ok), null, null, BaseToolbarActivity.getPopUpIcon());
			}
		}
	} 
}

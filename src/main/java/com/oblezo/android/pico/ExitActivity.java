/*
 * Shows the exit screen's standby, shutdown and sign-out buttons, each guarded by a confirmation
 * dialog from createValidationPopup whose proceed listener performs the chosen exit. Standby and
 * shutdown keep or clear the saved customer id and user name according to the remember-me
 * preference, then close the application through LogoutManager. Sign-out either calls logout at
 * once or, when CMMS is enabled, first reports the logout to the server on a background
 * CmmsLogoutTask and continues in its onPostExecute on the UI thread. Boolean string resources
 * decide which buttons appear.
 */
package com.oblezo.android.pico;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class ExitActivity extends BaseToolbarActivity  
{
	static String TAG = "ExitActivity";

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit_screen);
        
        initGUI();
	}
 
	private void initGUI() 
	{
		Button standbyButton = (Button) findViewById(R.id.standby_Button);
		Button shutdownButton = (Button) findViewById(R.id.shutdown_Button);
		Button signoutButton = (Button) findViewById(R.id.signout_Button);
		
		View.OnClickListener standbyClick = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				createValidationPopup(standbyButtonClick, R.string.exit_warning_standby_title, R.string.exit_warning_standby_msg);
			}
		};
		standbyButton.setOnClickListener(standbyClick);

		boolean cd2dmModeEnable = PicoUtils.getStringBoolean(R.string.c2dm_mode_enable);
		boolean gcmModeEnable = PicoUtils.getStringBoolean(R.string.enable_gcm);

		// Standby shows only when it is enabled and at least one push mode (C2DM or GCM) is on;
		// enable_stand_by_exit true with both push flags false still hides it.
		if (PicoUtils.getStringBoolean(R.string.enable_stand_by_exit) && (cd2dmModeEnable || gcmModeEnable))
		{
			standbyButton.setVisibility(View.VISIBLE);
		}
		else
		{
		  standbyButton.setVisibility(View.GONE); 
		}

		View.OnClickListener shutdownClick = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				createValidationPopup(shutdownButtonClick, R.string.exit_warning_shutdown_title, R.string.exit_warning_shutdown_msg);
			}
		};
		shutdownButton.setOnClickListener(shutdownClick);

		View.OnClickListener signoutClick= new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				createValidationPopup(signoutButtonClick,  R.string.exit_warning_signout_title, R.string.exit_warning_signout_msg);
			}
		};
		signoutButton.setOnClickListener(signoutClick);
	
		if(PicoUtils.getStringBoolean(R.string.enable_shotdown_exit)){
			shutdownButton.setVisibility(View.VISIBLE);
		} else {
			shutdownButton.setVisibility(View.GONE);
		}
		
		if(PicoUtils.getStringBoolean(R.string.enable_logout_exit)){
			signoutButton.setVisibility(View.VISIBLE);
		} else {
			signoutButton.setVisibility(View.GONE);
		}
	}
	/**
	 * Builds the confirmation dialog: proceedAction runs on the proceed button, while the cancel
	 * listener does nothing of its own, so the screen is left as it was.
	 */
	private void createValidationPopup(DialogInterface.OnClickListener proceedAction, int titleRef, int messageRef) 
	{
		DialogInterface.OnClickListener cancelAction = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) {};
		};
		
		String title = getString(titleRef);
		String msg = getString(messageRef);
		
		String proceedActionButton = getString(R.string.exit_warning_proceed);
		String cancelActionButton = getString(R.string.exit_warning_cancel);
		
		GUIUtils.createAlertDialog(this, title, msg, cancelAction, cancelActionButton, proceedAction, proceedActionButton, getPopUpErrorIcon());
	}
	
	DialogInterface.OnClickListener standbyButtonClick = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int which) 
        {
        	dialog.cancel();
        	
        	// With remember-me off, the saved customer id and user name are cleared and
        	// closeApplication receives true; with it on, they are kept and it receives false.
        	if(!Prefs.getRememberMe()) {
    			Prefs.setCustomerId(null);
    			Prefs.setUserName(null);
    		}
        	
        	LogoutManager.closeApplication(!Prefs.getRememberMe());
		}
    };

    DialogInterface.OnClickListener shutdownButtonClick = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int which) 
        {
    		Prefs.getUsername();
    		
    		if(!Prefs.getRememberMe()) {
    			Prefs.setCustomerId(null);
    			Prefs.setUserName(null);
    		}
    		
        	// Passes true whatever remember-me says, though the stored identity is still cleared
        	// only when remember-me is off.
        	LogoutManager.closeApplication(true);
		}
    };
 
    DialogInterface.OnClickListener signoutButtonClick = new DialogInterface.OnClickListener() 
    {
        public void onClick(DialogInterface dialog, int which) 
        {
        	// With CMMS on, the server call runs off the UI thread behind a progress dialog;
        	// otherwise logout runs directly.
        	if(PicoUtils.getStringBoolean(R.string.cmms_enable))
    		{
        		showProgressDialog();
        		new CmmsLogoutTask().execute();
    		}
        	else
        		logout();
        }
    };
    private class CmmsLogoutTask extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * Starts true, so only a pelephone status update that returns false marks the server
    	 * logout as failed; an exception or the social-network branch leaves it true.
    	 */
    	private boolean res = true;
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			hideProgressDialog();
			// A failed status update shows an error popup only when show_logout_error_popup is
			// set; its OK still clears Prefs2 and logs out, and its retry does nothing. In every
			// other case Prefs2 is cleared and logout runs directly.
			if (!res && PicoUtils.getStringBoolean(R.string.show_logout_error_popup))
        		PaltelErrorAndMessageHandler.handleConnectionError(ExitActivity.this, new PaltelErrorAndMessageHandler.ErrorButtonCallBack()
					{
        				public void onRetryClick()
        				{	
        				}
        				public void onOkClick()
        				{
    						Prefs2.clear();
    						logout();
        				}
					}, getString(R.string.exit_error_msg), getString(R.string.exit_error_title), true);
        	else 
        	{
        		Prefs2.clear();
        		logout();
        	}
		}
		protected Void doInBackground(Void... params)
		{
			try 
			{
	    		// Both CMMS timeouts are set to 5 seconds (5*1000 ms), which bounds how long a
	    		// logout waits on the server.
	    		CmmsApi.setLongTimeout(5*1000);
	    		CmmsApi.setShortTimeout(5*1000);

	    		if(LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT)
	    			res = CmmsApi.updateClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME), PelephoneLoginActivity.IN_STATUS_FALSE);
	    		else if(Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null)
	    			CmmsApi.disconnectSocialNetwork(SocialManager.getInstance().getSocialType());
			}
			catch (Throwable th)
			{
				Log.e(TAG, "CmmsLogoutTask", th);
			}
			return null;
		}
		
    }
    
    /**
     * Clears local call records, the DBTables registry and the XMPP preferences before the account
     * preferences are reset.
     */
    private void logout()
    {
    	CallsTable.getInstance().removeCalls(null, PhApp.CALLTYPEALL);
    	DBTables.getInstance().clear();

		XMPPAdapter.getInstance().clearPrefs();
		
		// The customer id is read here to deactivate it, so this line must run before
		// setCustomerId(null) clears it.
		Prefs.setActivated(Prefs.getCustomerId(), false);
		Prefs.setCustomerId(null);
		Prefs.setDeviceRegistrationID(null);
		Prefs.setUserName(null);
		// The static-registration flag from the CMS attributes is passed to closeApplication
		// together with fixed flags.
		boolean isStaticRegistrationEnabled = CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.STATIC_REGISTRATION_ENABLED);
		LogoutManager.closeApplication(true, true, isStaticRegistrationEnabled, true, false);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back finishes this screen, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}

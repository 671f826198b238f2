/*
 * Reacts to three broadcast actions: connectivity changes, a watchdog request for a silent login,
 * and a client restart. A connectivity change is recorded in NetworkUtils and revives a CRUSHED
 * login state to ACTIVE, starting the SIP phone service when it is not running. While ACTIVE, a
 * connect starts location checks and ConnectivityService, and a disconnect tears down calls and
 * the phone engine's network settings. The silent login path runs only for a signed-in peerless
 * user whose state is CRUSHED; restart simply relaunches the splash screen.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.location.ACLocationManagerWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class EventsReceiver extends BroadcastReceiver
{
	static final String TAG = "MVReceiver";

    private static final String WATCHDOG_SILENT_LOGIN = "com.action.watchdog.ixlator.silent_login";
    
	private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public static final String RESTART_EVENT = "com.action.restart.client";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		Log.d(TAG, action);

		if (action.equals(CONNECTIVITY_ACTION)) 
		{
			Log.d(TAG, "LoginManager.getAppState() = " + LoginManager.getAppState());

			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			boolean connectivity = info.isConnected();
			Log.d(TAG, "Internet is connected: " + connectivity);
			
			NetworkUtils.setConnectionStateFromIntent(connectivity);
			
			// Because the state is set to ACTIVE here, the block below also runs on the same
			// broadcast, so a revived client handles this connectivity change immediately.
			if (LoginManager.getAppState() == LoginManager.AppLoginState.CRUSHED) {
				Log.d(TAG, "APP CRUSHED. SET ACTIVE");
				LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
				
				if(!SipPhoneService.sipPhoneStarted) {
					Log.d(TAG, "SipPhoneService not started");
					AndroidAdapter.getContext().startService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
				}
			}

			if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE) {
				// When disconnected, both this alarm and the teardown in the else branch below
				// run, since the two checks read the same connection flag.
				if (!connectivity) {
					Log.d(TAG,  "no connection. start alarm");
					SIPAlarmReceiver.setNetworkChangeAlarm();
				}
				
				if (info.isConnected()) 
				{
					if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT && PicoUtils.getStringBoolean(R.string.use_location_service)) {
						ACLocationManagerWrapper.getInstance().startLocationUpdates();
					}
					if (PicoUtils.getStringBoolean(R.string.generic_location_service)) {
						ACLocationManagerWrapper.getInstance().updateLocationCheck();
					}
							
					Log.d(TAG, "connection changed and catched");
					// The static wake lock is taken before the service start so the device stays
					// awake until ConnectivityService handles the intent.
					WakefulIntentService.acquireStaticLock(context);
					context.startService(new Intent(context, ConnectivityService.class));
				} 

				else 
				{
					// With VoIP call handover enabled in the CMS attributes, calls are left up;
					// otherwise every call is hung up.
					if (!CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.VOIP_CALL_HANDOVER_ENABLED)) {
						MVPhoneCommands.hangupAll();
					}
					
					// A failure while clearing the network settings is only logged, so the login
					// state update below still happens.
					try {
						MVPhoneCommands.setNet(null, null, null, null);
						Log.d(TAG, "setNet null");
					} catch (Exception e) {
						Log.e(TAG, "setNet error: ", e);
					}
					
					MVPhoneCommands.loginStateChanged(0, 0);
				}
			}
		}
        else if (action.equals(WATCHDOG_SILENT_LOGIN)) {
            if (Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
                LoginManager.AppLoginState appState = LoginManager.getAppState();
                // Any other state means the client is already running, so no second login starts.
                if (appState == LoginManager.AppLoginState.CRUSHED) {
                	Log.d(TAG, "Silent login event");
                	BaseCmmsLoginActivity.initCMMS();
                	PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
                } else {
                	Log.d(TAG, "Silent login event failed - client is open already");
                }
            } else {
        		Log.d(TAG, "Silent login event failed - client not logged in");
            }
        }
        else if(action.equals(RESTART_EVENT)) {
        	Log.d(TAG, "Restart event");
        	Intent i = new Intent(context,SplashActivity.class);
        	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
        }
	}
}

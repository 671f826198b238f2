/*
 * Android service whose creation drives app start-up. It marks the phone as started and starts the
 * SIP re-login alarm. It then replays a pending restart, either as a silent login or by opening
 * the splash screen, clears the restart flags and recovers from a crashed app state. On
 * destruction it clears the started flag and, for an active or crashed app, closes the SIP network
 * setup; binding is not offered.
 */
package com.oblezo.android.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.StrictMode;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.PaltelLoginHandler;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;

public class SipPhoneService extends Service {
	final static String TAG = "Service";
	
	/**
	 * Public and static so other code can check it without holding the service; true from onCreate
	 * until onDestroy.
	 */
	public static boolean sipPhoneStarted = false;

	public SipPhoneService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "service started, pid=" + android.os.Process.myPid());
		sipPhoneStarted = true;
		
		// permitAll lifts StrictMode limits on the main thread, where onCreate runs, so network or
		// disk work started below is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy);
		
		SIPAlarmReceiver.start();
		
		//restart mode should be handled before the state of the APP/LOGIN
		if (Prefs.getRestartMode()) {
			if (Prefs2.getBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN)) {
				Log.d(TAG, "silent restart");
				BaseCmmsLoginActivity.initCMMS();
				// PEERLESS branding logs in silently with the device IMEI; any other branding uses
				// the generic handler with no arguments.
				if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
					Log.d(TAG, "peerless reloadConfiguration");
					PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(AndroidAdapter.getContext()));
				} else {
					Log.d(TAG, "generic reloadConfiguration");
					PaltelLoginHandler.getInstance().runSilentLogin();
				}
			} else {
				Log.d(TAG, "normal restart");
				Intent i = new Intent(AndroidAdapter.getContext(), SplashActivity.class);					
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
		//disable restart mode to not interfere with the normal APP starting
		Prefs2.setBoolean(Prefs2.PF.RESTART_MODE_WITH_SILENT_LOGIN, false);
		Prefs.setRestartMode(false);
		
		//handle application killed or crashed state
		switch (LoginManager.getAppState()) {
			case CRUSHED:
				Log.d(TAG, "start crash state");
				NotificationUtils.getInstance().setRegisterState(false);
                // The state is set to ACTIVE before recovery so a later creation does not repeat
                // it; onDestroy still closes the network in that state.
                LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
				startAppAfterCrash();
				Log.d(TAG, "end crash state");
				break;
			default:
				break;
        }
	}
	
	private void startAppAfterCrash() {
		LoginManager.performGetToken();
		// loginMethod is SILENT_LOGIN only while init and the login-state update run, then reverts
		// to PICO_LOGIN.
		LoginManager.loginMethod = LoginClassification.LoginMethod.SILENT_LOGIN;
        PhApp.setGuiHandler();
        PhApp.init();
		MVPhoneCommands.loginStateChanged(0, 0);
		PhApp.appInit = true;
		LoginManager.loginMethod = LoginClassification.LoginMethod.PICO_LOGIN;
		NotificationUtils.getInstance().setRegisterState(MVPhoneCommands.isRegistered());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sipPhoneStarted = false;
		Log.d(TAG, "service destroyed");
		try {
			// Null arguments to setNet close the listen points; a SipException is logged and not
			// rethrown.
			if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE || LoginManager.getAppState() == LoginManager.AppLoginState.CRUSHED)
				MVPhoneCommands.setNet(null, null, null, null);
		} catch (SipException e) {
			Log.e(TAG, "close listen points error", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "service bind" + intent);
		// Returning null means clients cannot bind; the service is used only by starting it.
		return null;
	}

}

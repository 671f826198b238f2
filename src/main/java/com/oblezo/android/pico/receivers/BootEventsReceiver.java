/*
 * Handles the boot-completed broadcast by deciding whether the app resumes or shuts down. For the
 * peerless branding, a signed-in user either gets a silent login or has the SIP phone service
 * started with the login state set to CRUSHED. The silent login happens when more minutes than the
 * CMS boot interval have passed since the last login. For other brandings an empty stored UUID
 * closes the app at once. Otherwise the app is marked closed, and the splash screen starts only in
 * auto-startup mode when the secure client resource is off.
 */
package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.engine.SipPhoneService;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class BootEventsReceiver extends BroadcastReceiver
{
	private static final String TAG = "Receiver";
	
	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		Log.d(TAG, action);
		
		if (action.equals(BOOT_COMPLETED)) 
		{
			if (LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PEERLESS) {
				
				if(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN)) {
					LoginManager.setCLRW();
					
					int loginBootInterval = CmsAttributeWrapper.getInstance().getInt(CmsCmmsAttribute.LOGIN_BOOT_INTERVAL);
					long prefLoginTime = Prefs2.getLong(Prefs2.PF.PEERLESS_LAST_TIME_LOGIN);
					long currentLoginTime = System.currentTimeMillis();
					// Whole minutes since the last stored login, truncated by integer division:
					// 2,759,000 ms gives 2759 s, then 45 min.
					long currentInterval = ((currentLoginTime - prefLoginTime)/1000)/60;
					
					Log.d(TAG, "PEERLESS boot login. interval: " + loginBootInterval + ", currentInterval: " + currentInterval);
					
					BaseCmmsLoginActivity.initCMMS();
					
					// The test is strictly greater: with an interval of 45 and 45 elapsed minutes,
					// no silent login runs, and the service branch below is taken only if the SIP
					// phone is not yet started.
					if (currentInterval > loginBootInterval) {
						Log.d(TAG, "PEERLESS boot start");
						PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(context));
					}
					else if(!SipPhoneService.sipPhoneStarted) {
						LoginManager.setAppState(LoginManager.AppLoginState.CRUSHED);
						AndroidAdapter.getContext().startService(new Intent(AndroidAdapter.getContext(), SipPhoneService.class));
					}
				}
			}
			else if (Prefs.getSPUuid().equals("")) {
				Log.d(TAG, "no uuid in the system");
				Log.d(TAG, "stop pico app after boot");
				LogoutManager.closeApplicationFromBoot();
				return;
			}

			// Non-peerless brandings reach this point only when a UUID is stored, since the empty
			// case returned above; the peerless branch never enters here.
			if (LoginClassification.getLoginBrandingType() != LoginClassification.LoginBrandingType.PEERLESS) {
				Prefs.setAppOpen(false);
				
				if (Prefs.isAutoStartupMode() && !PicoUtils.getStringBoolean(R.string.use_secure_poc_client))  {
					Log.d(TAG, "starting pico app after boot");
					
					Intent startupIntent = new Intent(context, SplashActivity.class);
					startupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startupIntent);
				}
				else {
					Log.d(TAG, "stop pico app after boot");
					LogoutManager.closeApplicationFromBoot();
				}
			}
		}
	}
}

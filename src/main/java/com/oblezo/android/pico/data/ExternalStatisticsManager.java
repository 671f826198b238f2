/*
 * Sends one-time tracking events to Facebook and AppsFlyer, using stored preferences so each step
 * runs only once.
 */
package com.oblezo.android.pico.data;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

public class ExternalStatisticsManager {
	
	private static final String TAG = "ExternalStatisticsManager";
	
	public static void sendFacebookstatistic() {
        String facebookAppID = AndroidAdapter.getContext().getString(R.string.facebook_app_id);
        boolean facebookTracking = Prefs2.getBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH);
        // The stored flag is set only after activation, so an empty app ID leaves it unset and the
        // call is retried next time.
        if (!facebookTracking) {
        	if (!(facebookAppID == null) && !(facebookAppID.equals(""))) {
        		Log.d(TAG, "facebook");
        		AppEventsLogger.activateApp(AndroidAdapter.getContext(), facebookAppID);
        		Prefs2.setBoolean(Prefs2.PF.INIT_FACEBOOK_PUBLISH, true);
        	}
        }
	}

	public static void sendAppsflyerstatistic(int state, String userName) {
        int appsflyerState = Prefs2.getInt(Prefs2.PF.APPSFLYER_STATE);
        // The stored state must equal the caller's state: state -1 sends the install tracking and
        // advances to 0, state 0 sends the registration event and advances to 1. Other states only
        // log. An empty app ID leaves the state unchanged.
        if (appsflyerState == state) {
	        String appsflyerAppID = AndroidAdapter.getContext().getString(R.string.apps_flyer_app_id);
	        if (!(appsflyerAppID == null) && !(appsflyerAppID.equals(""))) {
	        	Log.d(TAG, "AppsFlyerLib stage: " + (state+1));
	        	switch (state) {
	        	case -1:
	        		AppsFlyerLib.sendTracking(AndroidAdapter.getContext());
	        		AppsFlyerLib.setAppsFlyerKey(appsflyerAppID);
	        		Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, state+1);
					break;
				case 0:
					AppsFlyerLib.sendTrackingWithEvent(AndroidAdapter.getContext(), "registration", userName);
					Prefs2.setInt(Prefs2.PF.APPSFLYER_STATE, state+1);
					break;
			}
	        }
        }
	}

}

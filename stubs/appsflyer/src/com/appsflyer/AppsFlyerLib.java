/* Stand-in for the AppsFlyer SDK (outside service, not available): tracking calls are accepted and dropped. Only the members the app calls. */
package com.appsflyer;


import android.content.Context;

public class AppsFlyerLib {
	public static void setAppsFlyerKey(String key) {
	}

	public static void sendTracking(Context context) {
	}

	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
	}
}

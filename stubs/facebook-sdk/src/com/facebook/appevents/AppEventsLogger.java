/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook.appevents;


import android.content.Context;

public class AppEventsLogger {
	/**
	 * Logs nothing here, unlike the SDK's app-activation event.
	 */
	public static void activateApp(Context context, String applicationId) {
	}
}

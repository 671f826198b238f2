/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


import android.content.Context;

public class FacebookSdk {
	/**
	 * Empty here, unlike the SDK, which initializes itself.
	 */
	public static void sdkInitialize(Context context) {
	}
}

/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


/**
 * The SDK's tracker calls onCurrentAccessTokenChanged on changes; this one never does.
 */
public abstract class AccessTokenTracker {
	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
	}
}

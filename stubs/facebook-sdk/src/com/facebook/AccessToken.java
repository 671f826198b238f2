/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


public class AccessToken {
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	/** Never signed in. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getToken() {
		return token;
	}
}

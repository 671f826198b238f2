/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}

/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}

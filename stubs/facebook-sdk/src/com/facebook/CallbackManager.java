/* Stand-in for the Facebook SDK (not on Maven Central): answers "not signed in"; a login attempt ends in onCancel. Only the members the app calls. */
package com.facebook;


import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class CallbackManager {
	final List<FacebookCallback<?>> callbacks = new ArrayList<FacebookCallback<?>>();

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** No sign-in can succeed: every registered callback is told the login was cancelled. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		for (FacebookCallback<?> callback : callbacks)
			callback.onCancel();
		// Always true, unlike the SDK for unknown codes.
		return true;
	}

	public void register(FacebookCallback<?> callback) {
		callbacks.add(callback);
	}
}

package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM events that GCMIntentService dispatches.
 */
public interface GCMListener {
	void onRegistered(Context context, String registrationId);

	void onUnregistered(Context context, String registrationId);

	void onMessage(Context context, Intent intent);

	/**
	 * total is the number of messages the GCM server deleted without delivering them.
	 */
	void onDeletedMessages(Context context, int total);

	void onError(Context context, String errorId);

	boolean onRecoverableError(Context context, String errorId);
}
